/*
 * Lets long-running work stop early: assertInterrupted throws InterruptedException when the
 * current thread is interrupted, or when WiFi-only sync is set and WiFi is off.
 */
package net.velvero.dromoris.service.task;

import net.velvero.dromoris.App;
import net.velvero.util.Util;

public class Interrupt {
	public void assertInterrupted() throws java.lang.InterruptedException{
		
		Thread t = Thread.currentThread();
		
		if(t.isInterrupted()) {
			Util.debug("Interrupt: assretInterrupting %s: %s", t, t.isInterrupted());
			throw new InterruptedException("Current thread is interrupted");
		}
		if(App.syncOnWiFiOnly() && !App.isOnWIFI())
			throw new InterruptedException("WiFi has been switched off");
	}

}
