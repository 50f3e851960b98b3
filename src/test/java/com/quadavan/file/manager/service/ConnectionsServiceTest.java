/*
 * Robolectric tests that drive ConnectionsService with start and stop intents and check the real
 * FTP server it runs over a temporary folder. Every intent goes through send, which runs the start
 * command and then drains the handler's looper, so the work is finished before any assertion runs.
 * The tests read the bound port from the live server, log in with a Commons Net client, and check
 * the broadcasts recorded by the shadow application. Tests that leave a server running call stop,
 * in finally where an assertion could fail first.
 */
package com.quadavan.file.manager.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsServiceTest {

    private static final String ACTION = "com.quadavan.file.manager.pro.action.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The service is created once per test instance, so onCreate has already built the handler
     * thread before any intent is sent.
     */
    private final ServiceController<ConnectionsService> controller = Robolectric.buildService(ConnectionsService.class).create();
    private final ConnectionsService service = controller.get();

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Without idling, the posted message would still be queued and the server would not yet
        // have started or stopped.
        shadowOf(service.handler.getLooper()).idle();
    }

    private Uri start(boolean anonymous) {
        final Uri root = Uri.fromFile(folder.getRoot());
        send(new Intent(ACTION + "START_FTPSERVER", root).putExtra("username", "user")
                .putExtra("password", "secret").putExtra("anonymous", anonymous));
        return root;
    }

    private void stop() {
        send(new Intent(ACTION + "STOP_FTPSERVER"));
    }

    private int port() {
        // The port is read from the listener named "default", so the tests work on whatever port
        // the server bound.
        return ((DefaultFtpServer) service.ftpServer).getListener("default").getPort();
    }

    private FTPClient connect() throws IOException {
        final FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port());
        return client;
    }

    private List<Intent> broadcasts(String action) {
        // Picks out, by full action name, the broadcasts the application has sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(i -> (ACTION + action).equals(i.getAction())).toList();
    }

    @Test
    public void startSharesTheFolderWithTheUser() throws Exception {
        final Uri root = start(false);
        try {
            final List<Intent> started = broadcasts("FTPSERVER_STARTED");
            assertEquals(1, started.size());
            assertEquals("com.quadavan.file.manager.pro", started.get(0).getPackage());
            assertEquals(root, started.get(0).getParcelableExtra("root"));

            final FTPClient client = connect();
            // A wrong password must be refused before the right one succeeds on the same
            // connection.
            assertFalse(client.login("user", "wrong"));
            assertTrue(client.login("user", "secret"));
            // The client opens the data connections that the upload and the listing need.
            client.enterLocalPassiveMode();
            assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("hello".getBytes())));
            assertEquals("up.txt", client.listNames()[0]);
            client.disconnect();
            assertEquals("hello", Files.readString(new File(folder.getRoot(), "up.txt").toPath()));
        } finally {
            stop();
        }
    }

    @Test
    public void stopClosesThePortAndStopsTheService() throws Exception {
        final Uri root = start(false);
        final int port = port();
        stop();
        // After stop, the field is cleared, the service has stopped itself, the broadcast carries
        // the same root, and the old port refuses connections.
        assertNull(service.ftpServer);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(root, broadcasts("FTPSERVER_STOPPED").get(0).getParcelableExtra("root"));
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void secondStartKeepsTheRunningServer() {
        start(false);
        final Object first = service.ftpServer;
        start(false);
        // A second start while the server runs keeps the same server object and sends no second
        // started broadcast.
        assertSame(first, service.ftpServer);
        assertEquals(1, broadcasts("FTPSERVER_STARTED").size());
        stop();
    }

    @Test
    public void stopWithNothingRunningStillStops() {
        stop();
        // Stop with no server still ends the service and sends exactly one stopped broadcast.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, broadcasts("FTPSERVER_STOPPED").size());
    }

    @Test
    public void anonymousLoginFollowsTheStartIntent() throws Exception {
        start(false);
        // Anonymous login is refused here and accepted after the restart with anonymous set,
        // because each start builds new login settings.
        assertFalse(connect().login("anonymous", "guest"));
        stop();
        start(true);
        try {
            assertTrue(connect().login("anonymous", "guest"));
        } finally {
            stop();
        }
    }
}
