/*
 * One test argument as a DataParameter that also supplies an id, input value, expected result, an
 * out-value test flag, and methods to bind it and read its output.
 */
package oracle.dbtools.unit_test.runner;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.dbtools.raptor.datatypes.CallableBinding;
import oracle.dbtools.raptor.datatypes.DataParameter;
import oracle.dbtools.raptor.datatypes.DataValue;

public interface UtRunnerImplArgs extends DataParameter {
  public String getArgId();
  public DataValue getInputDataValue();
  public DataValue getResultDataValue();
  public boolean getTestOutVal();
  public DataValue getOutput(CallableBinding<?> binding) throws SQLException;
  public void bind(CallableStatement cs, CallableBinding<?> binding)  throws SQLException;
}
