/*
 * Starts the IDE in a private ut.home and reads the Tools > Unit Test menu and the dock pane on
 * the event thread. A second test runs the ututil command in a child JVM and checks its usage
 * texts.
 */
package oracle.dbtools.unit_test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import oracle.ide.Ide;
import oracle.ide.controller.MenuManager;

import org.junit.jupiter.api.Test;

/** The plug-in started the way ./ut-ide starts it, and the usage of ./ututil. */
public class StartTest {
    @Test
    public void startShowsUnitTestMenuAndNavigator() throws Exception {
        // Called first so that ut.home points at the private folder before the IDE reads it.
        UtTestSupport.home();
        UtTestSupport.startIde();
        List<String> items = new ArrayList<String>();
        // A one-slot array lets the event-thread lambda hand the menu back.
        final JMenu[] unitTest = new JMenu[1];
        SwingUtilities.invokeAndWait(() -> {
            JMenu tools = MenuManager.getJMenu("Tools");
            for (int i = 0; i < tools.getItemCount(); i++) {
                if (tools.getItem(i) instanceof JMenu && "Unit Test".equals(tools.getItem(i).getText())) {
                    unitTest[0] = (JMenu)tools.getItem(i);
                }
            }
            // The null guard means a missing menu leaves the list empty, and the assertions then
            // print that list.
            for (int i = 0; unitTest[0] != null && i < unitTest[0].getItemCount(); i++) {
                JMenuItem item = unitTest[0].getItem(i);
                // getItem gives null for separators, so separators don't count toward the 12
                // items.
                if (item != null) {
                    items.add(item.getText());
                }
            }
        });
        assertTrue(items.contains("Select Current Repository..."), items.toString());
        assertTrue(items.contains("Create/Update Repository..."), items.toString());
        assertTrue(items.contains("Create Demo Objects..."), items.toString());
        assertEquals(12, items.size(), items.toString());

        JTree tree = UtTestSupport.find(Ide.getMainWindow().getDockPane(), JTree.class, t -> true);
        assertTrue(tree.isShowing());
        assertEquals("Unit Test", Ide.getMainWindow().getDockPane().getTitleAt(0));
    }

    @Test
    public void ututilPrintsUsage() throws Exception {
        // The bare command prints the top-level usage; adding -run ? prints the usage of -run.
        String top = UtTestSupport.runMain("oracle.ide.CommandLineMain", "ututil");
        assertTrue(top.contains("ututil -run ?"), top);
        String run = UtTestSupport.runMain("oracle.ide.CommandLineMain", "ututil", "-run", "?");
        assertTrue(run.contains("ututil -run -test (-id <id>|-name <name>} -repo <connection name>"), run);
    }
}
