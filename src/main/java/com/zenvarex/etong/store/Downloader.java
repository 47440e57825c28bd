/*
 * Downloads one URL into a local file over several parallel HTTP range requests and can resume
 * after an interruption. download() asks the server for the full length, pre-sizes the target
 * file, splits it into equal blocks and starts one DownloadThread per block. Each thread writes
 * its slice through its own RandomAccessFile and counts bytes in downSize. getPercent sums those
 * counters, saveDownHistory persists them with the sizes, and loadDownHistory reads them back so a
 * later download() can restart each thread where it stopped.
 */
package com.zenvarex.etong.store;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 多线程下载，提供断点续传功能
 *
 */
public class Downloader {

	/**
	 * Keys 1 to THREAD_NUM hold each thread's byte count, key 10 the total size and key 11 the
	 * block size. The whole map is replaced when history is loaded.
	 */
	private Map<Integer, Integer> dataMap = new HashMap<Integer, Integer>();	// 存放下载进度
	private int mBlockSize;						// 每条线程的下载任务大小
	private int mTotalSize;						// 文件总大小
	private DownloadThread[] mThreads; 			// 子线程数组
	private Handler mHandler;

	private Context mContext;
	private String mUrlFile;				// 下载地址
	private String mPathFile;				// 保存路径
	private int mNumOfThread;			// 线程数

	private static final String TAG = "=== Downloader ===";
	private static final int THREAD_NUM = 4;

	// 各消息定义
	public static final int MSG_THREAD_ERROR = 10000;				// 线程运行出错
	public static final int MSG_DOWNLOAD_ERROR = 10001;				// 下载出错
	
	/**
	 * 初始化各变量
	 * @param urlFile	the url of the file
	 * @param pathFile 	the path to store down files.
	 * @param numOfThread	not used; the file is always loaded by THREAD_NUM threads.
	 * @param context activity
	 */
	public Downloader(Context context, String urlFile, String pathFile, int numOfThread, Handler handler) {
		mContext = context;
		mUrlFile = urlFile;
		mPathFile = pathFile;
		mNumOfThread = THREAD_NUM;
		mThreads = new DownloadThread[mNumOfThread];
		mHandler = handler;
	}

