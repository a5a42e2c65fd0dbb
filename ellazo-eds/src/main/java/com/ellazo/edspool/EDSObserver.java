/*
 * Keeps a pool of SignManager signers in an EDSQueueImple and, as a thread, trims it. Construction
 * fills the queue with initconns managers that share one trusted-certificate store. getSigning
 * lends one, waiting up to timeout ms when asked, and releaseSigning returns it. A timed wait that
 * runs out lets one extra manager be created, so the pool can grow, and run later shrinks it
 * again.
 */
package com.ellazo.edspool;

import com.ellazo.eds.SignException;
import com.ellazo.eds.SignManager;
import com.ellazo.eds.utils.SignUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import secureblackbox.Base.TElMemoryCertStorage;

public class EDSObserver extends Thread {

	private static Logger log = LoggerFactory.getLogger(EDSObserver.class);
	private EDSQueueImple edsQueue = null;
	
	private String poolName = null;
	private int initconns = 3;
	private int maxConnection = 80;
	int timeout = 5000;
	
	TElMemoryCertStorage trustedCert = null;
	
	public EDSObserver(String poolName) throws SignException {
		this.poolName = poolName;
		log.info("EDSObserver Started["+poolName+"]");
		init();
	}
	
	private void init() {
		if(this.initconns <= 0) {
			this.initconns = 1; 
		}
		if(this.maxConnection <= 0) {
			this.maxConnection = 1; 
		}

		this.edsQueue = new EDSQueueImple();
		this.edsQueue.setInitEds(this.initconns);
		log.info("init Connection["+this.initconns+"], max connection["+this.maxConnection+"]"
				+",timeout["+this.timeout+"]");
		
		trustedCert = new TElMemoryCertStorage();
		// A non-empty TRUSTED_CERT_FILE variable names a PEM file to load; if the variable is
		// unset or empty, or the file is missing, the bundled SignUtils.trustedCert_file resource
		// is loaded instead.
		if(System.getenv("TRUSTED_CERT_FILE") != null && !System.getenv("TRUSTED_CERT_FILE").equals(""))
		{
			try {
				trustedCert.loadFromStreamPEM(new FileInputStream(System.getenv("TRUSTED_CERT_FILE")), "", 0);
			} catch (FileNotFoundException e1) {
				System.out.println("[ERROR] Failed to get a trusted certificate.");
				trustedCert.loadFromStreamPEM(SignUtils.class.getResourceAsStream(SignUtils.trustedCert_file), "", 0);
			}
		} 
		else
		{
			trustedCert.loadFromStreamPEM(SignUtils.class.getResourceAsStream(SignUtils.trustedCert_file), "", 0);
		}
		for(int i = 0; i < initconns; i++) {
			SignManager signMng = new SignManager();
			signMng.setTrustedCert(trustedCert);
			this.edsQueue.setEdsQueue(signMng);
		}
	}

	// Every 10 seconds shrinks the pool by one entry while it holds more than initconns + 2.
	public void run(){
		while(true) { 

			// getCurEds counts only idle managers; with initconns 3, eight idle ones fall to five
			// over three passes.
			if(this.edsQueue.getCurEds() > (initconns + 2)) {
				edsQueue.removeEdsQueue();
				log.info("Removed Queue, Current size = "+this.edsQueue.getCurEds());
			}
			log.debug("Current Queue size = "+this.edsQueue.getCurEds());
			try {
				sleep(10000);
			} catch (InterruptedException e) {
				// EDSPoolMng.endPool interrupts this thread; an interrupt that arrives while it is
				// awake makes the next sleep throw at once.
				log.error("Thread InterruptedException, EDS POOL Stop!!!");
				break;
			}
		}
	}
	
	public SignManager getSigning(boolean wait) {
		SignManager obj = null;
		
		if(wait) {
			obj = this.edsQueue.getEdsQueue(this.timeout);
		}
		else {			
			obj = this.edsQueue.getEdsQueue(0);
		}

		// The flag is set only by an expired timed wait and is cleared here, so each expiry allows
		// one new manager. That manager is not queued now and joins the pool when it is released.
		if(obj == null && this.edsQueue.isAdd()) {	
			obj = new SignManager();
			obj.setTrustedCert(trustedCert);
			this.edsQueue.setisAdd(false);
			log.info("Added Queue, Current size = "+this.edsQueue.getCurEds());
		}
		
		return obj;
	}
	
	public void releaseSigning(SignManager nobj) {
		if (nobj != null) {
			this.edsQueue.releaseEdsQueue(nobj);
		}
	}
	
	public String getSigningName() {
		return edsQueue.getEdsQueueName();
	}
	
	public int getInit() {
		return this.edsQueue.getInitEds();
	}
	
	public int getCurrentPoolCnt() {
		return this.edsQueue.getCurEds();
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
}
