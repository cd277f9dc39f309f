/* Stand-in helper of the database stand-in: runs anonymous PL/SQL blocks on H2. */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An anonymous block: DECLARE of scalar variables and of local functions and procedures (forward
 * declarations, IN parameters), then statements: plain DML, calls (local subprograms, the DBMS_*
 * routines below, or H2 routines through CALL), assignments, nested blocks, IF / ELSIF / ELSE, LOOP
 * with EXIT [WHEN], FOR rec IN (query) LOOP, EXECUTE IMMEDIATE of a string, RETURN and NULL.
 * Expressions are evaluated by H2 (SELECT ... FROM DUAL) with variables, record fields and results
 * of local functions as parameters. Anything else (WHILE, cursors, exception handlers, ...) fails
 * as a database error. The block's changes are undone when one of its statements fails. Binds are
 * '?' in text order. A plain list of statements (one statement of the original database's SQL that
 * H2 needs several for) runs through the same class.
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
        routine("DBMS_UTILITY.NAME_RESOLVE", "IIOOOOOO",
            (c, a) -> System.arraycopy(StandInDatabase.nameResolve(c, str(a[0])), 0, a, 2, 6));
        // Both arguments are ignored; the database stores them as the session's module and action.
        routine("DBMS_APPLICATION_INFO.SET_MODULE", "II", (c, a) -> { });
        // There is no check that the code lies in -20000..-20999, which the database enforces, and
        // the optional third argument is ignored.
        routine("RAISE_APPLICATION_ERROR", "IIi", (c, a) -> {
            int code = -((Number) a[0]).intValue();
            throw new SQLException("ORA-" + code + ": " + a[1], "72000", code);
        });
    }

    private static void routine(String name, String modes, Routine routine) {
        MODES.put(name, modes);
        ROUTINES.put(name, routine);
    }

    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final String NAME = "[A-Za-z_][\\w$#]*";
    private static final Pattern DECLARATION = Pattern.compile("(" + NAME + ")\\s+(?:CONSTANT\\s+)?" + NAME
        + "(?:\\s*\\.\\s*" + NAME + ")*(?:%TYPE)?\\s*(?:\\([^)]*\\))?(?:\\s+NOT\\s+NULL)?\\s*(?:(?::=|\\bDEFAULT\\b)(.*))?",
        CI);
    private static final Pattern ASSIGNMENT = Pattern.compile("(\\?\\d+|" + NAME + ")\\s*:=(.*)", CI);
    private static final Pattern CALL = Pattern.compile("(" + NAME + "(?:\\s*\\.\\s*" + NAME + ")*)\\s*(?:\\((.*)\\))?", CI);
    private static final Pattern CALL_ESCAPE = Pattern.compile("\\{\\s*CALL\\s+(" + NAME + "(?:\\s*\\.\\s*" + NAME
        + ")*)\\s*(\\(.*\\))?\\s*}\\s*", CI);
    private static final Pattern BIND = Pattern.compile("\\?(\\d+)");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\?|CAST\\(\\? AS \\w+\\)");
    private static final Pattern SQL = Pattern.compile("(INSERT|UPDATE|DELETE|MERGE|COMMIT|ROLLBACK|SAVEPOINT|LOCK)\\b.*", CI);
    private static final Pattern KEYWORD = Pattern.compile("(IF|LOOP|FOR|WHILE|EXIT|CASE|BEGIN|DECLARE|END|RETURN"
        + "|RAISE|GOTO|OPEN|FETCH|CLOSE|EXECUTE|FORALL|SELECT|NULL)", CI);

    /**
     * One step: 'S' plain SQL, 'A' assignment (target := text), 'C' call (target = name, text = args),
     * 'B' nested block, 'I' IF (conditions and bodies, a null condition for ELSE), 'L' LOOP,
     * 'F' FOR target IN (text) LOOP, 'X' EXIT [WHEN text], 'E' EXECUTE IMMEDIATE text, 'R' RETURN [text].
     */
    private static final class Step {
        final char kind;
        final String target;
        final String text;
        final List<String> conditions = new ArrayList<>();
        final List<List<Step>> bodies = new ArrayList<>();
        Block block;

        Step(char kind, String target, String text) {
            this.kind = kind;
            this.target = target;
            this.text = text;
        }
    }

    /** A block: its variables (with their initial values as 'A' steps), local subprograms and statements. */
    private static final class Block {
        final List<String> variables = new ArrayList<>();
        final List<Step> declarations = new ArrayList<>();
        final Map<String, Unit> units = new HashMap<>();
        List<Step> body;
    }

    /** A local function or procedure; body is null while only its forward declaration has been read. */
    private static final class Unit {
        final String name;
        final List<String> parameters = new ArrayList<>();
        Block body;

        Unit(String name) {
            this.name = name;
        }
    }

    /** The variables of one running block, subprogram call or FOR loop, and the block's subprograms. */
    private static final class Scope {
        final Scope parent;
        final Map<String, Object> values = new HashMap<>();
        final Map<String, Unit> units;
        final Connection connection;
        final Object[] binds;

        Scope(Scope parent, Map<String, Unit> units, Connection connection, Object[] binds) {
            this.parent = parent;
            this.units = units;
            this.connection = connection;
            this.binds = binds;
        }

        Scope child(Map<String, Unit> childUnits) {
            return new Scope(this, childUnits, connection, binds);
        }

        /** The scope declaring the variable, or null. */
        Scope variable(String name) {
            Scope s = this;
            while (s != null && !s.values.containsKey(name)) {
                s = s.parent;
            }
            return s;
        }

        /** The scope declaring the subprogram, or null. */
        Scope unit(String name) {
            Scope s = this;
            while (s != null && !s.units.containsKey(name)) {
                s = s.parent;
            }
            return s;
        }
    }

    /** EXIT, ending the innermost loop. */
    private static final class Exit extends RuntimeException {
        Exit() {
            super(null, null, false, false);
        }
    }

    /** RETURN, ending the subprogram (or the block) with its value. */
    private static final class Return extends RuntimeException {
        final transient Object value;

        Return(Object value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    private final Block root;
    private final List<String> plain;
    private final int bindCount;
    /** The numbered text being parsed, and the parser's position in it. */
    private String text;
    private int pos;

    /** Parses a block; binds are the '?' in it. */
    PlsqlBlock(String block) throws SQLException {
        String stripped = SqlText.stripComments(block);
        StringBuilder numbered = new StringBuilder();
        int count = 0;
        for (int i = 0; i < stripped.length(); ) {
            int k = SqlText.skip(stripped, i);
            if (k > 0) {
                numbered.append(stripped, i, i + k);
                i += k;
                continue;
            }
            char c = stripped.charAt(i++);
            numbered.append(c);
            if (c == '?') {
                numbered.append(++count);
            }
        }
        bindCount = count;
        plain = null;
        text = numbered.toString();
        pos = 0;
        root = block(false);
        acceptChar('/');
        space();
        if (pos < text.length()) {
            throw unsupported(text.substring(pos));
        }
    }

    /** A plain list of statements without binds. */
    PlsqlBlock(List<String> statements) {
        bindCount = 0;
        plain = statements;
        root = null;
    }

    int getBindCount() {
        return bindCount;
    }

    /** The block calling a routine of this class that a JDBC call escape names ({ call NAME(...) }), or null. */
    static String routineCall(String sql) {
        Matcher m = CALL_ESCAPE.matcher(sql);
        if (!m.matches() || !MODES.containsKey(m.group(1).replaceAll("\\s", "").toUpperCase(Locale.ROOT))) {
            return null;
        }
        return "BEGIN " + m.group(1) + (m.group(2) == null ? "" : m.group(2)) + "; END;";
    }

    // ---- parsing ----

    private void space() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /** The next word, upper case ("" when none follows). */
    private String peek() {
        space();
        int j = pos;
        while (j < text.length() && SqlText.isIdentPart(text.charAt(j))) {
            j++;
        }
        return text.substring(pos, j).toUpperCase(Locale.ROOT);
    }

    /** Reads the next word (a label, name or type; "" when none follows). */
    private String word() {
        String word = peek();
        pos += word.length();
        return word;
    }

    private boolean accept(String word) {
        if (!peek().equals(word)) {
            return false;
        }
        pos += word.length();
        return true;
    }

    private void expect(String word) throws SQLException {
        if (!accept(word)) {
            throw unsupported(text.substring(pos));
        }
    }

    private boolean acceptChar(char c) {
        space();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectChar(char c) throws SQLException {
        if (!acceptChar(c)) {
            throw unsupported(text.substring(pos));
        }
    }

    /** The text up to the word stop (see end), trimmed; the position is left at the stop. */
    private String until(String stop) {
        int start = pos;
        pos = end(text, pos, stop);
        return text.substring(start, pos).trim();
    }

    /**
     * Where the word stop starts in s from index from on (where ';' does when stop is null, where the
     * ')' closing the group does when stop is ")"), outside literals and parentheses; s.length() if nowhere.
     */
    private static int end(String s, int from, String stop) {
        int depth = 0;
        int i = from;
        while (i < s.length()) {
            int k = SqlText.skip(s, i);
            if (k > 0) {
                i += k;
                continue;
            }
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (depth-- == 0 && ")".equals(stop)) {
                    break;
                }
            } else if (depth == 0 && stop == null && c == ';') {
                break;
            } else if (depth == 0 && stop != null && s.regionMatches(true, i, stop, 0, stop.length())
                    && (i == 0 || !SqlText.isIdentPart(s.charAt(i - 1)))
                    && (i + stop.length() == s.length() || !SqlText.isIdentPart(s.charAt(i + stop.length())))) {
                break;
            }
            i++;
        }
        return i;
    }

    /** [DECLARE] declarations BEGIN statements END [name]; the ';' is optional only for the outer block. */
    private Block block(boolean nested) throws SQLException {
        Block b = new Block();
        accept("DECLARE");
        while (!peek().equals("BEGIN")) {
            if (peek().equals("FUNCTION") || peek().equals("PROCEDURE")) {
                unit(b);
                continue;
            }
            String declaration = until(null);
            expectChar(';');
            Matcher d = DECLARATION.matcher(declaration);
            if (!d.matches()) {
                throw unsupported(declaration);
            }
            b.variables.add(d.group(1).toUpperCase(Locale.ROOT));
            // The declared type, size and NOT NULL are dropped. A value keeps its own type and
            // length, where PL/SQL converts it on assignment and raises ORA-06502 when it does not
            // fit. A NOT NULL variable may start as NULL, which the database refuses at compile
            // time.
            b.declarations.add(new Step('A', d.group(1), d.group(2) == null ? "NULL" : d.group(2)));
        }
        expect("BEGIN");
        b.body = statements();
        expect("END");
        word();
        if (nested) {
            expectChar(';');
        } else {
            acceptChar(';');
        }
        return b;
    }

    /** FUNCTION|PROCEDURE name [(parameters)] [RETURN type] then ';' (forward declaration) or IS|AS block. */
    private void unit(Block b) throws SQLException {
        boolean function = accept("FUNCTION") || !accept("PROCEDURE");
        String name = word();
        Unit unit = b.units.computeIfAbsent(name, Unit::new);
        unit.parameters.clear();
        if (acceptChar('(')) {
            for (String parameter : SqlText.split(until(")"), ',')) {
                // Only the parameter name is kept, and the mode, type and DEFAULT are dropped. So
                // OUT parameters hand nothing back and every argument must be passed, unlike
                // PL/SQL.
                unit.parameters.add(parameter.split("\\s+")[0].toUpperCase(Locale.ROOT));
            }
            expectChar(')');
        }
        if (function) {
            expect("RETURN");
            do {
                word();
            } while (acceptChar('.') || acceptChar('%'));
        }
        if (!acceptChar(';')) {
            if (!accept("IS")) {
                expect("AS");
            }
            unit.body = block(true);
        }
    }

    /** Statements up to END, ELSIF, ELSE or EXCEPTION. */
    private List<Step> statements() throws SQLException {
        List<Step> steps = new ArrayList<>();
        while (true) {
            String word = peek();
            if (word.matches("END|ELSIF|ELSE|EXCEPTION") || pos >= text.length()) {
                // An EXCEPTION section fails the whole block here; the database would run its
                // handlers.
                if (word.equals("EXCEPTION") || pos >= text.length()) {
                    throw unsupported(text.substring(pos));
                }
                return steps;
            }
            steps.add(statement(word));
        }
    }

    private Step statement(String word) throws SQLException {
        Step step;
        switch (word) {
            case "BEGIN":
            case "DECLARE":
                step = new Step('B', null, null);
                step.block = block(true);
                return step;
            case "IF":
                step = new Step('I', null, null);
                accept("IF");
                do {
                    step.conditions.add(until("THEN"));
                    expect("THEN");
                    step.bodies.add(statements());
                } while (accept("ELSIF"));
                if (accept("ELSE")) {
                    step.conditions.add(null);
                    step.bodies.add(statements());
                }
                expect("END");
                expect("IF");
                expectChar(';');
                return step;
            case "LOOP":
                accept("LOOP");
                return loop(new Step('L', null, null));
            case "FOR":
                accept("FOR");
                String record = word();
                expect("IN");
                expectChar('(');
                step = new Step('F', record, until(")"));
                expectChar(')');
                expect("LOOP");
                return loop(step);
            case "EXIT":
                accept("EXIT");
                step = new Step('X', null, accept("WHEN") ? until(null) : null);
                expectChar(';');
                return step;
            case "EXECUTE":
                accept("EXECUTE");
                expect("IMMEDIATE");
                // The rest of the statement up to ';' is taken as the string expression. USING and
                // INTO clauses, which PL/SQL accepts, end up in that expression and fail.
                step = new Step('E', null, until(null));
                expectChar(';');
                return step;
            case "RETURN":
                accept("RETURN");
                String value = until(null);
                expectChar(';');
                return new Step('R', null, value.isEmpty() ? null : value);
            default:
                String statement = until(null);
                expectChar(';');
                return parse(statement);
        }
    }

    /** The body of a loop, up to END LOOP [label];. */
    private Step loop(Step step) throws SQLException {
        step.bodies.add(statements());
        expect("END");
        expect("LOOP");
        word();
        expectChar(';');
        return step;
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
        // WHILE, CASE, OPEN, FETCH and the other listed keywords are not read as calls, so these
        // PL/SQL statements fail here.
        if ((m = CALL.matcher(statement)).matches() && !KEYWORD.matcher(m.group(1)).matches()) {
            return new Step('C', m.group(1).replaceAll("\\s", "").toUpperCase(Locale.ROOT), m.group(2));
        }
        throw unsupported(statement);
    }

    private static SQLException unsupported(String text) {
        return new SQLSyntaxErrorException("PLS-00103: the stand-in database does not run this part of the block: "
            + text.trim().replaceAll("\\?\\d+", "?"), "42000", 6550);
    }

    // ---- running ----

    /** Runs the block with the IN values in[1..n]; returns the values assigned to binds (same indexes). */
    Object[] run(Connection c, Object[] in) throws SQLException {
        Object[] binds = new Object[bindCount + 1];
        if (in != null) {
            System.arraycopy(in, 0, binds, 0, Math.min(in.length, binds.length));
        }
        boolean autoCommit = c.getAutoCommit();
        Savepoint savepoint = null;
        try {
            if (autoCommit) {
                c.setAutoCommit(false);
            } else {
                savepoint = c.setSavepoint();
            }
            if (plain != null) {
                for (String statement : plain) {
                    try (java.sql.Statement s = c.createStatement()) {
                        s.execute(statement);
                    }
                }
            } else {
                try {
                    runBlock(root, new Scope(null, new HashMap<>(), c, binds));
                } catch (Return r) {
                    // RETURN ends the outer block
                }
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
            // This is found only when the EXIT runs, after earlier statements ran and were undone;
            // the database rejects such a block before running any of it.
            if (e instanceof Exit) {
                throw new SQLException("PLS-00376: illegal EXIT statement; it must appear inside a loop", "42000", 6550);
            }
            throw e;
        } finally {
            if (autoCommit) {
                c.setAutoCommit(true);
            }
        }
        return binds;
    }

    private void runBlock(Block block, Scope parent) throws SQLException {
        Scope scope = parent.child(block.units);
        for (String variable : block.variables) {
            scope.values.put(variable, null);
        }
        runSteps(block.declarations, scope);
        runSteps(block.body, scope);
    }

    private void runSteps(List<Step> steps, Scope scope) throws SQLException {
        for (Step step : steps) {
            execute(step, scope);
        }
    }

    private void execute(Step step, Scope scope) throws SQLException {
        Connection c = scope.connection;
        switch (step.kind) {
            case 'S':
                if (step.text != null) {
                    List<Object> params = new ArrayList<>();
                    try (PreparedStatement ps = prepare(c, substitute(step.text, scope, params, false))) {
                        bind(ps, params);
                        ps.execute();
                    }
                }
                break;
            case 'A':
                assign(step.target, evaluate(step.text, scope), scope);
                break;
            case 'C':
                call(step, scope);
                break;
            case 'B':
                runBlock(step.block, scope);
                break;
            case 'I':
                for (int i = 0; i < step.conditions.size(); i++) {
                    if (step.conditions.get(i) == null || isTrue(step.conditions.get(i), scope)) {
                        runSteps(step.bodies.get(i), scope);
                        break;
                    }
                }
                break;
            case 'L':
                try {
                    while (true) {
                        runSteps(step.bodies.get(0), scope);
                    }
                } catch (Exit e) {
                    break;
                }
            case 'F':
                List<Map<String, Object>> rows = query(step.text, scope);
                Scope loop = scope.child(new HashMap<>());
                try {
                    for (Map<String, Object> row : rows) {
                        loop.values.put(step.target.toUpperCase(Locale.ROOT), row);
                        runSteps(step.bodies.get(0), loop);
                    }
                } catch (Exit e) {
                    break;
                }
                break;
            case 'X':
                if (step.text == null || isTrue(step.text, scope)) {
                    throw new Exit();
                }
                break;
            case 'E':
                String sql = str(evaluate(step.text, scope));
                (SqlText.isBlock(sql) ? new PlsqlBlock(sql)
                    : new PlsqlBlock(SqlText.translate(sql, StandInDatabase.DICTIONARY))).run(c, null);
                break;
            default:
                throw new Return(step.text == null ? null : evaluate(step.text, scope));
        }
    }

    /** A local subprogram, a routine of this class, or an H2 routine through CALL. */
    private void call(Step step, Scope scope) throws SQLException {
        List<String> args = step.text == null ? new ArrayList<>() : SqlText.split(step.text, ',');
        if (scope.unit(step.target) != null) {
            callUnit(step.target, args, scope);
            return;
        }
        String modes = MODES.get(step.target);
        if (modes == null) {
            List<Object> params = new ArrayList<>();
            String sql = "CALL " + step.target + "(" + substitute(String.join(", ", args), scope, params, false) + ")";
            try (PreparedStatement ps = prepare(scope.connection, sql)) {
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
                values[i] = evaluate(args.get(i), scope);
            }
        }
        ROUTINES.get(step.target).call(scope.connection, values);
        for (int i = 0; i < args.size(); i++) {
            if (Character.toUpperCase(modes.charAt(i)) == 'O') {
                assign(args.get(i), values[i], scope);
            }
        }
    }

    /** Calls a local subprogram with its IN arguments; returns what it RETURNs. */
    private Object callUnit(String name, List<String> args, Scope scope) throws SQLException {
        Scope owner = scope.unit(name);
        Unit unit = owner.units.get(name);
        // This is checked only at the call; the database rejects the block at compile time even if
        // the subprogram is never called.
        if (unit.body == null) {
            throw new SQLException("PLS-00328: a subprogram body must be defined for the forward declaration of "
                + unit.name, "42000", 6550);
        }
        if (args.size() != unit.parameters.size()) {
            throw new SQLException("PLS-00306: wrong number or types of arguments in call to " + unit.name,
                "42000", 6550);
        }
        Scope call = owner.child(new HashMap<>());
        for (int i = 0; i < args.size(); i++) {
            call.values.put(unit.parameters.get(i), evaluate(args.get(i), scope));
        }
        try {
            runBlock(unit.body, call);
        } catch (Return r) {
            return r.value;
        }
        return null;
    }

    private void assign(String target, Object value, Scope scope) throws SQLException {
        String name = target.trim().toUpperCase(Locale.ROOT);
        Matcher m = BIND.matcher(name);
        Scope holder = scope.variable(name);
        if (m.matches()) {
            scope.binds[Integer.parseInt(m.group(1))] = value;
        } else if (holder != null) {
            holder.values.put(name, value);
        } else {
            // Undeclared names are found only when the assignment runs; the database rejects the
            // block at compile time.
            throw new SQLException("PLS-00201: identifier '" + target.trim() + "' must be declared", "42000", 6550);
        }
    }

    private boolean isTrue(String condition, Scope scope) throws SQLException {
        return Boolean.TRUE.equals(evaluate(condition, scope));
    }

    /** The value of an expression: a bind, a variable, a local function's result, or what H2 selects from DUAL. */
    private Object evaluate(String expression, Scope scope) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = substitute(expression.trim(), scope, params, true);
        if (params.size() == 1 && PLACEHOLDER.matcher(sql).matches()) {
            return params.get(0);
        }
        try (PreparedStatement ps = prepare(scope.connection, "SELECT " + sql + " FROM DUAL")) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getObject(1);
            }
        }
    }

    /** The rows of a query (column name to value), read before a FOR loop runs its body. */
    private List<Map<String, Object>> query(String sql, Scope scope) throws SQLException {
        List<Object> params = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(scope.connection, substitute(sql, scope, params, false))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Writes binds, variables, record fields (rec.column) and calls of local functions as '?' and
     * collects their values; typed writes numbers and booleans as casts, so that H2 keeps their type
     * in an expression.
     */
    private String substitute(String text, Scope scope, List<Object> params, boolean typed) throws SQLException {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int k = SqlText.skip(text, i);
            char c = text.charAt(i);
            Object value;
            if (k > 0) {
                out.append(text, i, i + k);
                i += k;
                continue;
            } else if (c == '?') {
                int j = i + 1;
                while (j < text.length() && Character.isDigit(text.charAt(j))) {
                    j++;
                }
                value = scope.binds[Integer.parseInt(text.substring(i + 1, j))];
                i = j;
            } else if (Character.isLetter(c) && (i == 0 || !SqlText.isIdentPart(text.charAt(i - 1)))) {
                int j = i;
                while (j < text.length() && SqlText.isIdentPart(text.charAt(j))) {
                    j++;
                }
                String word = text.substring(i, j).toUpperCase(Locale.ROOT);
                boolean afterDot = i > 0 && text.charAt(i - 1) == '.';
                boolean beforeDot = j < text.length() && text.charAt(j) == '.';
                Scope holder = afterDot ? null : scope.variable(word);
                if (holder != null && beforeDot && holder.values.get(word) instanceof Map) {
                    int end = j + 1;
                    while (end < text.length() && SqlText.isIdentPart(text.charAt(end))) {
                        end++;
                    }
                    value = ((Map<?, ?>) holder.values.get(word)).get(text.substring(j + 1, end).toUpperCase(Locale.ROOT));
                    i = end;
                } else if (holder != null && !beforeDot) {
                    value = holder.values.get(word);
                    i = j;
                } else if (!afterDot && !beforeDot && scope.unit(word) != null) {
                    int end = j;
                    while (end < text.length() && Character.isWhitespace(text.charAt(end))) {
                        end++;
                    }
                    List<String> args = new ArrayList<>();
                    if (end < text.length() && text.charAt(end) == '(') {
                        int close = end(text, end + 1, ")");
                        args = SqlText.split(text.substring(end + 1, close), ',');
                        end = close + 1;
                    } else {
                        end = j;
                    }
                    value = callUnit(word, args, scope);
                    i = end;
                } else {
                    out.append(text, i, j);
                    i = j;
                    continue;
                }
            } else {
                out.append(c);
                i++;
                continue;
            }
            params.add(value);
            out.append(!typed ? "?" : value instanceof Number ? "CAST(? AS DECFLOAT)"
                : value instanceof Boolean ? "CAST(? AS BOOLEAN)" : "?");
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
