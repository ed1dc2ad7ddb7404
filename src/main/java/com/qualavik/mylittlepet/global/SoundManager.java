/*
 * Plays short pet sounds through a lazily created SoundPool held by a single SoundManager, and
 * raises, lowers, mutes or restores the music stream volume. A play request is handled in a
 * ThreadCommand, which resolves the sound path to a raw resource or to a file extracted from a
 * zip. The command's completion listener then loads the sound into the pool, and onLoadComplete
 * plays it. Each load and each finished load restarts a ten-second DelayedCommand whose completion
 * releases the pool, so a later request builds a new one.
 */
package com.qualavik.mylittlepet.global;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.ThreadCommand;
import app.util.FileUtil;
import app.util.Logger;
import app.util.PrefUtil;

import com.qualavik.mylittlepet.data.UserPetInfo;
import com.qualavik.mylittlepet.pet.ObjResManager;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.PetInfo;

import java.util.zip.ZipFile;

public class SoundManager implements SoundPool.OnLoadCompleteListener, Command.OnCommandCompletedListener {
	/**
	 * Created lazily by getInstance; the delayed mute and restore callbacks reach the manager
	 * through it.
	 */
	static SoundManager instance;

	static final int	maxStreams = 10;
	
	/**
	 * Pending release timer; replaced on each restart and set to null when cancelled.
	 */
	DelayedCommand releaseCommand;
	SoundPool soundPool;
	/**
	 * Non-null only while muteVolume has muted the music stream, so it serves as the muted flag
	 * for muteVolume and restoreVolume.
	 */
	AudioManager audioManager;
	/**
	 * Music stream level read by muteVolume and written back by restoreVolume.
	 */
	int savedVolume;

	/**
	 * Checked by the play methods; set from the stored preference in the constructor and later by
	 * updateSoundSetting.
	 */
	boolean soundEnabled = true;
	
	public static SoundManager getInstance() {
		if (instance == null)
			instance = new SoundManager();
		return instance;
	}
	
	SoundManager() {
		super();
		// Sound is on only when the stored value is exactly "1"; a missing value falls back to
		// "1", so sound starts enabled.
		soundEnabled = "1".equals(PrefUtil.getConfigString(AppInfo.getInstance().getContext(), "setting.noti.pet_sound", "1"));
	}	

	public void updateSoundSetting(boolean bEnabled) {
		soundEnabled = bEnabled;
	}
	
	public void playPetSoundWithId(String petId) {
		if (!soundEnabled) return;	
		
		if (petId == null) return;
		
		ObjResource resource = ObjResManager.getInstance().loadObjResource(AppInfo.getInstance().getContext(), "pet", petId);
		if (resource == null) return;
		
		int petSpecies;
		
		try {
			PetInfo petInfo = (PetInfo)resource.getObjInfo();
			// Species is stored as text; a non-numeric value, a resource whose info is not a
			// PetInfo, or any other failure ends the call with no sound.
			petSpecies = Integer.valueOf(petInfo.getSpecies());
		} catch (Throwable e) {
			return;
		}
		
		// Species 1, 5 and 6 share one sound, and any species not listed plays nothing; bracketed
		// names resolve to raw resources, so no zip is passed.
		switch (petSpecies) {
		case 1: case 5: case 6:
			playSound(null, "[dog.ogg]", 0);
			break;		
		case 2:
			playSound(null, "[cat.ogg]", 0);
			break;		
		case 3:
			playSound(null, "[songsong.ogg]", 0);
			break;		
		}
	}
	
	public void playPetSoundWithInfo(UserPetInfo petInfo) {
		if (!soundEnabled) return;	
		
		if (petInfo == null)
			playPetSoundWithId(null);
		else
			playPetSoundWithId(petInfo.getPetId());
	}
	
	/**
	 * Carries one request into the command and back out: the inputs set here, plus resourceId and
	 * tempFilename filled in by the command.
	 */
	class SoundRequest {
		ZipFile zipFile;
		String soundPath;
		long delayMillis;
		
		int resourceId;
		String tempFilename;
		
		public SoundRequest(ZipFile zipFile, String soundPath, long delayMillis) {
			super();
			this.zipFile = zipFile;
			this.soundPath = soundPath;
			this.delayMillis = delayMillis;
		}
	}
	
	/**
	 * Returns true once sound is enabled and the system, alarm and music streams are all above
	 * zero, even if loading later fails, since errors below are swallowed; returns false
	 * otherwise.
	 */
	public boolean playSound(ZipFile zipFile, String soundPath, long delayMillis) {
		if (soundPath == null) return false;
		if (!soundEnabled) return false;	

		AudioManager am = (AudioManager)AppInfo.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
		// Volume이 0인 경우는 연주하지 않음
		if (am.getStreamVolume(AudioManager.STREAM_SYSTEM) > 0 && 
			am.getStreamVolume(AudioManager.STREAM_ALARM) > 0 &&
			am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {

			try {
				// The pool is built only when absent, because the release timer sets it back to
				// null after idle time; API levels below Lollipop use the older constructor on the
				// music stream.
				if (soundPool == null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						AudioAttributes attr= new AudioAttributes.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.build();
						soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attr).build();
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						AudioAttributes attr= new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_MEDIA)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build();
						soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attr).build();
					} else {
						soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
					}
					soundPool.setOnLoadCompleteListener(this);
				}
				
