/*
 * Holds one argument of a tested routine, with owner, object and package names, position,
 * sequence, data level and type details, and moves it between three forms. It is built either from
 * explicit values, getting a random UUID key when no id is given, or from an XML element, and
 * exportFields writes it back as attributes of a new "arg" element. get_type_metadata turns it
 * into TypeMetadata by recursing through the child arguments that the owning UtTest returns for
 * this sequence. createUpgradeArg copies every field into a fresh instance bound to another test.
 */
package oracle.dbtools.unit_test.testObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.TypeMetadata.Attribute;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.unit_test.UtDataTypeFactory;
import oracle.dbtools.unit_test.impexp.ExportContext;
import oracle.dbtools.unit_test.impexp.ImportContext;
import oracle.xml.parser.v2.XMLElement;

public class UtArguments {
    /**
     * True only when the public constructor received a null argId and made its own key; the XML
     * constructor and createUpgradeArg leave it false.
     */
    private boolean _seeded;
    private UtTest _test;
    /**
     * Exported as the id attribute and returned by getArgId; it holds a generated UUID, an
     * imported id, or a copied or supplied one.
     */
    private String _key;
    private String _owner;
    private String _object_name;
    private String _package_name;
    private java.lang.Integer _object_id;
    private String _overload;
    private String _argument_name;
    /**
     * A position of 0 marks the return value, as isReturn checks.
     */
    private java.lang.Integer _position;
    /**
     * get_type_metadata passes this value to the owning test to fetch the arguments nested under
     * this one.
     */
    private java.lang.Integer _sequence;
    private java.lang.Integer _data_level;
    private String _data_type;
    private java.lang.Integer _default_length;
    private String _in_out;
    private java.lang.Integer _data_length;
    private java.lang.Integer _data_precision;
    private java.lang.Integer _data_scale;
    private java.lang.Integer _radix;
    private String _character_set_name;
    private String _type_owner;
    private String _type_name;
    private String _type_subname;
    private String _type_link;
    private String _pls_type;
    private java.lang.Integer _char_length;
    private String _char_used;

    public UtArguments(String argId,
                       UtTest test,
                       String owner,
                       String object_name,
                       String package_name,
                       Integer object_id,
                       String overload,
                       String argument_name,
                       Integer position,
                       Integer sequence,
                       Integer data_level,
                       String data_type,
                       Integer default_length,
                       String in_out,
                       Integer data_length,
                       Integer data_precision,
                       Integer data_scale,
                       Integer radix,
                       String character_set_name,
                       String type_owner,
                       String type_name,
                       String type_subname,
                       String type_link,
                       String pls_type,
                       Integer char_length,
                       String char_used) {
        _test = test;
        _seeded = argId == null; // generate argId if we have not passed one in
        if (_seeded) {
            // A fresh random UUID string becomes the key, and isSeeded later reports that the key
            // was generated here.
            _key = UUID.randomUUID().toString();
        } else {
            _key = argId;
        }
        _owner = owner;
        _object_name = object_name;
        _package_name = package_name;
        _object_id = object_id;
        _overload = overload;
        _argument_name = argument_name;
        _position = position;
        _sequence = sequence;
        _data_level = data_level;
        _data_type = data_type;
        _default_length = default_length;
        _in_out = in_out;
        _data_length = data_length;
        _data_precision = data_precision;
        _data_scale = data_scale;
        _radix = radix;
        _character_set_name = character_set_name;
        _type_owner = type_owner;
        _type_name = type_name;
        _type_subname = type_subname;
        _type_link = type_link;
        _pls_type = pls_type;
        _char_length = char_length;
        _char_used = char_used;
    }

    /**
     * Reads an attribute as an Integer: an empty attribute yields null, otherwise Integer.parseInt
     * applies, so "12" gives 12 and non-numeric text throws NumberFormatException.
     */
    private Integer getInteger(XMLElement iElem, String iKey) {
        Integer retVal = null;
        String strInt = iElem.getAttribute(iKey);
        if (strInt.equals("")) strInt = null;
        if (strInt != null) {
            retVal = Integer.parseInt(strInt);
        }
        return retVal;
    }

