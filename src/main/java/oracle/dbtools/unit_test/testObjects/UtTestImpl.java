/*
 * Holds one implementation of a unit test (its name, expected status and error, parameter values,
 * validations and optional dynamic value query) and moves it between the repository database, XML
 * import and export, and the test runner. Objects come from the full constructor, from the id-only
 * constructor, which loads the row, validations and parameters from the repository, or from an XML
 * element during import. Setters mark the object dirty, and save merges the row, saves each
 * parameter and validation, then deletes validations no longer listed. Each repository access
 * locks the repository connection first and unlocks it in finally.
 */
package oracle.dbtools.unit_test.testObjects;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtDataTypeFactory;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.editor.DynamicValueQuery;
import oracle.dbtools.unit_test.impexp.ExportContext;
import oracle.dbtools.unit_test.impexp.ImportContext;
import oracle.dbtools.unit_test.impexp.LoggerLevel;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.runner.UtRunnerImplIterator;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.xml.parser.v2.XMLElement;

public class UtTestImpl {
    
    /**
     * Id of the owning test; _utiId below is this implementation's own id and the key used for
     * every repository query and save.
     */
    private String _utId;
    private String _utiId;
    private String _name;
    private String _expected_status;
    private String _expected_error_code;
    /**
     * Ordered list; save passes each validation its position as the index to store.
     */
    private List<UtValidation> _validations = new ArrayList<UtValidation>();
    /**
     * Ids of the validations known to be in the repository, filled by loadValidations and
     * refreshed after each save; save deletes any id in here that is no longer in _validations.
     */
    private HashSet<String> _savedValidationIdSet = new HashSet<>();
    /**
     * Parameter values keyed by argument id, so a second value for the same argument replaces the
     * first.
     */
    private HashMap<String, UtTestImplArgs> _parms = new HashMap<String, UtTestImplArgs>();
    /**
     * Set by setters and createParameters and cleared only at the end of a successful save;
     * save(false) does nothing while it is false.
     */
    private boolean dirty = false;
    private UtTest _test;
    /**
     * Holds the dynamic value query as XML, not plain SQL; openDynamicQueryStatement extracts the
     * SQL from it, and a non-null value makes the implementation dynamic.
     */
    private String _dynamicQuery;
    /**
     * When set, the query comes from a library entry: save then writes a null inline query plus
     * the library id, and export writes only the id and name.
     */
    private UtLibraryRef _dynamicQueryLibRef;
    /**
     * Lazily filled by getDynamicData and then reused. setDynamicQuery resets it, so a later
     * query change reloads it.
     */
    private Map<Integer, Map<String, Object>> _dynamicData;

    /**
     * A null utiId gets a fresh random UUID, so new implementations get a unique id before their
     * first save; a null test is rejected because getQualifiedName, createParameters and the
     * runner all go through it.
     */
    public UtTestImpl(String utiId, String utId, String name, boolean dirty, UtTest test, String expectedStatus, String expectedErrorCode, String dynamicQuery, UtLibraryRef dynamicQueryLibRef) {
        super();
        
        // create a new uti id when none is given
        if(utiId==null){
        	 this._utiId = UUID.randomUUID().toString(); 
             
        } else {
        	this._utiId = utiId;
        }
        
        this._utId = utId;
        if(test==null) {
            throw new IllegalArgumentException("Internal: test cannot be null");
        }
        this._test = test;
        this._name = name;
        this._expected_status = expectedStatus;
        this._expected_error_code = expectedErrorCode;
        this._dynamicQuery = dynamicQuery;
        this._dynamicQueryLibRef = dynamicQueryLibRef;
        this.dirty = dirty;
    }

