/*
 * Builds binary command frames and sends them through the MobileClient given to the constructor,
 * and uploads local files to an FTP server. Every frame has the same layout: a 1-byte message id
 * at offset 0, a 4-byte length field at offsets 1 to 4, then the payload. The length field counts
 * only the payload, never the 5 header bytes. The small inner classes hold the id and content of
 * each command. They are non-static, so they are created from an existing instance, as in
 * command.new KeyCommand(). The two upload methods share the cancelUpload flag and the fixed login
 * and port fields.
 */
package com.zenvarex.etong.carnet;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class Command {

	MobileClient mClient;

	public Command(MobileClient client) {
		mClient = client;
	}

	/**
	 * Header-only frame of 5 bytes. The length field comes from MsgLength, which is 0.
	 */
	public void sendSpeechRecognitionCommand() {
		SpeechRecognitionCommand speechCommand = new SpeechRecognitionCommand();
		byte[] eventBuf = new byte[1 + 4];

		int index = 0;
		ByteOperation.intToCPPByteArray1(speechCommand.MsgID, eventBuf, index++);
		ByteOperation.intToCPPByteArray4(speechCommand.MsgLength, eventBuf,index);

		mClient.sendCommand(eventBuf);
	}

	public void sendMusicPlayCommand(MusicCommand musicCommand) {
		if (musicCommand.MsgContent == null)
			return;

		byte[] contentByte = ByteOperation
				.parserStringByteArray(musicCommand.MsgContent);
		int length = contentByte.length;
		// This overwrites MsgLength on the caller's object, so after the call it holds the encoded
		// size. For example, 4 content bytes give a length of 4 and a 9-byte frame.
		musicCommand.MsgLength = length;
		byte[] eventBuf = new byte[1 + 4 + length];

		int index = 0;
		ByteOperation.intToCPPByteArray1(musicCommand.MsgID, eventBuf, index++);
		ByteOperation.intToCPPByteArray4(musicCommand.MsgLength, eventBuf,index);
		index += 4;

		// When the content encodes to zero bytes, nothing is sent at all, not even the header.
		if (length == 0)
			return;

		for (int i = 0; i < length; i++) {
			eventBuf[index++] = contentByte[i];
		}

		mClient.sendCommand(eventBuf);
	}

	public void sendNaviKcode(KcodeCommand keycode) {
		if (keycode.kCode.equals(""))
			return;

		// As in the other frames with text, the length field here comes from the encoded code. For
		// a 3-byte code the frame is 1 + 4 + 3 = 8 bytes.
		byte[] kCodeByte = ByteOperation.parserStringByteArray(keycode.kCode);
		int length = kCodeByte.length;
		byte[] eventBuf = new byte[1 + 4 + length];

		int index = 0;
		ByteOperation.intToCPPByteArray1(keycode.MsgID, eventBuf, index++);
		ByteOperation.intToCPPByteArray4(length, eventBuf,index);
		index += 4;

		for (int i = 0; i < length; i++) {
			eventBuf[index++] = kCodeByte[i];
		}

		mClient.sendCommand(eventBuf);
	}

	/**
	 * Nothing is sent while latE6 is 0. For a 3-byte description the frame is 1 + 4 + 8 + 3 = 16
	 * bytes: lonE6 at offset 5, latE6 at offset 9, text from offset 13.
	 */
	public void sendNaviPoi(NaviCommand currentPoi) {
		if (currentPoi.latE6 == 0)
			return;

		byte[] contentByte = null;
		int length = 0;
		// An empty description leaves contentByte null and length 0, so the frame is 13 bytes and
		// the length field reads 8.
		if (!currentPoi.description.equals("")) {
			contentByte = ByteOperation
					.parserStringByteArray(currentPoi.description);
			length = contentByte.length;
		}

		// longitude and latitude (4 bytes each) followed by the description
		int contentLength = 4 * 2 + length;
		byte[] eventBuf = new byte[1 + 4 + contentLength];

		int index = 0;
		ByteOperation.intToCPPByteArray1(currentPoi.MsgID, eventBuf, index++);
		ByteOperation.intToCPPByteArray4(contentLength, eventBuf,
				index);
		index += 4;

		ByteOperation.intToCPPByteArray4(currentPoi.lonE6, eventBuf, index);
		index += 4;
		ByteOperation.intToCPPByteArray4(currentPoi.latE6, eventBuf, index);

		// The index moves past latE6 only when text follows. With no description the frame ends
		// right after latE6.
		if (length != 0) {
			index += 4;
			for (int i = 0; i < length; i++) {
				eventBuf[index++] = contentByte[i];
			}
		}

		mClient.sendCommand(eventBuf);
	}

	/**
	 * A MsgContent of 0 means no key, and nothing is sent. Otherwise the frame is 1 + 4 + 2 = 7
	 * bytes, with the key value in 2 bytes at offset 5.
	 */
	public void sendCurrentKey(KeyCommand currentKey) {
		if (currentKey.MsgContent == 0)
			return;
		byte[] eventBuf = new byte[1 + 4
				+ currentKey.MsgLength];
		int index = 0;
		ByteOperation.intToCPPByteArray1(currentKey.MsgID, eventBuf, index++);
		ByteOperation.intToCPPByteArray4(currentKey.MsgLength, eventBuf,
				index);
		index+=4;
		ByteOperation.intToCPPByteArray2(currentKey.MsgContent, eventBuf, index);
		mClient.sendCommand(eventBuf);
	}
	
	public static class KEYCODE {
		public static final int DPAD_UP      = 103;
		public static final int DPAD_DOWN    = 108;
		public static final int DPAD_LEFT    = 105;
		public static final int DPAD_RIGHT   = 106;
		public static final int HOME         = 102;
		public static final int BACK         = 158;
		public static final int MENU         = 229;
		public static final int DPAD_CENTER  = 232;
		public static final int VOLUME_DOWN  = 114;
		public static final int VOLUME_UP    = 115;
		public static final int MUTE         =	201;
		public static final int MEDIA_PLAY_PAUSE = 85;
		public static final int MEDIA_NEXT       = 87;
		public static final int MEDIA_PREVIOUS   = 88;
		public static final int NAVI             = 117;
		public static final int RADIO            = 118;
		public static final int DVD              = 119;
		public static final int MUSIC            = 121;
		public static final int MODE             = 202;
	    public static final int CCD              = 203;
	}

	public class KeyCommand {
		public final int MsgID = 0x02;
		public final int MsgLength = 2;
		public int MsgContent = 0;
	}

	public class SpeechRecognitionCommand {
		public final int MsgID = 0x05;

		public final int MsgLength = 0;
	}

	/**
	 * sendNaviPoi does not read MsgLength. It computes the length field from the description each
	 * time.
	 */
	public class NaviCommand {
		public final int MsgID = 0x01;
		public final int MsgLength = 4 * 2;
		public String description = "";
		public int latE6 = 0;
		public int lonE6 = 0;
	}

	public class KcodeCommand {
		public final int MsgID = 8;
		public String kCode = "";
	}

	/**
	 * MsgID is not final here, unlike in the other command classes. sendMusicPlayCommand writes
	 * MsgLength.
	 */
	public class MusicCommand {
		public int MsgID = 0x03;
		public int MsgLength = 0;
		public String MsgContent = null;
	}

	private static final String TAG = "Command";

	/**
	 * Each upload resets this to false. It is checked only before each file in the multi-file
	 * loops, so a transfer already running finishes, and a single-file upload never checks it.
	 */
	boolean cancelUpload = false;

	/**
	 * Both upload methods use these login values. PORT is parsed to an int on every connect.
	 */
	private final String USERNAME="t";
    private final String PASSWORD="t";
    private final String PORT="2121";

	/**
	 * Returns null if login or entering the remote directory fails or the server refuses a file.
	 * With several files it returns the new timestamped directory. With one file it returns the
	 * directory plus the stored file name. IOExceptions are rethrown unchecked.
	 */
	public String ftpUpload(String ip, String destpath, ArrayList<String> fileList) {
		cancelUpload = false;
		FTPClient ftpClient = new FTPClient();
		String remotePath=destpath+"/mobilecontrol/";
		try {
			ftpClient.connect(ip,Integer.parseInt(PORT));
			ftpClient.enterLocalPassiveMode();
			boolean loginResult=ftpClient.login(USERNAME, PASSWORD);
			int returnCode=ftpClient.getReplyCode();
			if (loginResult&&FTPReply.isPositiveCompletion(returnCode)) {
				// With more than one file, the parent folder is created first, then a per-upload
				// subfolder named by the current milliseconds, such as
				// destpath/mobilecontrol/<ms>/. The results of makeDirectory are not checked,
				// because the folder may already exist. Success depends only on
				// changeWorkingDirectory.
				if(fileList.size()>1){
					ftpClient.makeDirectory(remotePath);
					remotePath+=System.currentTimeMillis()+"/";
				}
				ftpClient.makeDirectory(remotePath);
				boolean isSuccess=ftpClient.changeWorkingDirectory(remotePath);
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				if(isSuccess){
					if(fileList.size()>1) {
					    for(String file:fileList) {
							if(cancelUpload)break;
							FileInputStream fis=new FileInputStream(file);
							BufferedInputStream buffIn=new BufferedInputStream(fis);
							ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
							// Each remote name is the current milliseconds plus the local file's
							// extension, so local names are not kept.
							boolean isStored=ftpClient.storeFile(System.currentTimeMillis()+"."+FileUtil.getPostfix(file), buffIn);
							buffIn.close();
							fis.close();
							// Files stored before this point stay on the server. The finally block
							// still disconnects.
							if(!isStored)
								return null;
					    }
					}
					else {
					    // An empty list also reaches this branch, and get(0) then throws
					    // IndexOutOfBoundsException. That exception is not an IOException, so it
					    // passes through unwrapped.
					    FileInputStream fis=new FileInputStream(fileList.get(0));
					    BufferedInputStream buffIn=new BufferedInputStream(fis);
					    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
					    String fileName=System.currentTimeMillis()+"."+FileUtil.getPostfix(fileList.get(0));
					    boolean isStored=ftpClient.storeFile(fileName, buffIn);
					    buffIn.close();
					    fis.close();
					    if(!isStored)
					        return null;
					    remotePath+=fileName;
					}
					
				} else
					return null;
			} else
				return null;
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
			throw new RuntimeException("FTP客户端出错！", e);
		} finally {
			// This runs on every exit, success included, so this log line by itself does not mean
			// the upload failed.
			Log.d(TAG,"ftpUpload error");
			try {
				// A RuntimeException thrown here replaces whatever the try block returned or
				// threw.
				ftpClient.disconnect();
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
				throw new RuntimeException("关闭FTP连接发生异常！", e);
			}
		}
		// If the upload was cancelled, this still returns the directory, even though only some of
		// the files were sent.
		return remotePath;
	}
	
	/**
	 * Returns the timestamped directory for several files, the bare file name for one, and null if
	 * login or the directory change fails or the server refuses a file. Remote files keep their
	 * local names here.
	 */
	public String ftpUploadKeepingNames(String ip, String destpath, ArrayList<String> fileList) {
        cancelUpload = false;
        FTPClient ftpClient = new FTPClient();
        String remotePath=destpath+"/mobilecontrol/";
        String remoteFile;
        final int bufferSize = 1024;
        FileInputStream input = null;
        OutputStream output = null;
        try {
            ftpClient.connect(ip,Integer.parseInt(PORT));
            // The control encoding is set before login so that later commands, including file
            // names, are sent as UTF-8.
            ftpClient.setControlEncoding("utf-8");
            ftpClient.enterLocalPassiveMode();
            if (ftpClient.login(USERNAME, PASSWORD)) {
                if(FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    if(fileList.size()>1) {
                        ftpClient.makeDirectory(remotePath);
                        remotePath+=System.currentTimeMillis()+"/";
                    }
                    ftpClient.makeDirectory(remotePath);
                    boolean isSuccess=ftpClient.changeWorkingDirectory(remotePath);
                    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                    if(isSuccess) {
                        if(fileList.size()>1){
                            for(String file:fileList) {
                                if(cancelUpload)break;
                                input = new FileInputStream(file);
                                BufferedInputStream buffIn = new BufferedInputStream(input);
                                // The remote file keeps only the last part of the local path.
                                remoteFile=FileUtil.getFilenameFromPath(file);
                                // UTF-8 bytes passed as ISO-8859-1 characters so the name reaches the server unchanged
                                output = ftpClient.storeFileStream(new String(remoteFile.getBytes("utf-8"),"iso8859-1"));
                                // A null stream means the server refused the transfer, and the
                                // upload fails.
                                if (output == null)return null;
                                byte[] buffer = new byte[bufferSize];
                                buffIn.available();
                                while (true) {
                                    int n = buffIn.read(buffer);
                                    if (-1 == n)
                                        break;
                                    output.write(buffer, 0, n);
                                }
                                output.close();
                                buffIn.close();
                                input.close();
                                // Commons Net requires the data stream to be closed before this
                                // call. The call reads the server's reply for the transfer, so the
                                // next storeFileStream can start on the same connection.
                                ftpClient.completePendingCommand();
                            }
                            // This returns the directory even after a cancel that skipped some
                            // files.
                            return remotePath;
                        } else {
                            input = new FileInputStream(fileList.get(0));
                            BufferedInputStream buffIn = new BufferedInputStream(input);
                            remoteFile=FileUtil.getFilenameFromPath(fileList.get(0));
                            output = ftpClient.storeFileStream(new String(remoteFile.getBytes("utf-8"),"iso8859-1"));
                            if (output == null)return null;
                            byte[] buffer = new byte[bufferSize];
                            buffIn.available();
                            while (true) {
                                int n = buffIn.read(buffer);
                                if (-1 == n)
                                    break;
                                output.write(buffer, 0, n);
                            }
                            output.close();
                            buffIn.close();
                            input.close();
                            ftpClient.completePendingCommand();
                        }
                        // Only the single-file path reaches here, with the bare stored name.
                        return remoteFile;
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG,e.getMessage());
            throw new RuntimeException("FTP客户端出错！", e);
        } finally {
            // Streams that an error or a refused transfer left open
            try {
                // input and output hold only the most recent file's streams. Earlier files'
                // streams were already closed in the loop.
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
                throw new RuntimeException("关闭FTP连接发生异常！", e);
            }
        }
        // Reached when login fails, the reply code is not positive, or changeWorkingDirectory
        // fails.
        return null;
    }
}
