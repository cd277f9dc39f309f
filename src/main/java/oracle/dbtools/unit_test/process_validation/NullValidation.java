package oracle.dbtools.unit_test.process_validation;

import java.awt.Component;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;

/**
 * Does nothing special.
 */
public class NullValidation extends Validation
{
   public NullValidation()
   {
   }

   /** Returns the description of this hook. */
   public String getDescription()
   {
      // Has no code, so the description is empty.
      return "";
   }

   /** Returns the name of the hook. */
   public String getHookName()
   {
      return ValidationArb.getString("NONE");
   }

   /** Loads the hook from xml. */
   public void loadFromXml(String xml)
   {
   }

   /** Returns the xml. */
   public String getXml()
   {
      // Null means nothing is saved for this validation.
      return null;
   }

   /**
    * Create the component used to display this validation in validation editor.
    */
   protected Component createComponent()
   {
      // No editor exists; canGetComponent returns false to match.
      return null;
   }

   /** Can we get a component? */
   public boolean canGetComponent()
   {
      return false;
   }

   /** Runs the validation. */
   public void runValidation(DataTypeConnectionProvider conn, Map<String, Object> variables) throws Exception
   {
   }

   /** Handles the change in editability. */
   protected void onChangeEditability()
   {
   }
}
