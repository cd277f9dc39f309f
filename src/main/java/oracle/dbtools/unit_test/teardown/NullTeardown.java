/*
 * A teardown stage that does no work: it offers no editor component, runs nothing on the
 * connection and ignores loaded XML, but still reports a localized name.
 */
package oracle.dbtools.unit_test.teardown;

import java.awt.Component;
import java.sql.Connection;

import oracle.dbtools.unit_test.startup.IStartup;

/**
 * Does nothing
 */
public class NullTeardown extends Teardown
{
    public NullTeardown()
    {
        super();
    }

    public boolean canGetComponent()
    {
        return false;
    }

    protected Component createComponent()
    {
        return null;
    }

    protected void onChangeEditability()
    {
    }

    public void performWork(Connection connection, 
                            IStartup startupState) throws Exception
    {
    }

    public String getDescription()
    {
        return ""; 
    }

    public String getHookName()
    {
        return TeardownArb.getString("NONE");
    }

    public String getXml()
    {
        // Null XML means there is no state to save, and loadFromXml likewise discards whatever it
        // is given.
        return null;
    }

    public void loadFromXml(String xml)
    {
    }
}
