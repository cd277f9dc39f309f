/* Stand-in for the host IDE's data type: converts, shows, binds and reads values of one SQL type (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.raptor.nls.NLSProvider;

/**
 * One SQL type. Typed values: NUMBER BigDecimal, VARCHAR2 and CLOB String, DATE Timestamp,
 * BOOLEAN Boolean; an unsupported type keeps what it is given. As in the database, '' is NULL.
 */
public class DataType {

    /** The kinds of value the stand-in handles, with their java.sql.Types codes. */
    enum Kind {
        NUMBER(Types.NUMERIC), VARCHAR2(Types.VARCHAR), DATE(Types.DATE), CLOB(Types.CLOB),
        BOOLEAN(Types.BOOLEAN), UNSUPPORTED(Types.OTHER);

        private final int sqlType;

        Kind(int sqlType) {
            this.sqlType = sqlType;
        }

        int getSqlType() {
            return sqlType;
        }
    }

    private final RaptorDataTypeFactory factory;
    private final DataTypeConnectionProvider<?> provider;
    private final TypeMetadata metadata;

    DataType(RaptorDataTypeFactory factory, DataTypeConnectionProvider<?> provider, TypeMetadata metadata) {
        this.factory = factory;
        this.provider = provider;
        this.metadata = metadata;
    }

    Kind getKind() {
        return metadata.getKind();
    }

    public RaptorDataTypeFactory getDataTypeFactory() {
        return factory;
    }

    public boolean isSupported() {
        return getKind() != Kind.UNSUPPORTED;
    }

    /** The type's name as declared, e.g. "CHAR". */
    public String getDataTypeString() {
        String name = metadata.get_data_type();
        return name != null ? name : getKind().name();
    }

    public String getPlainDataTypeString() {
        return getDataTypeString();
    }

    /** The supported type it maps to, e.g. "VARCHAR2" for CHAR. */
    public String getBaseDataTypeString() {
        return isSupported() ? getKind().name() : getDataTypeString();
    }

    /** java.sql.Types code of the type. */
    public int getSqlDataType(ValueType valueType) {
        return getKind().getSqlType();
    }

    public boolean isEnumeration() {
        return getKind() == Kind.BOOLEAN;
    }

    /** The values of an enumerated type (BOOLEAN: TRUE, FALSE), else empty. */
    public List<DataValue> getEnumerationValues() {
        if (!isEnumeration()) {
            return List.of();
        }
        return Arrays.asList(new DataValue(this, Boolean.TRUE), new DataValue(this, Boolean.FALSE));
    }

    /** Value of this type from a DataValue, a JDBC/Java object or text; null gives the NULL value. */
    public DataValue getDataValue(Object value) {
        if (value instanceof DataValue) {
            DataValue dv = (DataValue) value;
            if (equals(dv.getDataType())) {
                return dv;
            }
            value = dv.getTypedValue();
        }
        return new DataValue(this, toTyped(value));
    }

    /** Binding of a parameter of this type, in the given context. */
    public <P extends DataParameter> CallableBinding<P> getBind(BindContext context, P parameter) {
        return new CallableBinding<P>(this, context, parameter);
    }

    /** The NLS settings for showing and reading values. */
    NLSProvider getNLSProvider() {
        java.sql.Connection conn = null;
        try {
            // Only a set supplier can tell connections apart; otherwise the default settings apply.
            boolean ask = provider != null && NLSProvider.getNLSSupplier() != null;
            conn = ask ? provider.getNLSConnection() : null;
        } catch (RuntimeException e) {
            conn = null;
        }
        return NLSProvider.getProvider(conn);
    }

