package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the backend's upload endpoint, which can't be had here. Not part of the app: tests start
 * it on 127.0.0.1 and point EasyHttp's base URL at it.
 * POST /app/customer/upload with a multipart "file" part stores the file in the folder and answers
 * {"code":200,"object":{"filename":"stored name"}}; without that part, or when the folder can't take it,
 * another code with a "msg".
 * GET /name returns the file of that name in the folder.
 */
public class UploadServer {

    private final HttpServer server;
    private final File folder;

    public UploadServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/app/customer/upload")) {
            byte[] file = filePart(exchange);
            String json = "{\"code\":400,\"msg\":\"no file was sent\"}";
            if (file != null) {
                String name = UUID.randomUUID().toString();
                try {
                    Files.write(new File(folder, name).toPath(), file);
                    json = "{\"code\":200,\"object\":{\"filename\":\"" + name + "\"}}";
                } catch (IOException e) {
                    json = "{\"code\":500,\"msg\":\"the file could not be stored\"}";
                }
            }
            body = json.getBytes(StandardCharsets.UTF_8);
        } else if (exchange.getRequestMethod().equals("GET") && new File(folder, path).isFile()) {
            body = Files.readAllBytes(new File(folder, path).toPath());
        } else {
            status = 404;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The content of the multipart form field "file", or null. */
    private static byte[] filePart(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps every byte as one character, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end > 0 && part.substring(0, end).contains("name=\"file\"")) {
                return part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
