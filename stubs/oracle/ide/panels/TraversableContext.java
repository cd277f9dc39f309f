/* Stand-in for the host IDE's data context shared by the pages of a wizard or preferences dialog (written from this project's callers). */
package oracle.ide.panels;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.util.Namespace;
import oracle.javatools.data.PropertyStorage;

/** Named values shared by the pages, the wizard's button callbacks and (in preferences) the storage. */
public class TraversableContext {
    private final Namespace _namespace;
    private final Map<String, Object> _values = new HashMap<String, Object>();
    private final WizardCallbacks _callbacks;
    private final PropertyStorage _storage;

    /** A wizard's context: values live in the namespace the wizard was given. */
    public TraversableContext(Namespace namespace, WizardCallbacks callbacks) {
        _namespace = namespace;
        _callbacks = callbacks;
        _storage = null;
    }

    /** A preferences page's context over the storage it edits. */
    public TraversableContext(PropertyStorage storage) {
        _namespace = null;
        _callbacks = null;
        _storage = storage;
    }

    public Object get(String key) {
        return _namespace != null ? _namespace.get(key) : _values.get(key);
    }

    public void put(String key, Object value) {
        if (_namespace != null) {
            _namespace.put(key, value);
        } else {
            _values.put(key, value);
        }
    }

    /** The wizard's buttons; outside a wizard, a no-op. */
    public WizardCallbacks getWizardCallbacks() {
        return _callbacks != null ? _callbacks : (back, next, finish) -> { };
    }

    public PropertyStorage getPropertyStorage() {
        return _storage;
    }
}
