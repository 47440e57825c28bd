/*
 * Looks for hosts that share the first three address bytes with this device and accept TCP
 * connections on a given port. search takes those bytes from the first non-loopback IPv4 address
 * and splits host numbers into ranges, starting one Searcher thread per range. Each Searcher tries
 * a connect with the timeout, passes addresses that answer to the listener through serverFound,
 * and then counts itself finished in onThreadFinished. The listener must be set before search,
 * because workers call it directly. search resets the cancel flag, and setCancel(true) stops each
 * worker before its next host.
 */
package com.zenvarex.etong.carnet;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;

public class LanSearcher {
    /**
     * When true, each Searcher prints every address it probes.
     */
    private static final boolean PRINTOUT = true;
    
    /**
     * Written by the caller's thread and read by every worker before each host.
     */
    private volatile boolean cancel = false;
    
    private LanSearcherListener listener;
    

    public void setLanSearcherListener(LanSearcherListener listener){
        this.listener = listener;
    }
    
    /**
     * Used when threadCount is outside 1 to 126.
     */
    private int defaultThreadSize = 6;
    
    private int threadSize;
    
    /**
     * Count of finished workers; reset by search and raised only in synchronized onThreadFinished.
     */
    private int threadCounter;
    
    public void setCancel(boolean cancel){
        this.cancel = cancel;
    }
    
    public boolean getCancel(){
        return this.cancel;
    }

    /**
     * Returns true as soon as the threads have started, and results arrive later through the
     * listener. With no local IPv4 address it returns false, no thread starts, and searchEnd is
     * never called.
     */
    public boolean search(int port, int threadCount, int timeout) {
        boolean result = false;
        
        cancel = false;
        threadCounter = 0;
        threadSize = threadCount;
        // The bound 126 keeps step at 2 or more: 253 / 126 is 2, while 253 / 127 would be 1.
        if(threadSize > 126 || threadSize < 1){
            threadSize = defaultThreadSize;
        }
        // With threadCount = 3, step is 84 and the remainder raises threadSize to 4. The ranges are
        // 1-84, 84-168, 168-252 and 252-253 with the end excluded, so host numbers 1 to 252 are
        // probed. A remainder larger than the step takes more threads: threadCount = 30 gives 32
        // threads of 8 hosts at most.
        int step = 253/threadSize;
        if(253 % threadSize != 0){
            // This is 253 divided by step, rounded up, so the last short range also gets a thread.
            threadSize = (253 + step - 1) / step;
        }
        // Only the first three bytes of this IPv4 address are used.
        byte[] ip = getLocalHostIP();
        if(ip != null){
            int start = 1;
            int end = step;
            for(int i = 0; i < threadSize; i++){
                if(end > 253){
                    end = 253;
                }
                System.out.println("The ip end is " + end);
                Thread thread = new Thread(new Searcher(ip,start,end,port,timeout));
                thread.start();
                // Each range ends where the next one starts, and since end is exclusive, no host
                // is probed twice.
                start = end;
                end += step;
            }
            result = true;
        }else{
            Log.w("tt", "Cannot get local ip, Network error");
        }
        return result;
    }
    
    private void searchLocalHost(final int port){
        Thread thr = new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    byte[] loopip = new byte[4];
                    loopip[0] = 127;
                    loopip[3] = 1;
    
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(InetAddress.getByAddress(loopip), port),80); //连接端口为port的主机
                          
                    if( socket != null ) socket.close();  
                    
