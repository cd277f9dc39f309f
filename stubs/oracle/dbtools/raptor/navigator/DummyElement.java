/* Stand-in for the host IDE's "loading" placeholder element (written from this project's callers). */
package oracle.dbtools.raptor.navigator;

import oracle.ide.model.Element;

/** The placeholder child shown while a node's real children load in the background. */
public final class DummyElement implements Element {
    public static final DummyElement INSTANCE = new DummyElement();

    private DummyElement() {
    }

    @Override
    public Object getData() {
        return this;
    }

    @Override
    public String getShortLabel() {
        return "Loading...";
    }

    @Override
    public String toString() {
        return getShortLabel();
    }
}
