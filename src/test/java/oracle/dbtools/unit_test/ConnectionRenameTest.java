/*
 * Opens a new repository, renames its connection in the Connections view and checks that both the
 * navigator root and the saved preference follow the new name.
 */
package oracle.dbtools.unit_test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The repository's connection renamed in View > Connections: the repository stays open under the new name. */
public class ConnectionRenameTest {
    @Test
    public void renamedRepositoryConnectionKeepsTheRepository() throws Exception {
        UtTestSupport.openNewRepository();
        UtTestSupport.startIde();
        // Queued before the click so that the robot types the new name into the rename dialog and
        // presses OK.
        UtTestSupport.answer(UtTestSupport.type("UT_REPO2", "OK"));
        UtTestSupport.clickButton(UtTestSupport.connectionsMenuItem("Rename...", UtTestSupport.REPO));
        UtTestSupport.waitOnEventThread("root label", () -> UtTestSupport.navigator().getModel().getRoot().toString()
            .contains(" - UT_REPO2 "));
        Properties preferences = new Properties();
        try (InputStream in = new FileInputStream(new File(UtTestSupport.home(), "preferences.properties"))) {
            preferences.load(in);
        }
        // The preference holds the qualified connection name, not the plain one.
        assertEquals(UtTestSupport.qualified("UT_REPO2"), preferences.getProperty("UtConfig/Repository"));
    }
}