	/**
	 * Start downloading, check remote file info, then, distribute task to every thread
	 * 
	 * @throws DownloadException
	 */
	public void download() throws DownloadException {
		HttpURLConnection httpConnection = null;
		RandomAccessFile randOut = null;
		try {
			URL url = new URL(mUrlFile);
			httpConnection = (HttpURLConnection) url.openConnection();
			
			httpConnection.setConnectTimeout(5*1000);
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			httpConnection.setRequestProperty("Accept-Language", "zh-CN");
			httpConnection.setRequestProperty("Accept-Charset", "UTF-8");
			httpConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			httpConnection.setRequestProperty("Connection", "Keep-Alive");
			
			httpConnection.connect();
			printResponseHeader(httpConnection);

			if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new DownloadException("server no response ");
			}
			
			mTotalSize = httpConnection.getContentLength(); // 根据响应获取文件大小
			// Adding one makes the blocks cover the whole file. With 1002 bytes, 1002/4 is 250 and
			// four blocks would reach only 1000, while blocks of 251 reach 1004. The last range
			// may therefore end past the file.
			mBlockSize = (mTotalSize / mNumOfThread) + 1; 	// 每条线程的下载任务大小
			logger("totalSize = " + mTotalSize + " && blockSize = " + mBlockSize);
			
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			
			if (mTotalSize <= 0) {
				throw new DownloadException("Unkown file size ");
			}
			
			// 创建文件
			randOut = new RandomAccessFile(mPathFile, "rw");
			// Pre-sizing lets the threads seek to any offset and write their slices in any order.
			randOut.setLength(mTotalSize);
			randOut.close();
			
			if (loadDownHistory()) {		// 获取断点续传的位置信息
				int savedTotalSize = dataMap.get(10);
				int savedBlockSize = dataMap.get(11);
				// Resumes only when both stored sizes match this response. Otherwise the stored
				// offsets would fall into different blocks, so the file is fetched from scratch.
				if (mTotalSize == savedTotalSize && mBlockSize == savedBlockSize) {	// 下载历史中要处理的文件信息跟服务器集合中的一致，可以断点续传
					for (int i = 0; i < mNumOfThread; i++) {
						// Each thread gets its own file handle, so their seek positions never
						// interfere.
						RandomAccessFile currentPart = new RandomAccessFile(mPathFile, "rw");
						mThreads[i] = new DownloadThread(i + 1, mBlockSize, dataMap.get(i + 1), currentPart);
						mThreads[i].start();
					}
					return;
				}
			}
			for (int i = 0; i < mNumOfThread; i++) {		// 直接下载
				RandomAccessFile currentPart = new RandomAccessFile(mPathFile, "rw");
				mThreads[i] = new DownloadThread(i + 1, mBlockSize, 0, currentPart);
				mThreads[i].start();
			}
		} catch (Exception e) {
			logger(e.toString());
			throw new DownloadException("don't connection this url");
		}
	}
	
	/**获取下载进度
	 * @return
	 */
	public int getPercent() {
		int sumSize = 0;
		for (int i = 0; i < mNumOfThread; i++) {
			sumSize += mThreads[i].downSize;
		}
		// Meaningful only after download() has created the threads and set the total. For example,
		// 500 of 1000 bytes gives 50.
		return (int) ((sumSize * 100.0) / mTotalSize);
	}
	
	/** 删除下载历史记录
	 * 
	 */
	public void deleteHistory() {
		logger("deleteHistory() >>>");
		File saveFile = new File(mContext.getFilesDir() + "download.dat");
		if (saveFile.exists()) {
			saveFile.delete();
		}
	}

	/**
	 * 获取下载历史
	 */
	@SuppressWarnings("unchecked")
	public boolean loadDownHistory() {
		logger("loadDownHistory() >>>");
		boolean bHistory = false;
		try {
			File saveFile = new File(mContext.getFilesDir() + "download.dat");
			if (saveFile.exists()) {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(saveFile));
				// An unreadable or incompatible file is logged and treated as no history, so the
				// method returns false.
				dataMap = (HashMap<Integer,Integer>) ois.readObject();
				ois.close();
				bHistory = true;
			}
		} catch (Exception e) {
			logger(e.toString());
		}
		return bHistory;
	}
	
	/**
	 * 保存下载历史
	 */
	public void saveDownHistory() {
		logger("saveDownHistory() >>>");
		try {
			File saveFile = new File(mContext.getFilesDir() + "download.dat");
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(saveFile));
			for (int i = 0; i < THREAD_NUM; i++) {
				dataMap.put(i+1, mThreads[i] != null ? mThreads[i].downSize : 0); // 未启动的线程尚未下载
			}
			// The sizes are stored beside the counts so that download() can reject history written
			// for a different file length.
			dataMap.put(10, mTotalSize);
			dataMap.put(11, mBlockSize);
			oos.writeObject(dataMap);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 打印响应头
	 * @param http
	 */
	public static void printResponseHeader(HttpURLConnection http){
		Log.e(TAG, "printResponseHeader() >>>");
		Map<String, String> header = new LinkedHashMap<String, String>();
		// HttpURLConnection returns null for an index past the last header, which ends the loop.
		// Index 0 commonly carries the status line with a null key; it is printed below without a
		// prefix.
		for(int i=0; ;i++){
			Log.e(TAG,i +" --->" + http.getHeaderFieldKey(i) + " : " + http.getHeaderField(i));
			String value = http.getHeaderField(i);
			if (value == null) break;
			header.put(http.getHeaderFieldKey(i), value);
		}
		
		for(Map.Entry<String, String> entry:header.entrySet()){
			String key = entry.getKey()!=null ? entry.getKey()+ ":" : "";
			logger(key + entry.getValue());
		}
	}
	
	public static final class DownloadException extends Exception {
		private static final long serialVersionUID = -891526452631557227L;

		public DownloadException(String detailMessage) {
			super(detailMessage);
		}

		public DownloadException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	
	/**
	 * 下载线程
	 *
	 */
	private class DownloadThread extends Thread {
		
		private static final String TAG = "=== DownloadThread ===";
		private RandomAccessFile randomFile;
		private int threadId;
		private int blockSize;
		/**
		 * Bytes already written for this block, starting from the resumed count. It is public so
		 * the outer class can read progress.
		 */
		public int downSize;
		private static final int BUFFER_SIZE = 1024;

		public DownloadThread(int threadId, int blockSize, int downSize, RandomAccessFile file) {
			this.threadId = threadId;
			this.blockSize = blockSize;
			this.downSize = downSize;
			this.randomFile = file;
		}

		@Override
		public void run() {
			// For example, with block 251, thread 2 with 100 bytes done starts at 351 and requests
			// up to 501, the last byte of its block.
			int startPos = blockSize * (threadId - 1) + downSize;// start loacation
			int endPos = blockSize * threadId -1;// end location
			// Skips threads whose block is already complete. It also skips any block that starts
			// past the end of the file, which rounding can produce.
			if (downSize < blockSize && startPos < mTotalSize) {		// this Thread have tasks to do
				try {
					URL url = new URL(mUrlFile);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					
					conn.setConnectTimeout(5*1000);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
					conn.setRequestProperty("Accept-Language", "zh-CN");
					conn.setRequestProperty("Accept-Charset", "UTF-8");
					conn.setRequestProperty("Range", "bytes=" + startPos + "-"	+ endPos);
					conn.setRequestProperty("Connection", "Keep-Alive");

					InputStream inStream = conn.getInputStream();
					randomFile.seek(startPos);
					byte[] buffer = new byte[BUFFER_SIZE];
					int numOfRead = -1; // current read length
					while ((numOfRead = inStream.read(buffer)) != -1) {
						randomFile.write(buffer, 0, numOfRead);
						// Updated per chunk so that getPercent and saveDownHistory see progress
						// while the loop runs.
						downSize += numOfRead;
					}
					randomFile.close();
					inStream.close();
				} catch (Exception e) {
					logger(e.toString());
					// On failure, downSize keeps the bytes already written, so saved history can
					// resume from there. The error reaches the caller only through the Handler.
					mHandler.sendEmptyMessage(MSG_THREAD_ERROR);
				}
			}
			try {
				// Also closes the file when the thread skipped its work or failed; a second close
				// after success has no effect.
				randomFile.close();
			} catch (IOException e) {
			}
		}
	}
	
	public static void logger(String msg) {
		Log.i(TAG, msg);
	}
}
