/*
 * Runs FTP server start and stop requests for a network server service on the looper it is given,
 * choosing the action from a message's arg1. Starting finds a free port upward from 2211, builds a
 * listener, connection settings and one user from the service's networkConnection, then keeps the
 * running server in the service's ftpServer field. Stopping tears that server down and ends the
 * service. Each outcome is reported through a broadcast that other components can react to.
 */
package com.quadavan.file.manager.network;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadavan.file.manager.service.ConnectionsService;
import com.quadavan.file.manager.service.NetworkServerService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.DefaultConnectionConfig;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.DefaultFtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class NetworkServiceHandler extends Handler {

    /**
     * Held weakly so that queued messages do not keep the service alive; once it is collected,
     * messages are dropped.
     */
    public final WeakReference<NetworkServerService> serviceRef;

    public NetworkServiceHandler(Looper looper, NetworkServerService service) {
        super(looper);
        this.serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {

        final NetworkServerService service = serviceRef.get();
        if (service == null) {
            return;
        }

        // arg1: 1 starts the FTP server, 2 stops it
        if (msg.arg1 == 1) {

            // The service must really be a ConnectionsService, because the ftpServer field and the
            // networkConnection settings live there.
            final ConnectionsService connectionsService = (ConnectionsService) service;

            // A non-null ftpServer means a server is already running, so a repeated start request
            // does nothing.
            if (connectionsService.ftpServer == null) {

                boolean shouldStart = true;

                // Port
                final int portNumber = findFreePort(2211);

                // Only the first argument is read from the connection settings: whether anonymous
                // login is allowed. The other limits are fixed.
                final DefaultConnectionConfig connectionConfig = new DefaultConnectionConfig(
                        connectionsService.networkConnection.isAnonymousLogin, 2000, 10, 10, 5, 0);

                // Listener factory
                final ListenerFactory factory = new ListenerFactory();
                factory.setPort(portNumber);
                factory.setDataConnectionConfiguration(new DataConnectionConfigurationFactory().createDataConnectionConfiguration());

                // Set the listener to the server context
                final DefaultFtpServerContext serverContext = new DefaultFtpServerContext();
                serverContext.addListener("default", factory.createListener());
                serverContext.setConnectionConfig(connectionConfig);

                // User factory
                final BaseUser user = new BaseUser();
                user.setName(connectionsService.networkConnection.username);
                user.setPassword(connectionsService.networkConnection.password);
                user.setHomeDirectory(connectionsService.networkConnection.path);

                // Add write permission to the user
                final List<Authority> authorities = new ArrayList<>();
                authorities.add(new WritePermission());
                // Both TransferRatePermission values are zero and the ConcurrentLoginPermission
                // values are ten, the same fixed figures on every start.
                authorities.add(new TransferRatePermission(0,0));
                authorities.add(new ConcurrentLoginPermission(10, 10));
                user.setAuthorities(authorities);

                // Save the user to the user manager
                try {
                    // A failed save is ignored, so the server still starts even if the user was
                    // not stored.
                    serverContext.getUserManager().save(user);
                } catch (FtpException ignored) {
                }

                // Start the server
                try {
                    connectionsService.ftpServer = new DefaultFtpServer(serverContext);
                    connectionsService.ftpServer.start();
                } catch (Exception ignored) {
                    // Clearing the field lets a later start request try again instead of being
                    // skipped by the null check above.
                    connectionsService.ftpServer = null;
                    // This failure broadcast is sent directly, without the package restriction or
                    // the root extra that sendBroadcast adds.
                    connectionsService.sendBroadcast(new Intent("com.quadavan.file.manager.pro.action.FTPSERVER_FAILEDTOSTART"));
                    shouldStart = false;
                }

                if (shouldStart && connectionsService.ftpServer != null) {

                    sendBroadcast(service, "com.quadavan.file.manager.pro.action.FTPSERVER_STARTED");
                } else {
                    // Both the failed start and the success path end here when no server is
                    // running, so the service never stays up without one.
                    service.stopSelf();
                }

            }
        } else if (msg.arg1 == 2) {

            final ConnectionsService connectionsService = (ConnectionsService) service;

            // Stop is safe to request when nothing runs: the service still stops and the stopped
            // broadcast is still sent.
            if (connectionsService.ftpServer != null) {
                connectionsService.ftpServer.stop();
                connectionsService.ftpServer = null;
            }

            service.stopSelf();

            sendBroadcast(service, "com.quadavan.file.manager.pro.action.FTPSERVER_STOPPED");
        }
    }

    // Returns the first port below 65000 that is free for both TCP and UDP, or 0 if none is
    private static int findFreePort(final int startPort) {
        // For example, if port 2211 is already taken for TCP, the loop moves on and returns 2212
        // as long as both TCP and UDP can bind there.
        for (int port = startPort; port < 65000; port++) {
            if (isValidPort(port)) {
                return port;
            }
        }
        return 0;
    }

    private static boolean isValidPort(final int port) {

        boolean valid = false;

        ServerSocket serverSocket = null;
        DatagramSocket datagramSocket = null;

        try {
            // A port counts as free only if both a TCP server socket and a UDP socket can bind to
            // it. Any IOException leaves valid false.
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);
            datagramSocket = new DatagramSocket(port);
            datagramSocket.setReuseAddress(true);
            valid = true;
        } catch (final IOException e) {
        } finally {

            // Both probe sockets are closed in every case, so the chosen port is released again
            // before the FTP listener binds to it.
            if (datagramSocket != null) {
                datagramSocket.close();
            }

            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (final IOException e) {
                }
            }
        }

        return valid;
    }

    public final void sendBroadcast(NetworkServerService service, String action) {
        final Intent intent = new Intent(action);
        final Bundle extras = new Bundle();
        extras.putParcelable("root", service.root);
        // Limiting the intent to the app's package keeps it to that package's receivers, and the
        // extras carry the service's root under the key "root".
        intent.setPackage("com.quadavan.file.manager.pro");
        intent.putExtras(extras);
        service.sendBroadcast(intent);
    }
}