    /**
     * Mirrors exportFields: attributes give the ids, name and expected results, a dq_lib_id
     * attribute selects a library query, otherwise a nested dvq element gives an inline query.
     * Missing ids are only logged as SEVERE, so construction continues with a null or empty id.
     */
    UtTestImpl(XMLElement element, UtTest test, Map<String, UtArguments> argumentMap, ImportContext context) {
        _test = test;
        _utId = element.getAttribute("test_id");
        if (_utId == null || _utId.equals("")) {
            context.log(LoggerLevel.SEVERE, "unexpected null value");
        }
        _utiId = element.getAttribute("id");
        if (_utiId == null || _utiId.equals("")) {
            context.log(LoggerLevel.SEVERE, "unexpected null value");
        }
        _name = element.getAttribute("name");
        _expected_status = element.getAttribute("expected_ret");
        _expected_error_code = element.getAttribute("expected_err");
        
        String dynamicQueryLibRefId = element.getAttribute("dq_lib_id");
        if (dynamicQueryLibRefId == null || "".equals(dynamicQueryLibRefId)) {
            // If several dvq elements are nested, each overwrites _dynamicQuery and the last one
            // wins; with none, the query stays null and the implementation is not dynamic.
            for (XMLElement xmlElement : context.getNestedElements(element, "dvq")) {
                DynamicValueQuery dvq = new DynamicValueQuery();
                dvq.loadFromXmlElement(xmlElement);
                _dynamicQuery = dvq.getXml();
            }
        } else {
            if (dynamicQueryLibRefId == null || dynamicQueryLibRefId.equals("")) {
                context.log(LoggerLevel.SEVERE, "unexpected null value");
            }
            String dynamicQueryLibRefName = element.getAttribute("dq_lib_name");
            _dynamicQueryLibRef = new UtLibraryRef(dynamicQueryLibRefId, dynamicQueryLibRefName);
        }
       
        // Parameters are keyed by the argument id each one reports, and validations are built with
        // this object as their owner, in document order.
        for (XMLElement parm : context.getNestedElements(element, "parm")) {
            UtTestImplArgs implArg = new UtTestImplArgs(parm, argumentMap, context);
            _parms.put(implArg.getArgId(), implArg);
        }
        for (XMLElement validationElement : context.getNestedElements(element, "validation")) {
            UtValidation validation = new UtValidation(validationElement, this, context);
            _validations.add(validation);
        }
    }

    /**
     * Exports the library query and whatever each validation refers to, so an import can resolve
     * the references written by exportFields.
     */
    void exportRelated(ExportContext context) {
        if (_dynamicQueryLibRef != null) {
            context.exportRelatedLibDynamicValueQuery(_dynamicQueryLibRef.getLibId());
        }
        for (UtValidation val : _validations) {
            val.exportRelated(context);
        }
    }

    void exportFields(XMLElement element, ExportContext context) {
        XMLElement implElement = context.createExportedElement(element, "test_impl");
        implElement.setAttribute("id", _utiId);
        implElement.setAttribute("test_id", _utId);
        implElement.setAttribute("name", _name);
        implElement.setAttribute("expected_ret", _expected_status);
        implElement.setAttribute("expected_err", _expected_error_code);
        // A library reference takes priority, so an inline query is not exported when both are
        // set.
        if (_dynamicQueryLibRef != null) {
            implElement.setAttribute("dq_lib_id", _dynamicQueryLibRef.getLibId());
            implElement.setAttribute("dq_lib_name", _dynamicQueryLibRef.getName());
        } else {
            if(_dynamicQuery != null) {
                // The stored XML is reparsed into a DynamicValueQuery so its element can be moved
                // under test_impl; if it yields no element, nothing about the query is exported.
                ICodeHook dvq = new DynamicValueQuery();
                dvq.loadFromXml(_dynamicQuery);
                // Add the xml version of the body if exists
                XMLElement utxElement = dvq.getXmlElement();
                if (utxElement != null) {
                    context.reparentExportedElement(implElement, utxElement);
                }
            }
        }
        for (UtTestImplArgs arg : _parms.values()) {
            arg.exportFields(implElement, context);
        }
        for (UtValidation val : _validations) {
            val.exportFields(implElement, context);
        }
    }

    public UtTest getTest(){
        return _test;
    }
    
    /**
     * Loads the implementation from the repository. loadImpl must run before loadParameters,
     * because loadParameters looks up each argument through the _test that loadImpl creates.
     */
    public UtTestImpl(String utiId){
        if(utiId==null){
            throw new IllegalArgumentException("UtiId can not be null!");
        }
        _utiId = utiId;
        loadImpl();
        loadValidations();
        loadParameters();
    }

