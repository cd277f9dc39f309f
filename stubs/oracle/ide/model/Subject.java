/* Stand-in for the host IDE's observable subject (written from this project's callers). */
package oracle.ide.model;

/** Something observers can watch for UpdateMessages. */
public interface Subject {

    void attach(Observer observer);

    void detach(Observer observer);

    void notifyObservers(Object source, UpdateMessage message);
}
