package com.torvevio.soudan.sonlikaer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote host that the app's playlist names (localhost:8487): a small HTTP
 * server on this machine. It serves the files of a folder under /files/ (an HTML index at /), a
 * live stream at /live that plays the folder's stream.wav in a loop, the .pls playlist file that
 * lists that stream at /live.pls, and the stream's SHOUTcast status page at /7.html with the
 * listener figures it counts itself.
 */
public class StubHost
{
    static final int PORT = 8487;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final String SONG = "The Host Band - Served Live";
    // A stream connection ends by itself after this many seconds.
    private static final int STREAM_SECONDS = 60;

    final File folder;
    private HttpServer server;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();
    private volatile boolean statusPageUp = true;

    StubHost(File folder)
    {
        this.folder = folder;
    }

    void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        server.start();
    }

    void stop()
    {
        server.stop(0);
    }

    /**
     * While down, /7.html answers 404, as a stream server without the page does.
     */
    void setStatusPageUp(boolean up)
    {
        statusPageUp = up;
    }

    synchronized int getCurrentListeners()
    {
        return currentListeners;
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            if (path.equals("/"))
            {
                StringBuilder page = new StringBuilder("<html><body><h1>Files</h1>");
                for (String name : folder.list())
                {
                    page.append("<a href=\"/files/").append(name).append("\">").append(name).append("</a><br>");
                }
                send(exchange, HttpURLConnection.HTTP_OK, "text/html", page.append("</body></html>").toString().getBytes("UTF-8"));
            }
            else if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile())
            {
                send(exchange, HttpURLConnection.HTTP_OK, "audio/x-wav", Files.readAllBytes(new File(folder, path.substring(7)).toPath()));
            }
            else if (path.equals("/live.pls"))
            {
                String playlist = "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + PORT + "/live\nTitle1=Live radio\nLength1=-1\nVersion=2\n";
                send(exchange, HttpURLConnection.HTTP_OK, "audio/x-scpls", playlist.getBytes("UTF-8"));
            }
            else if (path.equals("/7.html") && statusPageUp)
            {
                String figures;
                synchronized (this)
                {
                    // The status field is always 1 here, while a SHOUTcast server reports 0 when
                    // no source feeds the stream. The maximum, bitrate and song are fixed too.
                    figures = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + "," + BITRATE + "," + SONG;
                }
                send(exchange, HttpURLConnection.HTTP_OK, "text/html", ("<html><body>" + figures + "</body></html>").getBytes("UTF-8"));
            }
            else if (path.equals("/live"))
            {
                stream(exchange);
            }
            else
            {
                send(exchange, HttpURLConnection.HTTP_NOT_FOUND, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Counts the listener while it is connected.
     */
    private void stream(HttpExchange exchange) throws IOException
    {
        byte[] audio = Files.readAllBytes(new File(folder, "stream.wav").toPath());
        synchronized (this)
        {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // The reply starts with an HTTP status line, whereas a SHOUTcast 1 server answers a
            // listener with ICY 200 OK.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            for (int second = 0; second < STREAM_SECONDS; second++)
            {
                // Every second the whole of stream.wav is sent again, however long it is, instead
                // of data paced to the announced bitrate as a stream server sends it.
                out.write(audio);
                out.flush();
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
        catch (IOException e)
        {
            // the listener went away
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }
}
