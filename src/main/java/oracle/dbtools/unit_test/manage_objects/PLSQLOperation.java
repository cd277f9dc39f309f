/*
 * Describes one PL/SQL procedure or function, either standalone or inside a package, by schema,
 * package, name, function flag, signature text and overload number. An instance is built either
 * from a navigator DBObject or from explicit values, and is read back through getters. Two
 * instances are equal when schema, package, name, function flag and overload all match, with nulls
 * matching nulls. The signature is not compared.
 */
package oracle.dbtools.unit_test.manage_objects;

import java.net.URL;

import oracle.dbtools.raptor.navigator.impl.ChildObjectElement;
import oracle.dbtools.raptor.navigator.net.DBURLFormatHelper;
import oracle.dbtools.raptor.utils.DBObject;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.model.Element;

public class PLSQLOperation {

    private String _schema;
    private String _packageName;
    private String _operationName;
    private boolean _function;
    private String _signature;
    private String _overload;

    /**
     * Fills the fields from a navigator object. A MEMBER takes its name, overload and kind from
     * the child element's properties, and its package and schema from the object URL. A FUNCTION
     * or PROCEDURE is standalone, with a null package and overload. Any other type throws
     * IllegalArgumentException.
     */
    public PLSQLOperation(DBObject obj) {
        String targetType = obj.getObjectType();
        if (targetType.equals("MEMBER")) {
            Element ele = obj.getElement();
            // If the member element is not a ChildObjectElement, the constructor returns early,
            // leaving every field null and the function flag false.
            if (ele instanceof ChildObjectElement) {
                ChildObjectElement coe = (ChildObjectElement)ele;
                _operationName = UtUtils.getCanonicalizedName((String)coe.getProperty("NAME"));
                // The overload is stored as decimal text, so 2 becomes "2". It stays null when the
                // property is absent.
                if (coe.getProperty("OVERLOAD") != null)
                    _overload = Integer.toString(((Integer)coe.getProperty("OVERLOAD")).intValue());
                URL url = obj.getURL();
                _packageName = DBURLFormatHelper.getName(url);
                _schema = DBURLFormatHelper.getSchema(url);
                // The member's own type replaces MEMBER here, so the function check below sees
                // FUNCTION or PROCEDURE.
                targetType = (String) coe.getProperty("MEMBER_TYPE");
            } else
                return;
        } else if (targetType.equals("FUNCTION") || targetType.equals("PROCEDURE")) {
            _operationName = obj.getObjectName();
            _schema = obj.getSchemaName();
        } else {
            throw new IllegalArgumentException();
        }
        _signature = null;
        _function = targetType.equals("FUNCTION");
    }

    public PLSQLOperation(String schema, String pkg, String operation, boolean function, String signature, String overload) {
        _schema = schema;
        _packageName = pkg;
        _operationName = operation;
        _function = function;
        _signature = signature;
        _overload = overload;
    }

    public String getSchema() {
        return _schema;
    }

    public String getPackage() {
        return _packageName;
    }

    public String getOperation() {
        return _operationName;
    }

    public boolean isFunction() {
        return _function;
    }

    public String getSignature() {
        return _signature;
    }

    /**
     * Joins schema, optional package and signature with dots. For example, HR, EMP_PKG and
     * GET_SAL(NUMBER) give HR.EMP_PKG.GET_SAL(NUMBER), and without a package they give
     * HR.GET_SAL(NUMBER).
     */
    public String getQualifiedSignature() {
        StringBuffer buf = new StringBuffer();
        buf.append(_schema);
        buf.append('.');
        if (_packageName != null) {
            buf.append(_packageName);
            buf.append('.');
        }
        buf.append(_signature);
        return buf.toString();
    }

    public String getOverload() {
        return _overload;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PLSQLOperation))
            return false;
        PLSQLOperation op = (PLSQLOperation)obj;
        return
            sameString(this._schema, op._schema) && 
            sameString(this._packageName, op._packageName) && 
            sameString(this._operationName, op._operationName) && 
            this._function == op._function &&
            sameString(this._overload, op._overload);
    }

    /**
     * Treats two nulls as equal and a single null as unequal. Because && binds tighter than ||,
     * equals is only called when both strings are non-null.
     */
    private boolean sameString(String string1, String string2) {
        return
            (string1 == null && string2 == null) ||
            (string1 != null && string2 != null) && string1.equals(string2);
    }
}
