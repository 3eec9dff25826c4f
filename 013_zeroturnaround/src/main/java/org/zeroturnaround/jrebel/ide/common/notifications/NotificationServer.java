/*
 * Runs a small HTTP-style listener on localhost that accepts notification posts one connection at
 * a time and passes each request body to a NotificationProtocol. Servers are kept per id in a
 * static map, while the listener list is static and shared by every server. start() hands the
 * accept loop to the server's own single-thread executor. The loop picks a port (the configured
 * one, the default, or any free one) and publishes it through getNotificationUrl(). It then reads
 * each request in communicate() until stop() clears the run flag and closes the socket, which
 * unblocks accept().
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * http listener for notifications
 */
public class NotificationServer
{
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(NotificationServer.class);
    public static final int DEFAULT_NOTIFICATION_PORT = 17434;
    /**
     * Keyed by server id and touched only inside the synchronized getInstance methods, so each id
     * maps to exactly one server for the life of the process.
     */
    private static Map<String, NotificationServer> instances = new HashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while fireListeners iterates; each
     * iteration sees the list as it was when the loop began.
     */
    private static final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();

    private NotificationProtocol protocol;
    /**
     * Has a single worker thread, so a loop queued by a second start() waits until the running
     * loop ends.
     */
    private Executor executor;

    /**
     * These fields are written by the loop thread and read by stop() and getNotificationUrl() on
     * other threads, hence volatile.
     */
    private volatile ServerSocket serverSocket = null;
    private volatile boolean run = true;
    /**
     * Zero means not listening, which getNotificationUrl() relies on; while binding is in progress
     * this briefly holds the configured port.
     */
    private volatile int port = 0;
    /**
     * Read on every request and handed to the protocol, so a change takes effect with the next
     * connection.
     */
    private volatile boolean isNotifyOnReloadFailure = true;
    
    private NotificationServer(String serverId)
    {
        protocol = new NotificationProtocol(serverId);
        executor = Executors.newSingleThreadExecutor();
    }

    public synchronized static NotificationServer getInstance()
    {
        return getInstance("singleton");
    }

    /**
     * Returns the existing server for the id or creates one without starting it; the no-argument
     * overload uses a fixed id, so all of its callers share one server.
     */
    public synchronized static NotificationServer getInstance(String serverId)
    {
        if (instances.containsKey(serverId))
        {
            return instances.get(serverId);
        }
        NotificationServer newServer = new NotificationServer(serverId);
        instances.put(serverId, newServer);
        return newServer;
    }

    /** Listens to the notifications that reach any of the servers. */
    public static void addListener(NotificationListener listener)
    {
        listeners.add(listener);
    }

