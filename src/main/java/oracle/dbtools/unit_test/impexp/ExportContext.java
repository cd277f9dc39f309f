/*
 * Services handed to an object while it exports itself: making elements in the export document,
 * adding CDATA text, moving in elements built elsewhere, pulling in related objects by id, and
 * logging.
 */
package oracle.dbtools.unit_test.impexp;

import oracle.xml.parser.v2.XMLElement;

public interface ExportContext
{
   public XMLElement createExportedElement(String name);
   
   public XMLElement createExportedElement(XMLElement parent, String name);
   
   public void reparentExportedElement(XMLElement parent, XMLElement elem);
   
   /**
    * Wraps the given text in a CDATA section under parent.
    */
   public void addCDATASection(XMLElement parent, String sql);
   
   public void exportRelatedSuite(String suiteId);
   
   public void exportRelatedTest(String testId);
   
   public void exportRelatedLibValidation(String libItemId);
   
   public void exportRelatedLibStartup(String libItemId);
   
   public void exportRelatedLibTeardown(String libItemId);
   
   public void exportRelatedLibDynamicValueQuery(String libItemId);
   
   public void log(LoggerLevel level, String message);
}
