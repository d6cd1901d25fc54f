/*
 * Stand-in for the app's report server (the real one can't be had here): a small HTTP server that takes the error reports
 * the app posts to <base>/sync4.php?action=report and keeps each one as a JSON line in a file.
 *
 *   java stubs/ReportServer.java PORT [FILE]        (FILE defaults to reports.jsonl)
 *
 * Point the app at it with the system property bibcs.server=http://127.0.0.1:PORT/bibcs/
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ReportServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args.length > 1 ? args[1] : "reports.jsonl");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bibcs/sync4.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int status;
            if (!"POST".equals(exchange.getRequestMethod()) || !"action=report".equals(query)) {
                status = 400;
            } else {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\n", " ").trim();
                }
                synchronized (ReportServer.class) {
                    Files.writeString(file, body + "\n", StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                System.out.println("report: " + body);
                status = 200;
            }
            byte[] answer = (status == 200 ? "OK" : "Bad request").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Report server on http://127.0.0.1:" + port + "/bibcs/, writing " + file.toAbsolutePath());
    }
}
