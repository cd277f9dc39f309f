/* Stand-in for the host IDE's dirty-state interface (written from this project's callers). */
package oracle.ide.model;

/** Something that has unsaved changes or not. */
public interface Dirtyable {

    boolean isDirty();

    void markDirty(boolean dirty);
}
