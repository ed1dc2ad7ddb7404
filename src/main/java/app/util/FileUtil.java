/*
 * Provides static file helpers built on java.io and Android's Parcel: copying, moving, deleting,
 * zip extraction, URL download and saving Bundles. A Bundle is saved by marshalling it through a
 * Parcel and writing a four-byte magic header, then a four-byte XOR checksum from getCRC, then the
 * parcel bytes. readBundleFromMemory accepts that layout or a bare parcel. Before each save, the
 * previous file is renamed to path + "_" as a backup. savedContents remembers the last bytes
 * written per path so identical saves are skipped, and deleteFile clears that entry. downloadUrl
 * shares the cancelled flag and lastError with cancelCurrentDownload and getLastError under the
 * class lock.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {
	/**
	 * Marks files written by saveBundleToFile; readBundleFromMemory compares a buffer's first four
	 * bytes with these to choose how to decode it.
	 */
	static byte[] magic = new byte[] { 0x55, 0x06, 0x16, 0x36 };

	/**
	 * Keyed by the path string exactly as passed in, so two spellings of the same file are
	 * separate entries. An entry is stored only after a synced write and is removed by deleteFile
	 * or a failed write.
	 */
	static HashMap<String, byte[]> savedContents = new HashMap<String, byte[]>();

	/**
	 * Errors while opening or sizing are swallowed, so the result comes only from the final size
	 * check; for example, sz 1024 returns true only if the file now reports at least 1024 bytes.
	 */
	public static boolean createEmptyFile(String path, long sz) {

		(new File(path)).delete();

		RandomAccessFile f = null;

		try {
			f = new RandomAccessFile(path, "rw");
			f.setLength(sz);
		} catch (Throwable e) {
		}

		if (f != null) {
			try {
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return getFileSize(path) >= sz;
	}

	public static void saveBundleToFile(Bundle bundle, String path) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_RECOVER, "saveBundleToFile : " + path);
		}
		Parcel outParcel = null;
		byte[] outBuf = null;
		byte[] newCRC;

		try {
			outParcel = Parcel.obtain();
			bundle.writeToParcel(outParcel, 0);
			outBuf = outParcel.marshall();
			// The checksum covers the whole marshalled buffer from index 0. On disk that buffer
			// starts at byte 8, which is where checkCRC begins, so the four lanes line up.
			newCRC = getCRC(outBuf, 0);
			if (newCRC == null) {
				throw new Exception("No CRC!!");
			}
		} catch (Throwable th) {
			if (outParcel != null) {
				outParcel.recycle();
			}
			return;
		}

		// If the content matches the last one written to this path, the file is left untouched.
		byte[] lastSaved = savedContents.get(path);
		if (lastSaved != null && Arrays.equals(lastSaved, outBuf)) {
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_RECOVER, "No Modifcation : " + path);
			}
			if (outParcel != null) {
				outParcel.recycle();
			}
			return;
		}

		// The old backup is removed first so the rename can take its place; the current file then
		// becomes the backup, so a failed write still leaves the previous version under path +
		// "_".
		deleteFile(path + "_");
		move(path, path + "_");

		FileOutputStream fos = null;

		try {
			// Bytes 0-3 hold the magic, 4-7 the checksum, and 8 onward the parcel.
			fos = new FileOutputStream(path);
			fos.write(magic);
			fos.write(newCRC);
			fos.write(outBuf);
			fos.flush();
			// Forces the bytes to disk before the content is cached, so the cache only records
			// saved content.
			fos.getFD().sync();
			fos.close();
			savedContents.put(path, outBuf);
		} catch (IOException e) {
			// Dropping the entry makes the next save rewrite, even if its content is unchanged.
			savedContents.remove(path);
		}

		if (outParcel != null) {
			outParcel.recycle();
		}

		// Closes the stream when a write failed before close was reached; after a successful
		// close, a second close on a FileOutputStream has no effect.
		safeCloseOutputStream(fos);
	}

	/**
	 * XORs each byte from offset onward into lane (index - offset) % 4. For example, data
	 * {1,2,3,4,5} with offset 0 gives crc {1^5, 2, 3, 4} = {4, 2, 3, 4}. An empty range returns
	 * all zeros.
	 */
	public static byte[] getCRC(byte[] data, int offset) {
		byte[] crc = new byte[] { 0, 0, 0, 0 };
		int len = data.length - offset;

		for (int i = 0; i < len; i++) {
			byte b = data[i + offset];
			crc[i % 4] ^= b;
		}

		return crc;
	}

	/**
	 * The checksum is always computed over bytes from index 8 onward, where the parcel starts in
	 * the saved layout. offset only locates the four stored bytes compared against it, so data
	 * needs at least offset + 4 bytes.
	 */
	public static boolean checkCRC(byte[] data, int offset) {
		byte[] crc = getCRC(data, 8);
		if (crc[0] == data[offset] && crc[1] == data[offset + 1]
				&& crc[2] == data[offset + 2] && crc[3] == data[offset + 3]) {
			return true;
		} else {
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_RECOVER, "Invalid Bundle File!!");
			}
			return false;
		}
	}

	/**
	 * Returns null when the file cannot be opened, is not a readable Bundle, or fails the
	 * checksum. The finally block recycles the parcel only after readBundle has finished with it.
	 * The file length is cast to int to size the read buffer.
	 */
	public static Bundle readBundleFromFile(ClassLoader classLoader, String path) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_RECOVER, "readBundleFromFile : " + path
					+ " Size : " + getFileSize(path));
		}

		Parcel inParcel = Parcel.obtain();
		FileInputStream fis = null;
		Bundle ret = null;

		try {
			File f = new File(path);
			long len = f.length();
			fis = new FileInputStream(f);
			ret = readBundleFromStream(classLoader, inParcel, fis, (int) len);
		} catch (Throwable th) {
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_RECOVER, "readBundleFromFile : "
						+ path + " - Failed : " + th.toString());
			}
		} finally {
			if (inParcel != null) {
				inParcel.recycle();
			}
		}

		safeCloseInputStream(fis);

		return ret;
	}

	/**
	 * Reads until len bytes arrive or the stream reports no more. If the stream ends early, the
	 * tail of inBuf stays zero and is still decoded.
	 */
	public static Bundle readBundleFromStream(ClassLoader classLoader,
			Parcel inParcel, InputStream fis, int len) throws IOException {
		byte[] inBuf = new byte[len];
		int readLen = 0;
		while (true) {
			int currentLen = fis.read(inBuf, readLen, inBuf.length - readLen);
			if (currentLen <= 0) {
				break;
			}
			readLen += currentLen;
			if (readLen >= len) {
				break;
			}
		}

		return readBundleFromMemory(classLoader, inParcel, inBuf);
	}

	/**
	 * The caller supplies and recycles inParcel. A Bundle comes back for either format, and null
	 * comes back only when the magic is present but the checksum fails.
	 */
	public static Bundle readBundleFromMemory(ClassLoader classLoader,
			Parcel inParcel, byte[] inBuf) {
		Bundle ret;
		// Data without the magic header is read as a raw parcel
		if (inBuf.length < 8 || inBuf[0] != magic[0] || inBuf[1] != magic[1]
				|| inBuf[2] != magic[2] || inBuf[3] != magic[3]) {
			// A buffer shorter than 8 bytes cannot hold the header, so it is also taken as a bare
			// parcel.
			inParcel.unmarshall(inBuf, 0, inBuf.length);
			inParcel.setDataPosition(0);
			ret = inParcel.readBundle(classLoader);
		} else if (checkCRC(inBuf, 4)) {
			// Skips the 8 header bytes so that only the marshalled parcel reaches unmarshall.
			inParcel.unmarshall(inBuf, 8, inBuf.length - 8);
			inParcel.setDataPosition(0);
			ret = inParcel.readBundle(classLoader);
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * Copies in 2048-byte chunks and reports true once the input returns no more bytes. The caller
	 * still owns the input stream, which is left open.
	 */
	public static boolean saveStreamToFile(InputStream is, String path) {
		boolean ret = false;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(path);
			byte[] buf = new byte[2048];
			int l;
			while ((l = is.read(buf, 0, buf.length)) > 0) {
				fos.write(buf, 0, l);
			}

			ret = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		safeCloseOutputStream(fos);

		return ret;
	}

	public static long getFileSize(String path) {
		File tmp = new File(path);
		return tmp.length();
	}

	public static void safeCloseInputStream(InputStream fis) {
		if (fis == null) {
			return;
		}
		try {
			fis.close();
		} catch (IOException e) {
			;
		}
	}

	public static void safeCloseZipFile(ZipFile zf) {
		if (zf == null) {
			return;
		}
		try {
			zf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void safeCloseOutputStream(OutputStream fos) {
		if (fos == null) {
			return;
		}
		try {
			fos.close();
		} catch (IOException e) {
			;
		}
	}

	/**
	 * Keeps the dot and swaps what follows the last one: ("photo.jpg", "png") gives "photo.png". A
	 * name with no dot is returned unchanged.
	 */
	public static String replaceExtName(String src, String newExt) {
		String ret = null;
		int pos = src.toLowerCase().lastIndexOf(".");
		if (pos == -1) {
			ret = src;
		} else {
			ret = src.substring(0, pos + 1) + newExt;
		}
		return ret;
	}

	/**
	 * mkdirs reports only whether it created something, so an existing directory yields false.
	 */
	public static boolean makeDirectory(String src) {
		boolean ret = false;

		try {
			File f = new File(src);
			ret = f.mkdirs();
		} catch (Throwable th) {
			;
		}

		return ret;
	}

	/**
	 * Depth-first: children are removed before their parent, because File.delete cannot remove a
	 * non-empty directory. A plain file is simply deleted. The result reflects only the final
	 * delete of path itself.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}

	public static boolean copy(String src, String dst) {
		return copy(new File(src), new File(dst));
	}

	/**
	 * Directories are copied recursively, creating each missing destination folder. Files are
	 * streamed in 1024-byte chunks, overwriting any existing destination.
	 */
	public static boolean copy(File _src, File _dst) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_RECOVER, "Copy File - Src : "
					+ _src.getAbsolutePath() + ", Dst : " + _dst.getAbsolutePath());
		}
		boolean ret = true;
		InputStream in = null;
		OutputStream out = null;

		try {
			if (_src.isDirectory()) {
				if (_dst.exists() == false) {
					_dst.mkdir();
				}
				String files[] = _src.list();
				for (int i = 0; i < files.length; i++) {
					copy(new File(_src, files[i]), new File(_dst, files[i]));
				}
			} else {
				in = new FileInputStream(_src);
				out = new FileOutputStream(_dst);

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				if (Logger.canLog) {
					Logger.writeLog(Logger.TAG_RECOVER, "Copy File - Succeeded");
				}
			}
		} catch (Exception e) {
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_RECOVER, "Copy File - Failed : " + e.toString());
			}
			ret = false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}

		return (ret);
	}

	public static boolean move(String src, String dst) {
		return move(new File(src), new File(dst));
	}

	/**
	 * Files are moved with renameTo. For a directory, the destination is created and each child is
	 * moved into it, but the source directory itself is not removed.
	 */
	public static boolean move(File _src, File _dst) {
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_RECOVER, "Move File - Src : "
					+ _src.getAbsolutePath() + ", Dst : " + _dst.getAbsolutePath());
		}
		boolean ret = true;

		try {
			if (_src.isDirectory()) {
				if (_dst.exists() == false) {
					_dst.mkdir();
				}
				String files[] = _src.list();
				for (int i = 0; i < files.length; i++) {
					move(new File(_src, files[i]), new File(_dst, files[i]));
				}
			} else {
				if (_src.renameTo(_dst) == false) {
					ret = false;
				}
			}
		} catch (Exception e) {
			ret = false;
		} finally {
			safeCloseInputStream(null);
			safeCloseOutputStream(null);
		}

		return (ret);
	}

	public static boolean deleteDirectory(String path) {
		File f = new File(path);
		return (deleteDirectory(f));
	}

	/**
	 * True only when the file reports a length above zero, so a present but empty file counts as
	 * absent. For example, a 0-byte "a.txt" returns false.
	 */
	public static boolean fileExists(String name) {
		boolean ret = true;
		if (name == null) {
			return false;
		}

		File tmp = new File(name);
		if (tmp.length() <= 0) {
			ret = false;
		}

		return ret;
	}

	/**
	 * "dir/sub/a.txt" gives "dir/sub"; a name without '/' gives "".
	 */
	public static String extractFilePath(String name) {
		int pos = name.lastIndexOf('/');
		if (pos == -1) {
			return "";
		} else {
			return name.substring(0, pos);
		}
	}

	/**
	 * "dir/sub/a.txt" gives "a.txt"; a name without '/' gives "", not the name itself.
	 */
	public static String extractFileName(String name) {
		int pos = name.lastIndexOf('/');
		if (pos == -1) {
			return "";
		} else {
			return name.substring(pos + 1);
		}
	}

	public static boolean deleteFile(String name) {
		if (name == null) {
			return false;
		}

		// Dropping the cached content makes the next saveBundleToFile on this path write again,
		// even if the content is unchanged.
		savedContents.remove(name);
		File f = new File(name);
		return f.delete();
	}

	/**
	 * Also removes the path + "_" backup made by saveBundleToFile, but returns only whether the
	 * main file was deleted.
	 */
	public static boolean deleteFileWthBackup(String name) {
		boolean ret = deleteFile(name);
		deleteFile(name + "_");
		return ret;
	}

	public static boolean writeToFile(String fileName, byte[] data) {
		boolean ret = true;
		File f1 = new File(fileName);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f1);
			fos.write(data);
		} catch (Throwable th) {
			ret = false;
			th.printStackTrace();
		}

		if (fos != null) {
			try {
				fos.close();
			} catch (IOException e) {
				;
			}
		}

		return ret;
	}

	/**
	 * Returns null for a missing or empty file, since both report length 0, and also on any read
	 * error.
	 */
	public static byte[] readFromFile(String path) {
		byte[] ret = null;
		File f = new File(path);
		int len = (int) f.length();
		if (len == 0) {
			return null;
		}

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(f);
			ret = new byte[len];
			int pos = 0;
			while (true) {
				int nRead = fis.read(ret, pos, len - pos);
				if (nRead <= 0) {
					break;
				}
				pos += nRead;
				if (pos >= len) {
					break;
				}
			}
		} catch (Throwable th) {
			ret = null;
			th.printStackTrace();
		}

		if (fis != null) {
			try {
				fis.close();
			} catch (Throwable th) {
				;
			}
		}

		return ret;
	}

	/**
	 * Shared by every download in the process. downloadUrl resets it at its start, so a cancel
	 * only affects the download running at that moment.
	 */
	static boolean cancelled = false;

	public static void cancelCurrentDownload() {
		synchronized (FileUtil.class) {
			cancelled = true;
		}
	}

	static String lastError = null;

	public static synchronized String getLastError() {
		return lastError;
	}

	public static synchronized void setLastError(String name) {
		lastError = name;
	}

	/**
	 * Streams into dstFileName + ".tmp" and moves it into place only on success, so a failed or
	 * cancelled download never replaces an existing file. Connect and read timeouts are 10 seconds
	 * each.
	 */
	public static boolean downloadUrl(String url, String dstFileName,
			long[] downloadSize) {
		boolean ret = true;
		synchronized (FileUtil.class) {
			cancelled = false;
		}
		if (Logger.canLog) {
			Logger.writeLog(Logger.TAG_RES, "Download res file : " + url);
		}

		// dstFileName must contain '/'.
		String dirName = dstFileName.substring(0, dstFileName.lastIndexOf('/'));

		FileUtil.makeDirectory(dirName);

		String tmpFileName = dstFileName + ".tmp";

		InputStream is = null;
		FileOutputStream fos = null;

		byte[] buffer = new byte[8192];
		long dl = 0;

		try {
			URLConnection urlConn = new URL(url).openConnection();
			urlConn.setConnectTimeout(10 * 1000);
			urlConn.setReadTimeout(10 * 1000);
			is = urlConn.getInputStream();
			fos = new FileOutputStream(tmpFileName);

			while (true) {
				int segment = is.read(buffer, 0, buffer.length);
				if (segment == -1) {
					if (Logger.canLog) {
						Logger.writeLog(Logger.TAG_RES, "Download Succeeded");
					}
					break;
				}
				// Cancellation is checked after each chunk is read, so it takes effect within one
				// read or one timeout.
				synchronized (FileUtil.class) {
					if (cancelled) {
						throw new Exception("Cancelled");
					}
				}
				if (segment > 0) {
					fos.write(buffer, 0, segment);
					dl += segment;
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
			FileUtil.setLastError(th.toString());
			if (Logger.canLog) {
				Logger.writeLog(Logger.TAG_RES,
						"Download Failed : " + url + "/" + th.getMessage());
			}
			// Only a completed download counts towards the total
			dl = 0;
			ret = false;
		}

		safeCloseOutputStream(fos);
		safeCloseInputStream(is);

		// Locks on the array itself so parallel downloads can add to one shared total. A failed
		// download adds 0.
		if (downloadSize != null) {
			synchronized (downloadSize) {
				downloadSize[0] += dl;
			}
		}

		if (ret) {
			FileUtil.move(tmpFileName, dstFileName);
		} else {
			FileUtil.deleteFile(tmpFileName);
		}
		return ret;
	}

	/**
	 * Wipes and recreates targetFolder before extracting. Any rejected entry or failed write stops
	 * extraction and returns false, leaving the entries already written in place.
	 */
	public static boolean extractZipFile(String zipfileName, String targetFolder) {
		deleteDirectory(targetFolder);
		(new File(targetFolder)).mkdir();
		boolean ret = true;

		ZipFile zf = null;

		try {
			zf = new ZipFile(zipfileName);
			// The canonical form resolves links and ".." so that isInsideFolder compares real
			// locations.
			File baseDir = new File(targetFolder).getCanonicalFile();
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				String path = targetFolder + "/" + ze.getName();
				if (isInsideFolder(baseDir, path) == false) {
					throw new Exception("Zip Error!!");
				}
				if (ze.isDirectory()) {
					makeDirectory(path);
				} else {
					if (extractZipEntryFromZip(zf, ze, path, true) == false) {
						throw new Exception("Zip Error!!");
					}
				}
			}
		} catch (Throwable th) {
			ret = false;
		}

		safeCloseZipFile(zf);

		return ret;
	}

	/**
	 * Resolves path canonically and accepts it only if it equals baseDir or starts with baseDir
	 * plus a separator. With base /data/x, the entry "../y" resolves to /data/y and is rejected,
	 * and /data/xy is rejected because the separator must follow.
	 */
	private static boolean isInsideFolder(File baseDir, String path)
			throws IOException {
		String basePath = baseDir.getPath();
		String target = new File(path).getCanonicalPath();
		if (target.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Looks the entry up by name. It returns true without reading when overwrite is false and the
	 * file exists, and false when no such entry exists.
	 */
	public static boolean extractFileFromZip(ZipFile zf, String entryName,
			String outFileName, boolean overwrite) {
		File ff = new File(outFileName);
		boolean ret = true;
		if (overwrite == false && ff.exists()) {
			return true;
		}
		ZipEntry entry = zf.getEntry(entryName);
		if (entry == null) {
			return false;
		}

		byte[] buffer = new byte[8192];

		FileOutputStream fos = null;
		InputStream is = null;
		try {
			is = zf.getInputStream(entry);
			fos = new FileOutputStream(ff);
			while (true) {
				int segment = is.read(buffer, 0, buffer.length);
				if (segment <= 0) {
					break;
				}
				fos.write(buffer, 0, segment);
			}
		} catch (Throwable th) {
			th.printStackTrace();
			ret = false;
		}

		safeCloseInputStream(is);
		safeCloseOutputStream(fos);

		return ret;
	}

	/**
	 * Sizes the buffer from the entry's declared size and reads until it is full or the stream
	 * ends. A short read leaves trailing zeros, and a read error yields null.
	 */
	public static byte[] extractZipEntryDataFromZip(ZipFile zf, ZipEntry entry) {
		int size = (int) entry.getSize();
		byte[] ret = new byte[size];
		int len = 0;
		InputStream is = null;

		try {
			is = zf.getInputStream(entry);
			while (true) {
				int remain = size - len;
				int segment = is.read(ret, len, remain);
				if (segment <= 0) {
					break;
				}
				len += segment;
				if (len >= size) {
					break;
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
			ret = null;
		}

		safeCloseInputStream(is);
		safeCloseOutputStream(null);

		return ret;
	}

	/**
	 * Creates parent folders before the overwrite check, so nested entries can be written without
	 * directory entries of their own.
	 */
	public static boolean extractZipEntryFromZip(ZipFile zf, ZipEntry entry,
			String outFileName, boolean overwrite) {
		File ff = new File(outFileName);
		File parent = ff.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		boolean ret = true;
		if (overwrite == false && ff.exists()) {
			return true;
		}

		byte[] buffer = new byte[8192];

		FileOutputStream fos = null;
		InputStream is = null;
		try {
			is = zf.getInputStream(entry);
			fos = new FileOutputStream(ff);
			while (true) {
				int segment = is.read(buffer, 0, buffer.length);
				if (segment <= 0) {
					break;
				}
				fos.write(buffer, 0, segment);
			}
		} catch (Throwable th) {
			th.printStackTrace();
			ret = false;
		}

		safeCloseInputStream(is);
		safeCloseOutputStream(fos);

		return ret;
	}
}
