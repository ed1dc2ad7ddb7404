/*
 * Fixed audio parameters shared by recording and playback: 16 kHz mono 16-bit samples, frame
 * sizes, and a cap on recording length.
 */
package com.qualavik.mylittlepet.voice;

public class AudioConsts {
    public static final int SAMPLEING_RATE = 16000;
    public static final int BUFFER_TIME_MS = 50;
    public static final int CHANNEL_COUNT = 1;
    public static final int BUFFER_SIZE = 3200;
    public static final int SAMPLE_BYTES = 2;
    public static final int SAMPLE_COUNT = 1600;

    public static final long MAX_RECORD_DURATION = 7000; // 7초..
    /**
     * 7000 / 50 gives 140 frames.
     */
    public static final int MAX_FRAME_COUNT = (int)(MAX_RECORD_DURATION / BUFFER_TIME_MS);
}
