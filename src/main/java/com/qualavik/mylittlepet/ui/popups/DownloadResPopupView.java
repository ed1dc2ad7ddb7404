/*
 * Popup that downloads the resource zips for a list of items on a worker thread and shows progress
 * in megabytes. The constructor sums the sizes of only the zips that need an update. The download
 * starts at once on Wi-Fi, and otherwise waits for the download button. A chain of short
 * DelayedCommands polls the byte counters shared with the worker. When the worker completes, the
 * popup fires command 38 with its error code and dismisses itself. Back presses are ignored, and
 * only the cancel button stops it.
 */
package com.qualavik.mylittlepet.ui.popups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.ThreadCommand;
import app.util.FileUtil;
import app.util.NetUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.RawDataBase;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.RawData;
import com.qualavik.mylittlepet.pet.ObjResManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipFile;

// 리소스 다운로드를 위한 화면
public class DownloadResPopupView extends LightPopupView
{
	ArrayList<RawDataBase> items;
	/**
	 * Despite its name, it collects the items whose downloadItem returned true;
	 * ObjResManager.clearCaches is called with them on completion and on dismiss.
	 */
	ArrayList<RawDataBase> failedItems = new ArrayList<RawDataBase>();
	/**
	 * Sum of the sizes of the zips that needed an update when the popup was built; it is the
	 * denominator of the progress display.
	 */
	long totalBytes;
	/**
	 * Bytes of fully finished zips, added under progressLock by the worker.
	 */
	long downloadedBytes;	// bytes
	// 실시간 적용을 위해 thread 간 공유 메모리
	long[] progressLock = new long[1];
	DownloadCommand downloadCommand;
	
	ProgressBar progressBar;
	TextView statusText;
	DelayedCommand progressTimer;
	
	public DownloadResPopupView(Context context, LightPopupViewController viewControl, ArrayList<RawDataBase> items) 
	{
		super(context, viewControl);
		
		this.items = items;
		
		ObjResManager resMgr = ObjResManager.getInstance();		
		for(RawDataBase rData : items)
		{
			// 폰에 있는 최신 파일 리스트에서 업데이트가 필요한 항목만 사이즈를 더해준다.
			String zipPath = Constants.getObjResFilename(context, rData.getResType(), rData.getObjId(), RawData.ZipResType.Media,false);
			if(resMgr.needUpdateObjResFile(zipPath))
			{
				totalBytes += rData.getZipSize();
			}

			zipPath = Constants.getObjResFilename(context, rData.getResType(), rData.getObjId(), RawData.ZipResType.Info,false);
			if(zipPath != null && resMgr.needUpdateObjResFile(zipPath))
			{
				totalBytes += rData.getInfoSize();
			}
			
			zipPath = Constants.getObjResFilename(context, rData.getResType(), rData.getObjId(), RawData.ZipResType.Scenario,false);
			if(zipPath != null && resMgr.needUpdateObjResFile(zipPath))
			{
				totalBytes += rData.getScenarioSize();
			}
			
			zipPath = Constants.getObjResFilename(context, rData.getResType(), rData.getObjId(), RawData.ZipResType.Icon,false);
			if(zipPath != null && resMgr.needUpdateObjResFile(zipPath))
			{
				totalBytes += rData.getIconSize();
			}
		}
	}

	@Override
	protected View getContentView() 
	{
		// 무조건 화면을 보여준다.
		boolean startNow = !NetUtil.hasNoWifi(getContext());	// Wi-Fi 가 있으면 바로 다운로드

		contentView = buildContentView(startNow); 
		if(startNow)
			startDownload();
		
		updateProgress();
		
		return contentView;
	}
	
