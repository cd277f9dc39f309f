/*
 * Contract for a code hook that checks a test outcome: it receives a connection provider and the
 * test's variables and reports a problem by throwing.
 */
package oracle.dbtools.unit_test.process_validation;

import java.util.Map;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.unit_test.codehook.ICodeHook;

public interface IValidation extends ICodeHook
{
   /** Runs the validation. */
	public void runValidation(DataTypeConnectionProvider conn, Map<String, Object> variables) throws Exception;
}
