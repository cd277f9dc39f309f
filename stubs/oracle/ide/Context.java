/* Stand-in for the host IDE's action context: view, node, selection and named properties (written from this project's callers). */
package oracle.ide;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.view.View;

/** What an action or menu applies to: the view it came from, the selected elements, the node being edited. */
public class Context {
    private View _view;
    private Node _node;
    private Element[] _selection = new Element[0];
    private final Map<String, Object> _properties = new HashMap<String, Object>();

    public Context() {
    }

    public Context(View view) {
        _view = view;
    }

    public Context(View view, Element[] selection) {
        _view = view;
        setSelection(selection);
    }

    /** The context of the view the user last worked in (empty when there is none). */
    public static Context newIdeContext() {
        View view = Ide.getActiveView();
        return view != null ? view.getContext() : new Context();
    }

    /** A context on one node, which is also the selection (e.g. to open an editor on it). */
    public static Context newIdeContext(Node node) {
        Context context = new Context();
        context._node = node;
        if (node != null) {
            context._selection = new Element[] { node };
        }
        return context;
    }

    public View getView() {
        return _view;
    }

    public Node getNode() {
        return _node;
    }

    /** The first selected element, else the node. */
    public Element getElement() {
        return _selection.length > 0 ? _selection[0] : _node;
    }

    /** Never null. */
    public Element[] getSelection() {
        return _selection;
    }

    public void setSelection(Element[] selection) {
        _selection = selection == null ? new Element[0] : selection;
    }

    public Object getProperty(String key) {
        return _properties.get(key);
    }

    public void setProperty(String key, Object value) {
        _properties.put(key, value);
    }
}