    /**
     * Treats an empty attribute as absent. Under the DOM rule that a missing attribute reads as an
     * empty string, fields that exportFields left unset come back as null.
     */
    private String getString(XMLElement iElem, String iKey) {
        String retVal = iElem.getAttribute(iKey);
        if (retVal.equals("")) retVal = null;
        return retVal;
    }

    /**
     * Import path: each field is read from the attribute of the same name that exportFields
     * writes, so adding a field means updating both methods with the same attribute name. _seeded
     * stays false because the id comes from the element.
     */
    UtArguments(XMLElement iElem, UtTest iTest, ImportContext iContext) {
        _test = iTest;
        _key = getString(iElem, "id");
        _owner = getString(iElem, "owner");
        _object_name = getString(iElem, "object_name");
        _package_name = getString(iElem, "package_name");
        _object_id = getInteger(iElem, "object_id");
        _overload = getString(iElem, "overload");
        _argument_name = getString(iElem, "argument_name");
        _position = getInteger(iElem, "position");
        _sequence = getInteger(iElem, "sequence");
        _data_level = getInteger(iElem, "data_level");
        _data_type = getString(iElem, "data_type");
        _default_length = getInteger(iElem, "default_length");
        _in_out = getString(iElem, "in_out");
        _data_length = getInteger(iElem, "data_length");
        _data_precision = getInteger(iElem, "data_precision");
        _data_scale = getInteger(iElem, "data_scale");
        _radix = getInteger(iElem, "radix");
        _character_set_name = getString(iElem, "character_set_name");
        _type_owner = getString(iElem, "type_owner");
        _type_name = getString(iElem, "type_name");
        _type_subname = getString(iElem, "type_subname");
        _type_link = getString(iElem, "type_link");
        _pls_type = getString(iElem, "pls_type");
        _char_length = getInteger(iElem, "char_length");
        _char_used = getString(iElem, "char_used");
    }

    /**
     * Skips null values so absent fields produce no attribute at all; getString on import maps
     * that absence back to null.
     */
    private void setString(XMLElement iElem, String iKey, String iVal) {
        if (iVal != null) {
            iElem.setAttribute(iKey, iVal);
        }
    }

    /**
     * Writes the decimal form, for example 12 becomes "12", which getInteger parses back; null is
     * skipped as in setString.
     */
    private void setInteger(XMLElement iElem, String iKey, Integer iVal) {
        if (iVal != null) {
            iElem.setAttribute(iKey, Integer.toString(iVal));
        }
    }

    /**
     * Creates a child element named "arg" through the export context and sets one attribute per
     * field. Neither the seeded flag nor the owning test is written, so an imported argument takes
     * its test from the caller of the XML constructor.
     */
    void exportFields(XMLElement iElem, ExportContext iContext) {
        XMLElement elem = iContext.createExportedElement(iElem, "arg");
        setString(elem, "id", _key);
        setString(elem, "owner", _owner);
        setString(elem, "object_name", _object_name);
        setString(elem, "package_name", _package_name);
        setInteger(elem, "object_id", _object_id);
        setString(elem, "overload", _overload);
        setString(elem, "argument_name", _argument_name);
        setInteger(elem, "position", _position);
        setInteger(elem, "sequence", _sequence);
        setInteger(elem, "data_level", _data_level);
        setString(elem, "data_type", _data_type);
        setInteger(elem, "default_length", _default_length);
        setString(elem, "in_out", _in_out);
        setInteger(elem, "data_length", _data_length);
        setInteger(elem, "data_precision", _data_precision);
        setInteger(elem, "data_scale", _data_scale);
        setInteger(elem, "radix", _radix);
        setString(elem, "character_set_name", _character_set_name);
        setString(elem, "type_owner", _type_owner);
        setString(elem, "type_name", _type_name);
        setString(elem, "type_subname", _type_subname);
        setString(elem, "type_link", _type_link);
        setString(elem, "pls_type", _pls_type);
        setInteger(elem, "char_length", _char_length);
        setString(elem, "char_used", _char_used);
    }

