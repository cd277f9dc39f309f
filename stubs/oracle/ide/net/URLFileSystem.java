/* Stand-in for the host IDE's URL file system (written from this project's callers). */
package oracle.ide.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists and reads URLs (file: and jar: folders). Protocol handler factories registered here are
 * also made known to java.net.URL, and a protocol that no one handles still parses (its URLs
 * name things but cannot be opened), so host URLs such as "sqldev.reports:/x" can be built.
 */
public final class URLFileSystem {
    private static final List<URLStreamHandlerFactory> s_factories = new CopyOnWriteArrayList<URLStreamHandlerFactory>();

    static {
        try {
            URL.setURLStreamHandlerFactory(URLFileSystem::globalHandler);
        } catch (Error e) {
            // another factory is already installed: URLFactory still uses ours directly
        }
    }

    private URLFileSystem() {
    }

    public static void addURLStreamHandlerFactory(URLStreamHandlerFactory factory) {
        s_factories.add(factory);
    }

    /**
     * This stub drops the helper, so nothing here ever consults it; the host keeps it and answers
     * file questions for that protocol's URLs through it.
     */
    public static void registerHelper(String protocol, URLFileSystemHelper helper) {
    }

    /** The handler of a registered factory for protocol, or null (then the JDK's is used). */
    static URLStreamHandler handlerFor(String protocol) {
        for (URLStreamHandlerFactory f : s_factories) {
            URLStreamHandler h = f.createURLStreamHandler(protocol);
            if (h != null) {
                return h;
            }
        }
        return null;
    }

    private static URLStreamHandler globalHandler(String protocol) {
        URLStreamHandler h = handlerFor(protocol);
        if (h != null) {
            return h;
        }
        try {
            Class.forName("sun.net.www.protocol." + protocol + ".Handler", false, null);
            return null; // the JDK handles it
        } catch (ClassNotFoundException | LinkageError e) {
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    throw new IOException("No connection for " + u);
                }
            };
        }
    }

    /** Entries of the folder dir (file: or jar:) that the filter accepts; empty when none. */
    public static URL[] list(URL dir, URLFilenameFilter filter) {
        List<URL> result = new ArrayList<URL>();
        try {
            if ("file".equals(dir.getProtocol())) {
                File[] files = new File(dir.toURI()).listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (filter == null || filter.accept(dir, f.getName())) {
                            result.add(f.toURI().toURL());
                        }
                    }
                }
            } else if ("jar".equals(dir.getProtocol())) {
                JarURLConnection conn = (JarURLConnection) dir.openConnection();
                String prefix = conn.getEntryName() == null ? "" : conn.getEntryName();
                if (!prefix.isEmpty() && !prefix.endsWith("/")) {
                    prefix += "/";
                }
                String base = dir.toString().endsWith("/") ? dir.toString() : dir + "/";
                try (JarFile jar = new JarFile(new File(conn.getJarFileURL().toURI()))) {
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                        String entry = en.nextElement().getName();
                        if (entry.startsWith(prefix) && entry.length() > prefix.length()) {
                            String name = entry.substring(prefix.length());
                            if (!name.contains("/") && (filter == null || filter.accept(dir, name))) {
                                result.add(URI.create(base + name).toURL());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // unreadable folder: no entries
        }
        return result.toArray(new URL[0]);
    }

    public static InputStream openInputStream(URL url) throws IOException {
        return url.openStream();
    }
}
