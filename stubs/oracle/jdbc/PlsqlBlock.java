/* Stand-in helper of the database stand-in: runs straight-line anonymous PL/SQL blocks on H2. */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An anonymous block in its straight-line form: an optional DECLARE of scalar variables, then
 * statements that are plain DML, calls (the DBMS_* routines below, or H2 routines through CALL), or
 * assignments between binds, variables and expressions, run in order. Anything else (loops, IF,
 * EXECUTE IMMEDIATE, cursors, nested blocks, exception handlers, ...) fails as a database error.
 * The block's changes are undone when one of its statements fails. Binds are '?' in text order.
 * A plain list of statements (one statement of the original database's SQL that H2 needs several
 * for) runs through the same class.
 */
final class PlsqlBlock {

    /** A routine taking OUT arguments; modes holds 'I'/'O' per argument, lower case when optional. */
    private interface Routine {
        void call(Connection c, Object[] args) throws SQLException;
    }

    private static final Map<String, String> MODES = new HashMap<>();
    private static final Map<String, Routine> ROUTINES = new HashMap<>();

    static {
        routine("DBMS_LOCK.ALLOCATE_UNIQUE", "IOi", (c, a) -> a[1] = StandInDatabase.allocateUnique(c, str(a[0])));
        routine("DBMS_UTILITY.CANONICALIZE", "IOI",
            (c, a) -> a[1] = StandInDatabase.canonicalize(str(a[0]), ((Number) a[2]).intValue()));
        routine("DBMS_APPLICATION_INFO.SET_MODULE", "II", (c, a) -> { });
    }

    private static void routine(String name, String modes, Routine routine) {
        MODES.put(name, modes);
        ROUTINES.put(name, routine);
    }

    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String NAME = "[A-Za-z_][\\w$#]*";
    private static final Pattern BLOCK = Pattern.compile("\\s*(?:DECLARE\\b(.*?))?\\bBEGIN\\b(.*)\\bEND\\b\\s*;?\\s*/?\\s*", CI);
    private static final Pattern DECLARATION = Pattern.compile("(" + NAME + ")\\s+(?:CONSTANT\\s+)?"
        + "(NUMBER|INTEGER|INT|PLS_INTEGER|BINARY_INTEGER|FLOAT|VARCHAR2|VARCHAR|NVARCHAR2|CHAR|DATE|TIMESTAMP"
        + "|CLOB|BLOB|BOOLEAN|RAW)\\s*(?:\\([^)]*\\))?(?:\\s+NOT\\s+NULL)?\\s*(?:(?::=|\\bDEFAULT\\b)(.*))?", CI);
    private static final Pattern ASSIGNMENT = Pattern.compile("(\\?\\d+|" + NAME + ")\\s*:=(.*)", CI);
    private static final Pattern CALL = Pattern.compile("(" + NAME + "(?:\\s*\\.\\s*" + NAME + ")*)\\s*(?:\\((.*)\\))?", CI);
    private static final Pattern BIND = Pattern.compile("\\?(\\d+)");
    private static final Pattern SQL = Pattern.compile("(INSERT|UPDATE|DELETE|MERGE|COMMIT|ROLLBACK|SAVEPOINT|LOCK)\\b.*", CI);
    private static final Pattern KEYWORD = Pattern.compile("(IF|LOOP|FOR|WHILE|EXIT|CASE|BEGIN|DECLARE|END|RETURN"
        + "|RAISE|GOTO|OPEN|FETCH|CLOSE|EXECUTE|FORALL|SELECT|NULL)", CI);

    /** One step: kind 'S' plain SQL, 'A' assignment (target := text), 'C' call (target = name, text = args). */
    private static final class Step {
        final char kind;
        final String target;
        final String text;

        Step(char kind, String target, String text) {
            this.kind = kind;
            this.target = target;
            this.text = text;
        }
    }

    private final List<Step> steps = new ArrayList<>();
    private final List<String> variables = new ArrayList<>();
    private final int bindCount;
    private final boolean plain;

