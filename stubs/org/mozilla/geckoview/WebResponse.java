/* Stand-in for GeckoView's WebResponse: a response the engine does not show as a page.
   fetch reads file:, data:, moz-extension: and http(s) URLs on this machine only. */
package org.mozilla.geckoview;

import android.net.Uri;
import android.util.Base64;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebResponse {
    public final String uri;
    public final Map<String, String> headers;
    public final InputStream body;
    public final int statusCode;

    WebResponse(String uri, Map<String, String> headers, InputStream body, int statusCode) {
        this.uri = uri; this.headers = headers; this.body = body; this.statusCode = statusCode;
    }

    static WebResponse fetch(String uri, GeckoRuntime runtime) throws IOException {
        Uri u = Uri.parse(uri);
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        // A plain HashMap, so header lookups here are case-sensitive, unlike GeckoView's
        // case-insensitive header map; canonical() makes the usual spellings like Content-Type
        // match.
        Map<String, String> headers = new HashMap<>();
        switch (scheme) {
            case "file":
                return new WebResponse(uri, headers, new FileInputStream(u.getPath()), 200);
            case "data": {
                String spec = uri.substring(5);
                int comma = spec.indexOf(',');
                if (comma < 0) throw new IOException("bad data: URL");
                String meta = spec.substring(0, comma), data = spec.substring(comma + 1);
                boolean base64 = meta.endsWith(";base64");
                if (base64) meta = meta.substring(0, meta.length() - 7);
                if (!meta.isEmpty()) headers.put("Content-Type", meta);
                byte[] bytes = base64 ? Base64.decode(data, Base64.DEFAULT)
                        : Uri.decode(data).getBytes(StandardCharsets.UTF_8);
                return new WebResponse(uri, headers, new ByteArrayInputStream(bytes), 200);
            }
            case "moz-extension": {
                byte[] b = runtime.getWebExtensionController().file(u.getHost(), u.getPath());
                if (b == null) throw new IOException("no such add-on file: " + uri);
                return new WebResponse(uri, headers, new ByteArrayInputStream(b), 200);
            }
            case "http": case "https": {
                // Only loopback hosts are fetched and any other host throws, whereas GeckoView's
                // GeckoWebExecutor fetches remote http(s) URLs too.
                if (u.getHost() == null || !InetAddress.getByName(u.getHost()).isLoopbackAddress())
                    throw new IOException("not on this machine: " + uri);
                HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
                int status = c.getResponseCode();
                for (Map.Entry<String, java.util.List<String>> h : c.getHeaderFields().entrySet())
                    if (h.getKey() != null && !h.getValue().isEmpty()) headers.put(canonical(h.getKey()), h.getValue().get(0));
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                return new WebResponse(uri, headers, in == null ? new ByteArrayInputStream(new byte[0]) : in, status);
            }
            default:
                throw new IOException("scheme not served: " + uri);
        }
    }

    /** Header names as Content-Type / Content-Disposition, whatever case the server sent. */
    private static String canonical(String name) {
        StringBuilder b = new StringBuilder(name.toLowerCase(java.util.Locale.ROOT));
        for (int i = 0; i < b.length(); i++)
            if (i == 0 || b.charAt(i - 1) == '-') b.setCharAt(i, Character.toUpperCase(b.charAt(i)));
        return b.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) { return i.readAllBytes(); }
    }
}
