/*
 * Synchronized FIFO of byte frames shared between threads. pushMsgs drops null, and takeMsgs
 * returns null instead of blocking when the queue is empty.
 */
package com.zenvarex.etong.carnet;

import java.util.LinkedList;

/**
 * 待发送给车机的数据帧队列（先进先出，线程安全）
 * UI 线程 pushMsgs，MobileClient 的循环 takeMsgs，队列为空时立即返回 null，不阻塞。
 */
public class PackageQueue {
	private final LinkedList<byte[]> mQueue = new LinkedList<byte[]>();

	public PackageQueue() {
	}

	public synchronized void pushMsgs(byte[] data) {
		if (data != null) {
			mQueue.addLast(data);
		}
	}

	/**
	 * 取出最早的一帧，队列为空时返回 null
	 */
	public synchronized byte[] takeMsgs() {
		return mQueue.pollFirst();
	}

	public synchronized void clear() {
		mQueue.clear();
	}
}