    /**
     * Builds type metadata recursively: the owning test supplies the arguments under this one's
     * sequence, and each child contributes a NamedValue of its name and its own metadata. Only
     * non-null attributes reach the data type factory, so an argument with no children gets no
     * TYPE_COMPONENTS entry.
     */
    public TypeMetadata get_type_metadata() {
        ArrayList<UtArguments> children = _test.getChildArgumentsSorted(_sequence);
        List<NamedValue> components = null;
        // components stays null for a null or empty child list, and addAttribute later drops it.
        if (children != null && children.size() > 0) {
            components = new LinkedList<NamedValue>();
        }
        if (components != null) {
            for (UtArguments utArgument : children) {
                TypeMetadata argType = utArgument.get_type_metadata();
                components.add(new NamedValue(utArgument.get_argument_name(), argType));
            }
        }
        HashMap<Attribute, Object> attributes = new HashMap<Attribute, Object>();
        // DATA_TYPE comes from pls_type and BASE_TYPE from data_type, both passed through
        // reformatDataTypeString.
        addAttribute(attributes, Attribute.DATA_TYPE, DataTypesUtil.reformatDataTypeString(_pls_type));
        addAttribute(attributes, Attribute.BASE_TYPE, DataTypesUtil.reformatDataTypeString(_data_type));
        addAttribute(attributes, Attribute.DATA_LENGTH, _data_length);
        addAttribute(attributes, Attribute.DATA_PRECISION, _data_precision);
        addAttribute(attributes, Attribute.DATA_SCALE, _data_scale);
        addAttribute(attributes, Attribute.DATA_RADIX, _radix);
        addAttribute(attributes, Attribute.TYPE_OWNER, _type_owner);
        addAttribute(attributes, Attribute.TYPE_NAME, _type_name);
        addAttribute(attributes, Attribute.TYPE_SUBNAME, _type_subname);
        addAttribute(attributes, Attribute.TYPE_LINK, _type_link);
        // CHAR_LENGTH and CHAR_USED are added together, and only for a non-null, nonzero length; a
        // length of 0 leaves both out even when char_used is set.
        if (_char_length != null && _char_length != 0) {
            addAttribute(attributes, Attribute.CHAR_LENGTH, _char_length);
            addAttribute(attributes, Attribute.CHAR_USED, _char_used);
        }
        addAttribute(attributes, Attribute.TYPE_COMPONENTS, components);
        // Only arguments whose in_out equals "IN" exactly and whose data_type is CURSOR or REF
        // CURSOR get the extra IMPL_DATA_TYPE entry; "IN/OUT" or "OUT" cursors do not.
        if (_in_out != null && _in_out.equals("IN")) {
            if (_data_type != null) {
                if (_data_type.equals("CURSOR") || _data_type.equals("REF CURSOR")) {
                    addAttribute(attributes, Attribute.IMPL_DATA_TYPE, "PL/SQL CURSOR_FOR");
                }
            }
        }
        return UtDataTypeFactory.getInstance().getTypeMetadata(attributes);
    }

    /**
     * Drops null values so the factory sees only attributes that have a value.
     */
    private void addAttribute(HashMap<TypeMetadata.Attribute, Object> activeAttibutes, TypeMetadata.Attribute attribute,
                              Object val) {
        if (val != null) {
            activeAttibutes.put(attribute, val);
        }
    }

    public boolean isSeeded() {
        return _seeded;
    }

    public String get_argument_name() {
        return _argument_name;
    }

    public java.lang.Integer get_char_length() {
        return _char_length;
    }

    public String get_char_used() {
        return _char_used;
    }

    public String get_character_set_name() {
        return _character_set_name;
    }

    public java.lang.Integer get_data_length() {
        return _data_length;
    }

    public java.lang.Integer get_data_level() {
        return _data_level;
    }

    public java.lang.Integer get_data_precision() {
        return _data_precision;
    }

    public java.lang.Integer get_data_scale() {
        return _data_scale;
    }

    public String get_data_type() {
        return _data_type;
    }

    public java.lang.Integer get_default_length() {
        return _default_length;
    }

