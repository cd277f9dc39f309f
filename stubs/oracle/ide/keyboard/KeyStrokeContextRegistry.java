/* Stand-in for the host IDE's registry of key binding contexts (written from this project's callers). */
package oracle.ide.keyboard;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/** Accelerators files by resource path; each is read once into a KeyStrokeContext. */
public class KeyStrokeContextRegistry {
    private final Map<String, KeyStrokeContext> _contexts = new HashMap<String, KeyStrokeContext>();

    /** Reads the accelerators file at path (a class path resource) with loader. */
    public synchronized KeyStrokeContext addAcceleratorDefinitionFile(ClassLoader loader, String path) {
        KeyStrokeContext context = _contexts.get(path);
        if (context == null) {
            context = new KeyStrokeContext(path);
            String name = path.startsWith("/") ? path.substring(1) : path;
            ClassLoader cl = loader != null ? loader : KeyStrokeContextRegistry.class.getClassLoader();
            try (InputStream in = cl.getResourceAsStream(name)) {
                if (in != null) {
                    context.load(in);
                } else {
                    Logger.getLogger(getClass().getName()).warning("No accelerators file " + path);
                }
            } catch (java.io.IOException e) {
                Logger.getLogger(getClass().getName()).warning("Cannot read accelerators file " + path + ": " + e);
            }
            _contexts.put(path, context);
        }
        return context;
    }

    /** The context of that file, read now with this class's loader if not registered yet. */
    public KeyStrokeContext getContext(String path) {
        return addAcceleratorDefinitionFile(null, path);
    }
}
