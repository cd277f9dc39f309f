package oracle.dbtools.unit_test.process_validation;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.BindingStyle;
import oracle.dbtools.raptor.datatypes.CallableBinding;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.PLSQLBlockComponent;
import oracle.dbtools.raptor.datatypes.PLSQLBoundBlockBuilder;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtDataTypeFactory;
import oracle.dbtools.unit_test.codehook.PLSQLCodeEditor;
import oracle.dbtools.unit_test.utils.UtUtils;

/**
 * Boolean validation function.
 */
public class BooleanFunction extends Validation implements IValidation
{
   /** The name of this piece of code. */
   private String _name = ValidationArb.getString("BOOLEAN_FUNCTION_NAME");
   
   /** The code editor. */
   private PLSQLCodeEditor _codeEditor = new PLSQLCodeEditor();
   
   /** Creates a boolean function validation with the default code. */
   public BooleanFunction()
   {
      // Editability must be applied to the editor before the default code is set.
      onChangeEditability();
      setDefaultCode();
   }
   
   /** Sets the default code. */
   private void setDefaultCode()
   {
      String code = ValidationArb.getString("BOOLEAN_CODE_TEMPLATE");
      _codeEditor.setCode(code);
   }
   
   /** Returns the name of the validation hook. */
   public String getHookName()
   {
      return _name;
   }

   /** Returns the description of this hook. */
   public String getDescription() 
   {
      return _codeEditor.getCode();
   }
 
   /**
    * Create the component used to display this validation in validation editor.
    */
   protected Component createComponent()
   {
       // Each key release tells listeners so the editor can mark the validation changed.
       return _codeEditor.createEditorPanel(
          new KeyAdapter() {
            public void keyReleased(KeyEvent e)
            {
               fireChangeListeners();
            }
       });
   }

   /**
    * Gets the xml representation of the validation
    */
   public String getXml()
   {
      // The code is written twice, as description and as code; a CDATA end marker inside it would
      // break the XML.
      String code = _codeEditor.getCode();
      
      StringBuilder result = new StringBuilder();
      result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      result.append("<validation>");
      result.append("<class><![CDATA[" + getClass().getCanonicalName() + "]]></class>");
      result.append("<name><![CDATA[" + _name + "]]></name>");
      result.append("<description><![CDATA[" + code + "]]></description>");
      result.append("<code><![CDATA[" + code + "]]></code>");
      result.append("</validation>");
       
      return result.toString();   
   }

   /** Loads the validation from xml. */
   public void loadFromXml(String xml)
   {
      // Null XML clears the code to an empty string instead of keeping the default template.
      String code = (xml != null) ?
         UtUtils.getXmlValue(xml, "validation", "code") : "";
      _codeEditor.setCode(code);
   }

   /** Handles the change in editability. */
   protected void onChangeEditability()
   {
      _codeEditor.setReadOnly(!isEditable());
   }
   
   /** Runs the validation. */
   public void runValidation(DataTypeConnectionProvider conn, Map<String, Object> variables) throws Exception
   {
	   Connection connection = conn.getValidDataTypeConnection();
	   
	   // When the lock cannot be taken, nothing runs and no error is raised, so the validation
	   // counts as passed.
	   if(Connections.getInstance().lock(connection)) {
		   try {
			   
			   BindContext bindContext = 
				   UtDataTypeFactory.getInstance().getBindContext(conn);

			   // Create and run the procedure:
			   // PROCEDURE DOIT
			   // IS
			   // BEGIN
			   // END;
			   //
			   // FUNCTION bf RETURN BOOLEAN
			   // IS
			   // BEGIN
			   //    return result;
			   // END;
			   // BEGIN
			   // DOIT
			   // END;

		      TypeMetadata typeMetadata = UtDataTypeFactory.getInstance().getTypeMetadata(conn,new Integer(java.sql.Types.BOOLEAN));
		      // Resolves the Boolean data type that the return binding for bf below uses.
		      DataType dataType = UtDataTypeFactory.getInstance().getDataType(conn, typeMetadata);

			   // The RETURN bind receives bf's result so it can be read after execution.
			   final CallableBinding bind = dataType.getBind(bindContext, UtDataTypeFactory.getInstance().getDataParameter("RETURN", dataType, BindingMode.RETURN)); //$NON-NLS-1$
			   final PLSQLBoundBlockBuilder builder = bind.getBuilder();

			   // Wraps the call in a local procedure DOIT that calls bf, which the outer block
			   // then runs.
			   builder.addComponent(PLSQLBlockComponent.Prototype, "PROCEDURE DOIT IS");		
			   builder.addComponent(PLSQLBlockComponent.Call, "bf");

			   final String sql = builder.generateSql();
			   bindContext.setBindTokens(builder.getBindTokenList());

			   // bf is declared first so DOIT can call it before its body appears; the user code,
			   // with its variables substituted, becomes bf's body.
			   CallableStatement callable = connection
			   .prepareCall("declare function bf return boolean;\n"
					  + sql + 
					  "function bf return boolean is begin \n" 
					  + substituteValues(_codeEditor.getCode(), variables) 
					  + " end; begin doit; end;");

			   // Now let's bind in the test parameters.
			   bind.bind(callable);
			   // Only DataValue entries are bound; other values only reach the code through text
			   // substitution.
			   for (Iterator<Map.Entry<String, Object>> iter = variables
					   .entrySet().iterator(); iter.hasNext();) {
				   Map.Entry<String, Object> entry = iter.next();
				   if (entry.getValue() instanceof DataValue) {
					   DataValue value = (DataValue) entry.getValue();
					   if (value != null) {

						   // Create the binding and bind in the value
						   dataType = value.getDataType();
						   final CallableBinding bindParam = dataType.getBind(
								   bindContext, dataType.getDataTypeFactory()
								   .getDataVariable(entry.getKey(), dataType,
										   BindingMode.IN));
						   // Binds by the variable's name, so a key that does not appear in the
						   // code raises the unused parameter error handled below.
						   bindParam.setByNameBindToken(entry.getKey());

						   // Positional bindings are skipped; only binds by name are applied.
						   if (bindParam.getBindingStyle(BindingMode.IN) == BindingStyle.NAME) {
							   try {
								   bindParam.bind(callable, value);
							   } catch (SQLException ex) {
								   // Error 17147 is allowed for variables the code does not use;
								   // any other bind error stops the run.
								   if (ex.getErrorCode() != 17147) { // 17147 is
									   // unused
									   // parameter
									   // error,
									   // that it is OK if not used.
									   throw ex;
								   }
							   }
						   }
					   }
				   }
			   }

			   // Run the test - if the function does not return true an
			   // exception is thrown.
			   try {
				   callable.execute();
				   DataValue test = bind.getOutput();

				   // A null result counts as failure, just like false.
				   if (test.isNull() || !(Boolean) test.getTypedValue())
					   throw new Exception(ValidationArb
							   .getString("BOOLEAN_CHECK_FAILED")); //$NON-NLS-1$
			   } finally {
				   // Closed before the lock is released in the outer finally.
				   callable.close();
			   }
		   } finally {
			   Connections.getInstance().unlock(connection);
		   }
	   }
   }
}