    public String get_in_out() {
        return _in_out;
    }

    public String getArgId() {
        return _key;
    }

    public java.lang.Integer get_object_id() {
        return _object_id;
    }

    public String get_object_name() {
        return _object_name;
    }

    public String get_overload() {
        return _overload;
    }

    public String get_owner() {
        return _owner;
    }

    public String get_package_name() {
        return _package_name;
    }

    public String get_pls_type() {
        return _pls_type;
    }

    public java.lang.Integer get_position() {
        return _position;
    }

    public java.lang.Integer get_radix() {
        return _radix;
    }

    public java.lang.Integer get_sequence() {
        return _sequence;
    }

    public String get_type_link() {
        return _type_link;
    }

    public String get_type_name() {
        return _type_name;
    }

    public String get_type_owner() {
        return _type_owner;
    }

    public String get_type_subname() {
        return _type_subname;
    }

    /**
     * Delegates to the owning test, so the result follows that test's current id.
     */
    public String get_utid() {
        return _test.getId();
    }

    /**
     * The position must be non-null, since comparing it with 0 unboxes it.
     */
    public boolean isReturn() {
        return _position == 0;
    }

    public UtTest getTest() {
        return _test;
    }

    /**
     * Takes the first available description, trying pls_type, then the dotted user type name, then
     * data_type, and reformats that choice; with pls_type null, type_owner A and type_name B, it
     * reformats "A.B".
     */
    public String getDataTypeString() {
        String retVal = get_pls_type();
        if (retVal == null) {
            retVal = getUserTypeString();
        }
        if (retVal == null) {
            retVal = get_data_type();
        }

        return DataTypesUtil.reformatDataTypeString(retVal);
    }

    /**
     * Joins the non-null parts of owner, name and subname with dots, skipping gaps, so a null
     * owner with name T and subname S gives "T.S". When all three are null it returns null, and
     * the caller falls back to data_type.
     */
    private String getUserTypeString() {
        String owner = get_type_owner();
        String type_name = get_type_name();
        String type_subname = get_type_subname();
        StringBuilder sb = new StringBuilder();
        sb = append(sb, owner);
        sb = append(sb, type_name);
        sb = append(sb, type_subname);
        return (sb.length() == 0) ? null : sb.toString();
    }

    /**
     * Adds a dot only before a part that follows earlier text, and returns the same builder, which
     * callers reassign to sb.
     */
    private StringBuilder append(StringBuilder sb, String part) {
        if (part != null) {
            if (sb.length() == 0) {
                sb.append(part);
            } else {
                sb.append(".").append(part);
            }
        }
        return sb;
    }

    /**
     * Copies every field into a new argument bound to upgradeTest, keeping this key unless argId
     * replaces it. _seeded is set to false because the key is always either kept or supplied.
     */
    UtArguments createUpgradeArg(UtTest upgradeTest, String argId) {
        UtArguments newArg = new UtArguments();
        newArg._test=upgradeTest;
        newArg._seeded = false;
        if (argId == null) {
            newArg._key = _key;
        } else {
            newArg._key = argId;
        }
        newArg._owner=_owner;
        newArg._object_name=_object_name;
        newArg._package_name=_package_name;
        newArg._object_id=_object_id;
        newArg._overload=_overload;
        newArg._argument_name=_argument_name;
        newArg._position=_position;
        newArg._sequence=_sequence;
        newArg._data_level=_data_level;
        newArg._data_type=_data_type;
        newArg._default_length=_default_length;
        newArg._in_out=_in_out;
        newArg._data_length=_data_length;
        newArg._data_precision=_data_precision;
        newArg._data_scale=_data_scale;
        newArg._radix=_radix;
        newArg._character_set_name=_character_set_name;
        newArg._type_owner=_type_owner;
        newArg._type_name=_type_name;
        newArg._type_subname=_type_subname;
        newArg._type_link=_type_link;
        newArg._pls_type=_pls_type;
        newArg._char_length=_char_length;
        newArg._char_used=_char_used;

        return newArg;
   }

    private UtArguments() {
        // used by createUpgradeArg, which fills in the fields itself
    }

}
