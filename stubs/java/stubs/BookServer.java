package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the book server and the update server that the app asks (outside code that can't
 * be had). It serves the app's neg* requests from the books in stubs/books (one file a book:
 * key=value lines, site=key|title|url|default, then "[site] chapter title" lines each followed by
 * the chapter's text), and the update server's version file stubs/update.txt. Replies are UTF-8
 * text, each string ended by a line break; fmt=ztext replies are the same deflated. Requests for other hosts
 * (sent to it as a proxy) are answered by host: update.example serves the version file, and
 * cover-store.example the plain cover stubs/covers/cover.png for each book it has and each genre.
 * Run: java -cp target/test-classes stubs.BookServer [port] (default 8710).
 */
public class BookServer {
    static class Book {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, String[]> sites = new LinkedHashMap<>();
        final Map<String, List<String[]>> chapters = new HashMap<>();
        String site;
        int reportedCount;

        List<String[]> current() {
            return chapters.get(site);
        }
    }

    private final List<Book> books = new ArrayList<>();
    private final String update;
    private final File cover;
    private final HttpServer server;

    public BookServer(File dir, int port) throws IOException {
        File[] files = new File(dir, "books").listFiles();
        java.util.Arrays.sort(files);
        for (File f : files)
            books.add(load(f));
        cover = new File(dir, "covers/cover.png");
        update = new String(Files.readAllBytes(new File(dir, "update.txt").toPath()), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Book load(File f) throws IOException {
        Book b = new Book();
        List<String[]> chapter = null;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("[")) {
                String site = line.substring(1, line.indexOf(']'));
                b.chapters.computeIfAbsent(site, k -> new ArrayList<>()).add(new String[]{line.substring(line.indexOf(']') + 2), ""});
                chapter = b.chapters.get(site);
            } else if (chapter != null) {
                String[] c = chapter.get(chapter.size() - 1);
                c[1] += line + "\n";
            } else if (line.startsWith("site=")) {
                String[] s = line.substring(5).split("\\|");
                b.sites.put(s[0], s);
                if (b.site == null) b.site = s[0];
            } else if (line.contains("=")) {
                b.fields.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        return b;
    }

    private static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    private Book find(Map<String, String> q) {
        for (Book b : books)
            if (b.fields.get("name").equals(q.get("book")) && (q.get("author") == null || b.fields.get("author").equals(q.get("author"))))
                return b;
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        Map<String, String> q = query(uri);
        String path = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
        List<String> out = new ArrayList<>();
        int status = 200;
        Book b = find(q);
        if (host != null && host.startsWith("update.example")) {
            if (path.equals("version")) out.add(update.trim());
            else status = 404;
        } else if (host != null && host.startsWith("cover-store.example")) {
            boolean found = path.equals("cover") ? b != null : path.endsWith(".png");
            byte[] png = Files.readAllBytes(cover.toPath());
            ex.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            try (OutputStream os = ex.getResponseBody()) {
                if (found) os.write(png);
            }
            return;
        } else if (path.equals("negsearch")) {
            String find = q.getOrDefault("find", "");
            for (Book k : books)
                if (!find.isEmpty() && (k.fields.get("name").contains(find) || k.fields.get("author").contains(find))) {
                    out.add(k.fields.get("name"));
                    out.add(k.fields.get("author"));
                    out.add(k.fields.get("brief"));
                }
        } else if (path.equals("negnovellist")) {
            List<Book> listed = new ArrayList<>();
            for (Book k : books)
                if (q.get("tag") == null || q.get("tag").equals(k.fields.get("tag")))
                    listed.add(k);
            out.add(String.valueOf(listed.size()));
            for (Book k : listed) {
                out.add(k.fields.get("name"));
                out.add(k.fields.get("author"));
            }
        } else if (b == null) {
            status = 404;
        } else if ("1".equals(b.fields.get("blocked"))) {
            status = 451;
        } else if (path.equals("neginfo")) {
            List<String[]> c = b.current();
            out.add(b.fields.get("name"));
            out.add(b.fields.get("author"));
            out.add(b.fields.get("brief"));
            out.add(c.get(c.size() - 1)[0]);
            out.add(String.valueOf(c.size()));
            out.add(b.fields.get("state"));
            out.add(b.fields.get("score"));
            out.add(b.sites.get(b.site)[1]);
            out.add("");
        } else if (path.equals("negchapterlist")) {
            List<String[]> c = b.current();
            out.add(String.valueOf(c.size()));
            for (int i = 0; i < c.size(); i++) {
                out.add(c.get(i)[0]);
                out.add(b.site + ":" + i);
            }
        } else if (path.equals("negchapter")) {
            String[] id = q.getOrDefault("chapter", "").split(":");
            List<String[]> c = id.length == 2 ? b.chapters.get(id[0]) : null;
            int i = c == null ? -1 : Integer.parseInt(id[1]);
            if (i < 0 || i >= c.size()) {
                status = 404;
            } else {
                out.add(c.get(i)[0]);
                out.add(c.get(i)[1].trim());
            }
        } else if (path.equals("neggetwebsite")) {
            String[] cur = b.sites.get(b.site);
            out.add(b.fields.get("name"));
            out.add(b.fields.get("author"));
            out.add(cur[0]);
            out.add(cur[1]);
            out.add(cur[2]);
            out.add(cur[2]);
            out.add(cur[3]);
            out.add(String.valueOf(b.sites.size()));
            for (String[] s : b.sites.values()) {
                out.add(s[0]);
                out.add(s[1]);
                out.add(s[2]);
                out.add(s[2]);
                out.add(s[3]);
            }
        } else if (path.equals("negsetwebsite")) {
            String site = q.getOrDefault("website", "");
            if (site.isEmpty()) site = b.sites.keySet().iterator().next();
            if (b.sites.containsKey(site)) {
                b.site = site;
                out.add("1");
            } else {
                status = 404;
            }
        } else if (path.equals("negupdatenovelchapterlist")) {
            int count = b.current().size();
            out.add(b.fields.get("name"));
            out.add(b.fields.get("author"));
            out.add(String.valueOf(Math.max(0, count - b.reportedCount)));
            b.reportedCount = count;
        } else {
            status = 404;
        }
        byte[] body = (out.isEmpty() ? "" : String.join("\n", out) + "\n").getBytes(StandardCharsets.UTF_8);
        if (status == 200 && "ztext".equals(q.get("fmt"))) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(body);
            }
            body = z.toByteArray();
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        BookServer s = new BookServer(new File("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8710);
        System.out.println("Book server on 127.0.0.1:" + s.getPort());
    }
}
