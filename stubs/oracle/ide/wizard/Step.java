/* Stand-in for the host IDE's wizard step: a title, the page class and a help id (written from this project's callers). */
package oracle.ide.wizard;

/** One wizard page; the page class needs a no-argument constructor. */
public class Step {
    private final String _title;
    private final Class<?> _panelClass;

    /**
     * helpID is dropped here, unlike the host.
     */
    public Step(String title, Class<?> panelClass, String helpID) {
        _title = title;
        _panelClass = panelClass;
    }

    public String getTitle() {
        return _title;
    }

    public Class<?> getPanelClass() {
        return _panelClass;
    }
}
