package com.ellazo.edspool;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ellazo.eds.SignManager;

/**
 * The SignManager pool as EDSPoolMng drives it, behind its lib_init (the stand-in refuses every licence key):
 * EDSObserver builds the pool, hands out and takes back SignManagers, and as a thread trims the pool.
 */
public class EDSPoolTest {

	@Test
	void poolGivesReleasesAddsTrimsAndStops() throws Exception {
		EDSObserver pool = new EDSObserver("EDSPOOL");
		// TRUSTED_CERT_FILE is not set here: the bundled trusted certificate file, which holds none, is shared.
		assertNotNull(pool.trustedCert);
		assertEquals(0, pool.trustedCert.getCount());
		assertEquals(3, pool.getInit());
		assertEquals(3, pool.getCurrentPoolCnt());
		pool.timeout = 300; // 5000 ms in EDSPoolMng; shortened so the test does not wait long

		List<SignManager> taken = new ArrayList<SignManager>();
		for (int i = 0; i < 3; i++)
			taken.add(pool.getSigning(false));
		assertEquals(3, taken.stream().distinct().filter(s -> s != null).count());
		assertNull(pool.getSigning(false), "an empty pool gives null without waiting");

		// A waiting caller gets the instance that another caller releases meanwhile, not an extra one.
		pool.timeout = 5000;
		SignManager back = taken.remove(0);
		Thread releaser = new Thread(() -> { try { Thread.sleep(200); } catch (InterruptedException e) { } pool.releaseSigning(back); });
		long t0 = System.currentTimeMillis();
		releaser.start();
		assertSame(back, pool.getSigning(true));
		assertTrue(System.currentTimeMillis() - t0 < 4000);
		taken.add(back);

		// After its timed wait runs out, getSigning(true) gives one extra SignManager, which is not queued.
		pool.timeout = 300;
		for (int i = 0; i < 3; i++) {
			t0 = System.currentTimeMillis();
			SignManager extra = pool.getSigning(true);
			assertTrue(System.currentTimeMillis() - t0 >= 250);
			assertNotNull(extra);
			assertFalse(taken.contains(extra));
			taken.add(extra);
			assertEquals(0, pool.getCurrentPoolCnt());
			assertNull(pool.getSigning(false), "the extra comes only after a timed wait");
		}

		// Released ones are cleared and queued again; the last one released is handed out first.
		for (SignManager s : taken)
			pool.releaseSigning(s);
		pool.releaseSigning(null);
		assertEquals(6, pool.getCurrentPoolCnt());
		SignManager last = pool.getSigning(false);
		assertSame(taken.get(5), last);
		pool.releaseSigning(last);

		// The running observer trims a pool larger than its initial size + 2 by one entry every 10 seconds.
		pool.start();
		for (int i = 0; i < 50 && pool.getCurrentPoolCnt() > 5; i++)
			Thread.sleep(100);
		assertEquals(5, pool.getCurrentPoolCnt());

		// EDSPoolMng.endPool interrupts the observer, which ends its loop.
		pool.interrupt();
		pool.join(5000);
		assertFalse(pool.isAlive());
		assertEquals(5, pool.getCurrentPoolCnt());
	}
}
