/* Stand-in for the host's registry of database-object menu actions read from an actions XML (written from this project's callers). */
package oracle.dbtools.raptor.dialogs.actions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.raptor.utils.DBObject;
import oracle.ide.Context;

/**
 * registerPackage("a.b.actions.xml") reads the resource /a/b/actions.xml, whose elements with a
 * "class" attribute each define one action:
 * <pre>
 * &lt;actions&gt;
 *   &lt;action title="Create Unit Test..." types="FUNCTION,PROCEDURE,MEMBER"
 *           class="x.y.SomeMenuAction" args=""/&gt;
 * &lt;/actions&gt;
 * </pre>
 * The class extends AbstractMenuAction; types lists the object types it is offered for.
 */
public class XMLBasedObjectAction {
    private static final List<XMLBasedObjectAction> s_actions = new CopyOnWriteArrayList<XMLBasedObjectAction>();

    private final String _title;
    private final List<String> _types;
    private final String _className;
    private final String _args;
    private final ClassLoader _loader;

    private XMLBasedObjectAction(String title, List<String> types, String className, String args, ClassLoader loader) {
        _title = title;
        _types = types;
        _className = className;
        _args = args;
        _loader = loader;
    }

    /** Reads and registers the actions of the named XML resource; a missing resource is only logged. */
    public static void registerPackage(String name) {
        String base = name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
        String path = base.replace('.', '/') + ".xml";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null || loader.getResource(path) == null) {
            loader = XMLBasedObjectAction.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                Logger.getLogger(XMLBasedObjectAction.class.getName()).log(Level.INFO, "No actions file " + path);
                return;
            }
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                if (e.hasAttribute("class")) {
                    List<String> types = new ArrayList<String>();
                    for (String t : e.getAttribute("types").split(",")) {
                        if (!t.isBlank()) {
                            types.add(t.trim().toUpperCase());
                        }
                    }
                    s_actions.add(new XMLBasedObjectAction(e.getAttribute("title"), types, e.getAttribute("class"),
                                                           e.getAttribute("args"), loader));
                }
            }
        } catch (Exception e) {
            Logger.getLogger(XMLBasedObjectAction.class.getName()).log(Level.WARNING, "Bad actions file " + path, e);
        }
    }

    /** The registered actions offered for objects of this type (all of them for null). */
    public static List<XMLBasedObjectAction> getActions(String objectType) {
        List<XMLBasedObjectAction> found = new ArrayList<XMLBasedObjectAction>();
        for (XMLBasedObjectAction a : s_actions) {
            if (objectType == null || a._types.isEmpty() || a._types.contains(objectType.toUpperCase())) {
                found.add(a);
            }
        }
        return found;
    }

    public String getTitle() {
        return _title;
    }

    /** A new instance of the action class, given its args and the object. */
    public AbstractMenuAction createAction(DBObject object) throws ReflectiveOperationException {
        AbstractMenuAction action = (AbstractMenuAction) Class.forName(_className, true, _loader)
            .getDeclaredConstructor().newInstance();
        action.setArgs(_args);
        action.setDBObject(object);
        return action;
    }

    /** Runs the action on the object if it is enabled in context; true when it ran. */
    public boolean perform(DBObject object, Context context) throws ReflectiveOperationException {
        AbstractMenuAction action = createAction(object);
        if (!action.isEnabled(context)) {
            return false;
        }
        action.launch();
        return true;
    }
}
