/*
 * Wraps HttpURLConnection for text and byte downloads, short-link expansion and an in-process
 * cookie store. Each request goes through open, which sets the shared headers and attaches the
 * cookies stored for the host and its parent domains. After a response is read, saveCookies parses
 * the Set-Cookie headers back into the store, so later requests to the same site send those
 * cookies. The store is a static map shared by all threads for the life of the process.
 */
package com.velrero.video;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/** HTTP 基础：HttpURLConnection 封装 + 简易 Cookie Jar + 短链展开。 */
public final class Net {
    /**
     * The default User-Agent used by open when none is given and by the one-argument get.
     */
    public static final String UA_MOBILE =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 "
                    + "(KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1";
    public static final String UA_DESKTOP =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    /** 域名 → (name → value)，进程内共享。 */
    private static final Map<String, LinkedHashMap<String, String>> JAR =
            new ConcurrentHashMap<String, LinkedHashMap<String, String>>();

    private Net() {}

    /** 拼出该 host（含父域）当前应携带的 Cookie 头。 */
    static String cookieHeader(String host) {
        // Collects cookies from every stored domain that equals the host or is a parent of it; for
        // host "m.a.com", entries under "m.a.com" and "a.com" are both sent. If a name is stored
        // under both domains, both copies are sent.
        if (host == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, LinkedHashMap<String, String>> e : JAR.entrySet()) {
            String d = e.getKey();
            if (host.equals(d) || host.endsWith("." + d)) {
                for (Map.Entry<String, String> c : e.getValue().entrySet()) {
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(c.getKey()).append('=').append(c.getValue());
                }
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** 把响应里的 Set-Cookie 收进来（手解）。 */
    static void saveCookies(HttpURLConnection c) {
        // Handles each Set-Cookie line on its own: the name comes before the first '=', and the
        // value runs up to the next ';'. Other attributes are ignored, apart from Domain.
        try {
            String host = c.getURL().getHost();
            if (host == null) return;
            Map<String, List<String>> hs = c.getHeaderFields();
            if (hs == null) return;
            for (Map.Entry<String, List<String>> e : hs.entrySet()) {
                if (e.getKey() == null || !"set-cookie".equalsIgnoreCase(e.getKey())) continue;
                for (String raw : e.getValue()) {
                    if (raw == null) continue;
                    int eq = raw.indexOf('=');
                    if (eq <= 0) continue;
                    String name = raw.substring(0, eq).trim();
                    int semi = raw.indexOf(';', eq);
                    String value = (semi > 0 ? raw.substring(eq + 1, semi)
                            : raw.substring(eq + 1)).trim();
                    String domain = host;
                    // Only a domain= found after position 0 is used. A leading dot is dropped, so
                    // "sid=1; Domain=.a.com" from host "m.a.com" is stored under "a.com".
                    int di = raw.toLowerCase(Locale.US).indexOf("domain=");
                    if (di > 0) {
                        String d = raw.substring(di + 7);
                        int cut = d.indexOf(';');
                        if (cut > 0) d = d.substring(0, cut);
                        d = d.trim();
                        if (d.startsWith(".")) d = d.substring(1);
                        if (d.length() > 0) domain = d;
                    }
                    // A cookie is dropped if its domain is neither the host nor one of its
                    // parents, or if its name is empty or longer than 40 chars. A later cookie
                    // with the same name replaces the earlier one in that domain.
                    if (!domainMatches(host, domain)) continue;
                    if (name.length() == 0 || name.length() > 40) continue;
                    LinkedHashMap<String, String> jar = JAR.get(domain);
                    if (jar == null) {
                        jar = new LinkedHashMap<String, String>();
                        JAR.put(domain, jar);
                    }
                    jar.put(name, value);
                }
            }
        } catch (Exception ignored) { }
    }

    /** Domain 属性只能是响应 host 自身或其父域。 */
    private static boolean domainMatches(String host, String domain) {
        String h = host.toLowerCase(Locale.US);
        String d = domain.toLowerCase(Locale.US);
        // A parent domain must contain a dot after its first char, so a single label such as "com"
        // only matches a host that is exactly "com".
        return h.equals(d) || (d.indexOf('.') > 0 && h.endsWith("." + d));
    }

    /** 用移动端 UA、不带 referer 的 GET。 */
    public static String get(String url) throws IOException {
        return get(url, UA_MOBILE, null);
    }

    public static String get(String url, String ua, String referer) throws IOException {
        HttpURLConnection c = open(url, ua, referer);
        String data;
        try {
            int code = c.getResponseCode();
            // For status 400 and up the error body is read instead, so that cookies are still
            // saved and a long error page can still be returned.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) throw new IOException("HTTP " + code);
            String enc = c.getContentEncoding();
            if (enc != null && enc.toLowerCase(Locale.US).contains("gzip")) {
                in = new GZIPInputStream(in);
            }
            // The body is read whole into memory and decoded with the charset from Content-Type,
            // or UTF-8 if none is given.
            data = readAll(in, charsetOf(c.getContentType()));
            saveCookies(c);  // 收 Set-Cookie，供后续站内请求携带
            // An error response throws only when its body is under 600 chars; a longer page is
            // returned as if it had succeeded.
            if (code >= 400 && data.length() < 600) throw new IOException("HTTP " + code);
        } finally {
            try { c.disconnect(); } catch (Exception ignored) { }
        }
        return data;
    }

    /** 按给定 UA / referer 读取字节。 */
    public static byte[] bytes(String url, String ua, String referer) throws IOException {
        // getInputStream throws an IOException for error statuses, so any HTTP error surfaces as
        // an exception here and no cookies are saved.
        HttpURLConnection c = open(url, ua, referer);
        try {
            c.connect();
            InputStream in = c.getInputStream();
            String enc = c.getContentEncoding();
            if (enc != null && enc.toLowerCase(Locale.US).contains("gzip")) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            saveCookies(c);
            return bos.toByteArray();
        } finally {
            try { c.disconnect(); } catch (Exception ignored) { }
        }
    }

    /** 图片下载弹性重试：依次试给定 referer、抖音 referer、无 referer，再换 UA 重来。 */
    public static byte[] bytesFlexible(String url, String referer) throws IOException {
        // Tries up to six requests, with each of the three referers under the mobile UA and then
        // under the desktop UA. It returns the first result longer than 512 bytes.
        String[] uas = { UA_MOBILE, UA_DESKTOP };
        String[] refs = { referer, "https://www.douyin.com/", null };

        IOException last = null;
        for (int ui = 0; ui < uas.length; ui++) {
            for (int ri = 0; ri < refs.length; ri++) {
                try {
                    byte[] b = bytes(url, uas[ui], refs[ri]);
                    if (b != null && b.length > 512) return b;
                } catch (IOException e) {
                    last = e;
                }
            }
        }
        // The last request error is rethrown. If every attempt returned 512 bytes or fewer without
        // throwing, a generic "image failed" error is thrown instead.
        throw last != null ? last : new IOException("image failed");
    }

    /**
     * Makes a request only for its side effect of storing cookies; the response body and any error
     * are discarded.
     */
    public static void warm(String url, String ua) {
        if (url == null) return;
        try { get(url, ua, null); } catch (Exception ignored) { }
    }

    /** 展开短链，返回最终落地 URL。 */
    public static String resolve(String url, String ua) {
        // Redirects are followed by open, so after connect getURL holds the final address. On any
        // failure the input URL is returned unchanged.
        HttpURLConnection c = null;
        try {
            c = open(url, ua, null);
            c.connect();
            saveCookies(c);  // 短链落地时收 cookie
            return c.getURL().toString();
        } catch (Exception e) {
            return url;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Exception ignored) { }
        }
    }

    /**
     * Every request gets 12 s connect and 16 s read timeouts, gzip is accepted, and Chinese is the
     * preferred language.
     */
    static HttpURLConnection open(String url, String ua, String referer) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(12000);
        c.setReadTimeout(16000);
        c.setRequestProperty("User-Agent", ua == null ? UA_MOBILE : ua);
        c.setRequestProperty("Accept",
                "text/html,application/xhtml+xml,application/json;q=0.9,*/*;q=0.8");
        c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.6");
        c.setRequestProperty("Accept-Encoding", "gzip");
        if (referer != null) c.setRequestProperty("Referer", referer);
        // 携带本会话缓存的 Cookie
        try {
            // Cookies are looked up by the host of the starting URL; redirects followed inside the
            // connection do not pick up new ones.
            String ck = cookieHeader(c.getURL().getHost());
            if (ck != null) c.setRequestProperty("Cookie", ck);
        } catch (Exception ignored) { }
        return c;
    }

    /**
     * A read of 0 bytes ends the loop as well as -1; the stream is closed here but not if a read
     * throws.
     */
    private static String readAll(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(64 * 1024);
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return new String(bos.toByteArray(), charset);
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            String ct = contentType.toLowerCase(Locale.US);
            int i = ct.indexOf("charset=");
            if (i >= 0) {
                String cs = ct.substring(i + 8).trim();
                int semi = cs.indexOf(';');
                if (semi > 0) cs = cs.substring(0, semi);
                cs = cs.replace("\"", "").trim();
                // GB2312 and GB18030 labels are both decoded as GBK.
                if (cs.equals("gbk") || cs.equals("gb2312") || cs.equals("gb18030")) return "GBK";
                // A charset name of two chars or fewer is ignored and UTF-8 is used.
                if (cs.length() > 2) return cs;
            }
        }
        return "UTF-8";
    }
}
