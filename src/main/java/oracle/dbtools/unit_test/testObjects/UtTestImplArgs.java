/*
 * Holds one argument's input value and expected result value for a test implementation, and moves
 * them between XML, the repository database and JDBC calls. Values live in a map keyed by
 * ValueSelector. Each store wraps the value with the argument name and records both the replaced
 * value and the new one, so getChoices can offer earlier values alongside lookup items,
 * enumeration values and a null value. The argument's binding mode decides which sides apply:
 * input only when the effective mode is not OUT, result only when it is not IN. loadFromXml,
 * getEmptyClob and saveToXml all share that test. save first merges the row with empty CLOBs
 * through writeArgs, then selects the row back and marshals the values into the returned CLOBs,
 * all while holding the repository connection lock.
 */
package oracle.dbtools.unit_test.testObjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.TableCellEditor;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.CallableBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.values.NamedDataValue;
import oracle.dbtools.raptor.datatypes.xml.XMLUtil;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtDataTypeFactory;
import oracle.dbtools.unit_test.config.UtConfig;
import oracle.dbtools.unit_test.impexp.ExportContext;
import oracle.dbtools.unit_test.impexp.ImportContext;
import oracle.dbtools.unit_test.impexp.LoggerLevel;
import oracle.dbtools.unit_test.runner.UtRunnerImplArgs;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLElement;

