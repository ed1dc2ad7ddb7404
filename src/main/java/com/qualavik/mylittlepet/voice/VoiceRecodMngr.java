/*
 * Records microphone audio on a background thread into a fixed pool of 16-bit frames, finds where
 * speech starts and ends from per-frame loudness, trims quiet frames at both ends and writes the
 * kept samples to a timestamped .dat file. startRecord checks the permission, resets frames and
 * statistics, then starts an AudioRecord and the run loop. The loop ends on stop, on a read error,
 * when frames run out or when speech ends. It then saves and posts to messageHandler, whose
 * releaseRecorder frees the recorder and reports the outcome to the listener.
 */
package com.qualavik.mylittlepet.voice;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import app.pattern.EventDispatcher;
import app.util.Logger;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.etc.ReqPermissionActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VoiceRecodMngr implements EventDispatcher.OnEventDispatchedListener, Runnable {
	private static VoiceRecodMngr instance;
	/**
	 * Lazily creates the shared instance; init must be called before recording, because
	 * createOutputPath and getRecentFiles read the stored context.
	 */
	public static VoiceRecodMngr getInstance() {
		if (instance == null)
			instance = new VoiceRecodMngr();
		return instance;
	}

	// 한번에 녹음하는 최대 frame 수 (frame 당 1600 샘플)
	static final int MAX_FRAMES = 140;

	public enum VoiceRecordState {
		Stopped,
		Recording
	}

	public interface VoiceRecordListener {
		void onRecordStateChanged(VoiceRecordState s);
		void onRecordSucceeded();
		void onRecordFailed();
	}

	Context context;
	VoiceRecordListener listener;

	AudioRecord audioRecord;
	String outputPath;
	Thread recordThread;

	/**
	 * Frames are filled in order by run; frameIndex is the next slot, so frames below it hold
	 * samples. speechStart is the first frame louder than 800, or -1 while no speech has been
	 * heard.
	 */
	AudioFrame[] frames;
	int frameIndex;
	int speechStart;
	/**
	 * recording tells the record thread to continue; stopping lets releaseRecorder run once per
	 * session.
	 */
	boolean recording;
	boolean stopping;

	/**
	 * Loudness statistics over frames with a non-zero measure, reset per session; averageVolume
	 * starts at 1000.
	 */
	float averageVolume;
	float minVolume;
	float maxVolume;

	public void init(Context context) {
		this.context = context;
	}
	public void setListener(VoiceRecordListener listener) {
		this.listener = listener;
	}

	public void startRecord(BaseActivity activity) {
		if (!ensureRecordPermission(activity))
			return;

		// Cancels any running session, which joins its thread and deletes its output before the
		// fields below are reset.
		stopRecord(true);

		recording = true;
		stopping = false;
		if (listener != null)
			listener.onRecordStateChanged(VoiceRecordState.Recording);
		try {
			frames = new AudioFrame[MAX_FRAMES];
			for (int i=0; i<MAX_FRAMES; i++) {
				AudioFrame frame = new AudioFrame(AudioConsts.SAMPLE_COUNT);
				frames[i] = frame;
				frame.recorded = false;
			}
			frameIndex = 0;
			speechStart = -1;
			averageVolume = 1000;
			maxVolume = 0;
			minVolume = averageVolume;
			// Only builds the path; no file exists until saveSpeech writes one, which is how
			// releaseRecorder tells success from failure.
			this.outputPath = createOutputPath();

			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioConsts.SAMPLEING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioConsts.BUFFER_SIZE);
			audioRecord.startRecording();
			recording = true;
			stopping = false;

			recordThread = new Thread(this);
			recordThread.start();
		} catch (Throwable t) {
			t.printStackTrace();
			stopRecord(true);
		}
	}

	/**
	 * Joins the record thread, so it blocks until the thread has finished its frame and saved.
	 * With cancel true the file is deleted and no outcome is reported.
	 */
	public void stopRecord(boolean cancel) {
		if (!recording)
			return;

		recording = false;
		releaseRecorder(cancel);
	}


	//region Permission
	boolean awaitingPermission;

	/**
	 * Returns true when recording may start now; otherwise it requests the permission and returns
	 * false. Recording resumes through onEventDispatched when no activity was given, or through
	 * onRequestPermissionsResult with request code 25 when one was.
	 */
	boolean ensureRecordPermission(BaseActivity activity) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return true;

		Context context = activity != null ? activity : AppInfo.getInstance().getContext();
		if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			return true;

		if (activity == null) {
			// Unregistering first keeps repeated requests from adding this observer twice for
			// event 78.
			EventDispatcher.getInstance().unregisterObserver(78, this);
			EventDispatcher.getInstance().registerObserver(78, this);

			Intent intent = new Intent(context, ReqPermissionActivity.class);
			intent.putExtra("permission", Manifest.permission.RECORD_AUDIO);
			intent.putExtra("message", Constants.getResString(R.string.etc_permission_audio));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			awaitingPermission = true;
			activity.requestPermission(Manifest.permission.RECORD_AUDIO, R.string.etc_permission_audio, 25);
		}

		return false;
	}

	/**
	 * Must be forwarded from the activity's permission callback and returns true only when it
	 * consumed request 25. grantResults is not read: startIfPermitted checks the grant again, so a
	 * denial starts nothing.
	 */
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 25 && awaitingPermission) {
			if (permissions != null && permissions.length > 0 && Manifest.permission.RECORD_AUDIO.equals(permissions[0])) {
				awaitingPermission = false;
				startIfPermitted();
				return true;
			}
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	void startIfPermitted() {
		Context context = AppInfo.getInstance().getContext();
		if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			startRecord(null);
	}

	@Override
	public void onEventDispatched(int eventId, Object param) {
		EventDispatcher.getInstance().unregisterObserver(78, this);
		startIfPermitted();
	}
	//endregion

	static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			VoiceRecodMngr inst = VoiceRecodMngr.instance;
			// what 0 cancels; run sends 1, which keeps the file. Running here rather than on the
			// record thread matters because releaseRecorder joins that thread.
			inst.releaseRecorder(msg.what == 0);
		}
	};

	/**
	 * stopping is cleared only in startRecord, so after stopRecord has released, the message
	 * posted by run returns here at once.
	 */
	void releaseRecorder(boolean cancel) {
		if (stopping)
			return;
		stopping = true;

		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		recordThread = null;

		try {
			audioRecord.stop();
		} catch (Throwable ignored) {
		}
		try {
			audioRecord.release();
		} catch (Throwable ignored) {
		}
		audioRecord = null;

		if (cancel)
			deleteOutput();

		if (listener != null) {
			listener.onRecordStateChanged(VoiceRecordState.Stopped);
			// No speech, an open failure or a write error leave no file, so those cases report
			// onRecordFailed.
			if (!cancel && outputPath != null) {
				if (new File(outputPath).exists())
					listener.onRecordSucceeded();
				else
					listener.onRecordFailed();
			}
		}
	}

	/**
	 * Returns paths of recorded .dat files, keeping the five that sort highest and deleting the
	 * rest. Names are millisecond timestamps, so for equal-length names descending order puts the
	 * newest first, e.g. 200.dat before 100.dat.
	 */
	public String[] getRecentFiles() {
		String outputFolder = context.getFilesDir().toString() + "/recorded";

		File folder = new File(outputFolder);
		if (!folder.exists())
			return new String[0];

		String[] files = folder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename != null && filename.endsWith(".dat");
			}
		});
		if (files == null)
			return new String[0];

		ArrayList<String> fileList = new ArrayList<String>();
		for (String filename: files)
			fileList.add(outputFolder + "/" + filename);

		Collections.sort(fileList, new Comparator<String>() {
			public int compare(String s1, String s2) {
				return s2.compareTo(s1);
			}
		});

		while (fileList.size() > 5) {
			String path = fileList.get(fileList.size()-1);
			new File(path).delete();
			fileList.remove(path);
		}

		return fileList.toArray(new String[0]);
	}

	String createOutputPath() {
		String outputFolder = context.getFilesDir().toString() + "/recorded";
		File folder = new File(outputFolder);
		folder.mkdirs();

		return outputFolder + "/" + System.currentTimeMillis() + ".dat";
	}

	//region Background thread
	public void run() {
		// Fills frames until stopped, out of frames or a read fails, updating loudness statistics
		// and watching for the end of speech.
		long startTime = SystemClock.elapsedRealtime();

		for (;;) {
			if (!recording || frameIndex >= MAX_FRAMES)
				break;

			AudioFrame frame = frames[frameIndex];
			// 데이터를 정확하게 loop 로 읽어들인다.
			int length = frame.samples.length;
			int ofs;
			int result;
			// read may return fewer samples than asked, so the loop fills the rest of the frame; a
			// negative result leaves ofs short, ending recording with that frame unrecorded.
			for (ofs = 0; ofs < length; ofs += result) {
				result = audioRecord.read(frame.samples, ofs, length - ofs);
				if (result < 0)
					break;
			}
			if (ofs != length)
				break;
			frame.recorded = true;
			++frameIndex;

			long elapsed = SystemClock.elapsedRealtime() - startTime;
			float volume = measureVolume(frame);
			// Frames with no full wave stay in the recording but are left out of statistics and
			// speech detection.
			if (volume == 0)
				continue;

			if (volume < minVolume)
				minVolume = volume;
			if (volume > maxVolume)
				maxVolume = volume;
			// Weights the new frame by one fifth: from 1000, a frame at 2000 gives (4000 + 2000) /
			// 5 = 1200.
			averageVolume = (averageVolume * 4 + volume) / 5;
			if (Logger.canLog)
				Logger.writeLog(Logger.TAG_EVENT, String.format("Volume Level : %.2f, %.2f", volume, averageVolume));
			if (speechStart == -1) {
				// frameIndex was already advanced, so the current frame is frameIndex-1.
				if (volume > 800)
					speechStart = frameIndex-1;
				continue;
			}
			if (elapsed > 5000 && averageVolume < 800 && maxVolume > 1600)		// 녹음 시작한지 5초 이상 되었을때 평균 레벨이 800 미만으로 내려가면 (최고 레벨이 1600 초과) 음성 녹음이 끝났다고 판단한다.
				break;
		}
		saveSpeech();

		final Message message = messageHandler.obtainMessage(1);
		messageHandler.sendMessage(message);
	}

	void saveSpeech() {
		// With no frame above 800 nothing is written, which releaseRecorder reports as a failure
		// unless cancelled.
		if (speechStart == -1)
			return;

		ArrayList<AudioFrame> speechFrames = new ArrayList<>();
		for (int i=speechStart; i<frameIndex; i++) {
			speechFrames.add(frames[i]);
		}

		trimSilence(speechFrames);

		RawDataWriter writer = new RawDataWriter();
		if (!writer.open(outputPath)) {
			deleteOutput();
			return;
		}

		try {
			// Layout: the kept frame count as an int, then every sample of each frame as a short.
			writer.writeInt(speechFrames.size());
			for (AudioFrame frame: speechFrames) {
				for (short sample: frame.samples) {
					writer.writeShort(sample);
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
			deleteOutput();
		}
		writer.close();
	}

	/**
	 * Drops leading and trailing quiet frames but keeps up to two quiet frames beside the first
	 * and last loud ones. For min 50 and max 3000 the threshold is min(500, 295) = 295.
	 */
	void trimSilence(ArrayList<AudioFrame> speech) {
		float silentVol = Math.min(minVolume * 10, (maxVolume - minVolume) / 10);	// minVolume 의 10배와 (최대-최소)의 1/10 중 작은 값을 기준값으로 사용
		if (Logger.canLog)
			Logger.writeLog(Logger.TAG_EVENT, String.format("Min Volume : %.1f, Max Volume : %.1f, Silent Volume : %.1f", minVolume, maxVolume, silentVol));

		// 녹음 앞단부분 정리
		int silentFrameCount = -1;
		for (int frameNo = 0, frameCount = speech.size(); frameNo<frameCount; frameNo++) {
			AudioFrame frame = speech.get(frameNo);
			float vol = measureVolume(frame);
			if (vol < silentVol) {
				if (Logger.canLog)
					Logger.writeLog(Logger.TAG_EVENT, String.format("Trim front frame : %.1f - %.1f", vol, silentVol));
				continue;
			}
			// If the first loud frame is at index 5, frames 0 to 2 are removed. If every frame is
			// quiet the count stays -1 and nothing is removed.
			silentFrameCount = frameNo - 2;
			if (silentFrameCount < 0)
				silentFrameCount = 0;
			break;
		}

		for (int i=0; i<silentFrameCount; i++)
			speech.remove(0);

		// 뒷단부분 정리
		silentFrameCount = -1;
		for (int frameNo = 0, frameCount = speech.size(); frameNo<frameCount; frameNo++) {
			AudioFrame frame = speech.get(frameCount - frameNo - 1);
			float vol = measureVolume(frame);
			if (vol < silentVol) {
				if (Logger.canLog)
					Logger.writeLog(Logger.TAG_EVENT, String.format("Trim rear frame : %.1f - %.1f", vol, silentVol));
				continue;
			}
			silentFrameCount = frameNo - 2;
			if (silentFrameCount < 0)
				silentFrameCount = 0;
			break;
		}

		for (int i=0; i<silentFrameCount; i++)
			speech.remove(speech.size()-1);
	}

	void deleteOutput() {
		if (outputPath == null)
			return;

		File file = new File(outputPath);
		file.delete();
	}

	/**
	 * Averages the peak-to-peak swing of each full wave, counted when the signal turns positive
	 * again. For samples 100, -50, -80, 200 one wave of 100 - (-80) = 180 is counted and 180
	 * returned; the first rise is skipped because max starts at 0. Returns 0 with no full wave.
	 */
	float measureVolume(AudioFrame frame) {
		short[] samples = frame.samples;
		long level = 0;
		boolean up = false;
		int period = 0;
		short min=0, max=0;
		for (short buf: samples) {
			if (up) {		// 양수 부분 검색
				if (buf < 0)
					up = false;
				else if (buf > max)
					max = buf;
			} else {		// 음수 부분 검색
				if (buf > 0) {
					int vol = max - min;
					if (max > 0 && vol > 0) {
						period++;
						level += vol;
					}
					// 양수 부분이 시작
					up = true;
					min = 0;
					max = buf;
				} else if (buf < min) {
					min = buf;
				}
			}
		}
		if (period == 0)
			return 0;
		return (float)level / period;
	}
	//endregion
}
