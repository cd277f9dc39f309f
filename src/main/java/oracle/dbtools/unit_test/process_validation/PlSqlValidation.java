/*
 * Validation that runs user-written PL/SQL after a test. The code lives in a PL/SQL editor, which
 * starts with a default template, is saved to and loaded from a small XML document, and becomes
 * read-only when the validation is not editable. At run time the code has the test's variables
 * substituted in and is wrapped by a block builder. Each variable that holds a data value is bound
 * by name, and the block is executed while the connection is locked. Any exception from the
 * database passes to the caller, which marks the validation as failed.
 */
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
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtDataTypeFactory;
import oracle.dbtools.unit_test.codehook.PLSQLCodeEditor;
import oracle.dbtools.unit_test.utils.UtUtils;

/**
 * PL/SQL code validation.
 */
public class PlSqlValidation extends Validation implements IValidation
{
   /** The name of this piece of code. */
   private String _name = ValidationArb.getString("CODE_VALIDATION_NAME");
   
   /** The code editor. */
   private PLSQLCodeEditor _codeEditor = new PLSQLCodeEditor();
   
   /** Creates a PL/SQL code validation object with the default code. */
   public PlSqlValidation()
   {
      // The read-only state is set before the template is loaded, so the editor reflects
      // isEditable from the start.
      onChangeEditability();
      setDefaultCode();
   }
   
   /** Sets the default code. */
   private void setDefaultCode()
   {
      // The default code comes from the resource bundle, so the template text can differ between
      // locales.
      String code = ValidationArb.getString("PLSQL_CODE_TEMPLATE");
      _codeEditor.setCode(code);
   }
   
   /** Returns the name of the validation hook. */
   public String getHookName()
   {
      // Set once from the resource bundle when the object is created; it is not read from or
      // changed by XML loading.
      return _name;
   }

   /** Returns the description of this hook. */
   public String getDescription() 
   {
      // The current editor text serves as the description, so it changes as the user types.
      return _codeEditor.getCode();
   }
   
   /**
    * Create the component used to display this validation in validation editor.
    */
   protected Component createComponent()
   {
       // The panel is created with a key listener, so edits reach the change listeners without any
       // extra wiring.
       return _codeEditor.createEditorPanel(
          new KeyAdapter() {
            // Fires on every key release, including keys that do not change the text, so listeners
            // can be notified more than once for one edit.
            public void keyReleased(KeyEvent e)
            {
               fireChangeListeners();
            }
       });
   }

   /**
    *  Gets the xml representation of the validation
    */
   public String getXml()
   {
      // Read once so that the description and code elements below hold the same text.
      String code = _codeEditor.getCode();
      
      StringBuilder result = new StringBuilder();
      result.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      result.append("<validation>");
      result.append("<class><![CDATA[" + getClass().getCanonicalName() + "]]></class>");
      result.append("<name><![CDATA[" + _name + "]]></name>");
      // The description is the same text as the code, matching what getDescription returns.
      result.append("<description><![CDATA[" + code + "]]></description>");
      result.append("<code><![CDATA[" + code + "]]></code>");
      result.append("</validation>");
       
      return result.toString();   
   }

   /** Loads the validation from xml. */
   public void loadFromXml(String xml)
   {
      // A null document leaves the editor empty instead of restoring the default template.
      String code = (xml != null) ?
         UtUtils.getXmlValue(xml, "validation", "code") : "";
      _codeEditor.setCode(code);
      // The read-only state is applied again after loading, so the editor keeps following
      // isEditable.
      _codeEditor.setReadOnly(!isEditable());
   }

   /** Handles the change in editability. */
   protected void onChangeEditability()
   {
      _codeEditor.setReadOnly(!isEditable());
   }
   
   /** Runs the validation. */
   public void runValidation(DataTypeConnectionProvider conn, Map<String, Object> variables) throws Exception
   {  
	   
      // The connection is obtained before locking; the lock below decides whether anything runs at
      // all.
      Connection connection = conn.getValidDataTypeConnection();
      
      // Variable values are substituted into the code text before it goes into the block, so the
      // generated SQL already holds them.
      final PLSQLBoundBlockBuilder builder = new PLSQLBoundBlockBuilder();
      builder.addComponent(PLSQLBlockComponent.PreCallBlocks, substituteValues(_codeEditor.getCode(), variables));
      
      
      // If the lock is not obtained, the method returns without running the code and without
      // raising an error.
      if(Connections.getInstance().lock(connection)) {
	      try {
	         // The statement is prepared inside the lock, so preparing, binding and executing all
	         // happen while the connection is held.
	         final CallableStatement statement = connection.prepareCall(builder.generateSql());
	         
	         // One bind context serves every variable bound to this statement.
	         BindContext bindContext = UtDataTypeFactory.getInstance().getBindContext(conn);
	         // Only entries whose value is a DataValue are bound; values of other kinds reach the
	         // code only through text substitution.
	         for(Iterator<Map.Entry<String, Object>> iter = variables.entrySet().iterator(); iter.hasNext();)
	         {
	            Map.Entry<String, Object> entry = iter.next();
	            if(entry.getValue() instanceof DataValue)
	            {
	               DataValue value = (DataValue)entry.getValue();
	               if(value != null)
	               {   
	                  // Create the binding and bind in the value 
	                  DataType dataType = value.getDataType();
	                  // Each variable is bound as an input, named after its map key, using its own
	                  // data type's binding.
	                  final CallableBinding bind = dataType.getBind(bindContext, dataType.getDataTypeFactory().getDataVariable(entry.getKey(), dataType, BindingMode.IN));
	                  // The map key is also the bind token, so the PL/SQL must use that exact name
	                  // for the value to reach it.
	                  bind.setByNameBindToken(entry.getKey());
	         
	                  // Only name-style bindings are applied; a variable whose type binds another
	                  // way is skipped.
	                  if(bind.getBindingStyle(BindingMode.IN) == BindingStyle.NAME)
	                  {
	                     try
	                     {
	                        bind.bind(statement, value);
	                     }
	                     catch(SQLException ex)
	                     {
	                        // Any SQL error other than this code stops the run and reaches the
	                        // caller.
	                        if(ex.getErrorCode() != 17147) // 17147 is unused parameter error, that it is OK if not used.
	                           throw ex;
	                     }
	                  }
	               }
	            }
	         }
	         
	         try
	         {
	            // An error raised by the PL/SQL, for example one the user code raises for a failed
	            // check, passes to the caller as the validation result.
	            statement.execute();
	         }
	         finally
	         {
	            // Closing in finally releases the statement whether or not execution succeeded.
	            statement.close();
	         }
	      } finally {
		      // The unlock runs in finally, so a failed bind or execution still releases the
		      // connection.
		      Connections.getInstance().unlock(connection);
	      }
      }
   }
}