    public static void removeListener(NotificationListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Calls every registered listener on the caller's thread, so a listener that throws stops the
     * remaining listeners from being called.
     */
    static void fireListeners(IDENotificationType type, IDENotificationLevel level, String title, String message)
    {
        for (NotificationListener listener : listeners)
        {
            listener.notificationReceived(type, level, title, message);
        }
    }

    /** Starts the runnable in a pooled thread */
    public void start()
    {
        log.debug("NotificationServer start");
        // Reset before queueing so that a server stopped earlier can be started again; the loop
        // re-reads this flag on each pass.
        run = true;
        executor.execute(getRunnable());
    }

    /**
     * Stops the listener loop and closes the serverSocket.
     */
    public void stop()
    {
        log.debug("NotificationServer stop");
        // The flag check makes a second stop() a no-op. Closing the socket makes a blocked
        // accept() throw SocketException, which the loop treats as a quiet shutdown because run is
        // already false. If stop() comes before the socket is bound, the loop finds run false
        // after binding and closes the socket without accepting.
        if (run)
        {
            run = false;
            try
            {
                if (serverSocket != null)
                {
                    serverSocket.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Get notification url for listener.
     *
     * @return url of the listener, or null if it is not listening
     */
    public String getNotificationUrl()
    {
        // Built from the port the socket actually bound, so a system-chosen port appears as its
        // real number; zero yields null.
        return port > 0? "http://localhost:" + Integer.toString(port): null;
    }
    /**
     * The runnable that will be executed in the thread.
     *
     * @return listener loop
     */
    private Runnable getRunnable()
    {
        return new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // Zero here means no port was configured or the setting could not be read.
                    port = getUserConfiguredPort();

                    if (port == 0)
                    {
                        serverSocket = findOpenSocket();
                    }
                    else
                    {
                        serverSocket = new ServerSocket(port);
                    }

                    // Replaces the requested value with the bound one, which matters when binding
                    // to port 0, where the system picks the number.
                    port = serverSocket.getLocalPort();

                    log.info("Using port " + port + " for notification server.");
                }
                catch (Exception e)
                {
                    log.error("Couldn't listen on port " + port, e);
                    // Zero makes getNotificationUrl() report null, and clearing run skips the loop
                    // below so only the close runs.
                    port = 0;
                    run = false;
                }

                while (run && !Thread.currentThread().isInterrupted())
                {
                    final Socket clientSocket;
                    try
                    {
                        clientSocket = serverSocket.accept();
                        log.debug("NotificationServer got connection");
                    }
                    catch (SocketException e)
                    {
                        // A SocketException while run is still true is an unexpected failure and
                        // is logged; after stop() it is the expected result of closing the socket.
                        // Either way the loop ends.
                        if (run)
                        {
                            log.info("Notification server socket interrupted: " + e.getMessage());
                            log.error(e);
                        }
                        break;
                    }
                    catch (IOException e)
                    {
                        // Other I/O errors from accept() affect only that attempt, so the loop
                        // keeps listening.
                        log.error(e);
                        continue;
                    }

                    try
                    {
                        // Requests are handled inline on the loop thread, so one slow client
                        // delays every later connection.
                        communicate(clientSocket);
                    }
                    catch (IOException e)
                    {
                        log.error(e);
                    }
                }
                // Also reached after a failed bind, when serverSocket may still be null;
                // closeQuietly tolerates that.
                IOUtils.closeQuietly(serverSocket);
                log.debug("NotificationServer shutting down");
            }
        };
    }

    /**
     * Opens a socket on the default port, or on any free port if that is taken.
     *
     * @return socket on a free port
     * @throws Exception
     */
    private static ServerSocket findOpenSocket() throws Exception
    {
        // Tries the fixed default port first and falls back to port 0, which asks the system for
        // any free port.
        ServerSocket result = getSocketWithDefaultPort();
        if (result == null)
        {
            result = new ServerSocket(0);
        }
        return result;
    }

    /**
     * Try to get a socket with the default port.
     * @return socket or null
     */
    private static ServerSocket getSocketWithDefaultPort()
    {
        // An IOException, such as the port already being bound, is expected and silently yields
        // null; other exceptions are logged and also yield null.
        try
        {
            return new ServerSocket(DEFAULT_NOTIFICATION_PORT);
        }
        catch (IOException e)
        {
        }
        catch (Exception e)
        {
            log.error("Unexpected error while testing port {} for free port: {}", DEFAULT_NOTIFICATION_PORT, e.getMessage());
        }

        return null;
    }

    public void setReloadFailureNotificationsEnabled(boolean isNotifyOnReloadFailure)
    {
        this.isNotifyOnReloadFailure = isNotifyOnReloadFailure;
    }

    /**
     * Dig port from user provided string.
     *
     * @return user configured port for notifications
     */
    private int getUserConfiguredPort()
    {
        try
        {
            // The property is parsed as a URI and only its port is used; host and path are
            // ignored.
            final String notificationUrl = JRebelConfiguration.getDefault().getCustomProperty("rebel.notification.url");
            if (notificationUrl == null)
            {
                return 0;
            }
            else
            {
                URI uri = new URI(notificationUrl);
                final int port = uri.getPort();
                // URI.getPort() returns -1 when the value has no port number, which becomes 0 and
                // means "pick a port automatically"; any parse error also yields 0.
                if (port <= 0)
                {
                    return 0;
                }
                return port;
            }
        }
        catch (Exception e)
        {
            log.error(e);
            return 0;
        }
    }

    /**
     * Read the HTTP POST data from the client and process it.
     *
     * @param clientSocket
     * @throws IOException
     */
    private void communicate(Socket clientSocket) throws IOException
    {
        PrintWriter out = null;
        BufferedReader in = null;
        try
        {
            out = new PrintWriter(clientSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            // The request line and headers are consumed and discarded; only the body reaches the
            // protocol.
            final String post = readData(in);
            
            log.debug("NotificationServer received [" + post + "]");

           
            protocol.processInput(post, isNotifyOnReloadFailure);

            respond(out);
        }
        finally
        {
            // Closing the writer and reader closes the socket streams, and the explicit socket
            // close still runs if either stream was never created.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            clientSocket.close();
        }
    }

    /**
     * Return dummy OK to client.
     *
     * @param out
     */
    private void respond(PrintWriter out)
    {
        // Only a status line is sent, with no headers or blank line. PrintWriter's autoflush does
        // not cover write(), hence the explicit flush.
        out.write("HTTP/1.1 200 OK\n");
        out.flush();
    }

    /**
     * Read data from stream.
     *
     * @param in
     * @return request body
     * @throws IOException
     */
    private String readData(BufferedReader in) throws IOException
    {
        StringBuilder post = new StringBuilder();
        String inputLine;
        int content = 0;
        while ((inputLine = in.readLine()) != null)
        {
            // Example: "Content-Length: 42" keeps only the digits and gives 42. Without this
            // header, content stays 0 and the body is read as empty.
            if (inputLine.toLowerCase().startsWith("content-length"))
            {
                // Keep reading until the line that ends the header
                content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
            }
            // A line with no letters or digits, normally the blank line after the headers, marks
            // the start of the body.
            if (!inputLine.matches(".*[\\p{Alnum}].*"))
            {
                // The body follows the header and is content-length bytes long
                for (int i = 0; i < content; )
                {
                    int c = in.read();
                    if (c < 0)
                    {
                        // A stream that ends early returns the partial body.
                        break;
                    }
                    post.append(Character.toChars(c));
                    // Content-Length counts bytes but read() returns chars, so each char adds its
                    // byte count in the platform default charset. With UTF-8, 'a' counts 1 and 'é'
                    // counts 2. Each surrogate half counts 2, so a supplementary character counts
                    // 4.
                    i += Character.isSurrogate((char) c) ? 2 : String.valueOf((char) c).getBytes().length;
                }
                // Stops after the body even if the connection still holds more data.
                break;
            }
        }
        return post.toString();
    }
}
