/*
 * Handles messages on the decode thread's Looper. An ID.scan message carries a preview frame (obj
 * bytes, arg1 width, arg2 height), which goes to one of two native decoders from the vin_decode
 * library. The result is posted back to the activity's handler as scan_success with the string, or
 * as scan_fail. ID.cancel quits the Looper, ending the thread.
 */
package com.alrivia.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ScannerHandler extends Handler {
	/**
	 * The counter is static, so it carries over across ScannerHandler instances when the decode
	 * thread is recreated.
	 */
	private static int frameCount = 0;
    private final   ScannerActivityBase activity;

    static {
    	System.loadLibrary("vin_decode");
    }

    ScannerHandler(ScannerActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case ID.scan:
        	scan((byte[]) message.obj, message.arg1, message.arg2);
        	break;

        case ID.cancel:
        	Looper.myLooper().quit();
        	break;
        }
    }

    private void scan(byte[] data, int width, int height) {
    	String result = null;

    	// Every 16th frame is tried as a Data Matrix code, the rest as a VIN.
    	frameCount++;
    	// Example from 0: calls one to fifteen give 1 to 15 and use vinDecode; the sixteenth gives
    	// 16 % 16 = 0 and uses dmtxDecode.
    	frameCount %= 16;
    	if (frameCount == 0) {
		    result = dmtxDecode(data, width, height);
    	} else {
		    result = vinDecode(data, width, height);
    	}

		// A null result from either decoder counts as failure, and the UI handler then requests
		// another frame.
		if (result != null) {
    		Message message = Message.obtain(activity.getHandler(), ID.scan_success, result);
    		message.sendToTarget();
		} else {
    		Message message = Message.obtain(activity.getHandler(), ID.scan_fail);
    		message.sendToTarget();
		}
    }

	private native String vinDecode(byte[] data, int width, int height);
	private native String dmtxDecode(byte[] data, int width, int height);
}
