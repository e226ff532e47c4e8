// Stand-in for the game's upload server, which can't be had here: stores part "uploadedfile" of
// the multipart POST in its folder and answers with its URL in the header message_url.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    private static Pattern uploadedfile = Pattern.compile("name=\"uploadedfile\"\\s*;\\s*filename=\"([^\"]*)\"");

    public static HttpServer start(int port, File folder, String token) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            int status = token.equals(exchange.getRequestHeaders().getFirst("token")) ? 400 : 403;
            // Latin-1 keeps one char a byte, so indexes into the text are indexes into the body.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9);
            int start = text.indexOf(delimiter);
            while (status == 400 && start >= 0) {
                int headersEnd = text.indexOf("\r\n\r\n", start);
                int end = headersEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headersEnd);
                if (end < 0) {
                    break;
                }
                Matcher matcher = uploadedfile.matcher(text.substring(start, headersEnd));
                if (matcher.find()) {
                    String name = matcher.group(1);
                    File stored = new File(folder, exchange.getRequestHeaders().getFirst("playerid") + "_" + name.substring(name.lastIndexOf('/') + 1));
                    Files.write(stored.toPath(), Arrays.copyOfRange(body, headersEnd + 4, end));
                    exchange.getResponseHeaders().set("message_url", stored.toURI().toString());
                    status = 200;
                }
                start = end + 2;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    // Arguments: port, folder, token.
    public static void main(String[] args) throws IOException {
        System.out.println("Upload server on " + start(Integer.parseInt(args[0]), new File(args[1]), args[2]).getAddress());
    }
}
