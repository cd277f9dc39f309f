/* Stand-in for the host IDE's data-type metadata: attributes of an argument's type (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Immutable set of type attributes; the factory resolves it to a supported type (or none). */
public class TypeMetadata {

    /** Attributes a type can carry, named after the dictionary's argument columns. */
    public enum Attribute {
        DATA_TYPE, BASE_TYPE, TYPE_CODE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, DATA_RADIX,
        TYPE_OWNER, TYPE_NAME, TYPE_SUBNAME, TYPE_LINK, CHAR_LENGTH, CHAR_USED, TYPE_COMPONENTS,
        IMPL_DATA_TYPE, SYNTAX_SYNONYM
    }

    private final Map<Attribute, Object> attributes;
    private final DataType.Kind kind;
    private final String name;

    TypeMetadata(Map<Attribute, ?> attributes, DataType.Kind kind, String name) {
        EnumMap<Attribute, Object> copy = new EnumMap<>(Attribute.class);
        if (attributes != null) {
            copy.putAll(attributes);
        }
        this.attributes = Collections.unmodifiableMap(copy);
        this.kind = kind;
        this.name = name;
    }

    public Map<Attribute, Object> getAttributes() {
        return attributes;
    }

    /** Type name, e.g. "VARCHAR2" or "CHAR" (may be null when nothing names the type). */
    public String get_data_type() {
        return name;
    }

    /** java.sql.Types code of the resolved type. */
    public Integer get_type_code() {
        return kind.getSqlType();
    }

    /** True for another name of a listed type (e.g. CHAR for VARCHAR2). */
    public boolean isSyntaxSynonym() {
        return Boolean.TRUE.equals(attributes.get(Attribute.SYNTAX_SYNONYM));
    }

    /** True when the type cannot be resolved to a supported type. */
    public boolean isIncomplete() {
        return kind == DataType.Kind.UNSUPPORTED;
    }

    DataType.Kind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
