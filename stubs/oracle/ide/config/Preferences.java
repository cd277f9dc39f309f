/* Stand-in for the host IDE's preferences store (written from this project's callers). */
package oracle.ide.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.Ide;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

/**
 * The user's preferences, kept in <ut.home>/preferences.properties. A value at path a/b/c of the
 * property tree is the property "a/b/c". The file is written after every change.
 */
public class Preferences implements PropertyStorage {
    private static final String FILE_NAME = "preferences.properties";
    private static Preferences s_instance;

    private final File _file;
    private final HashStructure _root = HashStructure.newInstance();

    private Preferences(File file) {
        _file = file;
        load();
        _root.setChangeListener(this::save);
    }

    /** The preferences of the current ut.home (read again if ut.home changed). */
    public static synchronized Preferences getPreferences() {
        File file = new File(Ide.getHome(), FILE_NAME);
        if (s_instance == null || !s_instance._file.equals(file)) {
            s_instance = new Preferences(file);
        }
        return s_instance;
    }

    @Override
    public HashStructure getProperties() {
        return _root;
    }

    private void load() {
        if (!_file.isFile()) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(_file)) {
            props.load(in);
        } catch (IOException e) {
            Logger.getLogger(Preferences.class.getName()).log(Level.WARNING, "Cannot read " + _file, e);
            return;
        }
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            String[] path = e.getKey().toString().split("/");
            HashStructure h = _root;
            for (int i = 0; i < path.length - 1; i++) {
                h = h.getOrCreateHashStructure(path[i]);
            }
            h.putString(path[path.length - 1], e.getValue().toString());
        }
    }

    private synchronized void save() {
        Properties props = new Properties();
        flatten("", _root, props);
        _file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(_file)) {
            props.store(out, "Unit test preferences");
        } catch (IOException e) {
            Logger.getLogger(Preferences.class.getName()).log(Level.WARNING, "Cannot write " + _file, e);
        }
    }

    private static void flatten(String prefix, HashStructure h, Properties props) {
        for (String key : h.keySet()) {
            Object o = h.getObject(key);
            if (o instanceof HashStructure) {
                flatten(prefix + key + "/", (HashStructure) o, props);
            } else if (o != null) {
                props.setProperty(prefix + key, o.toString());
            }
        }
    }
}
