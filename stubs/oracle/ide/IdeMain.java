/* Stand-in for the host IDE's desktop start: plays the host's part for this project's add-in (written from this project's callers). */
package oracle.ide;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oracle.dbtools.raptor.navigator.ConnectionsView;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.config.UtConfigArb;
import oracle.dbtools.unit_test.config.UtConfigPanel;
import oracle.ide.config.PreferencesDialog;
import oracle.ide.controller.MenuConstants;
import oracle.ide.controller.MenuManager;

/**
 * Opens the main window, adds Tools > Preferences (listing UtConfigPanel) and View > Connections,
 * creates UtAddin and initializes it once the menu bar exists, fires addinsLoaded, and shows View > Unit Test.
 */
public final class IdeMain {
    private static final float SECTION_TOOLS_PREFERENCES = 90.0f;

    private IdeMain() {
    }

    public static void main(String[] args) throws Exception {
        Ide.setIdeArgs(new IdeArgs(args, true));
        SwingUtilities.invokeAndWait(IdeMain::start);
    }

    private static void start() {
        IdeMainWindow window = Ide.createMainWindow();
        JMenuItem preferences = new JMenuItem("Preferences...");
        preferences.addActionListener(e -> PreferencesDialog.show(window));
        Ide.getMenubar().add(preferences, MenuManager.getJMenu("Tools"), SECTION_TOOLS_PREFERENCES);
        PreferencesDialog.registerPage(UtConfigArb.getString(UtConfigArb.UT_CONFIG_PANEL), UtConfigPanel::new);
        JMenuItem connections = new JMenuItem("Connections");
        connections.addActionListener(e -> ConnectionsView.show());
        Ide.getMenubar().add(connections, MenuManager.getJMenu("View"), MenuConstants.SECTION_VIEW_NAVIGATOR);

        window.setLocationRelativeTo(null);
        window.setVisible(true);
        try {
            new UtAddin().initialize();
            Ide.fireAddinsLoaded();
            // View > Unit Test: the navigator's show action, as the View menu item fires it
            UtAddin.getNavigatorManager().getShowAction().performAction();
        } catch (RuntimeException e) {
            Logger.getLogger(IdeMain.class.getName()).log(Level.SEVERE, "Add-in start failed", e);
            JOptionPane.showMessageDialog(window, "The unit test add-in failed to start: " + e,
                                          "Unit Test", JOptionPane.ERROR_MESSAGE);
        }
    }
}
