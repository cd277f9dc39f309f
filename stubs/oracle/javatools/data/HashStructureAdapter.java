/* Stand-in for the host's base of typed views over a HashStructure (written from this project's callers). */
package oracle.javatools.data;

/** Subclasses read and write their values in _hash, a child structure of some PropertyStorage. */
public abstract class HashStructureAdapter {
    protected final HashStructure _hash;

    protected HashStructureAdapter(HashStructure hash) {
        _hash = hash;
    }

    /** The child structure named key of the storage's properties, created if missing. */
    protected static HashStructure findOrCreate(PropertyStorage storage, String key) {
        return storage.getProperties().getOrCreateHashStructure(key);
    }
}
