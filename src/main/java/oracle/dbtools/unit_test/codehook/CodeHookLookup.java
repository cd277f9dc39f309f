/*
 * Supplies the owner name and the startup, teardown and validation hook lists that
 * CodeHookDefaults merges; any list may be null.
 */
package oracle.dbtools.unit_test.codehook;

import java.util.List;

import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;

public interface CodeHookLookup
{
  String getOwnerName();
  List<IStartup> getStartups();
  List<ITeardown> getTeardowns();
  List<IValidation> getValidations();
}
