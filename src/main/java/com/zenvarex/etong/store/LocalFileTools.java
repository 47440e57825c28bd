/*
 * Searches device folders for files. getFileList collects every .apk path under a directory into
 * apkList, and getFilePath finds a file by name; both recurse into subdirectories that are not
 * hidden. Results live in instance fields and accumulate across calls, so clearApkLst and
 * clearStrPath must be called before a fresh search. getInstance shares one instance, built from
 * the first Context it receives.
 */
package com.zenvarex.etong.store;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFileTools {
	private List<String> apkList = new ArrayList<String>();
	
	String strPath = null;
	
	private static final String TAG = "LocalFileTools";

	private static LocalFileTools localFileTools;
	
	private Context mContext;

	public LocalFileTools(Context context){
		mContext = context;
	}

	/**
	 * 
	 * @return Instance of LocalFileTools
	 */
	public static LocalFileTools getInstance(Context context) {
		if(localFileTools == null) {
			localFileTools = new LocalFileTools(context);
		}
		return localFileTools;
	}
	
	/** 清空list */
	public void clearApkLst(){
		if(null != apkList && apkList.size() > 0){
			apkList.clear();
		}		
	}
	
	/** 清空strPath */
	public void clearStrPath(){
		strPath = null;
	}
	
	/**
	 * 获取文件列表
	 * @param f - 文件路径
	 */
	public void getFileList(File f) {
		File[] items = f.listFiles();
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length; i++) {
			File temp = items[i];
			if (temp.isFile()) {
				if (isApkFile(temp.getPath())) {
					apkList.add(temp.getPath());
				}
			} else if (temp.isDirectory() && !temp.isHidden()) {
				getFileList(temp);
			}
		}
	}

	/** 获取指定文件路径 */
	public String getFilePath(File dir , String keyword) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				int iLen = files.length;
				for (int j = 0; j < iLen; j++) {
					File f = files[j];
					if (f.isFile()) {
						// Matches names ignoring case, so the keyword "App.APK" finds "app.apk".
						if (f.getName().toUpperCase().equals((keyword).toUpperCase())) {
							strPath = f.getPath();
							break;
						}
					} else if (f.isDirectory() && !f.isHidden()) {
						// The recursive result is not returned directly. It reaches the caller
						// through strPath, and a later match in a parent folder replaces it.
						getFilePath(f , keyword);
					}
				}
			}
		}
		return strPath;
	}

	/** 获取文件名 */
	public static String getFileName (String url) {
		String fileName = null;
		try {
			// With no slash, lastIndexOf gives -1 and the whole string is returned. A null url is
			// caught and yields null.
			fileName = url.substring(url.lastIndexOf("/") + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}

	/** 删除文件 */
	public static boolean deleteFile(String path) {
		boolean flag = false;
		File file = new File(path);
		if (file.exists()) {
			flag = file.delete();
		}
		return flag;
	}

	//判断是否为apk
	private boolean isApkFile (String fName) {
		boolean re = false;
		// A name without a dot is compared whole, so it matches only when the entire name is "apk"
		// in any case.
		String end = fName.substring(fName.lastIndexOf(".") + 1,fName.length()).toLowerCase();
		if (end.equals("apk")) {
			re = true;
		}
		return re;
	}
}
