/*
 * Stand-in for the app's REST API (http://api.example/callcenterbuster/index.php/api/example/...),
 * a server that can't be had here. It answers the app's two requests from the data in stubs/companies.tsv.
 * The app reaches it through this JVM's http.proxyHost and http.proxyPort, so its URLs stay as written.
 */
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStandIn {
    private static final String API = "/callcenterbuster/index.php/api/example/";
    private static final Pattern ITEMS = Pattern.compile(Pattern.quote(API) + "items/company/(.+)/format/json");

    /** Rows of the data file: company, id, parent_id, root_number, dtmf_code, menu_item */
    private final List<String[]> rows = new ArrayList<>();
    private final HttpServer server;

    public ApiStandIn() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/companies.tsv"))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Sends this JVM's plain http requests to the stand-in. */
    public void proxyThisJvm() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher items = ITEMS.matcher(path);
        StringJoiner result = new StringJoiner(",", "[", "]");
        if (path.equals(API + "companys/format/json")) {
            Set<String> companies = new LinkedHashSet<>();
            for (String[] row : rows) {
                companies.add(row[0]);
            }
            for (String company : companies) {
                result.add("{\"company\":" + quote(company) + "}");
            }
        } else if (items.matches()) {
            for (String[] row : rows) {
                if (row[0].equals(items.group(1))) {
                    result.add("{\"id\":" + row[1] + ",\"root_number\":" + quote(row[3]) + ",\"menu_item\":" + quote(row[5])
                            + ",\"parent_id\":" + row[2] + ",\"dtmf_code\":" + quote(row[4]) + "}");
                }
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = ("{\"success\":" + (result.length() > 2) + ",\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
