/* Stand-in for the host's script helper (written from this project's callers). */
package oracle.dbtools.raptor.scriptrunner.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;

/** Runs script text and returns what the run wrote ("Error ..." lines for failed statements). */
public final class ScriptUtils {

    private ScriptUtils() {
    }

    public static String runSqlReturnResult(String sql, Connection connection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScriptExecutor executor = new ScriptExecutor(sql, connection);
        executor.setOut(out);
        executor.run();
        return out.toString(StandardCharsets.UTF_8);
    }
}
