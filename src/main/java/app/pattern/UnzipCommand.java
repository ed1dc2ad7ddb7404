/*
 * Extracts each entry of a zip file into a target directory on the worker thread ThreadCommand
 * starts. Set zipFilename and targetPath, and optionally extension renaming and a progress
 * listener, before execute. A target that cannot be created gives ERR_UNZIP_PATH_ERROR; an
 * unreadable archive, an entry resolving outside the target, truncated data or an interrupt gives
 * ERR_UNZIP_INVALID_FORMAT.
 */
package app.pattern;

import app.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipCommand extends ThreadCommand {
	public final int ERR_UNZIP_INVALID_FORMAT = 2001;
	public final int ERR_UNZIP_PATH_ERROR = 2002;

	String zipFilename;
	String targetPath;
    boolean changeExt;
	int entryCount;
	
	public UnzipCommand() {
		zipFilename = null;
		targetPath = null;
        changeExt = false;
		entryCount = 0;
		listener = null;
	}
	
	public void setZipFilename(String filename) {
		this.zipFilename = filename;
	}
	
	public void setTargetPath(String path) {
		this.targetPath = path;
	}

    public void setChangeExt(boolean change) {
        this.changeExt = change;
    }
	
	public interface OnUnzipFileListener {
		void onUnzipFile(String filename, int entryCount, int entryIndex);
	}
	
	OnUnzipFileListener listener;
	
	public void setOnUnzipFileListener(OnUnzipFileListener listener) {
		// Locks the same monitor the worker holds around the callback, so swapping the listener
		// never overlaps a callback in progress.
		synchronized (this) {
			this.listener = listener;
		}
	}
	
	@Override
	public void handleCommand() {
		if( !FileUtil.makeDirectory(targetPath) ) {
			errorCode = ERR_UNZIP_PATH_ERROR;
			return;
		}
	
		ZipFile zipFile = null;
		InputStream is = null;
		FileOutputStream outputStream = null;
		try {
			zipFile = new ZipFile(zipFilename);
			entryCount = zipFile.size();
			Enumeration<?> zipEntries = zipFile.entries();
			// The canonical form resolves ".." and links, so the containment check compares real
			// locations.
			String basePath = new File(targetPath + "/").getCanonicalPath();
			
			byte[] buffer = new byte[8192];
			
			// cancelled is checked once per entry, so a cancel during a large file waits for that
			// file to finish.
			for (int ix = 0; ix<entryCount && !cancelled; ix++) {
				ZipEntry entry = (ZipEntry) zipEntries.nextElement();
				if( entry == null )
					break;
	
                String filename = convertExtension(targetPath + "/" + entry.getName());
				if (!isInsideDirectory(basePath, filename)) {
					throw new IOException("Invalid Zip Entry Path");
				}
				synchronized (this) {
					if (listener != null) {
						listener.onUnzipFile(filename, entryCount, ix);
					}
				}
				
				if ( entry.isDirectory() ) {
					FileUtil.makeDirectory(filename);
					Thread.sleep(1);
					continue;
				}
				
				FileUtil.makeDirectory(FileUtil.extractFilePath(filename));
				
				outputStream = new FileOutputStream(filename);
				is = zipFile.getInputStream(entry);
	
				// Copies exactly the size recorded for the entry; a read returning fewer than 1
				// byte before that total means truncated data.
				int readSize = (int)entry.getSize();
				int readTotal = 0;
				while (readTotal<readSize) {
					int read = is.read(buffer, 0, buffer.length);
					if( read < 1 ) {
						throw new IOException("Invalid Zip File Format");
					}
					outputStream.write(buffer, 0, read);
					readTotal += read;
				}
				
				outputStream.close();
				outputStream = null;
				is.close();
				is = null;

				Thread.sleep(1);
			}
		} catch(Throwable err) {
			err.printStackTrace();
			errorCode = ERR_UNZIP_INVALID_FORMAT;
		}
		
		// These are non-null only when an error broke off a copy; on the normal path both were
		// closed and nulled in the loop.
		FileUtil.safeCloseOutputStream(outputStream);
		FileUtil.safeCloseInputStream(is);
		FileUtil.safeCloseZipFile(zipFile);
	}

    private static boolean isInsideDirectory(String basePath, String path) throws IOException {
        String childPath = new File(path).getCanonicalPath();
        if (childPath.equals(basePath))
            return true;
        // The trailing separator stops a sibling such as /data/out2 from matching the base
        // /data/out.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return childPath.startsWith(prefix);
    }

    String convertExtension(String filename) {
        if (!changeExt)
            return filename;

        // Replaces every occurrence anywhere in the path, including directory names: a/cat.jpg
        // becomes a/cat.daj.
        return filename.replace(".jpg", ".daj").replace(".png", ".dap").replace(".mp3", ".dam");
    }
}
