package com.zenvarex.etong.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetUtil {
	
    private static final String TAG = "NetUtil";
	
    /**
     * Both listen loops test this before each receive; each listen call sets it back to true on
     * entry and stop() clears it.
     */
    private static boolean s_running = true;
    private static DatagramSocket udpSocket = null;
    /**
     * Written by the four-argument listenServerInfo and read by getConnectIPs, so getConnectIPs
     * filters the own address only after a listen call has set it.
     */
    private static String s_ipaddr = null;
    /**
     * Receiver for GET_SERVER_INFO messages; while it is null, matching replies are only logged.
     */
    private static Handler mHandler = null;
    
    /**
     * Used as Message.what; the server address travels in the message bundle under the key "ip".
     */
    public static final int GET_SERVER_INFO = 100;

    /**
     * 监听服务器信息，例子
     */
    public static void listenServerInfo() throws Exception {
    	    	
    	// Resetting here means an earlier stop() does not make this loop exit at once.
    	s_running = true;
    	InetAddress group = InetAddress.getByName("224.0.0.2");
        int port = 8888;
        MulticastSocket ms = null;
        
        try {
			ms = new MulticastSocket(port);
			ms.joinGroup(group);
            
            // One buffer is reused for every packet, and each string is cut to that packet's
            // length, so bytes left over from a longer earlier packet are not decoded.
            byte[] buf = new byte[8192];
            while(s_running){
            	DatagramPacket dp = new DatagramPacket(buf,buf.length);
            	ms.receive(dp);
                String s = new String(dp.getData(),0,dp.getLength());
                Log.d(TAG,"get broadcast "+s);
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// Leaves the group before closing; any error during cleanup is ignored.
			try {
                if(ms!=null){
                	ms.leaveGroup(group);
                	ms.close();
                }
            } catch (Exception e) {
            }
		}
    }
    
    /**
     * 监听服务器广播
     * @param client_port 客户端监听的端口
     * @param client_info 客户端广播的信息
     * @param server_info 希望得到的服务器信息
     * @param ctx 上下文
     */
    public static void listenServerInfo(int client_port,String client_info,String server_info,Context ctx) throws IOException {
    	
    	s_running = true;
    	s_ipaddr = getLocalIpAddress(ctx);
    	boolean isAP = isAP(s_ipaddr);
    	
    	// For example, client_port 9000 sends announcements to port 9001 and listens for replies
    	// on 9000.
    	int server_port = client_port+1;
        
        // Receives at most 256 bytes per reply; DatagramSocket drops the rest of a longer
        // datagram.
        byte[] data = new byte[256];
        DatagramPacket udpPacket = new DatagramPacket(data,data.length);
        
        try {
        	// A bind failure is logged and rethrown, so nothing is sent and the caller sees the
        	// SocketException.
        	udpSocket = new DatagramSocket(client_port);
        	udpSocket.setBroadcast(true);
		} catch (SocketException e1) {
			Log.d(TAG,e1.getMessage());
			throw e1;
		}
        
		String message = client_info+s_ipaddr;
		byte[] buffer = message.getBytes();
		
		// When the device's address ends in .1 no broadcast is sent, and only the ARP peers below
		// receive the announcement.
		if(!isAP){
            try {
    			DatagramPacket dp = new DatagramPacket(buffer, buffer.length, InetAddress.getByName("255.255.255.255"), server_port);
                Log.d(TAG,"send broadcast "+ message);
                udpSocket.send(dp);
    		} catch (UnknownHostException e) {
    			Log.d(TAG,e.getMessage());
    		}
		}
		// Each ARP peer also gets the message by unicast, so hosts that a broadcast may not reach
		// still receive it.
		ArrayList<String> clients = getConnectIPs();
		if(clients.size()>0){
			for(String ip:clients){
	            try {
	    			DatagramPacket dp = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ip), server_port);
	                Log.d(TAG,"send broadcast "+ message +" to "+ip);
	                udpSocket.send(dp);
	    		} catch (UnknownHostException e) {
	    			e.printStackTrace();
	    		}
			}
		}
		
		// When stop() closes the socket, the blocked receive throws; the exception is logged and
		// the loop ends on the next s_running check.
		while(s_running){
			try{
				udpSocket.receive(udpPacket);
      	    } catch (Exception e) {
      	    	Log.d(TAG,e.getMessage());
      	    }
      	    if (udpPacket.getLength() != 0) {
	      	      String codeString = new String(data, 0, udpPacket.getLength());
		      	  Log.d(TAG,"get broadcast "+codeString);
		      	  int index = codeString.indexOf(server_info);
		      	  if(index!=-1){
		      		  String serverip = codeString.substring(index+server_info.length());
		      		  Log.d(TAG,"get server ip "+serverip);
		      		  if(mHandler!=null&&serverip.length()<=15){
		      			  Message msg = new Message();
		      			  msg.what = GET_SERVER_INFO;
		      			  Bundle info = new Bundle();
		      			  info.putString("ip", serverip);
		      			  msg.setData(info);
		      			  mHandler.sendMessage(msg);
		      		  }
		      	  }
  	        }
		}
		// After stop() the field is already null, so this check skips a second close.
		if(udpSocket!=null){
			udpSocket.close();
		}
		udpSocket = null;
    }
    
    /**
     * Closing the socket is what wakes a receive that is blocked in the UDP loop. The multicast
     * variant's socket is local to that method, so it is not closed here, and that loop only stops
     * after its next datagram.
     */
    public static void stop(){
    	s_running = false;
    	if(udpSocket!=null){
	    	udpSocket.close();
	    	udpSocket = null;
    	}
    }
    
    public static void setHandler(Handler hand){
    	mHandler = hand;
    }
	
	/**
	 * Prefers the Wi-Fi address, then the first non-loopback IPv4 address of any interface;
	 * returns null if neither exists or if enumeration throws.
	 */
	public static String getLocalIpAddress(Context context) {
		String ipAddress = getWifiIpAddress(context);
		Log.d(TAG,"get wifi addr "+ipAddress);
		if (ipAddress == null) {
			try{
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
						.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							if (inetAddress instanceof Inet4Address) {  
								ipAddress = inetAddress.getHostAddress();
								return ipAddress;
							}
						}
					}
				}
			} catch (SocketException ex) {
				Log.e("WifiPreference IpAddress", ex.toString());
			}
			// Reached only when no IPv4 address was found or enumeration failed.
			ipAddress = null;
		}
		
		return ipAddress;
	}
	
	public static boolean isAP(String ipaddr){
		boolean ret = false;
		if(ipaddr!=null){
			int index = ipaddr.lastIndexOf(".");
	        if(index!=-1){
	      	  String num = ipaddr.substring(index+1);
	      	  int iNum = Integer.parseInt(num);
	      	  Log.d(TAG," get last ip num "+iNum);
	      	  if(iNum==1){
	      		  ret = true;
	      	  }
	        }
		}
		return ret;
	}
	
	/**
	 * Returns the addresses of /proc/net/arp (the first field of each line), skipping the header
	 * (it contains "IP"), addresses under 7 characters and s_ipaddr, the one listenServerInfo sets.
	 */
	public static ArrayList<String> getConnectIPs() {
		ArrayList<String> ips = new ArrayList<String>();
		BufferedReader br = null;
		try {
			File file = new File("/proc/net/arp");
			br = new BufferedReader(new FileReader(file));
			while (true) {

				String readip = br.readLine();
				if (readip == null) {
					break;
				}
				// ARP lines are whitespace-separated, and the address is the first field.
				readip = readip.trim().split("\\s+")[0];
				if(readip.equalsIgnoreCase(s_ipaddr)){
					continue;
				}
				if(readip.length()<7||readip.indexOf("IP")!=-1){
					continue;
				}
				ips.add(readip);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}
		
		return ips;
	}
	
	public static String getWifiIpAddress(Context context){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// WifiManager packs the first octet into the lowest byte; 0 means no address.
		long addr = info.getIpAddress();
		Log.d(TAG,"addr "+addr);
		 if (addr != 0) {
             if (addr < 0)
            	 addr = addr + (1L << 32);
             return String.format("%d.%d.%d.%d",
                     addr & 0xff,
                     (addr >> 8) & 0xff,
                     (addr >> 16) & 0xff,
                     (addr >> 24) & 0xff);
         }
		 
		return null;
	}
}