				ThreadCommand cmd = new ThreadCommand() {
					@Override
					public void handleCommand() {
						try {
							SoundRequest req = (SoundRequest)getData();
							// The requested delay is spent inside the command, before the sound is
							// resolved.
							Thread.sleep(req.delayMillis);
							req.resourceId = getResourceId(req.soundPath);

							// When no raw resource matches, the sound is read from the zip entry
							// under "sounds/" into a temp file; tempFilename stays null if
							// extraction fails, and loadSound then loads nothing.
							if (req.resourceId == -1) {
								String tempFilename = Constants.getTempSoundFilename(req.soundPath);
								if (FileUtil.extractFileFromZip(req.zipFile, "sounds/"+req.soundPath, tempFilename, false))
									req.tempFilename = tempFilename;
							}
						} catch (Throwable e) {
						}
					}
				};
				
				cmd.setData(new SoundRequest(zipFile, soundPath, delayMillis));
				cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
					@Override
					public void onCommandCompleted(Command command) {
						SoundRequest req = (SoundRequest)command.getData();
						try {
							// Only loading happens here; playback waits for onLoadComplete.
							loadSound(req);
						} catch (Throwable e) {
						}
					}
				});
				cmd.execute();
			} catch (Throwable e) {
			}
			return true;
		}
		
		return false;
	}
	
	int getResourceId(String soundPath){
		String resourceName;
		int resId;
		final String rawName = "raw";
		
		if (soundPath.startsWith("[")) {
			// Example: "[dog.ogg]" drops the first character and everything from the last dot,
			// giving "raw/dog", looked up as type raw in the app package; getIdentifier gives 0
			// when nothing is found, which maps to -1.
			resourceName = "raw/" + soundPath.substring(1, soundPath.lastIndexOf('.'));
			Context ctx = AppInfo.getInstance().getContext();
			resId = ctx.getResources().getIdentifier(resourceName, rawName, ctx.getPackageName());
			return (resId == 0) ? -1 : resId;
		}

		return -1;
	}
	
	void loadSound(SoundRequest req) {
		// The pool may have been released while the command ran; the request is then dropped.
		if (soundPool == null) return;
		
		if (req.resourceId != -1) {
			soundPool.load(AppInfo.getInstance().getContext(), req.resourceId, 1);
		} else if (req.tempFilename != null) {
			soundPool.load(req.tempFilename, 1);
		}
		
		// Restarting the timer here keeps the pool alive while the load is pending.
		startReleaseTimer();
	}
	
	void startReleaseTimer() {
		// Cancelling first keeps only the latest timer referenced, so repeated plays push the
		// release further back.
		cancelReleaseTimer();
		
		releaseCommand = new DelayedCommand(10000); // 10초동안 연주 없을시 SoundPool 해제
		releaseCommand.setOnCommandResult(this);
		releaseCommand.execute();
		
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "SoundPool startReleaseCommand");
	}

	void cancelReleaseTimer() {
		if (releaseCommand != null) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "SoundPool stopReleaseCommand");
			
			releaseCommand.cancel();
			releaseCommand = null;
		}
	}
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Status 0 means the sample loaded; it plays once at full left and right volume, priority
		// 0, no loop, normal rate.
		if (status == 0) {
			soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
		
		startReleaseTimer();
	}

	@Override
	public void onCommandCompleted(Command command) {
		// Only the release timer registers this listener, so this runs after ten seconds with no
		// new load; the pool is nulled so playSound rebuilds it.
		cancelReleaseTimer();
		
		if (soundPool != null) {
			try {
				soundPool.release();
			} catch (Throwable e) {
			}
			soundPool = null;
			if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "SoundPool Released");
		}
	}
	
	public boolean volumeUp() {
		AudioManager am = (AudioManager)AppInfo.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
		
		int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
		// Example: at 15 of a maximum of 15, the target 16 is too high and nothing changes; flags
		// 0 means no volume UI is shown.
		if (vol > am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) return false;
		
		am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		return true;
	}

	public boolean volumeDown() {
		AudioManager am = (AudioManager)AppInfo.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
		
		int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
		// At 0 the target is -1, so the call returns false and leaves the level as it is.
		if (vol < 0) return false;
		
		am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		return true;
	}
	
	public void muteVolume(int delayMillis) {
		// A second mute before a restore is ignored, so savedVolume keeps the level from before
		// the first mute.
		if (audioManager != null) return;
		
		if (delayMillis > 0) {
			// A positive delay schedules a zero-delay call on the singleton, which repeats the
			// muted check when it fires.
			DelayedCommand cmd = new DelayedCommand(delayMillis);
			cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command command) {
					SoundManager.getInstance().muteVolume(0);
				}
			});
			cmd.execute();
			
		} else {
			audioManager = (AudioManager)AppInfo.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
	}
	
	public void restoreVolume(int delayMillis)  {
		// Does nothing unless muted; clearing audioManager afterwards lets muteVolume run again.
		if (audioManager == null) return;
		
		if (delayMillis > 0) {
			DelayedCommand cmd = new DelayedCommand(delayMillis);
			cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command command) {
					SoundManager.getInstance().restoreVolume(0);
				}
			});
			cmd.execute();
			
		} else {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			audioManager = null;
		}
	}
}
