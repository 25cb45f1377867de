/*
 * Stand-in for the app's server (a game's server that can't be had): a plain HTTP server on 127.0.0.1
 * (com.sun.net.httpserver) that lets the app's code run. The app keeps its placeholder host names; the JVM
 * settings http.proxyHost=127.0.0.1 and http.proxyPort=<port> send every http:// request here, with the
 * absolute URL in the request line. It dispatches on the path alone, reads the query and the
 * application/x-www-form-urlencoded body, and answers from the state in Store (see shared/backend-api.md),
 * plus the files under /back_end/upload/wallet/ and /back_end/upload/chat/ (a small PNG picture or a short
 * WAV sound, made here). Unknown paths get 404.
 *
 * Run on its own: java -cp <classes>:<android-all jar for org.json> backend.BackendServer <port> [data file]
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

    private static final String DEFAULT_DATA = "stubs/backend/backend-data.json";
    private static final byte[] PICTURE = png(48, 48);
    private static final byte[] SOUND = wav();

    private final Store store;
    private final Map<String, AtomicInteger> refused = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService threads;

    /** Reads the starting data (backend-data.json); the server keeps its own copy in memory. */
    public BackendServer(Path dataFile) {
        store = new Store(dataFile);
    }

    /** Starts serving on 127.0.0.1; port 0 takes any free port. Returns the port. */
    public synchronized int start(int port) {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on port " + port, e);
        }
        threads = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops serving at once. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            threads.shutdownNow();
            server = null;
        }
    }

    /** The clock the server keeps its rounds, dates and bids by (the system clock unless set). */
    public void setClock(Clock clock) {
        store.setClock(clock);
    }

    /**
     * From now on the path is answered 401 Unauthorized, as a server answers a session it no longer takes.
     * Returns the count of requests refused there.
     */
    public AtomicInteger refuse(String path) {
        return refused.computeIfAbsent(path, p -> new AtomicInteger());
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: backend.BackendServer <port> [data file, default " + DEFAULT_DATA + "]");
            System.exit(2);
        }
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        int port = new BackendServer(data).start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in on 127.0.0.1:" + port + " (data " + data + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> params = new LinkedHashMap<>();
            readForm(uri.getRawQuery(), params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                readForm(new String(body, UTF_8), params);
            }
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            AtomicInteger refusals = refused.get(path);
            if (refusals != null) {
                refusals.incrementAndGet();
            }
            Store.Reply reply = refusals != null
                    ? new Store.Reply(401, "text/plain; charset=utf-8", "Unauthorized".getBytes(UTF_8))
                    : store.answer(path, params);
            if (reply == null) {
                reply = file(path);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        } catch (RuntimeException e) {
            byte[] text = ("Server error: " + e).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(500, text.length);
            exchange.getResponseBody().write(text);
        } finally {
            exchange.close();
        }
    }

    /** Adds "a=1&b=2" pairs (UTF-8 decoded; a part that does not decode is kept as sent; "key" alone is ""). */
    private static void readForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Receipts and chat files: any picture name gets the PNG, any sound name the WAV. */
    private static Store.Reply file(String path) {
        String name = path.replaceFirst("^/back_end/upload/(wallet|chat)/", "");
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (!name.equals(path) && !name.isEmpty() && !name.contains("/") && name.contains(".")) {
            if (ext.matches("png|jpe?g|gif|webp")) {
                return new Store.Reply(200, "image/png", PICTURE);
            }
            if (ext.matches("wav|mp3|m4a|aac|ogg|amr|3gp")) {
                return new Store.Reply(200, "audio/wav", SOUND);
            }
        }
        return new Store.Reply(404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(UTF_8));
    }

    /** A small RGB PNG: a blue and gold checkerboard. */
    private static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) {
                        boolean dark = (x / 8 + y / 8) % 2 == 0;
                        z.write(dark ? new byte[] {0x1a, 0x3c, (byte) 0x8c} : new byte[] {(byte) 0xf2, (byte) 0xc0, 0x2c});
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes(UTF_8));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Half a second of a 440 Hz tone: 8 kHz, 8-bit, mono WAV. */
    private static byte[] wav() {
        int rate = 8000, samples = rate / 2;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + samples).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(UTF_8)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }
}
