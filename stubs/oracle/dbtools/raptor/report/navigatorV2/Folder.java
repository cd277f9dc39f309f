/* Stand-in for the host IDE's report folder definition (written from this project's callers). */
package oracle.dbtools.raptor.report.navigatorV2;

/** Name and description of a folder of reports. */
public class Folder {
    private final String _name;
    private final String _description;

    public Folder(String name, String description) {
        _name = name;
        _description = description;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }
}
