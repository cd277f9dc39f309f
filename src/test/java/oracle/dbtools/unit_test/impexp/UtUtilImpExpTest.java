/*
 * Runs the command-line tool in-process. It installs a repository into a new file database,
 * imports the exported S_OUTER there, and then exports one teardown library item by its id. It
 * also checks that a missing input file produces the tool's access message naming the path.
 */
package oracle.dbtools.unit_test.impexp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.dbtools.unit_test.UtTestSupport;

import org.junit.jupiter.api.Test;

/**
 * ./ututil -imp into a fresh repository (its own database, made by ./ututil -install), then
 * ./ututil -exp -teardown -id of an imported library item; a missing file gives the code's message.
 */
public class UtUtilImpExpTest {
    @Test
    public void importThenExportByIdFromCommandLine() throws Exception {
        UtTestSupport.openNewRepository();
        ImpExpFixture.objects();
        File home = UtTestSupport.home();
        File file = new File(home, "suite.xml");
        Files.writeString(file.toPath(), ImpExpFixture.exportOuter());
        String db = "file:" + new File(home, "db2/ut").getPath();
        assertTrue(ututil("-install", "SYSTEM", "manager", db).contains("install completed"));

        ututil("-imp", "-repo", "UT_REPOS", "-file", file.getPath());
        File tear = new File(home, "tear.xml");
        String out = ututil("-exp", "-teardown", "-id", ImpExpFixture.teardownId, "-repo", "UT_REPOS", "-file", tear.getPath());
        // If the export wrote no file, the tool's output is checked instead, so a failed assertion
        // shows what the tool reported.
        String text = tear.exists() ? Files.readString(tear.toPath()) : out;
        assertTrue(text.contains("<libitem class=\"oracle.dbtools.unit_test.teardown.PlSqlTeardown\" id=\""
            + ImpExpFixture.teardownId + "\" name=\"LIB_TEAR\">"), text);
        assertTrue(text.contains("<![CDATA[delete from UT_REPO.T_Y]]>"), text);

        File missing = new File(home, "missing.xml");
        out = ututil("-imp", "-repo", "UT_REPOS", "-file", missing.getPath());
        assertTrue(out.contains("Unable to access file: " + missing.getPath()), out);
    }

    /**
     * Puts ututil in front of the arguments, so ("-imp", "-file", f) runs CommandLineMain with
     * ututil, -imp, -file, f, and returns the output that runMain collects.
     */
    private static String ututil(String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "ututil";
        System.arraycopy(args, 0, all, 1, args.length);
        return UtTestSupport.runMain("oracle.ide.CommandLineMain", all);
    }
}
