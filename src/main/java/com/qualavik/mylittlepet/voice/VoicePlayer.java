/*
 * Plays voice clips stored as a frame count followed by 1600-sample frames of 16-bit audio,
 * through an AudioTrack. playFile stops any current playback, then either loads at once or waits
 * delayMs. Each stage runs as a command tagged wait, load or play, and onCommandCompleted chains
 * them: wait leads to load, load to play, and play to stop and finish. The load and play command
 * bodies share results through the frames and audioTrack fields of the single getInstance object.
 */
package com.qualavik.mylittlepet.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.SimpleCommand;
import app.pattern.ThreadCommand;
import app.util.Logger;

import java.io.File;
import java.io.IOException;

public class VoicePlayer implements Command.OnCommandCompletedListener {
    final int tagWait = 1;
    final int tagPlay = 2;
    final int tagLoad = 3;

    boolean playing = false;
    AudioTrack audioTrack;
    /**
     * Filled by the load command and read by playFrames; it is null after a failed load or after
     * stop.
     */
    AudioFrame[] frames;
    SimpleCommand playCommand;
    /**
     * Passed to AudioTrack.setPlaybackRate; 19200 against the 16000 Hz source plays 1.2 times
     * faster and higher.
     */
    int playbackRate = 19200;

    static VoicePlayer instance;
    public static VoicePlayer getInstance()
    {
        if(instance == null) instance = new VoicePlayer();
        return instance;
    }

    public interface VoicePlayerListener {
        void onVoicePlayStarted();
        void onVoicePlayFinished();
        void onVoicePlayFailed();
    }

    class PlayRequest {
        String path;
        long delayMs;
        VoicePlayerListener listener;
    }

    public boolean playFile(String path, long delayMs, VoicePlayerListener listener)
    {
        // Stopping first cancels any pending wait, load or play, so only one request is active.
        stop();

        File f = new File(path);
        // A missing file returns false without notifying the listener, but the earlier stop has
        // already ended any current playback.
        if(!f.exists()) return false;

        playing = true;

        PlayRequest pr = new PlayRequest();
        pr.path = path;
        pr.delayMs = delayMs;
        pr.listener = listener;

        if(delayMs == 0)
        {
            loadFrames(pr);
        }
        else scheduleStart(pr);

        return true;
    }

    void loadFrames(PlayRequest pr)
    {
        // onVoicePlayStarted fires when loading begins, before any audio is written.
        if(pr.listener != null) pr.listener.onVoicePlayStarted();

        playCommand = new ThreadCommand() {
            @Override
            public void handleCommand() {
                PlayRequest pr = (PlayRequest)getData();
                RawDataReader reader = new RawDataReader();
                if(!reader.open(pr.path))
                {
                    if(pr.listener != null) pr.listener.onVoicePlayFailed();
                    return;
                }
                try {
                    // The file layout is a four-byte frame count, then SAMPLE_COUNT big-endian
                    // shorts per frame, which is 1600 samples or 3200 bytes.
                    int frameCount = reader.readInt();
                    frames = new AudioFrame[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        AudioFrame frame = new AudioFrame(AudioConsts.SAMPLE_COUNT);
                        frames[i] = frame;
                        for (int j = 0; j < AudioConsts.SAMPLE_COUNT; j++) {
                            frame.samples[j] = reader.readShort();
                        }
                        frame.recorded = true;
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    frames = null;
                    if(pr.listener != null) pr.listener.onVoicePlayFailed();
                }
                reader.close();
            }
        };
        playCommand.setTag(tagLoad);
        playCommand.setData(pr);
        playCommand.setOnCommandResult(this);
        playCommand.execute();
    }

    void scheduleStart(PlayRequest pr)
    {
        playCommand = new DelayedCommand(pr.delayMs);
        playCommand.setTag(tagWait);
        playCommand.setData(pr);
        playCommand.setOnCommandResult(this);
        playCommand.execute();
    }

    public void stop()
    {
        if(!playing) return;

        playing = false;
        frames = null;
        if(playCommand != null)
        {
            playCommand.cancel();
            playCommand = null;
        }

        if(audioTrack != null)
        {
            try {
                audioTrack.release();
            }
            catch(Throwable th)
            {
                // release 오류는 무시
            }
            audioTrack = null;
        }
    }

    public void setPlaybackRate(int rate)
    {
        this.playbackRate = rate;
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        switch(cmd.getTag())
        {
            case tagWait: // wait ended
                loadFrames((PlayRequest)cmd.getData());
                break;
            case tagLoad: // load ended
                playFrames((PlayRequest)cmd.getData());
                break;
            case tagPlay: // play ended
                if(Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Play Audio Frame Stopped");
                stop();
                // stop runs first, so the player is idle by the time onVoicePlayFinished is
                // called.
                if(((PlayRequest)cmd.getData()).listener != null) ((PlayRequest)cmd.getData()).listener.onVoicePlayFinished();
                break;
        }
    }

    void playFrames(PlayRequest pr)
    {
        // A failed load leaves frames null, so no track is created and no finish callback follows.
        if(frames == null) return;

        // The track format matches the stored clips: 16 kHz, mono, 16-bit PCM, with a 3200-byte
        // buffer that holds exactly one frame.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                AudioConsts.SAMPLEING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioConsts.BUFFER_SIZE, AudioTrack.MODE_STREAM);
        audioTrack.setPlaybackRate(playbackRate);
        // Capturing the array locally keeps the play loop's list intact even if stop clears frames
        // meanwhile.
        final AudioFrame[] playList = frames;

        playCommand = new ThreadCommand() {
            @Override
            public void handleCommand() {
                try {
                    audioTrack.play();
                }
                catch(Throwable th)
                {
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Play Audio Error : " + th.toString());
                    return;
                }

                for(AudioFrame frame : playList)
                {
                    // Checked before each frame, so a cancelled command ends after at most the
                    // frame already being written.
                    if(cancelled) break;
                    // In stream mode write blocks until the samples are queued, which paces this
                    // loop to playback.
                    audioTrack.write(frame.samples, 0, frame.samples.length);
                    if(Logger.canLog) Logger.writeLog(Logger.TAG_EVENT, "Play Audio Frame");
                }
            }
        };
        playCommand.setTag(tagPlay);
        playCommand.setData(pr);
        playCommand.setOnCommandResult(this);
        playCommand.execute();
    }
}
