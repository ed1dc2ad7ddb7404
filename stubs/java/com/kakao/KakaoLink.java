// Stand-in for KakaoLink v1: sending a link message does nothing.
package com.kakao;

import android.content.Context;

public class KakaoLink {
    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(String linkMessage, Context context) { }
}
