// Stand-in for KakaoLink v1: its checked parameter exception.
package com.kakao;

public class KakaoParameterException extends Exception {
}