	View buildContentView(boolean startNow)
	{
		View popupView = LayoutInflater.from(getContext()).inflate(R.layout.popup_download_res, this, false);
		popupView.findViewById(R.id.text_wifi_warning).setVisibility(startNow ? View.GONE : View.VISIBLE);
		popupView.findViewById(R.id.btn_download).setVisibility(startNow ? View.GONE : View.VISIBLE);
		
		popupView.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});
		popupView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDownload();
			}
		});

		progressBar = ((ProgressBar)popupView.findViewById(R.id.download_progress));
		statusText = ((TextView)popupView.findViewById(R.id.tv_download_status));
		return popupView;
	}
	
	void updateProgress()
	{
		if(contentView == null) return;
		
		float progress;
		synchronized (progressLock) {
			// Adds the finished bytes and the current file's partial count, in megabytes:
			// 3,145,728 done plus 524,288 in flight gives 3.5.
			progress = (float)(downloadedBytes + progressLock[0]) / (float)(1024 * 1024);
		}
		final float total = (float) totalBytes / ((float) (1024 * 1024));
		// Clamped so progress never exceeds the total, so 3.5 of 7.0 MB gives 50 percent. With
		// totalBytes 0, 0/0 is NaN and the int cast yields 0.
		if(progress > total) progress = total;
		int percent = (int) (progress * 100 / total);
		
		String strProgress = String.format(Constants.getResString(R.string.etc_ui_download_progress), progress, total);
		statusText.setText(strProgress);
		progressBar.setProgress(percent);
	}

	void startDownload()
	{
		// While a download is running, further starts do nothing; the field is cleared on
		// completion or cancel.
		if(downloadCommand != null) return;
		
		contentView.findViewById(R.id.btn_download).setVisibility(View.GONE);
		
		downloadCommand = new DownloadCommand();
		downloadCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				// Clearing downloadCommand first stops the progress timer chain from re-arming.
				downloadCommand = null;
				cancelProgressTimer();
				ObjResManager.getInstance().clearCaches(failedItems);
				failedItems.clear();
				fireUICommand(38, cmd.getErrorCode());
				dismiss();
			}
		});
		downloadCommand.execute();
		
		scheduleProgressTimer();
	}
	
	void cancelDownload()
	{
		cancelProgressTimer();
		if(downloadCommand != null)
		{
			downloadCommand.cancel();
			downloadCommand = null;
		}
		dismiss();
	}

	void scheduleProgressTimer() 
	{
		cancelProgressTimer();
		// Each timer fires once, and its completion handler re-arms it while a download is
		// running, which gives a periodic refresh.
		progressTimer = new DelayedCommand(20);
		progressTimer.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				progressTimer = null;
				updateProgress();
				if(downloadCommand != null)
					scheduleProgressTimer();
			}
		});
		progressTimer.execute();
	}

	void cancelProgressTimer()
	{
		if(progressTimer != null)
		{
			progressTimer.cancel();
			progressTimer = null;
		}
	}
	
	@Override
	public boolean isCancellable() {
		// Not cancellable, and handleBackgroundCancel does nothing, so back presses and
		// dismissAllPopupView leave it on screen.
		return false;
	}
	
	@Override
	public void handleBackgroundCancel() {
		// 여기에서 아무 것도 하지 않는다.
	}
	
	@Override
	public void dismiss()
	{
		ObjResManager.getInstance().clearCaches(failedItems);
		super.dismiss();
	}

	// 파일 다운로드는 Main Thread를 block시키므로 여기에서 처리
	class DownloadCommand extends ThreadCommand
	{
		ArrayList<RawDataBase> pendingItems = new ArrayList<RawDataBase>();

		boolean isZipComplete(String path)
		{
			if(!FileUtil.fileExists(path))
			{
				// A missing file counts as complete only when ObjResManager reports that no update
				// is needed for that path.
				return !ObjResManager.getInstance().needUpdateObjResFile(path);
			}

			try {
				// 파일이 존재하면 일단 파일을 열어본다.
				ZipFile file = new ZipFile(path);
				boolean isComplete = (file.entries().hasMoreElements());	// 파일이 손상된 경우 위의 메소드가 false를 반환하거나 예외 발생
				FileUtil.safeCloseZipFile(file);
				return isComplete;
			}
			catch(IOException e)
			{
				// 에러가 발생하면 다운로드 받는다.
				// 참고: ZIPException은 IOException의 자식 객체임.
				e.printStackTrace();
			}
			return false;
		}


		@Override
		public void handleCommand() 
		{
			Context context = AppInfo.getInstance().getContext();

			// First pass: takes items by index under the items lock, and an item whose download
			// fails is queued in pendingItems instead of stopping the loop.
			int itemIdx = -1;
			while(!isCancelled())
			{
				RawDataBase item;
				synchronized (items)
				{
					itemIdx++;
					if(itemIdx >= items.size()) break;	// 다 받았을 경우
					item = items.get(itemIdx);
				}

				if(downloadItem(context, item))
				{
					failedItems.add(item);
				}
				else
				{
					pendingItems.add(item);
				}
			}

			// Second pass retries pending items in order and stops at the first one that fails
			// again. With items A, B and C where B fails once, a successful retry gives errorCode
			// 0, and a second failure leaves B pending and errorCode 1.
			while(!isCancelled() && pendingItems.size() > 0)
			{
				RawDataBase item = pendingItems.get(0);
				if(downloadItem(context, item))
				{
					failedItems.add(item);
					pendingItems.remove(0);
				}
				else
				{
					break;
				}
			}

			if(pendingItems.size() > 0)
			{
				errorCode = 1; // need update..
			}
			else
			{
				errorCode = 0;
			}
		}

		boolean downloadItem(Context context, RawDataBase item)
		{
			// Walks ZipResType values from last to first, skipping types without a url or local
			// path and any zip that is already complete.
			int numZipType = RawData.ZipResType.values().length;

			for(int zipIndex = (numZipType-1); zipIndex >= 0; zipIndex--)
			{
				RawData.ZipResType type = RawData.ZipResType.values()[zipIndex];

				String url = item.getZipResUrl(type);

				if(TextUtil.isEmpty(url)) continue;

				String localPath = Constants.getObjResFilename(context, item.getResType(), item.getObjId(), type, false);
				if(TextUtil.isEmpty(localPath)) continue;

				if(!isZipComplete(localPath))
				{
					// A failed download returns false at once, so lower-ordinal types of this item
					// are not tried on this pass.
					if(!FileUtil.downloadUrl(url, localPath, progressLock))
					{
						// 다운로드 실패 시 중단.
						return false;
					}

					// 완료 시 downloadedBytes를 강제로 업데이트
					synchronized (progressLock) {
						// Moves the finished zip's size into downloadedBytes and zeroes the
						// in-flight counter together, so updateProgress never counts it twice.
						downloadedBytes += item.getZipResTypeSize(type);
						progressLock[0] = 0;
					}

					Constants.clearLastResFiles(context, item.getResType(), item.getObjId(), type);
				}
			}

			return true;
		}
	}	
}
