/*
 * Static helpers for a file browser: size and time formatting, name and extension parsing,
 * extension-based classification, thumbnail decoding, and a recursive audio file search.
 * getPostfix is the shared step: isImage, isAutoOpen and getMIMEType each compare its lowercased
 * result against fixed extension lists. getFiles and MyFilenameFilter work as a pair. The filter
 * keeps audio files, and only those directories that contain something it keeps. getFiles descends
 * into each kept directory and appends file paths to the caller's list. The methods share no
 * state.
 */
package com.zenvarex.etong.carnet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileUtil {

    /**
     * The KB, MB and GB steps are each a factor of 1024; -1 gives an empty string and 0 gives "0
     * KB". Example: 1,572,864 bytes is 1536 KB, which is at least 1024, and 1536 / 1024 = 1.5 is
     * below 1024, so the result is "1.5 MB". Sizes under 1 KB still print in KB, so 512 bytes
     * gives "0.5 KB".
     */
    public static String formatFileSize(long sizeOfFile) {
        double size = sizeOfFile / 1024.0;
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        StringBuilder sb = new StringBuilder();
        // Keeps at most two decimals and drops trailing zeros; separators follow the default
        // locale, since getInstance uses it.
        df.applyPattern("###,###.##");

        String s;
        if ( sizeOfFile == -1 ) s = "";
        else if (sizeOfFile == 0) s = "0 KB"; 
        else {
            if (size >= 1024) {
                if (size / 1024.0 >= 1024) {
                    sb.append(df.format(size / 1024 / 1024.0)).append(" GB");
                }
                else {
                    sb.append(df.format(size / 1024.0)).append(" MB");
                }
            }
            else {
                sb.append(df.format(size)).append(" KB");
            } 
            s = sb.toString();
        }
        return s;
    }

    /**
     * The match is case-sensitive and the first hit ends the loop; an empty array gives false, and
     * an empty entry matches every name.
     */
    public static boolean checkFileSuffix(String fileName, String[] fileEndings) {
        boolean isOk = false;
        for (String aEnd : fileEndings) {
            if (fileName.endsWith(aEnd)) {
                isOk = true;
                break;
            }
        }
        return isOk;
    }

    /**
     * Uses the default time zone; File.lastModified returns 0 for a missing file, which prints as
     * the epoch.
     */
    public static String fileTimeMsg(File f) {
        long nt = f.lastModified();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date(nt));
    }
    
    public static String getDate(long m) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(new Date(m));
    }

    /**
     * Only regular files get a size, so directories and missing files give an empty string. The
     * value is cut, not rounded, to two decimals: 1,572,864 bytes gives 1.5f, the dot is at index
     * 1, and "1.5000" cut before index 4 is "1.50", so the result is "1.50MB". The appended "000"
     * ensures two digits follow the dot.
     */
    public static String fileSizeMsg(File f) {
        String show = "";
        if (f.isFile()) {
            long length = f.length();
            int sub_index;
            if (length >= 1073741824) {
                sub_index = (String.valueOf((float) length / 1073741824)).indexOf(".");
                show = ((float) length / 1073741824 + "000").substring(0, sub_index + 3) + "GB";
            }
            else if (length >= 1048576) {
                sub_index = (String.valueOf((float) length / 1048576)).indexOf(".");
                show = ((float) length / 1048576 + "000").substring(0, sub_index + 3) + "MB";
            }
            else if (length >= 1024) {
                sub_index = (String.valueOf((float) length / 1024)).indexOf(".");
                show = ((float) length / 1024 + "000").substring(0, sub_index + 3) + "KB";
            }
            else if (length < 1024) show = String.valueOf(length) + "B";
        }
        return show;
    }

    /**
     * A slash only at index 0, or no slash, gives an empty string, so "/a.mp3" gives "" while
     * "dir/A.MP3" gives "a.mp3".
     */
    public static String getFilenameFromPath(String pathName) {
        int pos = pathName.lastIndexOf("/");
        String end = "";
        if (pos > 0) end = pathName.substring(pos + 1, pathName.length()).toLowerCase();
        return end;
    }

    /**
     * "Song.MP3" gives "mp3" and "a.tar.gz" gives "gz"; no dot, or a dot only at index 0 as in
     * ".nomedia", gives an empty string.
     */
    public static String getPostfix(String fName) {
        int postfixPos = fName.lastIndexOf(".");
        String end = "";
        if (postfixPos > 0) end = fName.substring(postfixPos + 1, fName.length()).toLowerCase();
        return end;
    }

    public static boolean isImage(String filePathName) {
        String end = getPostfix(filePathName);
        if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
            return true;
        }
        return false;
    }

    public static boolean isAutoOpen(String fileNameOrPathName) {
        String end = getPostfix(fileNameOrPathName);
        if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")
             || end.equals("mp3") || end.equals("mid") || end.equals("midi") || end.equals("wma")
                     || end.equals("wav") || end.equals("apk")) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the trailing slash and lowercases, so "/Music/A.mp3" gives "/music/"; null when the
     * only slash is at index 0 or there is none.
     */
    public static String getParentPath(String path) {
        int slashPos = path.lastIndexOf("/");
        String parentPath = null;
        if (slashPos > 0) {
            parentPath = path.substring(0, slashPos + 1).toLowerCase();
        }
        return parentPath;
    }

    /**
     * inSampleSize 8 decodes at about an eighth of the width and height. The result is then
     * stretched to exactly 65 by 50 without filtering, ignoring aspect ratio. Returns null when
     * the file cannot be decoded.
     */
    public static Bitmap getImage(String filePathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        Bitmap scaledBitmap = null;
        Bitmap iconBitmap = BitmapFactory.decodeFile(filePathName, options);
        if (iconBitmap != null) {
            scaledBitmap = Bitmap.createScaledBitmap(iconBitmap, 65, 50, false);
            // Only the scaled copy is returned, so the full decoded bitmap is released here,
            // unless it already had the thumbnail size and is itself the copy.
            if (scaledBitmap != iconBitmap) {
                iconBitmap.recycle();
            }
        }
        return scaledBitmap;
    }

    public static String getMIMEType(File f) {
        String type = "";
        String fName = f.getName();
        String end = getPostfix(fName);

        if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
            type = "image/*";
        }
        else if (end.equals("mp3") || end.equals("mid") || end.equals("midi") || end.equals("wma")
                || end.equals("wav")) {
            type = "audio/*";
        }
        else if (end.equals("3gp") || end.equals("mp4") || end.equals("mpg") || end.equals("mpeg")
             || end.equals("wmv") || end.equals("rmvb") || end.equals("rm") || end.equals("mov")
                     || end.equals("avi")) {
            type = "video/*";
        }
        else if (end.equals("flv") || end.equals("swf")) {
            type = "application/octet-stream";
        }
        else if (end.equals("htm") || end.equals("html")) {
            type = "text/html";
        }
        else if (end.equals("txt")) {
            type = "text/plain";
        }
        else if (end.equals("pdf")) {
            type = "application/pdf";
        }
        else if (end.equals("doc") || end.equals("docx")) {
            type = "application/msword";
        }
        else if (end.equals("ppt") || end.equals("pptx")) {
            type = "application/vnd.ms-powerpoint";
        }
        else if (end.equals("xls") || end.equals("xlsx")) {
            type = "application/vnd.ms-excel";
        }
        else if (end.equals("zip") || end.equals("rar")) {
            type = "application/zip";
        }
        else if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        }
        else {
            type = "*/*";
        }
        return type;
    }

    /**
     * Appends depth-first, in listFiles order. listFiles returns null for a non-directory or on an
     * I/O error, which ends that branch quietly.
     */
    public static void getFiles(String path,ArrayList<String> files){
        File dir=new File(path);
        File[] fs=dir.listFiles(new MyFilenameFilter());
        if(fs == null)
            return;
        for(File f: fs){
            if(f.isFile())
                files.add(f.getPath());
            else
            {
                getFiles(f.getPath(), files);
            }
        }
    }
    
    /**
     * Suffixes are case-sensitive, so ".MP3" is rejected. Each directory check lists that
     * directory's whole subtree through a new filter, so getFiles walks every subtree twice.
     */
    static class MyFilenameFilter implements FilenameFilter{

        @Override
        public boolean accept(File dir, String fileName) {
            boolean b=false;
            File f = new File(dir,fileName);
            if(f.isFile())
            {
                if(fileName.endsWith(".mp3") || fileName.endsWith(".wma") || fileName.endsWith(".midi") || fileName.endsWith(".cda") || fileName.endsWith(".wav") || fileName.endsWith(".ra") || fileName.endsWith(".rm") || fileName.endsWith(".rmx") || fileName.endsWith(".vqf"))
               { b=true; }
            }
            else
            {
                File[] fs=f.listFiles(new MyFilenameFilter());
                if(fs!=null && fs.length>0) b=true; //如果是是空文件夹也将被过滤  
            }
            return b;
        }
    }
}