                    serverFound(loopip);
                }catch(Exception e){
                }
            }});
        thr.start();
    }
    
    /**
     * Shares localip with the other workers only for reading; run copies the first three bytes
     * into its own array before setting the last.
     */
    private class Searcher implements Runnable{
        private byte[] localip;
        private int start;
        private int end;
        private int port;
        private int timeout = 80;
        
        public Searcher(byte[] localip,int start, int end, int port, int timeout){
            this.localip = localip;
            this.start = start;
            this.end = end;
            this.port = port;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            byte[] ip = new byte[4];
            ip[0] = localip[0];
            ip[1] = localip[1];
            ip[2] = localip[2];
            
            for(int i = start; i < end && !getCancel(); i++){
                // Host numbers above 127 wrap to negative bytes, so 200 becomes -56; serverFound
                // and ipToString add 256 back.
                ip[3] = (byte)i;
                
                if(PRINTOUT){
                    System.out.println("find..." + ipToString(ip));
                }
                try{                        
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(InetAddress.getByAddress(ip), port),timeout); //连接端口为port的主机
                          
                    if( socket != null ) socket.close();  
                    
                    // Reached only after a successful connect; a timeout, a refusal or any other
                    // exception skips the host silently.
                    serverFound(ip);
                }catch(Exception e){
                    
                }
            }

            // Runs after a cancel too, so searchEnd still arrives once every worker has stopped.
            onThreadFinished();
        }
    }

    /**
     * Synchronized, so listener callbacks from different workers never overlap.
     */
    private synchronized void serverFound(byte[] ip){
        String address = "";
        for (int i = 0; i < ip.length; i++) {
            int temp = 0;
            if (ip[i] < 0) {
                temp = ip[i] + 256;
            }else{
                temp = ip[i];
            }
            address += temp;
            
            if (i < ip.length - 1)  
                address += ".";
        }
        
        listener.foundServer(address);
    }
    
    private static String ipToString(byte[] ip){
        String address = "";
        for (int i = 0; i < ip.length; i++) {
            int temp = 0;
            if (ip[i] < 0) {
                temp = ip[i] + 256;
            }else{
                temp = ip[i];
            }
            address += temp;
            if (i < ip.length - 1)                 address += ".";
        }
        return address;
    }
    
    /**
     * searchEnd fires when the count reaches threadSize, which includes the threads added for a
     * remainder.
     */
    private synchronized void onThreadFinished(){
        threadCounter++;
        if(threadCounter >= threadSize){
            listener.searchEnd();
        }
    }
    
    /**
     * Returns the local host's address bytes, or the fresh four-byte array when the lookup throws.
     */
    private byte[] getLocalHostIPByName(){
        byte[] ip = new byte[4];
        try{                        
            ip = InetAddress.getLocalHost().getAddress();
        }catch(Exception e){
            
        }
        return ip;
    }


    /**
     * Returns the first non-loopback IPv4 address across all interfaces, in enumeration order.
     * Null when there is none or the interfaces cannot be listed.
     */
    private byte[] getLocalHostIP() {
        try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                                .getNetworkInterfaces(); en.hasMoreElements();) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf
                                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    return inetAddress.getAddress();
                                }
                        }
                }
        }catch (SocketException ex) {
            System.out.println("WifiPreference IpAddress"   + ex.toString()); 
        }
        return null;
    }
    
    /**
     * The printed time covers only starting the threads, since search returns without waiting for
     * them.
     */
    public static void main(String[] args) {
        
        LanSearcher ls = new LanSearcher();
        ls.setLanSearcherListener(new LanSearcherListener(){
            @Override
            public void searchEnd() {
                System.out.println("searchEnd");
            }
            @Override
            public void foundServer(String ip) {
                System.out.println("===============================found:" + ip);
                
            }});
        
        long l1 = System.currentTimeMillis();
        ls.search(80,3,80);
        long l2 = System.currentTimeMillis();
        
        System.out.println("Time:" + (l2-l1));
    }

    /**
     * Unlike getLocalHostIP, it lists every non-loopback address, IPv6 included, and ignores args.
     */
    public static void printLocalAddresses(String[] args) {
        String ipaddress = "";
        try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                                .getNetworkInterfaces(); en.hasMoreElements();) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf
                                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress()) {
                                    ipaddress += ";==\n" + ipToString(inetAddress.getAddress());
                                }
                        }
                }
        } catch (SocketException ex) {
            System.out.println("WifiPreference IpAddress"   + ex.toString()); 
        }
        System.out.println("获取本机IP :" + ipaddress);
    }
}
