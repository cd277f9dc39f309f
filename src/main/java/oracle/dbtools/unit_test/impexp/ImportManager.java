/*
 * Reads an export document from a reader and recreates each object it holds by saving it. Each
 * object element's class attribute picks an ImportAction registered in the constructor; the action
 * builds the object from its first child element through an ImportContextImpl, saves it and
 * notifies the listener. An ERROR or SEVERE log, from the manager or from an object through its
 * context, records the first such message in _errorMessage, and once one is set no further object
 * is saved and the scan stops. importObjects reports success as that message still being null.
 */
package oracle.dbtools.unit_test.impexp;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ImportManager
{
   private Reader _reader;
   
   /**
    * One per supported class name; builds, saves and reports one object from its element.
    */
   abstract class ImportAction
   {
      abstract void importObject(XMLElement elem, ImportListener l);
   }
   
   /**
    * Keyed by the fully qualified class name that ExportManager writes in each object's class
    * attribute.
    */
   private HashMap<String,ImportAction> _actionMap =
                                           new HashMap<String,ImportAction>();
   /**
    * First ERROR or SEVERE message; null means no failure so far, and nothing sets it back to
    * null.
    */
   private String _errorMessage = null;
   
   public ImportManager(Reader r)
   {
      _reader = r;
      _actionMap.put(UtTest.class.getName(),
                     new ImportAction()
      {
         void importObject(XMLElement elem, ImportListener l)
         {
            // The constructor reads the element and may log through the context; an error it logs
            // is seen by the next check, so the object is not saved.
            UtTest objTest = new UtTest(new ImportContextImpl(elem));
            
            if (_errorMessage == null)
            {
               try 
               {
                  // Tests and suites are saved with true, library items with no argument; a failed
                  // save logs SEVERE, which records the error and ends the import.
                  objTest.save(true);
                  
                  if (l != null)
                  {
                     // The listener hears only about objects that saved without an exception.
                     l.onImportTest(objTest);
                  }
               } 
               catch (ObjectUpdateException e) 
               {
                  logMessage(LoggerLevel.SEVERE, "Error saving " + 
                             objTest.getTestName());
               }
            }
         }
      });
      
      _actionMap.put(UtSuite.class.getName(),
                     new ImportAction()
      {
         void importObject(XMLElement elem, ImportListener l)
         {
            UtSuite objSuite = new UtSuite(new ImportContextImpl(elem));
            
            if (_errorMessage == null)
            {
               try 
               {
                  objSuite.save(true);
                  
                  if (l != null)
                  {
                     l.onImportSuite(objSuite);
                  }
               } 
               catch (ObjectUpdateException e) 
               {
                  logMessage(LoggerLevel.SEVERE, "Error saving " + 
                             objSuite.getSuiteName());
               }
            }
         }
      });
      
      _actionMap.put(UtLibraryItem.class.getName(),
                     new ImportAction()
      {
         void importObject(XMLElement elem, ImportListener l)
         {
            UtLibraryItem objLib = new UtLibraryItem(new ImportContextImpl(elem));
            
            if (_errorMessage == null)
            {
               try 
               {
                  objLib.save();
                  
                  if (l != null)
                  {
                     l.onImportLibraryItem(objLib);
                  }
               } 
               catch (ObjectUpdateException e) 
               {
                  logMessage(LoggerLevel.SEVERE, "Error saving " + 
                             objLib.getRef().getName());
               }
            }
         }
      });
   }
   
   public boolean importObjects()
   {
      return importObjects(null);
   }
   
   public boolean importObjects(ImportListener l)
   {
      DOMParser dp = new oracle.xml.parser.v2.DOMParser();
      // Whitespace-only text between elements is dropped; the loops below still test for
      // XMLElement to skip any other node kinds.
      dp.setPreserveWhitespace(false);
      // Every external entity or DTD resolves to empty input, so parsing loads nothing the file
      // points to.
      dp.setEntityResolver(new EntityResolver()
      {
         public InputSource resolveEntity(String publicId, String systemId)
         {
            return new InputSource(new StringReader(""));
         }
      });
      
      try 
      {
         dp.parse(_reader);
      } 
      catch (Exception e) 
      {
         logMessage(LoggerLevel.SEVERE, e.getLocalizedMessage());
         // A parse failure is logged as SEVERE, which also records it as the error message.
         return false;
      }
      
      int objCount = 0;
      XMLDocument doc = dp.getDocument();
      XMLElement elem = (XMLElement)doc.getDocumentElement();
      
      // The root must be UT, the name ExportManager writes.
      if (!elem.getTagName().equals("UT"))
      {
         logMessage(LoggerLevel.SEVERE, 
                    "Invalid root element for UT import file: " + 
                    elem.getTagName());
         return false;
      }
      
      NodeList nodeList = elem.getChildNodes();
      int nodeCount = nodeList.getLength();

      // The loop ends as soon as any error is recorded, so objects after a failing one are not
      // imported.
      for (int i=0; _errorMessage == null && i<nodeCount; i++)
      {
         Node node = nodeList.item(i);
         
         if (node instanceof XMLElement)
         {
            elem = (XMLElement)node;
            
            if (elem.getTagName().equals("object"))
            {
               String className = elem.getAttribute("class");
               ImportAction action = _actionMap.get(className);
               
               if (action != null)
               {
                  // Only the first element child of each object is imported
                  NodeList childList = elem.getChildNodes();
                  int childCount = childList.getLength();
                  
                  for (int j=0; j<childCount; j++)
                  {
                     node = childList.item(j);
                     
                     if (node instanceof XMLElement)
                     {
                        action.importObject((XMLElement)node, l);
                        // Counts objects attempted, including one whose save then fails.
                        objCount++;
                        break;
                     }
                  }
               }
               else
               {
                  // An unknown class name logs SEVERE, which records the error and ends the loop
                  // at its next test.
                  logMessage(LoggerLevel.SEVERE, 
                             "Invalid object element: " + className);
               }
            }
         }
      }
      
      // Example: a UT root with no object elements, or only objects without an element child,
      // leaves objCount at 0 and fails with this message.
      if (_errorMessage == null && objCount == 0)
      {
         _errorMessage = "No valid objects found in import file";
      }
      
      return _errorMessage == null;
   }
   
   public String getErrorMessage()
   {
      return _errorMessage;
   }
   
   public void close()
   {
      try 
      {
         _reader.close();
      } 
      catch (IOException e) 
      {
         logMessage(LoggerLevel.SEVERE, e.getMessage());
      }
   }
   
   /**
    * Logs every message and keeps only the first ERROR or SEVERE one; WARNING messages never fail
    * the import.
    */
   private void logMessage(LoggerLevel level, String msg)
   {
      Logger log = Logger.getLogger(getClass().getName());
      log.log(Level.WARNING, msg);
      
      if (_errorMessage == null)
      {
         switch (level)
         {
            case ERROR:
            case SEVERE:
               _errorMessage = msg;
               break;
         }
      }
   }
   
   /**
    * Hands one object's element to its constructor and routes its log calls into the manager's
    * error tracking.
    */
   class ImportContextImpl implements ImportContext
   {
      private XMLElement _elem;
      
      public ImportContextImpl(XMLElement elem)
      {
         _elem = elem;
      }
      
      public XMLElement getImportedElement()
      {
         return _elem;
      }
      
      public List<XMLElement> getNestedElements(XMLElement parentElem,
                                                String elemName)
      {
         // Copies the matched nodes into a list sized to their count; no match gives an empty
         // list.
         NodeList nodeList = parentElem.getChildrenByTagName(elemName);
         int nodeCount = nodeList.getLength();
         ArrayList<XMLElement> ary = new ArrayList<XMLElement>(nodeCount);
         
         for (int i=0; i<nodeCount; i++)
         {
            ary.add((XMLElement)nodeList.item(i));
         }
         
         return ary;
      }
      
      public void log(LoggerLevel level, String msg)
      {
         logMessage(level, msg);
      }
   }
}
