/*
 * TCP client built on a non-blocking SocketChannel and a Selector. init runs the session on the
 * calling thread. It connects, then polls for read and write readiness. Incoming data is logged
 * and checked for a trailing "EXIT". Each writable event sends one message from mCmdQueue, which
 * sendCommand fills from any thread. The volatile linkStatus tracks the link: BEGIN_LINK while
 * connecting, LINK_SUCCESS once connected, NO_LINK after EXIT, and LINK_FAILURE for any other end.
 * stop ends the session from another thread.
 */
package com.zenvarex.etong.carnet;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class MobileClient {


    private static final String TAG = "MobileClient";
    private SocketChannel mSc;   
    /**
     * One read takes at most 1024 bytes, so longer server output arrives over several reads.
     */
    private final int MAX_LENGTH = 1024;  
    private ByteBuffer r_buff = ByteBuffer.allocate(MAX_LENGTH);  
    private String mHost;
    private int mPort;
    PackageQueue mCmdQueue;
    private String mSendstr = null;

    private final Object mReadLock = new Object();
    private final Object mWriteLock = new Object();


    public static final int NO_LINK = 0;
    public static final int BEGIN_LINK = 1;
    public static final int LINK_SUCCESS = 2;
    public static final int LINK_FAILURE = 3;


    public volatile boolean mRunning = false;

    public volatile int linkStatus = NO_LINK;

    public MobileClient(String host,int port) {
        mHost = host;
        mPort = port;
        mCmdQueue = new PackageQueue();
    }

    /**
     * Only queues the bytes, in the platform default charset; init's loop sends them on a later
     * writable event, so commands given before connecting wait in the queue.
     */
    public void sendCommand(String str){
        if(str != null){
            mCmdQueue.pushMsgs(str.getBytes());
        }
    }

    public void sendCommand(byte[] data){
        if(data != null){
            mCmdQueue.pushMsgs(data);
        }
    }

    /**
     * Returns only when the link ends, so it belongs on a worker thread.
     */
    public void init() {  
        Selector selector = null;  
        try {  
            linkStatus = BEGIN_LINK;
            // 连接服务程序  
            InetSocketAddress isa = new InetSocketAddress(mHost,mPort);  
            mSc = SocketChannel.open(isa);  
            mSc.configureBlocking(false);  
            // SocketChannel.open with an address connects in blocking mode, so finishConnect
            // already returns true here.
            while (!mSc.finishConnect()) {  
                // user can do sth while connecting  
            }  
            Log.d(TAG, "connection has been established!...");
            linkStatus = LINK_SUCCESS; 
            // 打开Selector  
            selector = Selector.open();  
            // 监控客户端的OP_READ和OP_WRITE事件  
            mSc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE); 

            mRunning = true;
            // 循环  
            while (mRunning) {  
                // The 30 ms timeout lets the loop recheck mRunning even when there is no traffic.
                int n = selector.select(30);  
                if(n == 0){
                    continue;
                }
                // 得到selector所有准备就绪的通道的key  
                Set<SelectionKey> ks = selector.selectedKeys();  
                Iterator<SelectionKey> iter = ks.iterator();  
                while (iter.hasNext()) {  
                    // 得到一个准备就绪的key  
                    SelectionKey key = iter.next();  
                    // 移除key，下次循环时，key不会存在的  
                    iter.remove();    
                    // 注册到selector的通道都会创建一个SelectableChannel的实例  
                    // 我们的ServerSocketChannel和SocketChannel都是SelectableChannel  
                    // 不一样的是ServerSocketChannel只接收OP_ACCEPT  
                    // SocketChannel接收OP_READ,OP_WRITE等网络SelectionKey  
                    SocketChannel sc = (SocketChannel) key.channel();  

                    // 读事件就绪  
                    if (key.isReadable()) {   
                        // Drains the socket until a read returns 0. Each chunk is copied out and
                        // the buffer is cleared, so the next read starts at position 0.
                        while(true) {  
                            int read = sc.read(r_buff);  
                            if (read == -1) {  
                                // The server closed the link without EXIT.
                                linkStatus = LINK_FAILURE;
                                mRunning = false;
                                return;  
                            } else if (read == 0) {  
                                break;  
                            }  

                            r_buff.flip();  
                            byte[] array = new byte[read];  
                            r_buff.get(array);  
                            String received = new String(array);
                            Log.d(TAG, "read from server " + received);
                            r_buff.clear();  

                            // Checked per chunk, so EXIT counts only at the end of what one read
                            // returned.
                            if (received.endsWith("EXIT")) {  
                                Log.d(TAG, "EXIT ");
                                mRunning = false;
                                linkStatus = NO_LINK;
                                return;  
                            }  
                        }  
                    }  

                    if (key.isWritable()) {
                        int ret = writeEvent(sc);
                        if(ret == -1 ) {
                            linkStatus = LINK_FAILURE;
                            mRunning = false;
                            return;
                        }
                    } 
                }  
            }  
            // Reached once mRunning turns false, as after stop.
            linkStatus = LINK_FAILURE;
            mRunning = false;
        } catch (Exception e) {  
            mRunning = false;
            linkStatus = LINK_FAILURE;
        } finally {
            // Closes the selector on every exit, including the returns above; only stop closes the
            // channel.
            try {
                if (selector != null) {
                    selector.close();
                }
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
        }

        // The returns inside the loop skip this line, so an EXIT leaves linkStatus at NO_LINK.
        linkStatus = LINK_FAILURE;
        mRunning = false;
    }  

    /**
     * Sends one queued message per writable event, all of it, writing again while the socket
     * takes only part. Returns the bytes written, 0 when the queue is empty and -1 when the write
     * throws.
     */
    private int writeEvent(SocketChannel channel) throws IOException {
        // 取出需要发送给服务端的数据  
        byte[] array = mCmdQueue.takeMsgs();
        if(array != null) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(array);  

            try {
                // A non-blocking write may take only part of the buffer, so it repeats until every
                // byte is out.
                while (byteBuffer.hasRemaining()) {
                    channel.write(byteBuffer);
                }
                return array.length;
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
                return -1;
            }
        }
        return 0;
    }  

    /**
     * Reads into r_buff from its start and only logs the result. After init the channel is
     * non-blocking, so a read of 0 ends the loop, whether from no data or from a full buffer. A
     * full buffer caps one call at 1024 bytes.
     */
    public void Rec() throws IOException
    {
        r_buff.clear();  //这里不知道接收的数据是多少，所以这里 我们把它定义的很大
        int count=0;
        do
        {
            count = mSc.read(r_buff);

        }while(count > 0);

        r_buff.flip();    //读写切换
        byte[] temp = new byte[r_buff.limit()];
        r_buff.get(temp);
        Log.d(TAG, "reply is : "+new String(temp));

    }

    /**
     * Clearing mRunning ends init's loop at its next check, and pending commands are dropped. mSc
     * is null if init never opened it.
     */
    public void stop() {
        Log.d(TAG, "stop");
        mRunning = false;
        mCmdQueue.clear();
        try {
            if (mSc != null) {
                mSc.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
