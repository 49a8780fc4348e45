/*
 * Stand-in for media-server.example, the app's server, which cannot be had here. Run as a single
 * source file: java MediaServer.java <folder> [port]. It serves the files under <folder>
 * (channels.json and the channel icons), /5MB.zip as 5 MiB of bytes for the speed test and
 * /remote_addr as the caller's own address. Port 80 by default, as the app's URLs name none.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MediaServer {

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/5MB.zip", exchange -> send(exchange, 200, new byte[5 * 1024 * 1024]));
        server.createContext("/remote_addr", exchange -> send(exchange, 200,
                exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII)));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.US_ASCII));
            }
        });
        server.start();
        System.out.println("media-server.example stand-in on port " + port + ", serving " + root);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println(status + " " + exchange.getRequestURI());
    }
}