public class UtTestImplArgs implements Cloneable,
    UtRunnerImplArgs {
    
    private final DataType datatype;
    private final UtArguments arg;
    // unique key is utiId and argId. 
    private String _utiId;
    /**
     * Exported as the test_out_val attribute and stored as 1 or 0 in TEST_OUTVAL;
     * setTestOutVal(int) maps any nonzero number to true.
     */
    private boolean _testOutVal;    
    /**
     * Only the first constructor can set this, and a successful save clears it; the setters never
     * set it, so save(false) writes only objects that were created dirty.
     */
    private boolean dirty=false;

    /** Argument id read on import; used by getArgId when no UtArguments is available.
     */
    private String argId;
    
    public enum ValueSelector {
        input,
        result;
    }
    /**
     * Sized for the two selectors; a missing entry is read as the type's null value by _getValue.
     */
    private Map<ValueSelector,DataValue> _values=new HashMap<ValueSelector,DataValue>(ValueSelector.values().length);
    /**
     * Every value replaced or stored by _setValue is kept here without duplicates (by equals) and
     * is never removed, so getChoices can still list it; it may hold a null entry, which
     * getChoices skips.
     */
    private List<DataValue> _oldValues=new ArrayList<DataValue>(4);
    protected TableCellEditor _tableCellEditor;

    /**
     * arg must not be null, because its type metadata resolves the data type and its mode is
     * checked while loading.
     */
    public UtTestImplArgs(String utiId,
                          UtArguments arg,
                          boolean testOutVal,
                          InputStream input_value,
                          InputStream output_value,
                          boolean dirty) {
        this.arg = arg;
        _testOutVal=testOutVal;
        // The data type must be set before loadFromXml, which unmarshals against it and builds the
        // null value from it.
        datatype = UtDataTypeFactory.getInstance().getDataType(UtAddin.getDataTypeConnectionProvider(),arg.get_type_metadata());
        _utiId = utiId;            
        // A null stream stores the type's null value; a side that the mode excludes is left unset
        // and later reads as the null value.
        loadFromXml(ValueSelector.input,input_value);
        loadFromXml(ValueSelector.result,output_value);
        this.dirty = dirty;
    }
    
    /**
     * Parses a value that exportFields wrote as an attribute string; a null or empty string gives
     * the type's null value, and a parse failure is logged and gives null, which _getValue later
     * turns into the null value.
     */
    private DataValue getDataValueFromStringRep(String input_value) {
        DataValue value=null;
        if (input_value!=null && !input_value.equals("")) {
            ByteArrayInputStream inStream = new ByteArrayInputStream(input_value.getBytes());
            try {
                value=XMLUtil.unmarshallDataValue(inStream, datatype);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,UtUtils.logString(e),e);                
            }
        } else {
            value=datatype.getDataValue(null);
        }
        return value;
    }
    
    private static Logger LOGGER = Logger.getLogger(UtTestImplArgs.class.getName());  
    /**
     * Import constructor: each missing attribute or unknown argument id is logged as SEVERE to the
     * import context, and construction carries on.
     */
    UtTestImplArgs(XMLElement xmlElement,
                   Map<String, UtArguments> argsMap,
                   ImportContext importContext) {
        argId=xmlElement.getAttribute("argId");
        if (argId==null || argId.equals("")) {
            importContext.log(LoggerLevel.SEVERE, "unexpected null value");
        }
        arg = argsMap.get(argId);
        if (arg==null) {
            importContext.log(LoggerLevel.SEVERE, "Arg not found: "+argId);            
        }
        datatype = UtDataTypeFactory.getInstance().getDataType(UtAddin.getDataTypeConnectionProvider(),arg.get_type_metadata());
                
        _utiId=xmlElement.getAttribute("utiId");
        if (_utiId==null || _utiId.equals("")) {
            importContext.log(LoggerLevel.SEVERE, "unexpected null value");            
        }
        // Unlike the stream constructor, both sides are stored whatever the mode, without the name
        // wrapping and without being added to _oldValues.
        DataValue input_value=getDataValueFromStringRep(xmlElement.getAttribute("input_value"));
        _values.put(ValueSelector.input,input_value);
        DataValue output_value=getDataValueFromStringRep(xmlElement.getAttribute("output_value"));
        _values.put(ValueSelector.result,output_value);
        // A missing test_out_val attribute leaves the flag false.
        String attributevalue = xmlElement.getAttribute("test_out_val");
        if (attributevalue!=null && !attributevalue.equals("")) {
            _testOutVal = Boolean.parseBoolean(attributevalue);
        }                
    }

    /**
     * Returns null when the value is null or marshalling fails; exportFields then omits the
     * attribute.
     */
    private String getStringRepFromDataValue(DataValue value) {
        String ret=null;
        if (value!=null) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            try {
                XMLUtil.marshallDataValue(outStream, value);
                ret=outStream.toString();            
             } catch (Exception e) {
                LOGGER.log(Level.WARNING,UtUtils.logString(e),e);                
             }
        }
        return ret;
    }
    
 /**
  * Writes one "parm" element; value attributes appear only for stored values that marshal, while
  * test_out_val is always written.
  */
 void exportFields(XMLElement parent,ExportContext exportContext) {
        XMLElement parm=exportContext.createExportedElement(parent,"parm");
        parm.setAttribute("argId", getArgId());
        parm.setAttribute("utiId", _utiId);
        {
            DataValue value=_values.get(ValueSelector.input);
            if (value!=null) {
                String input_string=getStringRepFromDataValue(value);
                if (input_string!=null) {
                    parm.setAttribute("input_value",input_string);
                }
            }
        }
        {
            DataValue value=_values.get(ValueSelector.result);
            if (value!=null) {
                String output_string=getStringRepFromDataValue(value);
                if (output_string!=null) {
                    parm.setAttribute("output_value",output_string);
                }
            }
        }
        parm.setAttribute("test_out_val", Boolean.toString(_testOutVal));
    }
    

    public String getArgId() {
        // Falls back to the id read on import when no argument object is held.
        return arg!=null?arg.getArgId():argId;
    }

    public boolean getTestOutVal() {
        return _testOutVal;
    }

    public void setTestOutVal(boolean testOutVal) {
        this._testOutVal = testOutVal;
    }
    
    public void setTestOutVal(int testOutVal) {
        setTestOutVal(testOutVal!=0);
    }

    public UtArguments getArguments() {
        return arg;
    }

    public DataType getDataType() {
        return datatype;
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getUtiId() {
        return _utiId;
    }

    public BindingMode getMode() {
        // A return argument binds as RETURN whatever its in_out setting; any other argument takes
        // its mode from in_out.
        if (arg.isReturn()) {
            return BindingMode.RETURN;
        }

        return BindingMode.getBindingMode(arg.get_in_out());
    }

    public String getName() {
        return arg.get_argument_name();
    }

    public Object getInput() {
        return _getValue(ValueSelector.input);
    }

    public void setInput(Object value) {
        _setValue(ValueSelector.input,value);
    }

    public boolean equalsInput(Object anObject) {
        return equalsSelectedValue(ValueSelector.input, anObject);
    }
    
    public DataValue getInputDataValue() {        
        return _getValue(ValueSelector.input);
    }

    public Object getResult() {
        return _getValue(ValueSelector.result);
    }

    public void setResult(Object value) {
        _setValue(ValueSelector.result,value);
    }

    public DataValue getResultDataValue() {
        return _getValue(ValueSelector.result);
    }

    public boolean equalsReturn(Object anObject) {
        return equalsSelectedValue(ValueSelector.result, anObject);
    }
    
    /**
     * Converts anObject to this argument's type and compares it with the stored value, or with the
     * null value when none is stored; a failed conversion is logged and counts as not equal.
     */
    public boolean equalsSelectedValue(ValueSelector whichValue,Object anObject) {
        boolean ret=false;
        try {
            ret=datatype.getDataValue(anObject).equals(_getValue(whichValue));
        } catch (DataTypeIllegalArgumentException e) {
            LOGGER.log(Level.WARNING,UtUtils.logString(e),e);                            
        }
        return ret;
    }

    CallableBinding<?> getBind(BindContext context) {
        // Passes this object to the data type, which builds a binding that reads name, mode and
        // values from it.
        return getDataType().getBind(context, this);
    }

    public void bind(CallableStatement callStatement,
                     CallableBinding<?> callableBinding) throws SQLException {
        // Binds the current input, which is the type's null value when nothing is stored.
        callableBinding.bind(callStatement, getInputDataValue());
    }

    public DataValue getOutput(CallableBinding<?> callableBinding) throws SQLException {
        return callableBinding.getOutput();
    }
    
    protected void _debug(String s){
        if (_DEBUG) {
            LOGGER.log(Level.WARNING,s);
          }
    }
    
    /**
     * Never exposes a missing entry: for example, a result that was never set comes back as
     * datatype.getDataValue(null); only if building that value throws is null returned.
     */
    private DataValue _getValue(ValueSelector selector) {
        if (_DEBUG) {
            _debug("._getValue("+selector+") values="+_values);
          }
        // always return DataValue given type
        DataValue ret=_values.get(selector);
        try {
            ret=ret==null?datatype.getDataValue(null):ret;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING,UtUtils.logString(e),e);                        
            return null;
        }
        return ret;
    }
    /**
     * Non-null values are wrapped with the argument name, while null is stored as is; the replaced
     * value is returned.
     */
    private DataValue _setValue(ValueSelector selector, DataValue dataValue) {
        if (dataValue != null) {
            dataValue = NamedDataValue.getNamedDataValue(getName(), dataValue);
        }
        if (_DEBUG) {
            _debug("._setValue("+selector+", "+dataValue+")");
          }
        DataValue ret=_values.put(selector, dataValue);
        // Both the replaced and the new value go into _oldValues, so a value that was overwritten
        // stays available as a choice.
        if (ret!=null && !_oldValues.contains(ret)) {
           _oldValues.add(ret); 
        }
        if (!_oldValues.contains(dataValue)) {
           _oldValues.add(dataValue); 
        }
        if (_DEBUG) {
            _debug("._setValue("+selector+") values="+_values);
          }
        return ret;
    }
    
    /**
     * setInput and setResult pass a value whose static type is Object, so they always reach this
     * overload, and the data type converts the value before storing it.
     */
    private DataValue _setValue(ValueSelector selector, Object Value) {
        return _setValue(selector, datatype.getDataValue(Value));
    }

    /**
     * Builds the choice list in this order: earlier values, lookup items, enumeration values, then
     * the null value; each addition is skipped when contains already finds an equal entry.
     */
    public List<DataValue> getChoices(String CATEGORY) {
        DataType dt = getDataType();
        List<DataValue> choices = new LinkedList<DataValue>();
        // add old values which may not match current Custom Types or LOV
        for (DataValue dv : _oldValues) {                                        
            if (dv!=null && !choices.contains(dv)) {
                choices.add(dv);
            }
        }
        // A null category falls back to the configured lookup category.
        if (null == CATEGORY) {
            CATEGORY = UtConfig.getInstance().getPairElement(UtConfig.LOOKUP_CATEGORY).getName();
        }
        Vector<UtLookupItem> liv = UtUtils.getLookupValues(CATEGORY, dt.getPlainDataTypeString());
        // Lookups by the plain type string come first; the base type string is used only when they
        // return nothing.
        if (liv == null || liv.size() == 0) {
            liv = UtUtils.getLookupValues(CATEGORY, dt.getBaseDataTypeString());
        }
        if (liv != null) {
            for (UtLookupItem value : liv) {
                try {
                    DataValue dataValue=value.getValue();
                    // A lookup value of another type is converted to this one; if conversion
                    // throws DataTypeIllegalArgumentException the item is skipped.
                    if (!dataValue.getDataType().equals(dt)) {
                        dataValue = dt.getDataValue(dataValue);
                    }
                    if (!choices.contains(dataValue)) {
                        choices.add(NamedDataValue.getNamedDataValue(getName(), dataValue));
                    }
                } catch (DataTypeIllegalArgumentException e) {
                    // lookup values not convertible to this type are skipped
                }
            }
        }
        if (dt.isEnumeration()) {
            for (DataValue dataValue : (List<DataValue>) (List) dt.getEnumerationValues()) {
                if (!choices.contains(dataValue)) {
                    choices.add(NamedDataValue.getNamedDataValue(getName(), dataValue));
                }
            }
        }
        DataValue nullValue=dt.getDataValue(null);
        if (!choices.contains(nullValue)) {
            choices.add(NamedDataValue.getNamedDataValue(getName(), nullValue));
        }
        return choices;
    }

    /**
     * Returns an empty CLOB for a side that the mode allows and null otherwise; for example, an
     * argument whose effective mode is OUT gets null for input and an empty CLOB for result.
     */
    public CLOB getEmptyClob(ValueSelector selector) throws SQLException {
        CLOB clob = null;
        if ((selector == ValueSelector.input &&
            getMode().getEffectiveMode() != BindingMode.OUT) || (
            selector == ValueSelector.result &&
             getMode().getEffectiveMode() != BindingMode.IN        
        )  ) {
            clob = CLOB.getEmptyCLOB();
        }
        return clob;
    }

    /**
     * Marshals the side's value, named after the argument, into the given CLOB and returns it;
     * returns null when the side does not apply or the CLOB is null, and turns any marshalling
     * failure into ObjectUpdateException.
     */
    private Clob saveToXml(ValueSelector selector,Clob clob) throws ObjectUpdateException {
        if ((selector == ValueSelector.input &&
            getMode().getEffectiveMode() != BindingMode.OUT) || (
            selector == ValueSelector.result &&
             getMode().getEffectiveMode() != BindingMode.IN        
        )  ) {
            if (clob != null) {
                try {                                
                    XMLUtil.marshallDataValue(clob,
                                              _getValue(selector),
                                              getName());
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING,UtUtils.logString(e),e);                            
                    throw new ObjectUpdateException(e);
                }
                return clob;
            }
        }
        return null;
    }

    /**
     * Loading failures are logged and swallowed, leaving the side's previous value in place.
     */
    public void loadFromXml(ValueSelector selector,InputStream inStream) {
        if ((selector == ValueSelector.input &&
            getMode().getEffectiveMode() != BindingMode.OUT) || (
            selector == ValueSelector.result &&
             getMode().getEffectiveMode() != BindingMode.IN        
        )  ) {
            try {                        
                if (inStream!=null) {
                    DataValue dv = XMLUtil.unmarshallDataValue(inStream,
                                                               datatype,
                                                               getName());
                    _setValue(selector,dv);
                } else {
                    _setValue(selector,datatype.getDataValue(null));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING,UtUtils.logString(e),e);                        
            }
        }        
    }

    private String getQuery(String name)                            
    {
            // Reads the named SQL from the ObjectSql.xml resource, resolved against the repository
            // connection.
            QueryXMLSupport qsup = QueryXMLSupport.getQueryXMLSupport("/oracle/dbtools/unit_test/testObjects/ObjectSql.xml");
            return qsup.getQuery(name, UtAddin.getRepositoryManager().getConnection()).getSql();
    }

    void save(boolean force) throws ObjectUpdateException {
        // Without force, an object that is not dirty is left unsaved.
        if (!force && !dirty ) {
            return;
        }
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        // If the lock is not taken, nothing is written, no error is raised and dirty stays set.
        if (Connections.getInstance().lock(conn)) {
            try {                                                                    
                DBUtil dbu = DBUtil.getInstance(conn);
                CLOB clob_input = getEmptyClob(ValueSelector.input);
                CLOB clob_output = getEmptyClob(ValueSelector.result);
                // The merge runs first, with empty or null CLOBs, so the select below can find the
                // row and return its LOB locators.
                writeArgs(conn,clob_input,clob_output);
                if (clob_input!=null || clob_output!=null) {
                    ResultSetWrapper rsw = null;
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    try {
                        Clob input_value=null;
                        Clob output_value=null;
                        String selQuery = UtUtils.getQuery("loadForUpdateImplArg");

                        params.put("ID", _utiId);
                        params.put("ARG", getArgId());
                        dbu.setRaiseError(true);
                        // Parameters are bound by name; if several rows come back, the CLOBs of
                        // the last one are kept.
                        rsw = dbu.executeOracleQuery(selQuery,params);
                        if (rsw != null) {
                            ResultSet resultSet = rsw.getResultSet();
                            while (resultSet.next()) {
                                input_value = resultSet.getClob("INPUT_VALUE");
                                output_value = resultSet.getClob("OUTPUT_VALUE");
                            }
                        } 
                        // Writes the XML into the selected CLOBs; a side whose CLOB is null or
                        // whose mode does not apply is skipped.
                        input_value=saveToXml(ValueSelector.input,input_value);
                        output_value=saveToXml(ValueSelector.result,output_value);
                    } finally {
                        if (rsw != null) {
                            rsw.close();
                        }
                    }
                }
                // Cleared only after every step above succeeds.
                dirty=false;
            } catch (ObjectUpdateException ex) {
                // Update failures are rethrown unchanged; any other exception is logged and
                // wrapped.
                throw ex;
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING,UtUtils.logString(ex),ex);                                                        
                throw new ObjectUpdateException(ex);
            }
            finally {                
                Connections.getInstance().unlock(conn);
            }
        }
    }
    /**
     * Public static switch that sends _getValue and _setValue traces to the log at WARNING level.
     */
    public static boolean _DEBUG=false;

    private void writeArgs(Connection conn,
                      Clob clob_input, 
                      Clob clob_output) throws ObjectUpdateException {
        HashMap<String,Object> params = new HashMap<String, Object>();
        // If this lock is not taken, the method returns without writing or raising an error.
        if (Connections.getInstance().lock(conn)) {                    
            try {
                DBUtil dbu = DBUtil.getInstance(conn);
                String update = getQuery("mergeTestImplArgs");
                params.put("UTI_ID", _utiId);
                params.put("ARG_ID", getArgId());
                params.put("INPUT_VALUE", clob_input);
                params.put("OUTPUT_VALUE", clob_output);
                params.put("TEST_OUTVAL",getTestOutVal()?1:0);
                dbu.setRaiseError(true);
                // A merge that reports zero affected rows is treated as a failed save.
                if (0 == dbu.executeUpdate(update, params)) {
                    throw new ObjectUpdateException();
                }
            } finally {
                Connections.getInstance().unlock(conn);            
            }
        }
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the values map, the old-values list
     * and the argument with this object; a CloneNotSupportedException is logged and gives null.
     */
    public UtTestImplArgs clone() {
        UtTestImplArgs clone=null;
        try {
            clone = (UtTestImplArgs)super.clone();
        } catch (CloneNotSupportedException e) {
            LOGGER.log(Level.WARNING,UtUtils.logString(e),e);                                            
        }
        return clone;
    }

}
