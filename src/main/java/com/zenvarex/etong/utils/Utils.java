/*
 * Static helpers for Android code: network and GPS checks, typed access to the app's private
 * SharedPreferences file Constants.PREFS_NAME, toast shortcuts, file creation, copying and
 * deletion, turning content and file Uris into paths, big-endian int/byte conversion, and number
 * parsing that falls back to zero. The preference pair uses the same type code (0 boolean, 1 int,
 * 2 string) and passes every value as a string, so a value read by getParamFromPref can be written
 * back through saveParamToPref. createNewFile(String) splits its path and hands off to the
 * two-argument forms. copyDirToDir and copyFileToDir build the target name and then call
 * copyDirChannel or copyFileChannel. IOExceptions during creation and copying are logged, not
 * thrown.
 */
package com.zenvarex.etong.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * 常用工具集
 */
public class Utils {
    private static final String TAG = "=== Utils ===";
    
    /**
     * 检查设备是否有网络连接
     * @param context 上下文
     * @return true:有网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        
    	Log.d(TAG, "isNetworkAvailable >>>");
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which gives false.
        return (info != null && info.isConnected());
    }
    
    /**
     * 检查GPS是否已打开
     * @param context 上下文
     * @return true:gps已打开
     */
    public static boolean isGpsAvailable(Context context) {
    	
    	Log.d(TAG, "isGpsAvailable >>>");
    	
    	LocationManager locationManager = (LocationManager)(context.getSystemService(Context.LOCATION_SERVICE));
    	// Reports only whether the GPS provider is switched on in settings, not whether a position
    	// fix exists.
    	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    /**
     * Defaults for a missing key are false, 0 and "": type 0 with a missing key gives "false". An
     * unknown type returns "".
     */
    public static String getParamFromPref(Context context, int type, String name){
    	
    	Log.d(TAG, "getParamFromPref() >>>>>");
    	
    	SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    	String prefStr = "";
    	switch(type){
    	case 0:
    		prefStr = prefs.getBoolean(name, false)?"true":"false";
    		break;
    	case 1:
    		prefStr = String.valueOf(prefs.getInt(name, 0));
    		break;
    	case 2:
    		prefStr = prefs.getString(name, "");
    		break;
    	}
    	
    	return prefStr;
    }
    
    /**
     * 保存参数到偏好设置
     * @param type 0:b 1: i 2: s
     * @param context 上下文
     * @param name 名字
     * @param value 值
     */
    public static void saveParamToPref(Context context, int type, String name, String value){
    	
    	Log.d(TAG, "saveParamToPref() >>>>>");
    	
    	SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	switch(type){
    	case 0:
    		if(value.equalsIgnoreCase("true")){
    			editor.putBoolean(name, true);
    		}else{
    			editor.putBoolean(name, false);
    		}
    		break;
    	case 1:
    		editor.putInt(name, Integer.parseInt(value));
    		break;
    	case 2:
    		editor.putString(name, value);
    		break;
    	}
    	editor.commit();
    }
    
    /**
     * Toast.makeText needs a thread with a Looper, usually the main thread.
     */
    public static void showLongToast(Context context, String tip){
    	Toast.makeText(context, tip, Toast.LENGTH_LONG).show();
    }
    
    public static void showLongToast(Context context, int stringId){
    	Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }
    
    public static void showShortToast(Context context, int stringId){
    	Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
    }
    
    public static void showShortToast(Context context, String tip){
    	Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 判断SDCard是否存在 [当没有外挂SD卡时，内置ROM也被识别为存在sd卡]
     * @return true:外部存储卡
     */
    public static boolean isSDCardExist() {
    	
    	Log.d(TAG, "isSDCardExist() >>>>>");
    	
    	// Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);    
    }
    
    /**
     * 新建文件
     * @param String fileName 包含路径 and ext
     */
    public static File createNewFile(String fileName){
    	
    	Log.d(TAG, "createNewFile() >>>>> (String)");
    	
    	// The name must contain '/': "/sdcard/app/log.txt" splits into path "/sdcard/app" and name
    	// "log.txt".
    	File newFile = new File(fileName);
    	if(newFile.exists()){
    		return newFile;
    	}else{
    		int pos = fileName.lastIndexOf("/");	//获取文件路径，不包含文件名
    		String path = fileName.substring(0, pos);
    		String name = fileName.substring(pos + 1);
    		return createNewFile(path, name);
    	}
    }
    
    /**
     * 新建文件
     * @param File file 
     * @param String fileName
     */
    public static File createNewFile(File file, String fileName){
    	
    	Log.d(TAG, "createNewFile() >>>>> (File, String)");
    	
    	File newFile = new File(file, fileName);
    	if(newFile.exists()){
    		return newFile;
    	}else{
    		try {
				newFile.createNewFile();
			} catch (IOException e) {
				Log.d(TAG, "catch createNewFile() >>>>> (File, String) IOException");
			}
    		return newFile.exists()?newFile:null;
    	}
    }
    
    /**
     * 新建文件
     * @param String path 路径，不包含文件名
     * @param String fileName 包含ext
     */
    public static File createNewFile(String path, String fileName){
    	
    	Log.d(TAG, "createNewFile() >>>>> (String, String)");
    	
    	File newFile = new File(path, fileName);
    	if(newFile.exists()){
    		return newFile;
    	}else{
    		try {
				newFile.createNewFile();
			} catch (IOException e) {
				Log.d(TAG, "catch createNewFile() >>>>> IOException");
			}
    		if(!newFile.exists()){
    			File filePath = new File(path);
    			if (!filePath.exists()) {
    				filePath.mkdirs();
    			}
    			return createNewFile(filePath, fileName);
    		}else{
    			return newFile;
    		}
    	}
    }
    
    /**
     * 删除文件或目录（只删除目录下的直接子文件）
     * @param File f
     */
    public static void deleteFile(File f){
    	// Deletes only the direct children; File.delete cannot remove a non-empty subdirectory, so
    	// such a subdirectory and this directory remain.
    	if(f.isDirectory()){
    		File[] childFile = f.listFiles();
    		for(File file : childFile){
    			file.delete();
    		}
    		f.delete();
    	}else{
    		f.delete();
    	}
    }
    
    /**
     * 使用文件通道的方式复制文件
     * @param s 源文件
     * @param t 复制到的新文件
     */
    public static void copyFileChannel(File s, File t) {
		try {
			FileInputStream fi = new FileInputStream(s);
			FileOutputStream fo = new FileOutputStream(t);
			FileChannel in = fi.getChannel();//得到对应的文件通道
			FileChannel out = fo.getChannel();//得到对应的文件通道
			out.transferFrom(in, 0, in.size());//连接两个通道，并且从in通道读取，然后写入out通道
			out.close();
			in.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG,"copyFileChannel() >>>>> FileNotFoundException");
		} catch (IOException e) {
			Log.d(TAG,"copyFileChannel() >>>>> IOException");
		}
	}

    /**
     * 复制文件夹并保留其文件夹结构
     * @param s 源文件夹
     * @param t 复制到的文件夹
     */
	public static void copyDirChannel(File s, File t){
		if (!t.exists())
			t.mkdirs();
		File[] files = s.listFiles();
		for (File f : files) {
			File tempTarget = new File(t, f.getName());
			if (f.isFile()) {
				copyFileChannel(f,tempTarget);
			}
			if (f.isDirectory()) {
				copyDirChannel(f,tempTarget);
			}
		}
	}
    
	/**
	 * 复制文件夹到目标目录
	 * @param s
	 * @param t
	 */
	public static void copyDirToDir(File s, File t){
		 // Copies the folder itself into t: copying /a into /backup yields /backup/a.
		 File tempTarget = new File(t, s.getName());
		 copyDirChannel(s, tempTarget);
	}
	
	/**
	 * 复制文件到目标目录
	 * @param s
	 * @param t
	 */
	public static void copyFileToDir(File s, File t){
		 // The target is t plus the source's file name.
		 File tempTarget = new File(t, s.getName());
		 if (!tempTarget.exists()) {
			 try {
				tempTarget.createNewFile();
			 } catch (IOException e) {
				 Log.d(TAG,"copyFileIntoFolder() >>>>> IOException");
			 }
		 }
		 copyFileChannel(s,tempTarget);
	}
	
    /**
     * 通过uri获取文件路径
     * @param fileUri
     * @param context
     * @return
     */
    public static String getPathFromUri(Uri fileUri, Context context) {
        
        String filePath = null;

        if (null != fileUri) {

            // A content Uri is resolved through the "_data" column of the first row of the query;
            // a file Uri gives its path directly; any other scheme returns null.
            if (0 == fileUri.getScheme().compareTo("content")) {
            	
            	Log.d(TAG,"content://  fileUri === " + fileUri);
            	
                Cursor cursor = context.getContentResolver().query(fileUri, null, null, null, null);
                
                if (cursor != null&&cursor.moveToFirst()) {
                	
                    // Throws IllegalArgumentException when the provider has no "_data" column.
                    int column_index = cursor.getColumnIndexOrThrow("_data");// 提取图片路径的指针
                    
                    filePath = cursor.getString(column_index);// 根据指针获取路径
                    
                    Log.d(TAG,"content://  filePath === " + filePath);
                    
                    // Paths under /sdcard are moved under /mnt, e.g. "/sdcard/a.jpg" becomes
                    // "/mnt/sdcard/a.jpg". Other paths stay as they are.
                    if(filePath != null && filePath.startsWith("/sdcard")){
                        filePath = "/mnt"+filePath;
                    }

                    cursor.close();
                }
            }else if(0 == fileUri.getScheme().compareTo("file")){
            	
            	Log.d(TAG,"file://  fileUri === " + fileUri);
            	
                filePath = fileUri.getPath();
                
                Log.d(TAG,"file:// fielPath === "+filePath);
                
                // Same /sdcard to /mnt/sdcard rewrite as the content branch.
                if(filePath.startsWith("/sdcard")){
                    filePath = "/mnt"+filePath;
                }
            }
           
        }
        
        return filePath;
    }
    
    /**
     * Big-endian: ret[0] holds the most significant byte, so 0x01020304 becomes {1,2,3,4} and 258
     * becomes {0,0,1,2}.
     */
    public static byte[] intToByteArray(int a) {
 	   	byte[] ret = new byte[4];
	   	ret[3] = (byte) (a & 0xFF);   
  	   	ret[2] = (byte) ((a >> 8) & 0xFF);   
  	   	ret[1] = (byte) ((a >> 16) & 0xFF);   
  	   	ret[0] = (byte) ((a >> 24) & 0xFF);
  	   	return ret;
   	}
    
    public static int byteArrayToInt(byte[] b) {  
    	// Reverses intToByteArray and reads only b[0] to b[3]; the & 0xFF stops sign extension, so
    	// the byte -1 adds 255 rather than -1.
    	return    b[3] & 0xFF |  
    	            (b[2] & 0xFF) << 8 |  
    	            (b[1] & 0xFF) << 16 |  
    	            (b[0] & 0xFF) << 24;  
   	}
    
    /**
     * parse string to long
     * @param str
     * @return
     */
	public static long parseLong(String str) {
		// Null or unparseable text gives 0, so "0" and "abc" cannot be told apart.
		long result = 0;
		if (str == null) {
			return result;
		}
		
		try {
			result = Long.parseLong(str);
		} catch (NumberFormatException e) {
		}
		
		return result;
	}
	
	/**
	 * parse string to int
	 * @param str
	 * @return
	 */
	public static int parseInt(String str) {
		// Values outside int range, such as "3000000000", also fall back to 0.
		int result = 0;
		if (str == null) {
			return result;
		}
		
		try {
			result = Integer.parseInt(str);
		} catch (NumberFormatException e) {
		}
		
		return result;
	}
	
	/**
	 * paseString to double
	 * @param str
	 * @return
	 */
	public static double parseDouble(String str) {
		// Exponent forms parse too: "1e3" gives 1000.0.
		double result = 0;
		if (str == null) {
			return result;
		}
		
		try {
			result = Double.parseDouble(str);
		} catch (NumberFormatException e) {
		}
		
		return result;
	}
}
