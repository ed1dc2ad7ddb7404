// Stand-in for KakaoLink v1: app action info builder, contents unused.
package com.kakao;

public class AppActionInfoBuilder {
    public static final class AppActionInfo { }

    public static AppActionInfoBuilder createAndroidActionInfoBuilder() { return new AppActionInfoBuilder(); }

    public AppActionInfoBuilder setExecuteParam(String param) { return this; }
    public AppActionInfoBuilder setMarketParam(String param) { return this; }
    public AppActionInfo build() { return new AppActionInfo(); }
}