    /** Converts any accepted object to this type's Java value. */
    Object toTyped(Object value) {
        if (value instanceof Clob) {
            value = readClob((Clob) value);
        }
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            return null;
        }
        switch (getKind()) {
            case NUMBER:
                return toNumber(value);
            case VARCHAR2:
            case CLOB:
                return value instanceof String ? value : display(toTypedOther(value));
            case DATE:
                return toDate(value);
            case BOOLEAN:
                return toBoolean(value);
            default:
                return value;
        }
    }

    /** Typed value as shown to the user. */
    String display(Object typed) {
        if (typed == null) {
            return null;
        }
        if (typed instanceof BigDecimal) {
            return getNLSProvider().formatNumber((BigDecimal) typed);
        }
        if (typed instanceof Timestamp) {
            return getNLSProvider().formatDate((Timestamp) typed);
        }
        if (typed instanceof Boolean) {
            return ((Boolean) typed) ? "TRUE" : "FALSE";
        }
        return typed.toString();
    }

    /** Typed value as an SQL literal. */
    String literal(Object typed) {
        if (typed == null) {
            return "NULL";
        }
        switch (getKind()) {
            case NUMBER:
                return plain((BigDecimal) typed);
            case BOOLEAN:
                return ((Boolean) typed) ? "TRUE" : "FALSE";
            case DATE:
                return "TO_DATE('" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(typed)
                    + "', 'YYYY-MM-DD HH24:MI:SS')";
            default:
                return "'" + typed.toString().replace("'", "''") + "'";
        }
    }

    /** Equality of two non-null typed values. */
    boolean valuesEqual(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (getKind() == Kind.UNSUPPORTED) {
            return Objects.equals(String.valueOf(a), String.valueOf(b));
        }
        return a.equals(b);
    }

    int valueHash(Object typed) {
        if (typed instanceof BigDecimal) {
            return ((BigDecimal) typed).stripTrailingZeros().hashCode();
        }
        return getKind() == Kind.UNSUPPORTED ? String.valueOf(typed).hashCode() : typed.hashCode();
    }

    /** JDBC type for binding and registering. */
    int getBindSqlType() {
        return getKind() == Kind.DATE ? Types.TIMESTAMP : getKind().getSqlType();
    }

    void setInput(CallableStatement cs, int position, Object typed) throws SQLException {
        if (typed == null) {
            cs.setNull(position, getBindSqlType());
            return;
        }
        switch (getKind()) {
            case NUMBER:
                cs.setBigDecimal(position, (BigDecimal) typed);
                break;
            case VARCHAR2:
            case CLOB:
                cs.setString(position, (String) typed);
                break;
            case DATE:
                cs.setTimestamp(position, (Timestamp) typed);
                break;
            case BOOLEAN:
                cs.setBoolean(position, (Boolean) typed);
                break;
            default:
                cs.setObject(position, typed);
        }
    }

    Object readOutput(CallableStatement cs, int position) throws SQLException {
        return toTyped(cs.getObject(position));
    }

    private static String plain(BigDecimal n) {
        return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
    }

    private Object toTypedOther(Object value) {
        if (value instanceof java.util.Date || value instanceof LocalDate || value instanceof LocalDateTime
                || value instanceof OffsetDateTime) {
            return toDate(value);
        }
        if (value instanceof Number) {
            return toNumber(value);
        }
        return value;
    }

    private BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return getNLSProvider().parseNumber(text);
        } catch (RuntimeException e) {
            throw new DataTypeIllegalArgumentException("Not a number: " + text, e);
        }
    }

    private Timestamp toDate(Object value) {
        if (value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) value).atStartOfDay());
        }
        if (value instanceof OffsetDateTime) {
            return Timestamp.valueOf(((OffsetDateTime) value).toLocalDateTime());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return getNLSProvider().parseDate(text);
        } catch (RuntimeException e) {
            throw new DataTypeIllegalArgumentException("Not a date: " + text, e);
        }
    }

    private Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim().toUpperCase();
        switch (text) {
            case "":
                return null;
            case "TRUE": case "T": case "Y": case "YES": case "1":
                return Boolean.TRUE;
            case "FALSE": case "F": case "N": case "NO": case "0":
                return Boolean.FALSE;
            default:
                throw new DataTypeIllegalArgumentException("Not a boolean: " + value);
        }
    }

    private static String readClob(Clob clob) {
        try (Reader r = clob.getCharacterStream()) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = r.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } catch (SQLException | IOException e) {
            throw new DataTypeIllegalArgumentException("Cannot read CLOB: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataType)) {
            return false;
        }
        DataType other = (DataType) o;
        return getKind() == other.getKind() && getDataTypeString().equals(other.getDataTypeString());
    }

    @Override
    public int hashCode() {
        return getDataTypeString().hashCode();
    }

    @Override
    public String toString() {
        return getDataTypeString();
    }
}
