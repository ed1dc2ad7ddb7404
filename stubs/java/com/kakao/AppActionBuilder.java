// Stand-in for KakaoLink v1: app action builder, contents unused.
package com.kakao;

public class AppActionBuilder {
    public static final class AppAction { }

    public AppActionBuilder addActionInfo(AppActionInfoBuilder.AppActionInfo info) { return this; }
    public AppAction build() { return new AppAction(); }
}
