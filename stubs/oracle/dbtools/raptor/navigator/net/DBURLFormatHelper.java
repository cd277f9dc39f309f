/* Stand-in for the host IDE's database object URL format (written from this project's callers). */
package oracle.dbtools.raptor.navigator.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * A database object's URL: sqldev.db:/CONNECTION/SCHEMA/TYPE/NAME, each part URL-encoded.
 * Stand-ins that list database objects make them with createURL.
 */
public final class DBURLFormatHelper {
    public static final String PROTOCOL = "sqldev.db";

    /** The scheme has no connection behind it: the URL only names the object. */
    private static final URLStreamHandler HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            throw new IOException("database object URLs cannot be opened: " + url);
        }
    };

    private DBURLFormatHelper() {
    }

    public static URL createURL(String connection, String schema, String type, String name) {
        String path = "/" + encode(connection) + "/" + encode(schema) + "/" + encode(type) + "/" + encode(name);
        try {
            return new URL(PROTOCOL, "", -1, path, HANDLER);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(path, ex);
        }
    }

    public static String getSchema(URL url) {
        return part(url, 1);
    }

    public static String getName(URL url) {
        return part(url, 3);
    }

    private static String part(URL url, int index) {
        if (url == null) {
            return null;
        }
        String[] parts = url.getPath().split("/");
        // parts[0] is the empty text before the leading slash
        return parts.length > index + 1 ? URLDecoder.decode(parts[index + 1], StandardCharsets.UTF_8) : null;
    }

    private static String encode(String part) {
        return URLEncoder.encode(part == null ? "" : part, StandardCharsets.UTF_8);
    }
}
