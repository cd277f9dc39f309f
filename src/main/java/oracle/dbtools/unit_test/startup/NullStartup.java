package oracle.dbtools.unit_test.startup;

import java.awt.Component;
import java.sql.Connection;

/**
 * Null startup class.
 * This is basically a null implementation of the IStartup interface.
 * This class represents no action being taken.
 */
public class NullStartup extends Startup {
    /**
     * Every member is a no-op or empty result, so choosing this hook runs nothing on the
     * connection and persists no XML; getXml returns null rather than an empty document.
     */
    public boolean canGetComponent() { return false; }
    protected Component createComponent() { return null; }
    protected void onChangeEditability() { ; }
    public void performWork(Connection conn) throws Exception { ; }
    public String getDescription() { return ""; }
    public String getHookName() { return StartupArb.getString("NONE"); }
    public String getXml() { return null; }
    public void loadFromXml(String xml) { }
}
