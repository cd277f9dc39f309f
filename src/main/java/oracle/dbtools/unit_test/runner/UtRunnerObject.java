/*
 * One test run: its SQL, its bindings, whether its values come from a dynamic query row, its
 * coverage manager and its connection provider.
 */
package oracle.dbtools.unit_test.runner;

import oracle.dbtools.raptor.datatypes.CallableBinding;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;

public interface UtRunnerObject {
  public String getSql();
  public CallableBinding[] getBinds();
  public boolean isDynamic();
  public CoverageManager getCoverageManager();
  public DataTypeConnectionProvider getProvider();
}
