/* Stand-in for the host IDE's callable binding: binds one parameter into a call and reads its result back (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.dbtools.raptor.datatypes.values.NamedDataValue;

/**
 * Ties a parameter to a '?' of a generated call. bind(cs, value) sets the input and registers the
 * output as the mode asks; getOutput() reads the result after execution.
 */
public class CallableBinding<P extends DataParameter> {
    /** Error code of a by-name bind that the statement does not use. */
    public static final int UNUSED_PARAMETER = 17147;

    /** State shared with wrappers of this binding. */
    protected static class State {
        final DataType dataType;
        final BindContext context;
        final String token;
        String byNameToken;
        PLSQLBoundBlockBuilder builder;
        CallableStatement statement;
        DataParameter parameter;

        State(DataType dataType, BindContext context, DataParameter parameter) {
            this.dataType = dataType;
            this.context = context;
            this.parameter = parameter;
            this.token = context != null ? context.nextBindToken() : "B0";
        }
    }

    private final State state;
    private final P parameter;

    public CallableBinding(DataType dataType, BindContext context, P parameter) {
        this.state = new State(dataType, context, parameter);
        this.parameter = parameter;
        state.builder = new PLSQLBoundBlockBuilder(this);
    }

    /** A binding with its own parameter over another binding's state. */
    protected CallableBinding(CallableBinding<?> binding, P parameter) {
        this.state = binding.state;
        this.parameter = parameter;
    }

    public P getParameter() {
        return parameter;
    }

    /** Builder holding this binding; add it to a call's builder, or add a call to it. */
    public PLSQLBoundBlockBuilder getBuilder() {
        return state.builder;
    }

    /** The token of this binding in the generated SQL. */
    public String getBindToken() {
        return state.byNameToken != null ? state.byNameToken : state.token;
    }

    /** Bind by this name instead of by position. */
    public void setByNameBindToken(String name) {
        state.byNameToken = name;
    }

    public BindingStyle getBindingStyle(BindingMode mode) {
        return state.byNameToken != null ? BindingStyle.NAME : BindingStyle.POSITION;
    }

    /** Mode of the parameter the binding was made for. */
    BindingMode getMode() {
        BindingMode mode = state.parameter.getMode();
        return mode == null ? BindingMode.IN : mode;
    }

    /** Binds without a value: outputs are registered, an input gets NULL. */
    public void bind(CallableStatement cs) throws SQLException {
        bind(cs, null);
    }

    /** Sets the input value (IN, IN_OUT) and registers the output (OUT, IN_OUT, RETURN). */
    public void bind(CallableStatement cs, DataValue value) throws SQLException {
        BindingMode mode = getMode();
        DataType type = state.dataType;
        Object typed = value == null ? null : type.getDataValue(value).getTypedValue();
        state.statement = cs;
        if (getBindingStyle(mode) == BindingStyle.NAME) {
            try {
                if (mode.isInput()) {
                    cs.setObject(state.byNameToken, typed, type.getBindSqlType());
                }
                if (mode.isOutput()) {
                    cs.registerOutParameter(state.byNameToken, type.getBindSqlType());
                }
            } catch (SQLException e) {
                throw new SQLException("Parameter " + state.byNameToken + " is not used: " + e.getMessage(),
                    e.getSQLState(), UNUSED_PARAMETER, e);
            }
            return;
        }
        int position = getPosition();
        if (mode.isInput()) {
            type.setInput(cs, position, typed);
        }
        if (mode.isOutput()) {
            cs.registerOutParameter(position, type.getBindSqlType());
        }
    }

    /** The output value after execution, named after the parameter. */
    public DataValue getOutput() throws SQLException {
        CallableStatement cs = state.statement;
        if (cs == null) {
            throw new SQLException("Binding " + getBindToken() + " was not bound to a statement");
        }
        DataType type = state.dataType;
        Object typed = getBindingStyle(getMode()) == BindingStyle.NAME
            ? type.toTyped(cs.getObject(state.byNameToken)) : type.readOutput(cs, getPosition());
        return NamedDataValue.getNamedDataValue(state.parameter.getName(), type.getDataValue(typed));
    }

    /** Appends one line describing the binding and the value bound. */
    public void reportBinding(StringBuilder sb, String nullDisplay, DataValue value) {
        String name = state.parameter.getName();
        int position = state.context != null ? state.context.getPosition(state.token) : 0;
        sb.append(getBindingStyle(getMode()) == BindingStyle.NAME ? ":" + state.byNameToken : "?" + position);
        sb.append(' ').append(name == null ? "RETURN" : name);
        sb.append(' ').append(getMode()).append(' ').append(state.dataType.getDataTypeString());
        if (getMode().isInput()) {
            String text = value == null || value.isNull() ? nullDisplay : value.getStringValue().toString();
            sb.append(" = ").append(text);
        }
        sb.append('\n');
    }

    private int getPosition() throws SQLException {
        int position = state.context != null ? state.context.getPosition(state.token) : 0;
        if (position <= 0) {
            throw new SQLException("Bind token " + state.token + " is not in the generated statement");
        }
        return position;
    }
}
