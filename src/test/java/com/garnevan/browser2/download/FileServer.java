/*
 * Local HTTP server for the download tests, built on the JDK's com.sun.net.httpserver and bound to
 * a free loopback port. Handler threads from a cached pool run answer(), which logs each request's
 * path and Range header and writes the body in 1 KB pieces, sleeping between them when delayMillis
 * is set. Tests read requests and data, and change delayMillis, from their own thread while
 * handlers run.
 */
package com.garnevan.browser2.download;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Serves one file on 127.0.0.1 for the download tests and the start command: /file.bin with its length, answering
 * Range requests; /stream.bin without a length; anything else is 404. With a delay set, a range
 * that stops short of the file's end, and /stream.bin, is sent slowly, 1 KB at a time.
 */
public class FileServer {
    final byte[] data;
    /**
     * Synchronized because handler threads append at the same time; each entry is the path and the
     * Range header, or null when there is none.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because the test thread changes it mid-download while handler threads read it.
     */
    volatile int delayMillis;
    private final HttpServer server;

    public FileServer(byte[] data) throws IOException {
        this.data = data;
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        try {
            if (!path.equals("/file.bin") && !path.equals("/stream.bin")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0;
            int to = data.length - 1;
            int code = 200;
            if (range != null) {
                // For example, bytes=50001-100000 gives from 50001 and to 100000; an end past the
                // data is cut to its last byte.
                String[] bounds = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(bounds[0]);
                to = Math.min(Integer.parseInt(bounds[1]), data.length - 1);
                // With empty data, to is -1, so any range gets 416 here.
                if (from > to) {
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            // A length of 0 makes HttpServer use chunked encoding with no Content-Length;
            // /file.bin gets the exact count, e.g. 50000 for bytes 50001-100000.
            exchange.sendResponseHeaders(code, path.equals("/stream.bin") ? 0 : to - from + 1);
            OutputStream body = exchange.getResponseBody();
            // 50000 bytes go out as 48 pieces of 1024 and one of 848, each flushed before any
            // sleep.
            for (int at = from; at <= to; at += 1024) {
                body.write(data, at, Math.min(1024, to + 1 - at));
                body.flush();
                if (delayMillis > 0 && (to < data.length - 1 || path.equals("/stream.bin"))) {
                    Thread.sleep(delayMillis);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }
}
