/*
 * Contract for a code hook: its names and description, an optional editor component pre-filled
 * from defaults, persistence as XML text or element, an optional library reference, editable and
 * enabled state, change listeners, and lookup of subtypes by name.
 */
package oracle.dbtools.unit_test.codehook;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.List;

import oracle.dbtools.unit_test.testObjects.UtLibraryRef;
import oracle.xml.parser.v2.XMLElement;

public interface ICodeHook
{
  String getHookName();
  String getTitle();
  String getDescription();
  CodeHookDefaults getDefaults();

  boolean canGetComponent();
  Component getComponent(CodeHookDefaults defaults);

  String getOwnerId();
  void setOwnerId(String value);

  String getXml();
  void loadFromXml(String xmlString);

  XMLElement getXmlElement();
  void loadFromXmlElement(XMLElement xmlElement);

  UtLibraryRef getLibraryRef();
  String getDisplayName();
  UtLibraryRef[] getCandidateLibraryRefs();
  /**
   * In CodeHook, setting a reference notifies listeners and makes the hook non-editable.
   */
  void setLibraryRef(UtLibraryRef value);

  boolean isEditable();
  void setEditable(boolean value);

  boolean isEnabled();
  boolean isEnablable();
  void setEnabled(boolean value);

  void addChangeListener(PropertyChangeListener listener);
  void removeChangeListener(PropertyChangeListener listener);
  void removeAllChangeListeners();

  List<String> getHookSubtypeNames();
  ICodeHook getInstanceFor(String typeName);
}
