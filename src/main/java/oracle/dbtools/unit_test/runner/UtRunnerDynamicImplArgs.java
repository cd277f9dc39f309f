/*
 * Wraps a UtRunnerImplArgs so that its input and result values can be replaced by values taken
 * from a dynamic query row, keyed by ValueSelector. getInputDataValue and getResultDataValue look
 * in the map first and fall back to the wrapped argument when the map is null or has no entry.
 * bind uses the possibly replaced input value, and every other call passes straight through to the
 * wrapped argument.
 */
package oracle.dbtools.unit_test.runner;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.CallableBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.unit_test.testObjects.UtTestImplArgs.ValueSelector;

public class UtRunnerDynamicImplArgs implements UtRunnerImplArgs {
  protected final UtRunnerImplArgs arg;
  /**
   * May be null; holds at most one value per selector, input or result.
   */
  protected final Map<ValueSelector, DataValue> dynamicValues;

  public UtRunnerDynamicImplArgs(UtRunnerImplArgs arg, Map<ValueSelector, DataValue> dynamicValues) {
    super();
    this.arg = arg;
    this.dynamicValues = dynamicValues;
  }

  /**
   * Returns null both when the map is absent and when it lacks the selector; callers read that as
   * "use the wrapped value".
   */
  private DataValue getValue(ValueSelector selector) {
    DataValue dv = null;
    if (this.dynamicValues != null) {
      dv = this.dynamicValues.get(selector);
    }
    return dv;
  }

  @Override
  public String getArgId() {
    return this.arg.getArgId();
  }

  @Override
  public DataValue getInputDataValue() {
    DataValue dv = getValue(ValueSelector.input);
    if (dv == null) {
      dv = this.arg.getInputDataValue();
    }
    return dv;
  }

  @Override
  public DataValue getResultDataValue() {
    DataValue dv = getValue(ValueSelector.result);
    if (dv == null) {
      dv = this.arg.getResultDataValue();
    }
    return dv;
  }

  public boolean getTestOutVal() {
    return this.arg.getTestOutVal();
  }

  public DataValue getOutput(CallableBinding<?> binding) throws SQLException {
    return this.arg.getOutput(binding);
  }

  /**
   * Binds the dynamic input when present instead of calling the wrapped argument's bind, so the
   * row value reaches the statement.
   */
  public void bind(CallableStatement cs, CallableBinding<?> binding) throws SQLException {
    binding.bind(cs, getInputDataValue());
  }

  public BindingMode getMode() {
    return this.arg.getMode();
  }

  public String getName() {
    return this.arg.getName();
  }

  public DataType getDataType() {
    return this.arg.getDataType();
  }
}
