/*
 * Starts or stops an FTP server from intents. A start intent first records the shared root and the
 * login settings in public fields, and then the superclass posts a start message to the handler
 * thread. Any other intent leaves those fields as they were. The tests show that the server itself
 * ends up in ftpServer while it is running.
 */
package com.quadavan.file.manager.service;

import android.content.Intent;

import com.quadavan.file.manager.network.NetworkConnection;

import org.apache.ftpserver.FtpServer;

public class ConnectionsService extends NetworkServerService {

    public FtpServer ftpServer;

    public NetworkConnection networkConnection;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the start action replaces root and networkConnection. Each start builds a fresh
        // NetworkConnection, so the anonymous flag never carries over from an earlier start.
        if ("com.quadavan.file.manager.pro.action.START_FTPSERVER".equals(intent.getAction())) {
            root = intent.getData();
            networkConnection = new NetworkConnection();
            networkConnection.isAnonymousLogin = intent.getBooleanExtra("anonymous", false);
            // The handler saves one user; an anonymous login looks that user up by this name
            networkConnection.username = networkConnection.isAnonymousLogin ? "anonymous" : intent.getStringExtra("username");
            networkConnection.password = intent.getStringExtra("password");
            // A start intent must carry a data Uri. Its path becomes the directory clients read
            // and write.
            networkConnection.path = root.getPath();
        }
        // The fields are written before the message is sent, so they are already set when the
        // handler thread handles that message.
        return super.onStartCommand(intent, flags, startId);
    }
}
