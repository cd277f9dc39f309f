/*
 * What an object's import constructor reads from: its own element, named children of an element,
 * and a log sink.
 */
package oracle.dbtools.unit_test.impexp;

import java.util.List;

import oracle.xml.parser.v2.XMLElement;

public interface ImportContext
{
   public XMLElement getImportedElement();
   
   public List<XMLElement> getNestedElements(XMLElement elem, String elemName);
   
   public void log(LoggerLevel level, String msg);
}
