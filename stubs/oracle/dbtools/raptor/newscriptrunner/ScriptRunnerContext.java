/* Stand-in for the host's script-run settings and results (written from this project's callers). */
package oracle.dbtools.raptor.newscriptrunner;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings of a script run and what it reports: property "sqldev.error" (Boolean, always set) and
 * "sqldev.last.err.message" (the last error's message).
 */
public class ScriptRunnerContext {

    public static final String ERROR = "sqldev.error";
    public static final String LAST_ERROR_MESSAGE = "sqldev.last.err.message";

    /** setSqlError code that goes on after a failed statement; any other code stops the run. */
    public static final int CONTINUE = 1;

    private final Map<String, Object> properties = new HashMap<>();
    private int sqlError = CONTINUE;

    public ScriptRunnerContext() {
        properties.put(ERROR, Boolean.FALSE);
    }

    public void setTopLevel(boolean topLevel) {
    }

    /** The script being run. */
    public void setLastUrl(URL url) {
    }

    public void setSqlError(int code) {
        this.sqlError = code;
    }

    public int getSqlError() {
        return sqlError;
    }

    /** What to do on an operating-system error (no such errors arise here). */
    public void setOsError(int code) {
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }
}
