/* Stand-in for the host's script runner: runs a script statement by statement (written from this project's callers). */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import oracle.jdbc.SqlText;

/**
 * Runs a script on a connection: a statement ends with ';' or with a line holding only '/'; blocks
 * and stored-code statements (BEGIN, DECLARE, CREATE PROCEDURE ...) end only with a '/' line. Blank
 * lines, '--' comment lines and client commands (PROMPT, SET ..., SPOOL, REM, EXIT ...) between
 * statements are skipped; WHENEVER SQLERROR EXIT/CONTINUE is followed. A failed statement sets
 * the context's error properties and is written to the output; the run stops there unless the
 * context says to continue. Uncommitted work is committed at the end, as a client does on exit.
 */
public class ScriptExecutor extends Thread {

    private static final Pattern BLOCK = Pattern.compile(
        "(BEGIN|DECLARE|CREATE\\s+(OR\\s+REPLACE\\s+)?((NON)?EDITIONABLE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE))\\b",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern COMMAND = Pattern.compile(
        "(PROMPT|REM|REMARK|SPOOL|EXIT|QUIT|SHOW|DEFINE|UNDEFINE|COLUMN|PAUSE|CLEAR|WHENEVER|SET(?!\\s+(ROLE|TRANSACTION"
            + "|CONSTRAINTS?)\\b))(\\s.*)?", Pattern.CASE_INSENSITIVE);

    private final URL url;
    private final String script;
    private final Connection connection;
    private ScriptRunnerContext context = new ScriptRunnerContext();
    private OutputStream out = OutputStream.nullOutputStream();
    private boolean continueOnError;

    public ScriptExecutor(URL url, Connection connection) {
        this.url = url;
        this.script = null;
        this.connection = connection;
    }

    /** A runner for script text. */
    public ScriptExecutor(String script, Connection connection) {
        this.url = null;
        this.script = script;
        this.connection = connection;
    }

    public void setScriptRunnerContext(ScriptRunnerContext context) {
        this.context = context;
    }

    public void setOut(OutputStream out) {
        this.out = out;
    }

    @Override
    public void run() {
        continueOnError = context.getSqlError() == ScriptRunnerContext.CONTINUE;
        try {
            String text = script;
            if (text == null) {
                try (InputStream in = url.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            for (String sql : statements(text)) {
                try (Statement s = connection.createStatement()) {
                    s.execute(sql);
                } catch (SQLException e) {
                    report("Error running: " + sql + "\nError report: " + e.getMessage());
                    if (!continueOnError) {
                        return;
                    }
                }
            }
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (IOException | SQLException e) {
            report("Error: " + e.getMessage());
        } finally {
            try {
                out.flush();
            } catch (IOException e) {
                // the output is only informative
            }
        }
    }

    private void report(String message) {
        context.putProperty(ScriptRunnerContext.ERROR, Boolean.TRUE);
        context.putProperty(ScriptRunnerContext.LAST_ERROR_MESSAGE, message);
        try {
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the output is only informative
        }
    }

    /** The statements of a script, in order (without their terminators). */
    private List<String> statements(String text) {
        List<String> result = new ArrayList<>();
        int n = text.length();
        int start = -1;
        boolean block = false;
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (i == 0 || text.charAt(i - 1) == '\n') {
                int eol = text.indexOf('\n', i) < 0 ? n : text.indexOf('\n', i);
                String line = text.substring(i, eol).trim();
                if (line.equals("/")) {
                    add(result, start < 0 ? "" : text.substring(start, i));
                    start = -1;
                    block = false;
                    i = eol + 1;
                    continue;
                }
                if (block || start < 0 && (line.isEmpty() || line.startsWith("--") || command(line))) {
                    i = eol + 1;
                    continue;
                }
            }
            if (start < 0) {
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                start = i;
                block = BLOCK.matcher(text).region(i, n).lookingAt();
            }
            int k = SqlText.skip(text, i);
            if (k > 0) {
                i += k;
                continue;
            }
            if (c == ';' && !block) {
                add(result, text.substring(start, i));
                start = -1;
            }
            i++;
        }
        add(result, start < 0 ? "" : text.substring(start));
        return result;
    }

    private static void add(List<String> statements, String sql) {
        if (!SqlText.stripComments(sql).trim().isEmpty()) {
            statements.add(sql.trim());
        }
    }

    /** A client command: skipped, except that WHENEVER SQLERROR sets what a failure does. */
    private boolean command(String line) {
        if (!COMMAND.matcher(line).matches()) {
            return false;
        }
        String upper = line.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (upper.startsWith("WHENEVER SQLERROR ")) {
            continueOnError = upper.startsWith("WHENEVER SQLERROR CONTINUE");
        }
        return true;
    }
}
