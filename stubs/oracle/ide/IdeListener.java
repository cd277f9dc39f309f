/* Stand-in for the host IDE's lifecycle listener (written from this project's callers). */
package oracle.ide;

/** Told when all add-ins are loaded and when the main window opens or is closing. */
public interface IdeListener {
    void addinsLoaded(IdeEvent event);

    void mainWindowOpened(IdeEvent event);

    void mainWindowClosing(IdeEvent event);
}
