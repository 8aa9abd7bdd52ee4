/*
 * Fixed-capacity ring buffer of objects that overwrites its oldest entry when full, with its
 * public mutators synchronized on the instance. Pushes write at tailIndex and pops read at
 * headIndex, both wrapping modulo maxCnt. When the two indices meet, cnt tells a full queue from
 * an empty one.
 */
package com.daldeno.ecmlink.util;

import java.util.Arrays;

public class CircularQueue {

	final Object[] elements;
	final int maxCnt;
	int tailIndex;
	int headIndex;
	int cnt;

	public CircularQueue(int maxCnt) {
		super();
		this.maxCnt = maxCnt;
		this.elements = new Object[this.maxCnt];
		emptyQueue();
	}

	/**
	 * A shallow copy of elements is made
	 */
	public CircularQueue(Object[] initData) {
		super();
		this.maxCnt = initData.length;
		this.elements = new Object[this.maxCnt];
		emptyQueue();
		System.arraycopy(initData, 0, elements, 0, maxCnt);
	}

	public synchronized void copyQueueDataFrom(CircularQueue queue) {
		// Locks this queue, then the source. It drains the source oldest first, so if this queue
		// is smaller, only its newest maxCnt entries survive.
		synchronized(queue) {
			while(!queue.isEmpty()) {
				push(queue.pop(false));
			}
			queue.emptyQueue();
		}
	}

	public synchronized void emptyQueue() {
		tailIndex = 0;
		headIndex = 0;
		cnt = 0;
		Arrays.fill(elements, null);
	}

	public synchronized int size() {
		return cnt;
	}

	public synchronized boolean isEmpty() {
		return cnt == 0;
	}

	public int getMaxCount() {
		return maxCnt;
	}

	public synchronized Object pop(boolean keepElement) {
		if(cnt == 0) {
			return null;
		}
		Object obj = elements[headIndex];
		if(!keepElement) {
			//Null it out to allow it to be gc'd
			elements[headIndex] = null;
		}
		headIndex++;
		headIndex %= maxCnt;
		cnt--;
		return obj;
	}

	public synchronized void push(Object obj) {
		_push(obj, true);
	}

	/** No object reference is kept */
	public synchronized Object push() {
		return _push(null, false);
	}

	private Object _push(Object obj, boolean storeElement) {
		// A full queue has equal indices and a nonzero cnt, so the head advances to drop the
		// oldest entry before its slot is reused. E.g. maxCnt 3 holding A,B,C: pushing D evicts A
		// and the head moves to B.
		if(headIndex == tailIndex && cnt != 0) {
			//Head position obj removed(and gc eligible)
			headIndex++;
			headIndex %= maxCnt;
			cnt--;
		}
		// Returns the reference previously in the slot. When storeElement is false the slot keeps
		// that reference.
		Object removedOhj = elements[tailIndex];
		if(storeElement) {
			elements[tailIndex] = obj;
		}
		tailIndex++;
		tailIndex %= maxCnt;
		cnt++;
		return removedOhj;
	}

}
