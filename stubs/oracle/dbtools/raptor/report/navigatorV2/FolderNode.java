/* Stand-in for the host IDE's report folder node (written from this project's callers). */
package oracle.dbtools.raptor.report.navigatorV2;

import java.net.URL;

import oracle.ide.model.DefaultContainer;

/** A navigator folder holding ReportNodes (ReportXMLUtil adds them). */
public class FolderNode extends DefaultContainer {
    private final Folder _folder;

    public FolderNode(URL url, Folder folder) {
        setURL(url);
        _folder = folder;
    }

    /** Whether the user may add or change reports here (this host has no report editing). */
    public void setEditable(boolean editable) {
    }

    @Override
    public String getShortLabel() {
        return _folder.getName();
    }

    @Override
    public String getToolTipText() {
        return _folder.getDescription();
    }
}
