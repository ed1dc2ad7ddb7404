package com.qualavik.mylittlepet.global;

/**
 * UI 커맨드 수행을 처리하기 위한 인터페이스이다.
 */
public interface UICommandIntf {
    /**
     * Callback with a command code; meaning of result, arg1 and arg2 depends on the command.
     */
    public void onUICommand(int command, Object result, int arg1, int arg2);
}
