/*
 * Runs on the UI thread and drives capture through PREVIEW, SUCCESS and DONE. The constructor
 * starts a ScannerThread and the camera preview, then asks CameraManager to deliver one preview
 * frame to that thread as ID.scan and to report autofocus as ID.auto_focus. The decode thread
 * answers each frame with scan_fail, which requests the next frame, or scan_success, which stops
 * requesting frames and hands the text to the activity. quitSynchronously moves to DONE, stops
 * preview, cancels the thread and waits for it to end.
 */
package com.alrivia.android;

import android.os.Handler;
import android.os.Message;

import com.alrivia.android.camera.CameraManager;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 */
public final class ScannerActivityHandler extends Handler {
    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final ScannerActivityBase activity;
    private ScannerThread scannerThread;
    private State state;

    ScannerActivityHandler(ScannerActivityBase activity) {
        this.activity = activity;
        scannerThread = new ScannerThread(activity);
        scannerThread.start();
        // Starting in SUCCESS lets the guard in restartPreviewAndDecode pass on the first call.
        state = State.SUCCESS;

        // Start ourselves capturing previews and decoding.
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case ID.auto_focus:
                // When one auto focus pass finishes, start another. This is the closest thing to
                // continuous AF.
                if (state == State.PREVIEW) {
                    CameraManager.get().requestAutoFocus(this, ID.auto_focus);
                }
                break;
            case ID.restart_preview:
                // Resumes scanning after a success or shutdown; while already in PREVIEW the guard
                // makes this do nothing, so frame requests are never doubled.
                restartPreviewAndDecode();
                break;
            case ID.scan_success:
                // Leaving PREVIEW ends the autofocus chain, and no further frame is requested
                // until a restart.
                state = State.SUCCESS;
                activity.handleDecode((String) message.obj);
                break;
            case ID.scan_fail:
                state = State.PREVIEW;
                // getHandler blocks until the decode thread has created its handler.
                CameraManager.get().requestPreviewFrame(scannerThread.getHandler(), ID.scan);
                break;
        }
    }

    public void quitSynchronously() {
        // DONE is set first, so an auto_focus message still in the queue no longer re-arms focus.
        state = State.DONE;
        CameraManager.get().stopPreview();
        Message quit = Message.obtain(scannerThread.getHandler(), ID.cancel);
        // ID.cancel makes ScannerHandler quit its Looper, which ends run and lets join return.
        quit.sendToTarget();
        try {
            scannerThread.join();
        } catch (InterruptedException e) {
            // continue
        }

        // Be absolutely sure we don't send any queued up messages
        this.removeMessages(ID.scan_success);
        this.removeMessages(ID.scan_fail);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS || state == State.DONE) {
        	// A thread whose Looper has quit cannot be restarted, so a new one is created and the
        	// preview started again before frames are requested.
        	if (!scannerThread.isAlive()) {
        		scannerThread = new ScannerThread(activity);
        		scannerThread.start();
        		CameraManager.get().startPreview();        		
        	}
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(scannerThread.getHandler(), ID.scan);
            CameraManager.get().requestAutoFocus(this, ID.auto_focus);
            activity.drawViewfinder();
        }
    }
}
