// Stand-in for the app's backend server, which can't be had here. A small HTTP server on
// 127.0.0.1 (port 18080 unless told otherwise) that answers, on the data of stubs/backend/data.json
// (or the file the system property backend.data names; a fresh copy per start, changes kept in
// memory):
// - the current app's API, POST /api/v2/<path>/ (CurrentApi);
// - the older app's API, POST /rest/<path> (OldApi);
// - Google Directions, GET /maps/api/directions/json?origin=lat,lon&destination=lat,lon:
//   a walking route computed from the two points;
// - files, GET /files/<name>: uploads (kept in a temp dir) and plain placeholder images for
//   the photos, avatars and icons that the data names.
// Run alone: java -cp <classes>:<android-all jar> backend.BackendServer [port].
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BackendServer {

    public static final int DEFAULT_PORT = 18080;

    private HttpServer server;
    private ExecutorService executor;
    private Path filesDir;
    private Store store;
    private CurrentApi currentApi;
    private OldApi oldApi;
    private final AtomicInteger uploads = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = new BackendServer().start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + backend.getPort() + " (Ctrl+C stops it)");
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
    }

    /** Loads a fresh copy of the data and starts listening on 127.0.0.1 (port 0: any free port). */
    public synchronized BackendServer start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        String file = System.getProperty("backend.data", "stubs/backend/data.json");
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("Malformed " + file, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        filesDir = Files.createTempDirectory("backend-files");
        store = new Store(data, "http://127.0.0.1:" + getPort());
        currentApi = new CurrentApi(store);
        oldApi = new OldApi(store);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            try (Stream<Path> files = Files.walk(filesDir)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            } catch (IOException e) {
                // the temp dir stays
            }
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The data as it is now, for a test or a run to read what the app changed. */
    public Store getStore() {
        return store;
    }

    /** The directory where uploads are kept. */
    public Path getFilesDir() {
        return filesDir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/v2/") || path.startsWith("/rest/")) {
                boolean current = path.startsWith("/api/v2/");
                String method = path.substring(current ? "/api/v2/".length() : "/rest/".length()).replaceAll("/+$", "");
                Call call = readCall(exchange, method);
                JSONObject result;
                synchronized (store) {
                    try {
                        result = current ? (JSONObject) call.inLanguage(currentApi.handle(method, call)) : oldApi.handle(method, call);
                    } catch (Call.Failure e) {
                        result = Store.put(new JSONObject(), "errors", new JSONArray().put(e.getMessage()));
                    }
                }
                if (result == null) {
                    send(exchange, 404, "application/json", "{\"errors\":[\"No such method: " + method + "\"]}");
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", result.toString());
                }
            } else if (path.equals("/maps/api/directions/json")) {
                Call call = new Call(path, exchange.getRequestHeaders());
                parseForm(exchange.getRequestURI().getRawQuery(), call);
                send(exchange, 200, "application/json; charset=utf-8", Directions.route(call).toString());
            } else if (path.startsWith("/files/") && path.indexOf('/', "/files/".length()) < 0) {
                sendFile(exchange, path.substring("/files/".length()));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private Call readCall(HttpExchange exchange, String method) throws IOException {
        Call call = new Call(method, exchange.getRequestHeaders());
        parseForm(exchange.getRequestURI().getRawQuery(), call);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, type, call);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), call);
        }
        return call;
    }

    private static void parseForm(String form, Call call) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                call.params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Text parts become fields; file parts are saved in the files dir under a new name. */
    private void parseMultipart(byte[] body, String contentType, Call call) throws IOException {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                boundary = part.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2 >= contentStart && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    String stored = "up-" + uploads.incrementAndGet() + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                    Files.write(filesDir.resolve(stored), java.util.Arrays.copyOfRange(body, contentStart, contentEnd));
                    call.files.put(name, stored);
                } else {
                    call.params.put(name, new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** An uploaded file, or the plain placeholder image for a name the data uses. */
    private void sendFile(HttpExchange exchange, String name) throws IOException {
        Path file = filesDir.resolve(name);
        if (!name.startsWith(".") && Files.isRegularFile(file)) {
            String type = Files.probeContentType(file);
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        } else if (name.matches("(photo|avatar|icon|logo)-[A-Za-z0-9-]+\\.png")) {
            boolean photo = name.startsWith("photo");
            send(exchange, 200, "image/png", placeholder(photo ? 320 : 96, photo ? 240 : 96, name.hashCode()));
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** Placeholder colours: muted, so that text drawn over them stays readable. */
    private static final int[] COLOURS = {0x6d9eeb, 0x93c47d, 0xe69138, 0x8e7cc3, 0xc27ba0, 0x76a5af, 0xf1c232, 0xe06666};

    /** A PNG of one solid colour, picked from the seed. */
    static byte[] placeholder(int width, int height, int seed) throws IOException {
        int rgb = COLOURS[(seed & 0x7fffffff) % COLOURS.length];
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
