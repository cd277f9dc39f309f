/* Stand-in for the host IDE's background load of a navigator node's children (written from this project's callers). */
package oracle.dbtools.raptor.backgroundTask.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.navigator.DummyElement;
import oracle.ide.model.Element;
import oracle.ide.model.Subject;
import oracle.ide.model.UpdateMessage;

/**
 * doWork returns the container's children. When the task ends, the container's observers (the
 * navigator trees) are told that those children were added and that the "loading" placeholder
 * went; a failed load only drops the placeholder. Only the latest load of a container delivers:
 * a load overtaken by a newer one (a refresh while it ran) ends without telling anyone, so the
 * tree does not get the children twice.
 */
public abstract class AbstractLoadChildrenTask extends RaptorTask<List<Element>> {
    /** The latest load made for each container. */
    private static final Map<Element, AbstractLoadChildrenTask> s_latest =
        Collections.synchronizedMap(new WeakHashMap<Element, AbstractLoadChildrenTask>());

    public AbstractLoadChildrenTask(final Element container) {
        super("Loading children", true, IRaptorTaskRunMode.IDE_STATUSBAR);
        s_latest.put(container, this);
        getDescriptor().addListener(new RaptorTaskAdapter() {
            @Override
            public void taskFinished(RaptorTaskEvent event) {
                List<Element> children = getResult();
                deliver(container, children == null ? Collections.<Element>emptyList() : children);
            }

            @Override
            public void taskFailed(RaptorTaskEvent event) {
                deliver(container, Collections.<Element>emptyList());
            }
        });
    }

    /** Tells the container's observers, unless a newer load of the container was made. */
    private void deliver(Element container, List<Element> children) {
        if (s_latest.remove(container, this)) {
            fire(container, children);
        }
    }

    /** Children first, so an expanded node does not collapse while it has none. */
    private static void fire(Element container, List<Element> children) {
        if (container instanceof Subject) {
            Subject subject = (Subject) container;
            if (!children.isEmpty()) {
                UpdateMessage.fireChildrenAdded(subject, children);
            }
            UpdateMessage.fireChildrenRemoved(subject, Collections.singletonList(DummyElement.INSTANCE));
        }
    }
}
