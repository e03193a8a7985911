/*
 * Runs on a worker thread, accepting TCP clients one at a time on the given server socket and
 * answering line-based text commands until that socket is closed. A client line "getAccount" is
 * answered with the signed-in Adobe ID and "getDeviceName" with the name given at construction.
 * Any other line is logged and gets no reply. A client is served until it ends its stream or a
 * read fails; then its streams are closed and the next accept begins.
 */
package com.elvifen.library.proofing;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A {@link Runnable} class that listens for client socket connections and handles requests.
 * <p>
 * For now, strings are exchanged.
 */
public class MDnsSocketListenerRunnable implements Runnable {
    /**
     * The socket accepting client connections.
     */
    private final ServerSocket _socket;

    /**
     * The {@link AdobeUXAuthManager} used to look up the signed-in Adobe ID.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    /**
     * The device's readable name.
     */
    private final String _deviceName;

    /**
     * Constructor.
     *
     * @param socket                    The socket for listening for client connections.
     * @param deviceName                The device's readable name.
     */
    public MDnsSocketListenerRunnable(ServerSocket socket,
                                      String deviceName) {
        _socket = socket;
        _deviceName = deviceName;
    }

    @Override
    public void run() {
        // This check is the only exit. Closing the server socket from another thread makes the
        // blocking accept throw, which is logged below, and the next check then ends the loop.
        while (!_socket.isClosed()) {
            DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d", _socket.getLocalPort());
            BufferedReader clientIn = null;
            PrintWriter clientOut = null;
            try {
                // Blocks until a client connects. Only one client is served at a time, so a second
                // client waits until the current one disconnects.
                Socket client = _socket.accept();
                DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", client);

                clientIn = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Autoflush is on, so each println sends its reply at once without the stream
                // being closed.
                clientOut = new PrintWriter(client.getOutputStream(), true);

                // Read from client until it closes
                while (!client.isClosed()) {
                    try {
                        // Read from client
                        String lineIn = clientIn.readLine();
                        // A null line means the client closed its side. Closing the socket makes
                        // the inner loop condition false, and continue skips the switch.
                        if (lineIn == null) {
                            DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
                            client.close();
                            continue;
                        }

                        // Handle client messages
                        switch (lineIn) {
                            case "getAccount":
                                // The Adobe ID is looked up on each request, so a change of
                                // signed-in user shows on the next request.
                                String accountName = _uxAuthManager.getUserProfile().getAdobeID();
                                DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", accountName);
                                clientOut.println(accountName);
                                break;
                            case "getDeviceName":
                                DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", _deviceName);
                                clientOut.println(_deviceName);
                                break;
                            // Unknown commands get no reply line, so a client expecting one line
                            // per command would wait here.
                            default:
                                DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", lineIn);
                                break;
                        }
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                        // Closing on a read error ends the inner loop; without it, a read that
                        // keeps failing would repeat forever.
                        if (!client.isClosed()) {
                            client.close();
                        }
                    }
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e);
            } finally {
                // These closes run even when accept or stream setup failed. The null checks cover
                // failures that happen before a stream exists.
                if (clientIn != null) {
                    try {
                        clientIn.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                    }
                }
                if (clientOut != null) {
                    clientOut.close();
                }
            }
        }

        // Reached only once the server socket has been closed.
        DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", _socket.getLocalPort());
    }
}
