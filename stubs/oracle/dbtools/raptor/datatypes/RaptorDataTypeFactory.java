/* Stand-in for the host IDE's data-type factory: type metadata, data types, bind contexts, parameters (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataType.Kind;
import oracle.dbtools.raptor.datatypes.TypeMetadata.Attribute;

/**
 * Supported types: NUMBER, VARCHAR2, DATE, CLOB, BOOLEAN, plus other names of them (CHAR,
 * INTEGER, PLS_INTEGER, TIMESTAMP, ...). Anything else, and any composite type, is unsupported.
 */
public class RaptorDataTypeFactory {
    private static final Map<String, Kind> NAMES = new LinkedHashMap<>();

    static {
        for (Kind k : Kind.values()) {
            if (k != Kind.UNSUPPORTED) {
                NAMES.put(k.name(), k);
            }
        }
        names(Kind.VARCHAR2, "VARCHAR", "CHAR", "NCHAR", "NVARCHAR2", "CHARACTER", "CHARACTER VARYING",
            "STRING", "LONG", "VARCHAR_IGNORECASE");
        names(Kind.NUMBER, "INTEGER", "INT", "SMALLINT", "BIGINT", "TINYINT", "DECIMAL", "DEC", "NUMERIC",
            "FLOAT", "REAL", "DOUBLE", "DOUBLE PRECISION", "BINARY_INTEGER", "PLS_INTEGER", "NATURAL",
            "POSITIVE", "SIMPLE_INTEGER", "BINARY_FLOAT", "BINARY_DOUBLE", "DECFLOAT");
        names(Kind.DATE, "TIMESTAMP");
        names(Kind.CLOB, "NCLOB", "CHARACTER LARGE OBJECT");
        names(Kind.BOOLEAN, "PL/SQL BOOLEAN");
    }

    private static void names(Kind kind, String... names) {
        for (String n : names) {
            NAMES.put(n, kind);
        }
    }

    protected RaptorDataTypeFactory() {
    }

    /** Metadata from attributes; the type is resolved from DATA_TYPE, then BASE_TYPE, then TYPE_CODE. */
    public TypeMetadata getTypeMetadata(Map<Attribute, ?> attributes) {
        return resolve(attributes);
    }

    /** Metadata of a type by name, e.g. "NUMBER". */
    public TypeMetadata getTypeMetadata(DataTypeConnectionProvider<?> provider, String dataType) {
        return resolve(Collections.singletonMap(Attribute.DATA_TYPE, dataType));
    }

    /** Metadata of a type by its java.sql.Types code. */
    public TypeMetadata getTypeMetadata(DataTypeConnectionProvider<?> provider, Integer sqlType) {
        return resolve(Collections.singletonMap(Attribute.TYPE_CODE, sqlType));
    }

    /** Metadata with some attributes changed. */
    public static TypeMetadata getTypeMetadata(TypeMetadata metadata, Map<Attribute, ?> changes) {
        Map<Attribute, Object> attributes = new EnumMap<>(Attribute.class);
        attributes.putAll(metadata.getAttributes());
        attributes.putAll(changes);
        return resolve(attributes);
    }

    /** The supported types by name (other names flagged as synonyms). */
    public Map<String, TypeMetadata> getSupportedTypeMetadata(Class<?> connectionClass) {
        Map<String, TypeMetadata> result = new LinkedHashMap<>();
        for (Map.Entry<String, Kind> e : NAMES.entrySet()) {
            Map<Attribute, Object> attributes = new EnumMap<>(Attribute.class);
            attributes.put(Attribute.DATA_TYPE, e.getKey());
            if (!e.getKey().equals(e.getValue().name())) {
                attributes.put(Attribute.SYNTAX_SYNONYM, Boolean.TRUE);
            }
            result.put(e.getKey(), new TypeMetadata(attributes, e.getValue(), e.getKey()));
        }
        return result;
    }

    public Map<String, TypeMetadata> getSupportedTypeMetadata(DataTypeConnectionProvider<?> provider) {
        return getSupportedTypeMetadata(Connection.class);
    }

    /** The data type for the metadata; unsupported metadata gives an unsupported type. */
    public DataType getDataType(DataTypeConnectionProvider<?> provider, TypeMetadata metadata) {
        if (metadata == null) {
            metadata = resolve(Collections.emptyMap());
        }
        return new DataType(this, provider, metadata);
    }

    public BindContext getBindContext(DataTypeConnectionProvider<?> provider) {
        return new BindContext(provider);
    }

    /** A parameter of a call. */
    public DataParameter getDataParameter(String name, DataType dataType, BindingMode mode) {
        return new SimpleParameter(name, dataType, mode);
    }

    /** A variable of a block (a parameter that no call declares). */
    public DataParameter getDataVariable(String name, DataType dataType, BindingMode mode) {
        return new SimpleParameter(name, dataType, mode);
    }

    public boolean isSupportedType(Connection conn, TypeMetadata metadata) {
        return metadata != null && metadata.getKind() != Kind.UNSUPPORTED;
    }

    private static TypeMetadata resolve(Map<Attribute, ?> attributes) {
        String name = null;
        Kind kind = null;
        for (Attribute a : new Attribute[] {Attribute.DATA_TYPE, Attribute.BASE_TYPE}) {
            Object v = attributes.get(a);
            if (v != null) {
                if (name == null) {
                    name = v.toString();
                }
                Kind k = NAMES.get(normalize(v.toString()));
                if (k != null) {
                    name = v.toString();
                    kind = k;
                    break;
                }
            }
        }
        if (kind == null && attributes.get(Attribute.TYPE_CODE) instanceof Integer) {
            kind = kindOf((Integer) attributes.get(Attribute.TYPE_CODE));
            if (name == null && kind != Kind.UNSUPPORTED) {
                name = kind.name();
            }
        }
        if (kind == null || attributes.get(Attribute.TYPE_COMPONENTS) != null
                || attributes.get(Attribute.IMPL_DATA_TYPE) != null) {
            kind = Kind.UNSUPPORTED;
        }
        return new TypeMetadata(attributes, kind, name);
    }

    private static String normalize(String name) {
        return name.replaceAll("\\(.*?\\)", " ").trim().replaceAll("\\s+", " ").toUpperCase();
    }

    private static Kind kindOf(int sqlType) {
        switch (sqlType) {
            case Types.BOOLEAN:
            case Types.BIT:
                return Kind.BOOLEAN;
            case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.SMALLINT:
            case Types.TINYINT: case Types.BIGINT: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
                return Kind.NUMBER;
            case Types.VARCHAR: case Types.CHAR: case Types.NVARCHAR: case Types.NCHAR:
            case Types.LONGVARCHAR:
                return Kind.VARCHAR2;
            case Types.DATE: case Types.TIMESTAMP:
                return Kind.DATE;
            case Types.CLOB: case Types.NCLOB:
                return Kind.CLOB;
            default:
                return Kind.UNSUPPORTED;
        }
    }

    /** Plain parameter or variable. */
    private static final class SimpleParameter implements DataParameter {
        private final String name;
        private final DataType dataType;
        private final BindingMode mode;

        SimpleParameter(String name, DataType dataType, BindingMode mode) {
            this.name = name;
            this.dataType = dataType;
            this.mode = mode;
        }

        public String getName() {
            return name;
        }

        public BindingMode getMode() {
            return mode;
        }

        public DataType getDataType() {
            return dataType;
        }
    }
}
