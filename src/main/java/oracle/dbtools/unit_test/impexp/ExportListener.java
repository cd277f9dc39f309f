/*
 * Callbacks fired after a test, suite or library item has been written to the export document.
 */
package oracle.dbtools.unit_test.impexp;

import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;

public interface ExportListener
{
   public void onExportTest(UtTest test);
   
   public void onExportSuite(UtSuite suite);
   
   public void onExportLibraryItem(UtLibraryItem item);
}
