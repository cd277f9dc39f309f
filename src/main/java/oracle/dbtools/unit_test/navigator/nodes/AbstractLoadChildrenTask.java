/*
 * Base for background tasks that load a navigator container's children; it reports the unit-test
 * repository connection name as the task's connection and shares one logger.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import java.util.logging.Logger;

import oracle.dbtools.unit_test.UtAddin;
import oracle.ide.model.Element;

public abstract class AbstractLoadChildrenTask extends oracle.dbtools.raptor.backgroundTask.utils.AbstractLoadChildrenTask {
    protected static final Logger LOGGER = Logger.getLogger(AbstractLoadChildrenTask.class.getName());

    public AbstractLoadChildrenTask(Element container) {
        super(container);
    }

    public String getConnectionName() {
        return UtAddin.getRepositoryConnectionName();
    }
}
