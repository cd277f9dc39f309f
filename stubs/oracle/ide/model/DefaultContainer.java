/* Stand-in for the host IDE's container node: a node holding a list of child elements (written from this project's callers). */
package oracle.ide.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node with its own children. add/remove change the list only; removeAll(true) also tells the
 * observers which children went. The list may be changed from a background task.
 */
public class DefaultContainer extends Node {
    private final List<Element> _children = new CopyOnWriteArrayList<>();

    @Override
    public boolean mayHaveChildren() {
        return true;
    }

    /** Iterates over a snapshot of the children. */
    @Override
    public Iterator<Element> getChildren() {
        return _children.iterator();
    }

    public boolean add(Element child) {
        return _children.add(child);
    }

    public void removeAll() {
        _children.clear();
    }

    /** Removes every child; with notify, observers get a children-removed message. */
    public void removeAll(boolean notify) {
        List<Element> removed = new ArrayList<>(_children);
        _children.clear();
        if (notify && !removed.isEmpty()) {
            UpdateMessage.fireChildrenRemoved(this, removed);
        }
    }
}
