/*
 * Receives encoder broadcasts and passes each one to the handler method that matches the status
 * extra carried in the intent. Broadcasts with another action or an unknown status are ignored.
 */
package net.velvero.dromoris.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class EncryptionServiceCallback extends BroadcastReceiver {
	/**
	 * Must be non-null, because onReceive calls it without a check.
	 */
	private ServiceEventHandler mHandler;

	public interface ServiceEventHandler {
		void onServiceStarted(Context context, Intent intent);
		void onServiceFinished(Context context, Intent intent);
		void onServiceProgress(Context context, Intent intent);
	}

	public EncryptionServiceCallback(ServiceEventHandler handler) {
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		if ("net.velvero.dromoris.Encoder.ENCODE".equals(intent.getAction())) {
			// The extras are read without a null check, so an ENCODE intent must carry an extras
			// bundle.
			String status = extras.getString("net.velvero.dromoris.Encoder.STATUS");

			if ("net.velvero.dromoris.Encoder.STATUS.STARTED".equals(status)) {
				mHandler.onServiceStarted(context, intent);
			} else if ("net.velvero.dromoris.Encoder.STATUS.FINISHED".equals(status)) {
				mHandler.onServiceFinished(context, intent);
			} else if ("net.velvero.dromoris.Encoder.STATUS.PROGRESS".equals(status)) {
				mHandler.onServiceProgress(context, intent);
			}
		}
	}
}
