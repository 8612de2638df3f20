/*
 * Stand-in for the fitness club chain's web site, which can't be reached here: a local HTTP server
 * that answers only a club's own page, /Website/Club/<id>, for the clubs in clubs.txt beside this
 * file. The page carries the club's name in an application/ld+json script, one key to a line, with
 * the brand prefix that the app's pattern expects. An id it does not hold gets 404.
 *
 * Start it with:  java stubs/server/clubsite/ClubSite.java [port] [clubs file]
 * and point the app's fetch at it with the JVM's -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port.
 */
package clubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClubSite {

    public static final String CLUBS_FILE = "stubs/server/clubsite/clubs.txt";
    private static final Pattern CLUB_PATH = Pattern.compile("/Website/Club/([0-9]+)");

    private final Map<Integer, String> clubs = new HashMap<>();
    private final HttpServer server;

    // Port 0 takes a free port; port() tells which.
    public ClubSite(int port, Path clubsFile) throws IOException {
        // Each line of the data file is a club id, a tab and the name after the brand prefix.
        for (String line : Files.readAllLines(clubsFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 2);
            if (fields.length == 2 && !line.startsWith("#")) {
                clubs.put(Integer.parseInt(fields[0].trim()), fields[1].trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Website/Club/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher matcher = CLUB_PATH.matcher(exchange.getRequestURI().getPath());
        String name = matcher.matches() ? clubs.get(Integer.parseInt(matcher.group(1))) : null;
        String page = name == null ? "<html><body>Club not found</body></html>" :
                "<html><head><title>24 Hour Fitness " + name + "</title>\n"
                + "<script type=\"application/ld+json\">\n{\n"
                + "\"@type\": \"ExerciseGym\",\n"
                + "\"name\": \"24 Hour Fitness " + name + "\",\n"
                + "\"url\": \"" + exchange.getRequestURI().getPath() + "\"\n"
                + "}\n</script></head><body><h1>" + name + "</h1></body></html>";
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(name == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ClubSite site = new ClubSite(port, Paths.get(args.length > 1 ? args[1] : CLUBS_FILE));
        System.out.println("Club site on 127.0.0.1:" + site.port() + " with " + site.clubs.size() + " clubs");
    }
}
