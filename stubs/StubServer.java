/*
 * Stand-in for the servers the app talks to and that can't be reached here:
 * - the video sites behind share links: GET /s/NAME redirects to the landing page /v/NAME, an HTML
 *   page built from what the served folder holds for NAME (NAME.txt: title and author lines;
 *   NAME.mp4 or NAME.m3u8: the video; NAME.png/jpg: the cover; folder NAME/: the album's images);
 *   GET /f/PATH serves the folder's files, honouring a Range request with 206;
 * - the update service: POST /v1/check with {device_id, package_name, version_code}, answered from
 *   the folder's update.json (latest, lowest, downloadUrl, updateLog, notice, blocked).
 * Run: java stubs/StubServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private final HttpServer server;
    private final File root;

    public StubServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stub server on http://127.0.0.1:" + s.port() + "/ serving " + args[1]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.contains("..")) send(ex, 404, "text/plain", new byte[0]);
            else if (path.equals("/v1/check")) check(ex);
            else if (path.startsWith("/s/")) {
                ex.getResponseHeaders().set("Location", "/v/" + path.substring(3));
                ex.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/v/")) landing(ex, path.substring(3));
            else if (path.startsWith("/f/")) file(ex, new File(root, path.substring(3)));
            else send(ex, 404, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void landing(HttpExchange ex, String name) throws IOException {
        File txt = new File(root, name + ".txt"), album = new File(root, name);
        StringBuilder head = new StringBuilder();
        boolean any = txt.isFile() || album.isDirectory();
        if (txt.isFile()) {
            String[] lines = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8).split("\n");
            head.append(meta("property", "og:title", lines[0].trim()));
            if (lines.length > 1) head.append(meta("name", "author", lines[1].trim()));
        }
        for (String ext : new String[]{"mp4", "m3u8"}) {
            if (new File(root, name + "." + ext).isFile()) {
                head.append(meta("property", "og:video", "/f/" + name + "." + ext));
                any = true;
            }
        }
        for (String ext : new String[]{"png", "jpg"}) {
            if (new File(root, name + "." + ext).isFile()) {
                head.append(meta("property", "og:image", "/f/" + name + "." + ext));
                any = true;
            }
        }
        String[] images = album.list();
        if (images != null) {
            Arrays.sort(images);
            for (String img : images) head.append(meta("property", "og:image", "/f/" + name + "/" + img));
        }
        if (!any) { send(ex, 404, "text/plain", new byte[0]); return; }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + head
                + "</head><body></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String meta(String key, String name, String content) {
        String c = content.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<meta " + key + "=\"" + name + "\" content=\"" + c + "\">";
    }

    private void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) { send(ex, 404, "text/plain", new byte[0]); return; }
        long len = f.length(), from = 0, to = len - 1;
        // Only the single bytes=FROM-TO form, with TO optional, is honoured here; a suffix range
        // such as bytes=-500 or a list of ranges fails the match and gets the whole file with 200,
        // as the HTTP range standard allows a server that ignores a Range to do.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        boolean range = m.matches();
        if (range) {
            from = Long.parseLong(m.group(1));
            if (m.group(2).length() > 0) to = Math.min(to, Long.parseLong(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        // Only .m3u8 and .png get their own type, so .mp4, .jpg and .ts files go out as
        // application/octet-stream, where a web server with the usual type table sends video/mp4,
        // image/jpeg and video/mp2t.
        String ct = f.getName().endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : f.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", ct);
        ex.sendResponseHeaders(range ? 206 : 200, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[16384];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n <= 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private void check(HttpExchange ex) throws IOException {
        String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cfg = new String(Files.readAllBytes(new File(root, "update.json").toPath()), StandardCharsets.UTF_8);
        long version = Long.parseLong(value(req, "version_code", "0"));
        String device = unquote(value(req, "device_id", "\"\""));
        boolean blocked = value(cfg, "blocked", "[]").contains(quote(device));
        String notice = unquote(value(cfg, "notice", "\"\""));
        String json = "{\"blocked\":" + blocked
                + ",\"needUpdate\":" + (version < Long.parseLong(value(cfg, "latest", "0")))
                + ",\"isForce\":" + (version < Long.parseLong(value(cfg, "lowest", "0")))
                + ",\"downloadUrl\":" + value(cfg, "downloadUrl", "\"\"")
                + ",\"updateLog\":" + value(cfg, "updateLog", "\"\"")
                + ",\"isNoticeEnabled\":" + (notice.length() > 0)
                + ",\"notice\":" + quote(notice) + "}";
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The raw JSON value of a top-level key in a flat object: a string, number, boolean or array. */
    private static String value(String json, String key, String fallback) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\[[^\\]]*\\]|[-\\w.]+)")
                .matcher(json);
        return m.find() ? m.group(1) : fallback;
    }

    private static String unquote(String s) {
        return s.substring(1, s.length() - 1).replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
