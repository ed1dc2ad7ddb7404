/*
 * Wraps a single Android `SoundPool` that plays short game sounds by name. `init` releases any
 * earlier pool and picks a builder or constructor by SDK level. It then loads each named raw
 * resource inside a `ThreadCommand` and publishes the finished name map in `Fire`, but only if
 * that pool is still current. Until then, `playSound` and `stopSound` find no entry and do
 * nothing. A positive delay sends playback through a `DelayedCommand` that calls back with zero
 * delay.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.ThreadCommand;

import com.qualavik.mylittlepet.global.AppInfo;

import java.util.HashMap;

public class GameSoundPool {
    static GameSoundPool instance;

    public static GameSoundPool getInstance() {
        if (instance == null)
            instance = new GameSoundPool();
        return instance;
    }

    final int maxStreams = 10;
    SoundPool soundPool;
    HashMap<String, SoundEntry> sounds = new HashMap<>();

    public void init(final String []soundNames) {
        // Releases the previous pool first, so each `init` call starts from a new pool.
        close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
            soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attr).build();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attr).build();
        }
        else {
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
        // Captures this pool so the load command can tell whether `close` or another `init` has
        // replaced it.
        final SoundPool pool = soundPool;
        ThreadCommand cmd = new ThreadCommand() {
            // Loads go into a private map that replaces `sounds` all at once, so players never see
            // a partly filled map.
            HashMap<String, SoundEntry> loadSounds = new HashMap<>();
            @Override
            public void handleCommand() {
                Context context = AppInfo.getInstance().getContext();
                String[] names = (String[]) getData();
                // close or another init may have replaced soundPool before the command runs.
                if (names == null || soundPool != pool)
                    return;
                for (String name : names) {
                    int resId = getSoundResId(context, name);
                    // Names with no matching raw resource are skipped.
                    if (resId == -1)
                        continue;
                    int soundId = pool.load(AppInfo.getInstance().getContext(), resId, 1);
                    // A zero sound id is treated as a failed load and skipped.
                    if (soundId == 0)
                        continue;
                    SoundEntry entry = new SoundEntry();
                    entry.soundId = soundId;
                    // A stream id of 0 means the sound has not been played, which `stopSound`
                    // checks.
                    entry.streamId = 0;

                    loadSounds.put(name, entry);
                }
            }

            @Override
            public void Fire() {
                super.Fire();
                if (soundPool == pool)
                    sounds = loadSounds;
            }
        };
        cmd.setData(soundNames);
        cmd.execute();
    }

    public void playSound(String name, int loopCount, long delay) {
        // The name rides in the command's data and the loop count in its tag. When the delay
        // completes, the listener calls this method again with delay 0 to play immediately.
        if (delay > 0) {
            DelayedCommand cmdDelay = new DelayedCommand(delay);
            final Command.OnCommandCompletedListener listener = new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    String name = (String)cmd.getData();
                    playSound(name, (int)cmd.getTag(), 0);
                }
            };
            cmdDelay.setOnCommandResult(listener);
            cmdDelay.setData(name);
            cmdDelay.setTag(loopCount);
            cmdDelay.execute();
        }
        else {
            if (soundPool == null)
                return;

            // An unknown name, or one whose loading has not been published yet, is silently
            // ignored.
            SoundEntry entry = sounds.get(name);
            if (entry == null) {
                return;
            }
            // Plays at full volume on both channels, priority 0, normal rate; `SoundPool` loop
            // count 0 plays once and -1 repeats. The new stream id overwrites the old one, so only
            // the latest stream of a name can be stopped.
            entry.streamId = soundPool.play(entry.soundId, 1, 1, 0, loopCount, 1.0f);
        }
    }

    // Returns -1 when no raw resource with this name exists
    int getSoundResId(Context context, String name) {
        // `getIdentifier` returns 0 when no resource matches, which becomes -1 here.
        String soundName = "raw/" + name;
        int resId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        if (resId == 0)
            return -1;
        return resId;
    }

    public void stopSound(String name) {
        if (soundPool==null)
            return;

        SoundEntry entry = sounds.get(name);
        if (entry == null)
            return;
        // Stops only the most recent stream started for this name.
        if (entry.streamId != 0)
            soundPool.stop(entry.streamId);
    }

    /**
     * Release errors are swallowed. Nulling the pool makes play and stop no-ops, and it stops a
     * pending load from publishing its map.
     */
    public void close() {
        if (soundPool==null)
            return;
        if (soundPool != null) {
            try {
                soundPool.release();
            }
            catch (Throwable e) {}
            soundPool = null;
        }
    }

    /**
     * Pairs a loaded sound id with the id of its last started stream.
     */
    class SoundEntry {
        int soundId;
        int streamId;
    }
}
