/* Stand-in for the host IDE's observer of model subjects (written from this project's callers). */
package oracle.ide.model;

/** Receives the UpdateMessages of the subjects it is attached to. */
public interface Observer {

    void update(Object source, UpdateMessage message);
}
