/*
 * Declares what an upgrade controller offers: the current and new test, a match-by-name flag,
 * checks for changed connection, owner, name and arguments, and upgradeTest.
 */
package oracle.dbtools.unit_test.testObjects;

import java.util.Collection;

public interface UpgradeController {

    public UtTest getTest();

    public UtTest getNewTest();

    public boolean getMatchByName();

    public void setMatchByName(boolean val);

    public boolean upgradeRequired();

    public boolean hasSourceConnectionChanged();

    public boolean hasObjectOwnerChanged();

    public boolean hasObjectNameChanged();

    public Collection<String> getChangedOrDeletedArgNames();

    public Collection<String> getNewArgNames();

    public void upgradeTest();
}
