/*
 * Builds the editor-side document node that wraps a unit-test tree element. A static map from
 * element class to editor-node class, filled in the static block, lets createUtEditorNode pick the
 * matching subclass and build it by reflection. Each node gets a URL made from its class name and
 * the element's name under the given scope, takes its labels and tooltip from the element, and
 * opens or closes the element along with itself. setViewedObject swaps the element and broadcasts
 * change, rename and reload messages. Content-modified updates it observes are sent on as
 * UT_NODE_MODIFIED.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.model.Attributes;
import oracle.ide.model.DefaultContainer;
import oracle.ide.model.ElementAttributes;
import oracle.ide.model.Observer;
import oracle.ide.model.UpdateMessage;
import oracle.ide.net.URLFactory;

public class UtEditorNode extends DefaultContainer implements Observer {

    /**
     * Lookup uses the exact runtime class, so a subclass of a registered element class gets no
     * editor node unless it is registered itself.
     */
    private static Map<Class<? extends UtDefaultElement>, Class<? extends UtEditorNode>> _utEditorMap =
        new HashMap<Class<? extends UtDefaultElement>, Class<? extends UtEditorNode>>();
    private UtDefaultElement _element;
    /**
     * Numbers the URL paths of nodes built without an element, starting at 0 and growing by one
     * each time.
     */
    private static int _elementId;

    static {
        register(UtLookupNode.class, UtLookupEditorNode.class);
        register(UtSuiteNode.class, UtSuiteEditorNode.class);
        register(UtTestNode.class, UtTestEditorNode.class);
        register(UtSuiteTestNode.class, UtTestEditorNode.class);
        register(UtNestedSuiteNode.class, UtSuiteEditorNode.class);
        register(UtStartupElement.class, UtLibraryEditorNode.class);
        register(UtTeardownElement.class, UtLibraryEditorNode.class);
        register(UtValidationElement.class, UtLibraryEditorNode.class);
        register(UtDynamicValueQueryElement.class, UtLibraryEditorNode.class);

        _elementId = 0;
    }

    protected static void register(Class<? extends UtDefaultElement> elementClass, Class<? extends UtEditorNode> editorNodeClass) {
        _utEditorMap.put(elementClass, editorNodeClass);
    }

    public static UtEditorNode createUtEditorNode(UtDefaultElement element) {
        UtEditorNode utEditorNode = null;

        // An unregistered element class yields null rather than an exception. A constructor
        // failure is logged at SEVERE and rethrown as IllegalArgumentException.
        Class<? extends UtEditorNode> editorNodeClass = _utEditorMap.get(element.getClass());
        if (null != editorNodeClass) {
            try {
                // getConstructor finds only a public constructor whose single parameter is exactly
                // UtDefaultElement; one taking a narrower element type would not match.
                utEditorNode = editorNodeClass.getConstructor(UtDefaultElement.class).newInstance(element);
            } catch (Exception ex) {
                String exceptionMsg = "InternalError: cannot create " + editorNodeClass.getSimpleName();
                exceptionMsg += "\n   " + ex.getLocalizedMessage();
                exceptionMsg += "\n   " + ex.getStackTrace()[0].toString();
                Logger.getLogger(UtEditorNode.class.getName()).log(Level.SEVERE, exceptionMsg);
                throw new IllegalArgumentException(exceptionMsg, ex);
            }
        }

        return utEditorNode;
    }


    protected UtEditorNode(UtDefaultElement element, String scope) {
        _element = element;
        setURL(makeUrl(element, scope));
        getAttributes().set(ElementAttributes.CLOSEABLE);
    }

    private URL makeUrl(UtDefaultElement element, String scope) {

        // Example: a UtLibraryEditorNode for an element named MY_STARTUP gets the path
        // "UtLibraryEditorNode/MY_STARTUP" under scope "sqldev.unit_test".
        String id = element == null ? String.valueOf(_elementId++) : element.getName();

        String path = getClass().getSimpleName() + "/" + id;

        return URLFactory.newURL(scope, path);
    }

    @Override
    public Attributes getAttributes() {
        // Returns this node's own ElementAttributes instance, which holds the CLOSEABLE flag set
        // in the constructor.
        return m_attributes;
    }

    public UtDefaultElement getElement() {
        return _element;
    }

    /**
     * A non-null element opens the node and null closes it, ignoring I/O errors. Observers then
     * get three messages in this order: UT_NODE_CHANGED, OBJECT_RENAMED, OBJECT_RELOADED.
     */
    public void setViewedObject(UtDefaultElement element) {
        _element = element;
        if (null != element) {
            ensureOpen();
        } else {
            try {
                close();
            } catch (IOException ex) {
            }
        }
        notifyObservers(this, new UpdateMessage(UT_NODE_CHANGED_MESSAGE_ID, this));
        notifyObservers(this, new UpdateMessage(UpdateMessage.OBJECT_RENAMED, this));
        notifyObservers(this, new UpdateMessage(UpdateMessage.OBJECT_RELOADED, this));
    }

    /**
     * Only CONTENT_MODIFIED is passed on; the new message carries this node, while the original
     * source stays the notifier.
     */
    public void update(Object source, UpdateMessage umesg) {
        if (umesg.getMessageID() == UpdateMessage.CONTENT_MODIFIED) {
            notifyObservers(source, new UpdateMessage(UT_NODE_MODIFIED_MESSAGE_ID, this));
        }
    }

    /**
     * Labels are empty and the tooltip is null while no element is attached.
     */
    public String getLongLabel() {
        return _element == null ? "" : _element.getLongLabel();
    }

    @Override
    public String getShortLabel() {
        return _element == null ? "" : _element.getShortLabel();
    }

    public String getToolTipText() {
        return _element == null ? null : _element.getToolTipText();
    }

    /**
     * Closing closes the element and detaches it, so the labels are empty afterwards.
     */
    protected void closeImpl() throws IOException {
        if (_element != null) {
            _element.close();
            _element = null;
        }
    }

    protected void openImpl() throws IOException {
        if (_element != null) {
            _element.open();
        }
    }

    private Attributes m_attributes = new ElementAttributes();

    public static final int UT_NODE_CHANGED_MESSAGE_ID =
        UpdateMessage.newMessageID(UtEditorNode.class.getName() + ".utNodeChanged");

    public static final int UT_NODE_MODIFIED_MESSAGE_ID =
        UpdateMessage.newMessageID(UtEditorNode.class.getName() + ".utNodeModified");

}
