/* Stand-in for the host's property storage contract (written from this project's callers). */
package oracle.javatools.data;

/** Something that keeps a tree of named values (e.g. the preferences). */
public interface PropertyStorage {
    HashStructure getProperties();
}
