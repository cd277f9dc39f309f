/* Stand-in for the host IDE's model update message (written from this project's callers). */
package oracle.ide.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A change notice sent by a Subject to its observers. The fire* helpers build one and send it
 * through the subject; the navigator trees observe their elements and refresh on it.
 */
public class UpdateMessage {
    private static final Map<String, Integer> IDS = new HashMap<>();

    public static final int OBJECT_RENAMED = newMessageID("object.renamed");
    public static final int OBJECT_RELOADED = newMessageID("object.reloaded");
    public static final int CONTENT_MODIFIED = newMessageID("content.modified");
    public static final int ATTRIBUTE_CHANGED = newMessageID("attribute.changed");
    public static final int STRUCTURE_CHANGED = newMessageID("structure.changed");
    public static final int CHILDREN_ADDED = newMessageID("children.added");
    public static final int CHILDREN_REMOVED = newMessageID("children.removed");

    private final int _id;
    private final Object _source;
    private final List<Object> _added;
    private final List<Object> _removed;

    public UpdateMessage(int id, Object source) {
        this(id, source, null, null);
    }

    public UpdateMessage(int id, Object source, List<?> added, List<?> removed) {
        _id = id;
        _source = source;
        _added = added == null ? Collections.emptyList() : new ArrayList<Object>(added);
        _removed = removed == null ? Collections.emptyList() : new ArrayList<Object>(removed);
    }

    /** One id per name; asking again with the same name gives the same id. */
    public static synchronized int newMessageID(String name) {
        Integer id = IDS.get(name);
        if (id == null) {
            id = IDS.size() + 1;
            IDS.put(name, id);
        }
        return id;
    }

    public int getMessageID() {
        return _id;
    }

    public Object getSource() {
        return _source;
    }

    public List<Object> getAddObjects() {
        return _added;
    }

    public List<Object> getRemoveObjects() {
        return _removed;
    }

    /** The subject's children changed in ways not listed: views reload them. */
    public static void fireStructureChanged(Subject subject) {
        fire(subject, new UpdateMessage(STRUCTURE_CHANGED, subject));
    }

    /** The subject's label, icon or other attribute changed: views repaint it. */
    public static void fireAttributeChanged(Subject subject, Object attribute) {
        fire(subject, new UpdateMessage(ATTRIBUTE_CHANGED, subject));
    }

    public static void fireChildAdded(Subject subject, Element child) {
        fireChildrenAdded(subject, Collections.singletonList(child));
    }

    public static void fireChildrenAdded(Subject subject, List<?> children) {
        fire(subject, new UpdateMessage(CHILDREN_ADDED, subject, children, null));
    }

    public static void fireChildrenRemoved(Subject subject, List<?> children) {
        fire(subject, new UpdateMessage(CHILDREN_REMOVED, subject, null, children));
    }

    private static void fire(Subject subject, UpdateMessage message) {
        if (subject != null) {
            subject.notifyObservers(subject, message);
        }
    }
}
