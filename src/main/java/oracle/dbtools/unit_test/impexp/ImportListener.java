/*
 * Callbacks fired after a test, suite or library item read from the import file has been saved.
 */
package oracle.dbtools.unit_test.impexp;

import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;

public interface ImportListener
{
   public void onImportTest(UtTest test);
   
   public void onImportSuite(UtSuite suite);
   
   public void onImportLibraryItem(UtLibraryItem item);
}
