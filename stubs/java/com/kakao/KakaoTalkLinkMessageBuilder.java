// Stand-in for KakaoLink v1: builds the message text.
package com.kakao;

/**
 * Keeps only the last text given; addAppButton and addImage ignore their arguments, unlike
 * KakaoLink, which adds them to the message.
 */
public class KakaoTalkLinkMessageBuilder {
    private String text = "";

    public KakaoTalkLinkMessageBuilder addText(String text) { this.text = text; return this; }
    public KakaoTalkLinkMessageBuilder addAppButton(String text, AppActionBuilder.AppAction action) { return this; }
    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) { return this; }
    public String build() { return text; }
}
