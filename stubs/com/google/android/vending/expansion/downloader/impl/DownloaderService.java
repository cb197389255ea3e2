/*
 * Stand-in for a part of Google Play's APK expansion-file downloader library, which no registry
 * serves and whose licensing and download servers cannot be had. Only the members the app calls.
 * The licence side always refuses, so nothing is ever downloaded: the download ends in the
 * unlicensed state.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * The download service. Each start, and each request to go on, asks the licence side first; it
 * refuses, so the state becomes STATE_FAILED_UNLICENSED and no file is fetched. A connected client
 * is sent each state.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private int state = IDownloaderClient.STATE_IDLE;
    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = msg.replyTo;
                    sendState();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicense();
                    break;
                default:
                    // pausing and the network flags: nothing is being downloaded
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start marks the download unlicensed with no licence request or file fetch; the
        // library's service checks the licence with getPublicKey and getSALT, which are abstract
        // there, and then downloads.
        checkLicense();
        return START_NOT_STICKY;
    }

    /**
     * The licence server cannot be had; its stand-in refuses every licence.
     */
    private void checkLicense() {
        Log.i(TAG, "licence refused for " + getPackageName());
        state = IDownloaderClient.STATE_FAILED_UNLICENSED;
        sendState();
    }

    private void sendState() {
        if (client != null) {
            try {
                client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                Log.w(TAG, "client gone", e);
                client = null;
            }
        }
    }
}
