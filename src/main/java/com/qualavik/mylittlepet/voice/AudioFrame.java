/*
 * One block of 16-bit samples; VoicePlayer fills it from a file and sets recorded.
 */
package com.qualavik.mylittlepet.voice;

public class AudioFrame {
    public short[] samples;
    public short volumeValue;
    public boolean recorded;

    public AudioFrame(int size)
    {
        samples = new short[size];
    }

    public void calcVolumeValue()
    {
    }
}
