/*
 * Stand-in for the host IDE's key binding context, read from an accelerators file (written from
 * this project's callers).
 *
 * Accelerators file format (plain XML, e.g. /oracle/dbtools/unit_test/editor/accelerators.xml):
 *
 *   <accelerators>
 *     <action id="UnitTestEditor.Pin" key="ctrl P"/>
 *     <action id="UnitTestEditor.Run" key="ctrl shift R"/>
 *     <action id="UnitTestEditor.Commit" key="ctrl K, ctrl C"/>
 *   </accelerators>
 *
 * - id:  a command name, turned into its command id with Ide.findOrCreateCmdID(id).
 * - key: a key stroke in javax.swing.KeyStroke.getKeyStroke(String) syntax ("ctrl P",
 *        "alt shift F10", "F5"); several strokes separated by commas form a sequence typed in
 *        turn. Only single-stroke bindings reach a component's input map.
 * - An action may appear several times to give a command more than one binding.
 * Elements with an unknown key are skipped with a warning.
 */
package oracle.ide.keyboard;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.ide.Ide;

/** The key bindings defined by one accelerators file, named by the file's path. */
public class KeyStrokeContext {
    private static final Logger LOGGER = Logger.getLogger(KeyStrokeContext.class.getName());

    private final String _name;
    private final KeyStrokeMap _map = new KeyStrokeMap();

    public KeyStrokeContext(String name) {
        _name = name;
    }

    /** The bindings this context defines. */
    public KeyStrokeMap getKeyMap() {
        return _map;
    }

    /** Reads an accelerators file (format above) into this context. */
    void load(InputStream in) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            Document doc = f.newDocumentBuilder().parse(in);
            NodeList actions = doc.getDocumentElement().getElementsByTagName("action");
            for (int i = 0; i < actions.getLength(); i++) {
                Element action = (Element) actions.item(i);
                String id = action.getAttribute("id").trim();
                KeyStrokes keys = parse(action.getAttribute("key"));
                if (id.isEmpty() || keys == null) {
                    LOGGER.warning(_name + ": skipped action '" + id + "' with key '" + action.getAttribute("key") + "'");
                    continue;
                }
                _map.add(Ide.findOrCreateCmdID(id), keys);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read accelerators " + _name, e);
        }
    }

    private static KeyStrokes parse(String spec) {
        List<KeyStroke> strokes = new ArrayList<KeyStroke>();
        for (String part : spec.split(",")) {
            KeyStroke ks = KeyStroke.getKeyStroke(part.trim());
            if (ks == null) {
                return null;
            }
            strokes.add(ks);
        }
        return strokes.isEmpty() ? null : new KeyStrokes(strokes.toArray(new KeyStroke[0]));
    }
}
