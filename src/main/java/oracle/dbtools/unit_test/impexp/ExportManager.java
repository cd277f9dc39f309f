/*
 * Collects tests, suites and library items into one in-memory XML document rooted at UT and writes
 * it out in close. Every public overload resolves a name to an id, wraps the id in an object, and
 * ends in one of three exportX(object, listener) methods, which skip ids already seen, let the
 * object write itself through a fresh ExportContextImpl, then notify the listener. An object that
 * refers to others exports them through its context, recursing into the same methods during its
 * own export. Nothing reaches the writer before close, so close must follow the last export.
 */
package oracle.dbtools.unit_test.impexp;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class ExportManager
{
   /**
    * Receives the whole document in close, which also closes it.
    */
   private Writer _writer;
   /**
    * Ids of the objects already exported, at top level or through related references. It is shared
    * by every export on this manager, so an object is written only once, even across separate
    * top-level exports.
    */
   private HashSet<String> _ids = new HashSet<String>();
   /**
    * One document for the manager's lifetime; every context creates and adopts nodes through it so
    * they can be appended anywhere in it.
    */
   private XMLDocument _doc;
   private XMLElement _rootElem;
   
   public ExportManager(Writer w)
   {
      _writer = w;
      _doc = new XMLDocument();
      // Each exported object lands in an object element directly under this root; ImportManager
      // rejects files whose root has another name.
      _rootElem = (XMLElement)_doc.createElement("UT");
      
      _doc.appendChild(_rootElem);
   }
   
   public void exportTest(UtTest test)
   {
      exportTest(test, null);
   }
   
   public void exportSuite(UtSuite suite)
   {
      exportSuite(suite, null);
   }
   
   public void exportLibItem(UtLibraryItem libItem)
   {
      exportLibItem(libItem, null);
   }
   
   /**
    * Name overloads turn a name into an id with UtUtils and then behave like the matching id
    * overloads.
    */
   public void exportTest(String testName)
   {
      exportTestById(UtUtils.getTestId(testName));
   }
   
   public void exportSuite(String suiteName)
   {
      exportSuiteById(UtUtils.getSuiteId(suiteName));
   }
   
   public void exportLibValidation(String libItemName)
   {
      exportLibValidationById(UtUtils.getLibValidationId(libItemName));
   }
   
   public void exportLibStartup(String libItemName)
   {
      exportLibStartupById(UtUtils.getLibStartupId(libItemName));
   }
   
   public void exportLibTeardown(String libItemName)
   {
      exportLibTeardownById(UtUtils.getLibTeardownId(libItemName));
   }
   
   public void exportLibDynamicValueQuery(String libItemName)
   {
      exportLibDynamicValueQueryById(UtUtils.getLibDynamicValueQueryId(libItemName));
   }
      
   /**
    * Id overloads wrap the id in a new object of the matching kind and export it.
    */
   public void exportTestById(String id)
   {
      exportTest(new UtTest(id));
   }
   
   public void exportSuiteById(String id)
   {
      exportSuite(new UtSuite(id));
   }
   
   public void exportLibValidationById(String id)
   {
      // The four library kinds share one exportLibItem path and differ only in the Kind passed.
      exportLibItem(new UtLibraryItem(UtLibraryItem.Kind.VALIDATION, id));
   }
   
   public void exportLibStartupById(String id)
   {
      exportLibItem(new UtLibraryItem(UtLibraryItem.Kind.STARTUP, id));
   }
   
   public void exportLibTeardownById(String id)
   {
      exportLibItem(new UtLibraryItem(UtLibraryItem.Kind.TEARDOWN, id));
   }
   
   public void exportLibDynamicValueQueryById(String id)
   {
      exportLibItem(new UtLibraryItem(UtLibraryItem.Kind.DYNAMIC_VALUE_QUERY, id));
   }
   
   public void exportTest(UtTest test, ExportListener l)
   {
      // An object already in the document, written at top level or as a relation, is skipped.
      if (!_ids.add(test.getId()))
      {
         return;
      }
      
      // The id is added before export runs, so a relation that leads back to this object while it
      // is still being written is already present and skipped.
      test.export(new ExportContextImpl(test.getClass(), l));
      
      // The listener fires after the object and any relations it pulled in are written, so related
      // objects are reported before the object that referred to them.
      if (l != null)
      {
         l.onExportTest(test);
      }
   }
   
   public void exportSuite(UtSuite suite, ExportListener l)
   {
      if (!_ids.add(suite.getSid()))
      {
         return;
      }
      
      suite.export(new ExportContextImpl(suite.getClass(), l));
      
      if (l != null)
      {
         l.onExportSuite(suite);
      }
   }
   
   public void exportLibItem(UtLibraryItem libItem, ExportListener l)
   {
      // Library items are keyed by their reference's library id, tests by getId and suites by
      // getSid, all in the one set.
      if (!_ids.add(libItem.getRef().getLibId()))
      {
         return;
      }
      
      libItem.export(new ExportContextImpl(libItem.getClass(), l));
      
      if (l != null)
      {
         l.onExportLibraryItem(libItem);
      }
   }
   
   public void exportTest(String testName, ExportListener l)
   {
      exportTestById(UtUtils.getTestId(testName), l);
   }
   
   public void exportSuite(String suiteName, ExportListener l)
   {
      exportSuiteById(UtUtils.getSuiteId(suiteName), l);
   }
   
   public void exportLibValidation(String libItemName, ExportListener l)
   {
      exportLibValidationById(UtUtils.getLibValidationId(libItemName), l);
   }
   
   public void exportLibStartup(String libItemName, ExportListener l)
   {
      exportLibStartupById(UtUtils.getLibStartupId(libItemName), l);
   }
   
   public void exportLibTeardown(String libItemName, ExportListener l)
   {
      exportLibTeardownById(UtUtils.getLibTeardownId(libItemName), l);
   }
   
   public void exportLibDynamicValueQuery(String libItemName, ExportListener l)
   {
      exportLibDynamicValueQueryById(UtUtils.getLibDynamicValueQueryId(libItemName), l);
   }
      
   public void exportTestById(String id, ExportListener l)
   {
      exportTest(new UtTest(id), l);
   }
   
   public void exportSuiteById(String id, ExportListener l)
   {
      exportSuite(new UtSuite(id), l);
   }
   
   public void exportLibValidationById(String id, ExportListener l)
   {
      exportLibItem(new UtLibraryItem(UtLibraryItem.Kind.VALIDATION, id), l);
   }
   
   public void exportLibStartupById(String id, ExportListener l)
   {
      exportLibItem(new UtLibraryItem(UtLibraryItem.Kind.STARTUP, id), l);
   }
   
   public void exportLibTeardownById(String id, ExportListener l)
   {
      exportLibItem(new UtLibraryItem(UtLibraryItem.Kind.TEARDOWN, id), l);
   }
   
   public void exportLibDynamicValueQueryById(String id, ExportListener l)
   {
      exportLibItem(new UtLibraryItem(UtLibraryItem.Kind.DYNAMIC_VALUE_QUERY, id), l);
   }
   
   /**
    * Serialises the document to the writer and closes the writer even when printing fails.
    */
   public void close()
   {
      try
      {
         PrintWriter pw = new PrintWriter(_writer);
         
         try 
         {
            _doc.print(pw);
            
            // PrintWriter does not throw on write failures, so its error flag is checked here to
            // turn a failed write into an IOException.
            if (pw.checkError())
            {
               throw new IOException("Error writing export document");
            }
         } 
         finally 
         {
            _writer.close();
         }
      }
      catch(IOException ioe)
      {
         logMessage(LoggerLevel.SEVERE, ioe.getMessage());
         // The failure is logged and then rethrown unchecked, so callers see it without declaring
         // IOException.
         throw new RuntimeException(ioe);
      }
   }
   
   private void logMessage(LoggerLevel level, String msg)
   {
      // Messages go to a java.util.logging logger named after this class.
      Logger log = Logger.getLogger(getClass().getName());
      log.log(Level.WARNING, msg);
   }
   
   /**
    * One context per exported object, carrying that object's class name and the listener to pass
    * on to any relations it exports.
    */
   class ExportContextImpl implements ExportContext
   {
      private String _className;
      /**
       * Stays null until the object makes its first element, so an object that writes nothing adds
       * nothing to the document.
       */
      private XMLElement _containerElem;
      private ExportListener _listener;
      
      public ExportContextImpl(Class<?> cls, ExportListener l)
      {
         _className = cls.getName();
         _listener = l;
      }
      
      public XMLElement createExportedElement(String elemName)
      {
         // Example: the first createExportedElement("test") from a UtTest's export yields UT >
         // object class="oracle.dbtools.unit_test.testObjects.UtTest" > test; later calls add
         // siblings of test inside that same object element.
         if (_containerElem == null)
         {
            _containerElem = createExportedElement(_rootElem, "object");
            _containerElem.setAttribute("class", _className);
         }
         
         return createExportedElement(_containerElem, elemName);
      }
      
      public XMLElement createExportedElement(XMLElement parentElem, String elemName)
      {
         // Elements are created by the shared document so they belong to it before being appended.
         XMLElement elem = (XMLElement)_doc.createElement(elemName);
         
         parentElem.appendChild(elem);
         
         return elem;
      }
      
      public void reparentExportedElement(XMLElement parentElem, XMLElement elem)
      {
         // adoptNode moves an element owned by another document into this one; DOM does not allow
         // appending a node owned elsewhere.
         parentElem.appendChild((XMLElement)_doc.adoptNode(elem));
      }
      
      public void addCDATASection(XMLElement elem, String val)
      {
         elem.appendChild(_doc.createCDATASection(val));
      }
      
      public void exportRelatedSuite(String id)
      {
         // The exported object's id is recorded when it is written; one already there is not read
         // again, which also stops cycles between objects that refer to each other.
         if (!_ids.contains(id))
         {
            // Passing on _listener means related objects are reported to the same listener as the
            // object that referred to them.
            exportSuiteById(id, _listener);
         }
      }
      
      public void exportRelatedTest(String id)
      {
         if (!_ids.contains(id))
         {
            exportTestById(id, _listener);
         }
      }
      
      public void exportRelatedLibValidation(String id)
      {
         if (!_ids.contains(id))
         {
            exportLibValidationById(id, _listener);
         }
      }
      
      public void exportRelatedLibStartup(String id)
      {
         if (!_ids.contains(id))
         {
            exportLibStartupById(id, _listener);
         }
      }
      
      public void exportRelatedLibTeardown(String id)
      {
         if (!_ids.contains(id))
         {
            exportLibTeardownById(id, _listener);
         }
      }
      
      public void exportRelatedLibDynamicValueQuery(String id)
      {
         if (!_ids.contains(id))
         {
            exportLibDynamicValueQueryById(id, _listener);
         }
      }
      
      public void log(LoggerLevel level, String msg)
      {
         logMessage(level, msg);
      }
   }
}