    /** Parses a block; binds are the '?' in it. */
    PlsqlBlock(String block) throws SQLException {
        String text = SqlText.stripComments(block);
        StringBuilder numbered = new StringBuilder();
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int k = SqlText.skip(text, i);
            if (k > 0) {
                numbered.append(text, i, i + k);
                i += k;
                continue;
            }
            char c = text.charAt(i++);
            numbered.append(c);
            if (c == '?') {
                numbered.append(++count);
            }
        }
        bindCount = count;
        plain = false;
        Matcher m = BLOCK.matcher(numbered);
        if (!m.matches()) {
            throw unsupported(block);
        }
        if (m.group(1) != null) {
            for (String declaration : SqlText.split(m.group(1), ';')) {
                Matcher d = DECLARATION.matcher(declaration);
                if (!d.matches()) {
                    throw unsupported(declaration);
                }
                variables.add(d.group(1).toUpperCase(Locale.ROOT));
                steps.add(new Step('A', d.group(1), d.group(3) == null ? "NULL" : d.group(3)));
            }
        }
        for (String statement : SqlText.split(m.group(2), ';')) {
            steps.add(parse(statement));
        }
    }

    /** A plain list of statements without binds. */
    PlsqlBlock(List<String> statements) {
        bindCount = 0;
        plain = true;
        for (String statement : statements) {
            steps.add(new Step('S', null, statement));
        }
    }

    int getBindCount() {
        return bindCount;
    }

    private Step parse(String statement) throws SQLException {
        Matcher m;
        if ((m = ASSIGNMENT.matcher(statement)).matches()) {
            return new Step('A', m.group(1), m.group(2));
        }
        if (SQL.matcher(statement).matches()) {
            return new Step('S', null, statement);
        }
        if (statement.equalsIgnoreCase("NULL")) {
            return new Step('S', null, null);
        }
        if ((m = CALL.matcher(statement)).matches() && !KEYWORD.matcher(m.group(1)).matches()) {
            return new Step('C', m.group(1).replaceAll("\\s", "").toUpperCase(Locale.ROOT), m.group(2));
        }
        throw unsupported(statement);
    }

    private static SQLException unsupported(String text) {
        return new SQLSyntaxErrorException("PLS-00103: the stand-in database runs only straight-line blocks; "
            + "not supported: " + text.trim().replaceAll("\\?\\d+", "?"), "42000", 6550);
    }

    /** Runs the block with the IN values in[1..n]; returns the values assigned to binds (same indexes). */
    Object[] run(Connection c, Object[] in) throws SQLException {
        Object[] binds = new Object[bindCount + 1];
        if (in != null) {
            System.arraycopy(in, 0, binds, 0, Math.min(in.length, binds.length));
        }
        Map<String, Object> vars = new HashMap<>();
        boolean autoCommit = c.getAutoCommit();
        Savepoint savepoint = null;
        try {
            if (autoCommit) {
                c.setAutoCommit(false);
            } else {
                savepoint = c.setSavepoint();
            }
            for (Step step : steps) {
                execute(c, step, binds, vars);
            }
            if (autoCommit) {
                c.commit();
            }
        } catch (SQLException | RuntimeException e) {
            try {
                if (autoCommit) {
                    c.rollback();
                } else {
                    c.rollback(savepoint);
                }
            } catch (SQLException ignored) {
                // a COMMIT or ROLLBACK inside the block ended the savepoint
            }
            throw e;
        } finally {
            if (autoCommit) {
                c.setAutoCommit(true);
            }
        }
        return binds;
    }

    private void execute(Connection c, Step step, Object[] binds, Map<String, Object> vars) throws SQLException {
        if (step.kind == 'S' && plain) {
            try (java.sql.Statement s = c.createStatement()) {
                s.execute(step.text);
            }
        } else if (step.kind == 'S') {
            if (step.text != null) {
                List<Object> params = new ArrayList<>();
                try (PreparedStatement ps = prepare(c, substitute(step.text, binds, vars, params))) {
                    bind(ps, params);
                    ps.execute();
                }
            }
        } else if (step.kind == 'A') {
            assign(step.target, evaluate(c, step.text, binds, vars), binds, vars);
        } else {
            List<String> args = step.text == null ? new ArrayList<>() : SqlText.split(step.text, ',');
            String modes = MODES.get(step.target);
            if (modes == null) {
                List<Object> params = new ArrayList<>();
                String sql = "CALL " + step.target + "(" + substitute(String.join(", ", args), binds, vars, params) + ")";
                try (PreparedStatement ps = prepare(c, sql)) {
                    bind(ps, params);
                    ps.execute();
                }
                return;
            }
            int required = modes.replaceAll("[a-z]", "").length();
            if (args.size() < required || args.size() > modes.length()) {
                throw new SQLException("PLS-00306: wrong number or types of arguments in call to " + step.target,
                    "42000", 6550);
            }
            Object[] values = new Object[modes.length()];
            for (int i = 0; i < args.size(); i++) {
                if (Character.toUpperCase(modes.charAt(i)) == 'I') {
                    values[i] = evaluate(c, args.get(i), binds, vars);
                }
            }
            ROUTINES.get(step.target).call(c, values);
            for (int i = 0; i < args.size(); i++) {
                if (Character.toUpperCase(modes.charAt(i)) == 'O') {
                    assign(args.get(i), values[i], binds, vars);
                }
            }
        }
    }

    private void assign(String target, Object value, Object[] binds, Map<String, Object> vars) throws SQLException {
        Matcher m = BIND.matcher(target.trim());
        if (m.matches()) {
            binds[Integer.parseInt(m.group(1))] = value;
        } else if (variables.contains(target.trim().toUpperCase(Locale.ROOT))) {
            vars.put(target.trim().toUpperCase(Locale.ROOT), value);
        } else {
            throw new SQLException("PLS-00201: identifier '" + target.trim() + "' must be declared", "42000", 6550);
        }
    }

    /** The value of an expression: a bind, a variable, or anything H2 can select from DUAL. */
    private Object evaluate(Connection c, String expression, Object[] binds, Map<String, Object> vars)
            throws SQLException {
        String e = expression.trim();
        Matcher m = BIND.matcher(e);
        if (m.matches()) {
            return binds[Integer.parseInt(m.group(1))];
        }
        if (variables.contains(e.toUpperCase(Locale.ROOT))) {
            return vars.get(e.toUpperCase(Locale.ROOT));
        }
        List<Object> params = new ArrayList<>();
        try (PreparedStatement ps = prepare(c, "SELECT " + substitute(e, binds, vars, params) + " FROM DUAL")) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getObject(1);
            }
        }
    }

    /** Writes binds and (unqualified) variables as '?' and collects their values. */
    private String substitute(String text, Object[] binds, Map<String, Object> vars, List<Object> params) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int k = SqlText.skip(text, i);
            char c = text.charAt(i);
            if (k > 0) {
                out.append(text, i, i + k);
                i += k;
            } else if (c == '?') {
                int j = i + 1;
                while (j < text.length() && Character.isDigit(text.charAt(j))) {
                    j++;
                }
                params.add(binds[Integer.parseInt(text.substring(i + 1, j))]);
                out.append('?');
                i = j;
            } else if (Character.isLetter(c) && (i == 0 || !SqlText.isIdentPart(text.charAt(i - 1)))) {
                int j = i;
                while (j < text.length() && SqlText.isIdentPart(text.charAt(j))) {
                    j++;
                }
                String word = text.substring(i, j);
                boolean qualified = (i > 0 && text.charAt(i - 1) == '.') || (j < text.length() && text.charAt(j) == '.');
                if (!qualified && variables.contains(word.toUpperCase(Locale.ROOT))) {
                    params.add(vars.get(word.toUpperCase(Locale.ROOT)));
                    out.append('?');
                } else {
                    out.append(word);
                }
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Prepares on H2; binds whose type H2 cannot tell are cast to text (the original database takes them). */
    private static PreparedStatement prepare(Connection c, String sql) throws SQLException {
        try {
            return c.prepareStatement(sql);
        } catch (SQLException e) {
            if (e.getErrorCode() != Wrappers.UNKNOWN_DATA_TYPE) {
                throw e;
            }
            return c.prepareStatement(SqlText.castBinds(sql));
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof java.sql.Clob && !(value instanceof oracle.sql.CLOB)) {
                ps.setClob(i + 1, (java.sql.Clob) value);
            } else {
                ps.setObject(i + 1, value instanceof oracle.sql.CLOB ? value.toString() : value);
            }
        }
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