    private void loadImpl(){
        ResultSetWrapper rs = null;
        HashMap<String,Object> bindVars = new HashMap<>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        // If the repository connection cannot be locked, the method returns without loading
        // anything and the fields keep their defaults.
        if (!Connections.getInstance().lock(conn)) {
            return;
        }
        try{
            DBUtil dbUtil = DBUtil.getInstance(conn);
            // Errors are not raised here, unlike loadValidations and loadParameters; SQL failures
            // reaching this method are logged as warnings.
            dbUtil.setRaiseError(false);		
            String sqlQuery = UtUtils.getQuery("loadSingleImpl");
            bindVars.put("ID", _utiId);
            rs = dbUtil.executeOracleQuery(sqlQuery, bindVars);
            if (null != rs) {
                ResultSet resultSet = rs.getResultSet();
                // One row is expected for the id; with more rows, each one overwrites the fields
                // and the last wins, and with none, every field stays null.
                while (resultSet.next()) {
                    _utId = resultSet.getString("UT_ID");
                    _test = new UtTest(resultSet.getString("UT_ID"));
                    _name = resultSet.getString("NAME");
                    _expected_status = resultSet.getString("EXPECTED_RETURN");
                    _expected_error_code = resultSet.getString("EXPECTED_RETURN_ERROR");
                    String libDynamicQueryId = resultSet.getString("LIB_DYN_QUERY_ID");
                    // When a library query is referenced, its text is read from the library column
                    // and the inline column is ignored; otherwise the reference is cleared and the
                    // inline query is used.
                    if(libDynamicQueryId != null) {
                        String libDynamicQueryName = resultSet.getString("LIB_DYN_QUERY_NAME");
                        _dynamicQueryLibRef = new UtLibraryRef(libDynamicQueryId, libDynamicQueryName);
                        _dynamicQuery = resultSet.getString("LIB_DYN_QUERY");
                    } else {
                        _dynamicQueryLibRef = null;
                        _dynamicQuery = resultSet.getString("DYNAMIC_VALUE_QUERY");
                    }
                } 
            }
        } catch (SQLException sex) {
            Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, sex.getStackTrace()[0].toString(), sex);
        } finally{
            if (null!=rs) {
                rs.close();
            }
            Connections.getInstance().unlock(conn);
        }
    }
    
    public boolean isDirty(){
        return dirty;
    }
    
    /**
     * Builds a fresh parameter for each callable argument in sorted order, replacing any existing
     * parameter with the same argument id, and marks the object dirty so the next save writes
     * them.
     */
    public void createParameters(ArrayList<UtArguments> allArguments){
        List<UtArguments> callableArguments = _test.getCallableArgumentsSorted(allArguments);
        for (UtArguments argument : callableArguments){
        	UtTestImplArgs implArgument = new UtTestImplArgs(_utiId, argument, true, null, null, true);
            _parms.put(argument.getArgId(), implArgument);
        }
        dirty = true;
    }
    
    /**
     * Rows are appended to _validations and their ids recorded in _savedValidationIdSet so a later
     * save can detect deletions; unlike loadParameters, the list is not cleared first.
     */
    public void loadValidations(){
        ResultSetWrapper rs = null;
        HashMap<String, Object> bindVars = new HashMap<>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(conn)) {
            return;
        }
        try{
            DBUtil dbUtil = DBUtil.getInstance(conn);
            dbUtil.setRaiseError(true);		
            String sqlQuery = UtUtils.getQuery("loadValidations");
            bindVars.put("UTI_ID", _utiId);
            rs = dbUtil.executeOracleQuery(sqlQuery, bindVars);
            if (null != rs) {
                ResultSet resultSet = rs.getResultSet();
                while (resultSet.next()) {
                    String valId = resultSet.getString("VALIDATION_ID");
                    int index = resultSet.getInt("INDEX_NO");
                    String libValidationId = null;
                    String libValidationName = null;
                    String body = null;
                    String libValidationIdFromDatabase = resultSet.getString("LIB_VALIDATION_ID");
                    UtLibraryRef libValidation = null;
                    // A library validation reads its body from the library column and keeps a
                    // reference; otherwise the inline body is used and the reference stays null.
                    if (libValidationIdFromDatabase != null) {
                        libValidation = new UtLibraryRef(libValidationIdFromDatabase ,resultSet.getString("LIB_VALIDATION_NAME"));
                        body = resultSet.getString("LIB_VALIDATION");
                    } else {
                        body = resultSet.getString("VALIDATION");
                    }
                    // Any nonzero APPLY_VALIDATION means selected, so 0 gives false and 1 or 2
                    // give true.
                    boolean selected = resultSet.getInt("APPLY_VALIDATION") == 0 ? false : true;
                    UtValidation val = new UtValidation(this, valId, index, libValidation, body, selected, false);
                    _validations.add(val);
                    _savedValidationIdSet.add(val.getValidationId());
                } 
            }
        } catch (SQLException sex) {
            Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, sex.getStackTrace()[0].toString(), sex);
        } finally{
            if (null!=rs) {
                rs.close();
            }
            Connections.getInstance().unlock(conn);
        }
    }
    
    public void loadParameters(){
        // Cleared before the lock is tried, so a failed lock leaves no parameters at all rather
        // than stale ones.
        _parms.clear();
        ResultSetWrapper rs = null;
        HashMap<String, Object> bindVars = new HashMap<>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(conn)) {
            return;
        }
        try{
            DBUtil dbUtil = DBUtil.getInstance(conn);
            dbUtil.setRaiseError(true);		
            String sqlQuery = UtUtils.getQuery("loadImplArgs");
            bindVars.put("ID", _utiId);
            rs = dbUtil.executeOracleQuery(sqlQuery, bindVars);
            if (null != rs) {
                ResultSet resultSet = rs.getResultSet();
                while (resultSet.next()) {
                    String arg_id = resultSet.getString("ARG_ID");
                    String uti_id = resultSet.getString("UTI_ID");
                    Clob ilob = resultSet.getClob("INPUT_VALUE");
                    Clob olob = resultSet.getClob("OUTPUT_VALUE");
                    boolean test_output = resultSet.getInt("TEST_OUTVAL") == 0 ? false : true;
                    UtArguments arg = this._test.getArgument(arg_id);
                    // Null CLOB columns become null streams; otherwise the input and output values
                    // are passed as ASCII streams to the parameter being built.
                    UtTestImplArgs implArgument = new UtTestImplArgs(uti_id, arg, test_output, ilob == null ? null : ilob.getAsciiStream(), olob == null ? null : olob.getAsciiStream(), false);
                    _parms.put(implArgument.getArgId(), implArgument);
                } 
            }
        } catch (SQLException sex) {
            Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, sex.getStackTrace()[0].toString(), sex);
        } finally{
            if (null!=rs) {
                rs.close();
            }
            Connections.getInstance().unlock(conn);
        }
    }
    
    /**
     * Returns the internal map itself, so callers that change it change this object's parameters
     * directly, without setting dirty.
     */
    public HashMap<String, UtTestImplArgs> getParameters(){
            return _parms;
    }
 
    public String getUtId(){
        return _utId;
    }
    
    public String getUtiId(){
        return _utiId;
    }
    
    public String getName(){
            return _name;
    }
    
    /**
     * Each of these setters stores the value and sets dirty so the next save(false) writes the
     * row.
     */
    public void setName(String name){
            _name = name;
            this.dirty = true;
    }
    
    public String getExpectedStatus(){
            return _expected_status;
    }
    
    public void setExpectedStatus(String expected_status){
            _expected_status = expected_status;
            this.dirty = true;
    }
    
    public String getExpectedErrorCode(){
            return _expected_error_code;
    }
    
    public void setExpectedErrorCode(String expected_error_code){
            _expected_error_code = expected_error_code;
            this.dirty = true;
    }

    public int getValidationCount() {
        return _validations.size();
    }
    
    public UtValidation getValidation(int index) {
            return _validations.get(index);
    }
    
    public void setValidation(int index, UtValidation validation){
            _validations.set(index, validation);
    }
    
    public void addValidation(UtValidation validation){
            _validations.add(validation);
    }
    
    /**
     * If the removed validation's id is in _savedValidationIdSet, the next save that gets past the
     * dirty check deletes its repository row.
     */
    public void removeValidation(int index){
            _validations.remove(index);
    }
    
    /**
     * Returns the validation Code Hooks
     * @return Code Hooks
     */
    public List<IValidation> getValidationCodeHooks() {
        // Returns one code hook per validation in the same order, so index i in the result matches
        // getValidation(i).
        List<IValidation> ret = new ArrayList<IValidation>(_validations.size());
        for(UtValidation validation : _validations) {
            ret.add(validation.getValidationCodeHook());
        }
        return ret;
    }
    
    /**
     * Rebuilds the validation list from editor code hooks: a hook whose owner id matches a current
     * validation reuses that validation, any other hook gets a new validation with a null id and
     * index -1, and hooks with null XML are dropped. Validations not matched by any hook leave the
     * list, so the next save deletes their saved rows.
     */
    public void setValidationCodeHooks(List<IValidation> postValidations) {
        List<UtValidation> postValidationsNew = new ArrayList<UtValidation>();
        Map<String, UtValidation> current = new HashMap<String, UtValidation>();
        // Get current validations
        for(UtValidation postValidation : _validations) {
                current.put(postValidation.getValidationId(), postValidation);
        }
        if(postValidations != null) {
            for(IValidation newValidation : postValidations) {
                if(null != newValidation.getXml()) {
                    
                    // Find the owning validation, or create a new one
                    UtValidation owner = current.get(newValidation.getOwnerId());
                    if(owner==null){
                         owner = new UtValidation(this, null, -1, null, null, true, true);
                    }
                    owner.setValidationCodeHook(newValidation);
                    postValidationsNew.add(owner);
                }
            }
        }
        _validations = postValidationsNew;
    }

    /**
     * With force false and dirty false, nothing is written, not even parameters or validations.
     * Otherwise the row is merged, every parameter and validation is saved with the same force
     * flag, removed validations are deleted, and only after all of that is dirty cleared.
     */
    void save(boolean force) throws ObjectUpdateException {
        if(!force && !dirty){
                return;
        }
        HashMap<String, Object> bindVars = new HashMap<>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (!Connections.getInstance().lock(conn)) {
            return;
        }
        try{
            DBUtil dbUtil = DBUtil.getInstance(conn);
            
            String sqlQuery = UtUtils.getQuery("mergeTestImpl");
            if(force || dirty){
                bindVars.put("UTI_ID", _utiId);
                bindVars.put("UT_ID", _utId);
                bindVars.put("NAME", _name);
                bindVars.put("EXPECTED_RETURN", _expected_status);
                bindVars.put("EXPECTED_RETURN_ERROR", _expected_error_code);
                // With a library reference, the inline query column is written as null and the
                // library id column is filled; without one, the inline XML goes in as a CLOB and
                // the library id is null.
                bindVars.put("DYNAMIC_VALUE_QUERY", _dynamicQueryLibRef != null ? DBUtil.NULL_VALUE : UtUtils.asClob(conn, _dynamicQuery));
                bindVars.put("LIB_DYN_QUERY_ID", _dynamicQueryLibRef != null ? _dynamicQueryLibRef.getLibId() : DBUtil.NULL_VALUE);
                dbUtil.setRaiseError(true);
                int ret = dbUtil.executeUpdate(sqlQuery, bindVars);
                // A merge that touches no row is treated as a failure.
                if(ret==0){
                    throw new ObjectUpdateException(); 
                }
            }
            
            // Now for the parms
            HashSet<String> savedValidationIds = new HashSet<String>();
            for (String key : getParameters().keySet()) {
                UtTestImplArgs parm = getParameters().get(key);
                parm.save(force);
            }
            
            // store the current validations
            for (int i = 0; i < _validations.size(); i++) {
                UtValidation val = _validations.get(i);
                savedValidationIds.add(val.getValidationId());
                val.save(i, force);
            }
            
            // Delete the old validations
            for (String validationId : _savedValidationIdSet) {
                // If the list does not contain the currently saved validation
                // that means it is has been deleted.
                if (!savedValidationIds.contains(validationId)) {
                    dbUtil = DBUtil.getInstance(conn);
                    sqlQuery = UtUtils.getQuery("deleteValidation");
                    bindVars.put("ID", validationId);
                    dbUtil.setRaiseError(true);
                    int ret = dbUtil.executeUpdate(sqlQuery, bindVars);
                    if (ret == 0) {
                        throw new ObjectUpdateException();
                    }
                }
            }
            
            // refresh temp local cache with the current db state
            _savedValidationIdSet = new HashSet<>(_validations.size());
            for (int i = 0; i < _validations.size(); i++) {
                UtValidation val = _validations.get(i);
                _savedValidationIdSet.add(val.getValidationId());
            }
            
            dirty = false;
        } catch (SQLException ex) {
            ExceptionHandler.handleException(ex);
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
            throw new ObjectUpdateException(ex);
        } finally {
            Connections.getInstance().unlock(conn);
        }
    }
    
    /**
     * 
     * @param connection 
     * @return 1 if there is no dynamic query, otherwise the number of rows of the dynamic data
     * @throws SQLException 
     */
    public int getRunCount(Connection connection) throws SQLException {
        // Example: no dynamic query gives 1 run, and a dynamic query returning 3 rows gives 3
        // runs; the rows are loaded once and cached by getDynamicData.
        if(null == _dynamicQuery) {
            return 1;
        } else {
            // get the dynamic statement
            return getDynamicData(connection).size();
        }
    }
    
    private boolean isDynamic() {
        return null != _dynamicQuery;
    }
    
    public String getDynamicQuery() {
        return _dynamicQuery;
    }

    /**
     * This setter sets dirty and clears the cached _dynamicData.
     */
    public void setDynamicQuery(String dynamicQuery) {
        this._dynamicQuery = dynamicQuery;
        this._dynamicData = null;
        this.dirty = true;
    }

    public UtLibraryRef getDynamicQueryLibRef() {
        return _dynamicQueryLibRef;
    }

    public void setDynamicQueryLibRef(UtLibraryRef dynamicQueryLibRef) {
        this._dynamicQueryLibRef = dynamicQueryLibRef;
        this.dirty = true;
    }

    /**
     * Builds a skeleton query with one placeholder column per callable argument, in sorted order.
     * Example: IN argument A, then IN_OUT argument B, then a return value give "select ? as A, ?
     * as B, ? as B$, ? as RETURNS$ from ? where ?". Output columns carry a trailing $ and the
     * return value is named RETURNS$.
     */
    public String getTemplateDynamicQuery() {
        StringBuilder templateDynamicQuery = new StringBuilder();
        templateDynamicQuery.append("select");
        List<UtArguments> callableArguments = _test.getCallableArgumentsSorted();
        boolean first = true;
        for(UtArguments arg : callableArguments) {
            // Looks up the value for each argument by id; an IN_OUT argument adds two columns, an
            // input one and a $-suffixed output one.
            UtTestImplArgs implArg = _parms.get(arg.getArgId());
            // prepare for , trailer
            if(!first) {
                templateDynamicQuery.append(",");
            } else {
                first = false;
            }
            BindingMode mode = implArg.getMode();
            if(BindingMode.RETURN == mode) {
                templateDynamicQuery.append(" ? as RETURNS$");
            } else if (BindingMode.IN == mode) {
                templateDynamicQuery.append(" ? as ");
                templateDynamicQuery.append(implArg.getName());
            } else if (BindingMode.OUT == mode) {
                templateDynamicQuery.append(" ? as ");
                templateDynamicQuery.append(implArg.getName()+"$");
            } else if (BindingMode.IN_OUT == mode) {
                templateDynamicQuery.append(" ? as ");
                templateDynamicQuery.append(implArg.getName());
                templateDynamicQuery.append(", ? as ");
                templateDynamicQuery.append(implArg.getName()+"$");
            }
        }
        templateDynamicQuery.append(" from ? where ?");
        return templateDynamicQuery.toString();
    }

    /**
     * The map is stored before loading, so if loading returns early or throws, the empty or partly
     * filled map stays cached until setDynamicQuery clears it.
     */
    public Map<Integer, Map<String, Object>> getDynamicData(Connection conn) throws SQLException {
        if(null == _dynamicData) {
            _dynamicData = new HashMap<Integer, Map<String, Object>>();
            loadDynamicData(conn);
        }
        return _dynamicData;
    }

    /**
     * Prepare the dynamic query Statement
     * NOTE : Make sure you close the Statement when you finished
     * @param conn
     * @return the prepared statement, or null if there is no dynamic query
     */
    public PreparedStatement openDynamicQueryStatement(Connection conn) throws SQLException{
        if(isDynamic()) {
             return conn.prepareStatement(DynamicValueQuery.getQueryFromXml(_dynamicQuery));
        }
        return null;
    }

    /**
     * Fills the cache with rows keyed 0, 1, 2 and so on, each row mapping column label to value.
     * The statement is closed in its own finally before the lock is released.
     */
    private void loadDynamicData(Connection conn) throws SQLException {
        _dynamicData.clear();
        int rowIndex = 0;
        if (!Connections.getInstance().lock(conn)) {
            return;
        }
        try {
                PreparedStatement dynamicQueryStatement = openDynamicQueryStatement(conn);

                if (dynamicQueryStatement == null) {
                    return;
                }

                try {
                    ResultSet dynamicData = dynamicQueryStatement.executeQuery();

                    int cols = dynamicData.getMetaData().getColumnCount();
                    while (dynamicData.next()) {
                        Map<String, Object> row = new HashMap<String, Object>();
                        // Columns are read from last to first, so if two columns share a label,
                        // the value of the lower-numbered column is the one kept.
                        for(int i=cols; i>0; i--) {
                            row.put(dynamicData.getMetaData().getColumnLabel(i), dynamicData.getObject(i));
                        }
                        _dynamicData.put(rowIndex++, row);
                    }
                }

                finally {
                    dynamicQueryStatement.close();
                }
            } finally {
            Connections.getInstance().unlock(conn);
            }
    }
    
    /**
     * The qualified name is the quoted owner joined to getQualifiedName, for example
     * "SCOTT"."PKG"."PROC". One bind per callable argument is added in sorted order, which is the
     * same order getTemplateDynamicQuery uses for its columns.
     */
    public UtRunnerImplIterator getRunnerIterator(DataTypeConnectionProvider connP){
        final String qualifiedName = "\"" + _test.getObjectOwner()  + "\"." + getQualifiedName();
        UtRunnerImplIterator utRunnerImplIterator = new UtRunnerImplIterator(connP, qualifiedName, getDynamicQuery());
        BindContext bindContext = UtDataTypeFactory.getInstance().getBindContext(connP);
        List<UtArguments> callableArguments = _test.getCallableArgumentsSorted();
        for(UtArguments arg : callableArguments) {
            UtTestImplArgs implArg = _parms.get(arg.getArgId());
            datatypeCheck(implArg.getDataType());
            utRunnerImplIterator.addBind(implArg.getBind(bindContext));
        }
        // build the sql
        utRunnerImplIterator.getSql();
        bindContext.setBindTokens(utRunnerImplIterator.getBindTokenList());
        return utRunnerImplIterator;
    }
    
    private void datatypeCheck(DataType dataType) {
        if(!dataType.isSupported()) {
        }
    }
    
    /**
     * Each part is wrapped in double quotes, so Oracle treats it as a case-sensitive identifier.
     * Example: object PKG with call PROC gives "PKG"."PROC", and with no call just "PKG".
     */
    public String getQualifiedName(){
        StringBuffer sb = new StringBuffer();
        sb.append("\"" + _test.getObjectName() + "\"");
        String call = _test.getObjectCall();
        if(call!=null){
            sb.append(".");
            sb.append("\"" + call + "\"");
        }
        return sb.toString();
    }

    /**
     * Drops parameters by argument id, then adds default parameters only for the added arguments
     * at data level 0, which are the top-level ones.
     */
    void upgradeArgs(Collection<String> dropped, Collection<UtArguments> added) {
        for(String arg:dropped){
            _parms.remove(arg);
        }
        for(UtArguments arg:added){
            if(arg.get_data_level().intValue()==0){
                _parms.put(arg.getArgId(), new UtTestImplArgs(_utiId, arg, true, null, null, true));
            }
        }
    }
}
