package oracle.dbtools.unit_test.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import oracle.dbtools.unit_test.UtTestSupport;

import org.junit.jupiter.api.Test;

/**
 * A suite with its test, nested suite and library items, exported from one repository and
 * imported into an empty one, reads back the same (exported again, it gives the same document).
 */
public class RoundTripTest {
    @Test
    public void suiteExportedAndImportedReadsBackTheSame() throws Exception {
        UtTestSupport.openNewRepository();
        ImpExpFixture.objects();
        String exported = ImpExpFixture.exportOuter();
        // split gives one more piece than there are separators; for example, 8 pieces means 7
        // objects.
        assertEquals(7, exported.split("<object ").length - 1, exported);

        UtTestSupport.openNewRepository("UT_REPO2");
        ImportManager importer = new ImportManager(new StringReader(exported));
        assertTrue(importer.importObjects(), importer.getErrorMessage());
        importer.close();

        // The export taken from UT_REPO2 must match the first one character for character.
        assertEquals(exported, ImpExpFixture.exportOuter());
        // Equal exports could still miss rows that both leave out, so the imported arguments of I1
        // are also read straight from the table.
        assertEquals("1", UtTestSupport.one("UT_REPO2", "select count(*) from UT_TEST_IMPL_ARGS a join UT_TEST_IMPL i"
            + " on i.UTI_ID = a.UTI_ID where i.NAME = 'I1' and a.INPUT_VALUE like '%3%'"));
    }
}
