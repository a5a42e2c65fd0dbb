/*
 * Holds idle SignManager objects in a LinkedList guarded by one monitor object. Entries are pushed
 * to and removed from the front, so the most recently returned manager is lent first. Adding
 * notifies every thread waiting in the timed take. A timed take that runs out sets isAdd so that
 * the caller may create a manager itself.
 */
package com.ellazo.edspool;

import com.ellazo.eds.SignManager;

import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDSQueueImple extends Thread implements EDSQueue {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(EDSQueueImple.class);
	
	private String name = "EdsQueue";
	private final Object monitor = new Object();
	private LinkedList<SignManager> edsque = new LinkedList<SignManager>();
	private int initEds =0;
	private boolean isAdd = false;
	
	/**
	 * Returns null instead of throwing when the list is empty.
	 */
	private SignManager getEdsQueue(){
		SignManager obj = null;
		boolean	taken = true;
		synchronized (monitor) {
			try {
				obj = edsque.removeFirst();
			} catch (NoSuchElementException e) {
				taken = false;
			}
		}
		if(taken == false)
			return null;
		else
			return obj;
	}
	
	@Override
	public SignManager getEdsQueue(long timeout) {
		SignManager obj = null;
		long currTime = 0L;
		
		if (timeout <= 0) {
			return getEdsQueue();
		} else {
			// Each pass polls once, then waits, and the time actually spent is subtracted. With
			// timeout 5000, a wake-up after 1200 ms whose item another thread took leaves 3800 ms
			// for the next pass.
			while (obj == null) {
				currTime = System.currentTimeMillis();
				obj = getEdsQueue();
				if (obj == null) {
					synchronized (monitor) {
						try {
							monitor.wait(timeout);
						} catch (InterruptedException e) {
							// keep waiting until the remaining timeout is used up
						}
						timeout -= (System.currentTimeMillis() - currTime);
						if (timeout <= 0) {
							isAdd = true;
							return null;
						}
					}
				}
			}
		}
		return obj;
	}

	@Override
	public boolean setEdsQueue(SignManager obj) {
		boolean isSucceed = false;
		synchronized (monitor) {
			edsque.push(obj);
			isSucceed = true;
			monitor.notifyAll();
		}
		return isSucceed;
	}

	@Override
	public void releaseEdsQueue(SignManager obj) {
		try {
			
			// The manager is cleared before it is put back; if clearing throws, the stack trace is
			// printed and the manager is not requeued.
			obj.clear();
			
			setEdsQueue(obj);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void removeEdsQueue() {
		SignManager obj = null;
		synchronized (monitor) {
			try {
				// Removes the front entry, the most recently returned one, and clears it; on an
				// empty list only an error is logged.
				obj = edsque.removeFirst();
				obj.clear();
				obj = null;
			} catch (NoSuchElementException e) {
				log.error("Signing Pool remove Error");
			}
			
			log.info("Signing Pool removed, Current Pool count["+this.getCurEds()+"]");
		}
	}

	@Override
	public String getEdsQueueName() {
		return this.name;
	}

	@Override
	public void setEdsQueueName(String name) {
		synchronized (monitor) {
			this.name = name;
		}
	}

	@Override
	public int getInitEds() {
		return this.initEds;
	}

	@Override
	public void setInitEds(int initEds) {
		this.initEds = initEds;
	}

	@Override
	public void clear() {
		synchronized (monitor) {
			this.edsque.clear();
			monitor.notifyAll();
		}
	}

	@Override
	public int size() {
		synchronized (monitor) {
			return this.edsque.size();
		}
	}
	
	@Override
	public boolean isAdd() {
		synchronized (monitor) {
			return this.isAdd;
		}
	}
	@Override
	public void setisAdd(boolean isAdd) {
		synchronized (monitor) {
			this.isAdd = isAdd;
		}
	}
	
	public int getCurEds() {
		return this.edsque.size();
	}
}
