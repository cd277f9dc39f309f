/*
 * Abstract base for a code hook that holds the hook's library reference, owner id, editable and
 * enabled flags, and a Swing editor component built on first request, leaving subclasses to build
 * the component, react to editability changes and supply the XML text methods. getXmlElement
 * parses the subclass's getXml text into a DOM element, and loadFromXmlElement prints an element
 * back to text for loadFromXml. Setters, and edits in any text component passed to
 * setUpChangeListener, fire one unnamed property change through the shared PropertyChangeSupport,
 * so listeners must re-read whatever state they need.
 */
package oracle.dbtools.unit_test.codehook;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import oracle.dbtools.unit_test.testObjects.UtLibraryRef;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public abstract class CodeHook implements ICodeHook
{
  private UtLibraryRef _libRef = null;
  private String _ownerId = null;
  private Component _component = null;
  /**
   * Combined with _libRef in isEditable, so this flag alone never makes a library-linked hook
   * editable.
   */
  private boolean _isEditable = true;
  private boolean _enabled = true;

  private PropertyChangeSupport _propChangeSupport;
  private DocumentListener _documentChangeListener;

  public CodeHook()
  {
    _propChangeSupport = new PropertyChangeSupport(this);
  }

  public CodeHookDefaults getDefaults()
  {
    // Return empty defaults
    return new CodeHookDefaults();
  }

  public boolean canGetComponent()
  {
    return true;
  }

  /**
   * The component is created once and reused, but the defaults are reapplied on every call.
   */
  public Component getComponent(CodeHookDefaults defaults)
  {
    if (null == _component)
    {
      _component = createComponent();
    }
    applyDefaults(defaults);
    return _component;
  }

  protected abstract Component createComponent();

  protected void applyDefaults(CodeHookDefaults defaults)
  {
    // Do nothing by default.
  }

  public String getOwnerId()
  {
    return _ownerId;
  }

  public void setOwnerId(String value)
  {
    _ownerId = value;
    fireChangeListeners();
  }

  /**
   * Returns null when getXml gives null or an empty string; parse errors are logged as warnings
   * and not rethrown.
   */
  public XMLElement getXmlElement()
  {
    XMLElement result = null;

    String xmlString = getXml();

    if ((null != xmlString) && (!xmlString.equals("")))
    {
      DOMParser domParser = new DOMParser();
      domParser.setPreserveWhitespace(false);
      try
      {
        domParser.parse(new StringReader(xmlString));
      }
      catch (Exception e)
      {
        Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
      }

      XMLDocument xmlDocument = domParser.getDocument();
      result = (XMLElement)xmlDocument.getDocumentElement();
    }

    return result;
  }

  /**
   * Round-trips the element through its printed text so subclasses only need a string loader; any
   * exception is logged, not propagated.
   */
  public void loadFromXmlElement(XMLElement xmlElement)
  {
    try
    {
      StringWriter sw = new StringWriter();
      xmlElement.print(new PrintWriter(sw));
      loadFromXml(sw.toString());
    }
    catch (Exception e)
    {
      Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
    }
  }

  public UtLibraryRef getLibraryRef()
  {
    return _libRef;
  }

  public String getDisplayName()
  {
    // Shows the library's name when a reference is set, otherwise the hook's own name.
    return (null == _libRef) ? getHookName() : _libRef.getName();
  }

  public void setLibraryRef(UtLibraryRef value)
  {
    _libRef = value;

    fireChangeListeners();

    // If we now have a library ref we are no longer editable. Likewise,
    // if we no longer have a library ref and we already were editable,
    // we are now editable again.

    onChangeEditability();
  }

  /**
   * Example: after setEditable(true) with a library reference set, this still returns false until
   * the reference is cleared.
   */
  public boolean isEditable()
  {
    return (_isEditable && (_libRef == null));
  }

  public void setEditable(boolean value)
  {
    _isEditable = value;
    onChangeEditability();
  }

  public boolean isEnabled()
  {
    return _enabled;
  }

  /**
   * The base class reports false; a subclass must override it to allow enabling and disabling.
   */
  public boolean isEnablable()
  {
    return false;
  }

  public void setEnabled(boolean value)
  {
    _enabled = value;
    fireChangeListeners(); // Indicate that something has changed.
  }

  /**
   * Called after setEditable and setLibraryRef so the subclass can bring its component in line
   * with isEditable().
   */
  protected abstract void onChangeEditability();

  public void addChangeListener(PropertyChangeListener listener)
  {
    _propChangeSupport.addPropertyChangeListener(listener);
  }

  public void removeChangeListener(PropertyChangeListener listener)
  {
    _propChangeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Walks the array returned by getPropertyChangeListeners, so removing listeners does not change
   * the array being looped over.
   */
  public void removeAllChangeListeners()
  {
    for (PropertyChangeListener listener : _propChangeSupport.getPropertyChangeListeners())
    {
      _propChangeSupport.removePropertyChangeListener(listener);
    }
  }

  /**
   * Old and new values are both null, and PropertyChangeSupport skips an event only when the
   * values are equal and non-null, so this always fires.
   */
  protected void fireChangeListeners()
  {
    _propChangeSupport.firePropertyChange(null, null, null);
  }

  /**
   * One listener instance is built lazily and shared; every insert, remove or attribute change in
   * a watched document fires the change listeners.
   */
  private DocumentListener getDocumentChangeListener()
  {
    if (null == _documentChangeListener)
    {
      _documentChangeListener = new DocumentListener()
        {
          public void changedUpdate(DocumentEvent documentEvent)
          {
            fireChangeListeners();
          }
          public void insertUpdate(DocumentEvent documentEvent)
          {
            fireChangeListeners();
          }
          public void removeUpdate(DocumentEvent documentEvent)
          {
            fireChangeListeners();
          }
        };
    }
    return _documentChangeListener;
  }

  private KeyListener _keyListener = new KeyAdapter()
                                     {
                                         public void keyReleased(KeyEvent keyEvent)
                                         {
                                             fireChangeListeners();
                                         }
                                     };

  /**
   * A null component is ignored; otherwise only the component's current document is watched, so a
   * document swapped in later is not.
   */
  protected void setUpChangeListener(JTextComponent component)
  {
    if (null != component)
    {
      Document document = component.getDocument();
      document.addDocumentListener (getDocumentChangeListener());
    }
  }

}
