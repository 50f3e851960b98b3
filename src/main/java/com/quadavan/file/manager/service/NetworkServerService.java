/*
 * Base service that moves server start and stop work onto a dedicated background thread. onCreate
 * builds the thread and a NetworkServiceHandler bound to this service. Each start command then
 * turns its intent into a one-argument message for that handler. Subclasses set their own state
 * before calling super.onStartCommand.
 */
package com.quadavan.file.manager.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.quadavan.file.manager.network.NetworkServiceHandler;

public abstract class NetworkServerService extends Service {

    public Uri root;

    public NetworkServiceHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread is named after the concrete subclass, and it keeps running for the handler's
        // looper.
        final HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName());
        handlerThread.start();
        // The handler gets this service instance, so it can reach the fields that subclasses fill
        // in.
        handler = new NetworkServiceHandler(handlerThread.getLooper(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // arg1: 1 starts the server, 2 stops it
        final Message msg = handler.obtainMessage();
        // Any action other than stop counts as a start, including an unknown action.
        msg.arg1 = "com.quadavan.file.manager.pro.action.STOP_FTPSERVER".equals(intent.getAction()) ? 2 : 1;
        handler.sendMessage(msg);
        // After the process is killed, the system does not restart the service on its own, so no
        // server comes back without a new start intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
}
