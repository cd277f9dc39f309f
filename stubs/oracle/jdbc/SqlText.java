/* Stand-in helper of the database stand-in: lexical work on SQL text (binds, splitting, the original database's syntax that H2 lacks). */
package oracle.jdbc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Quote- and comment-aware helpers over SQL text. */
public final class SqlText {

    private SqlText() {
    }

    /** A statement with every bind written '?', and the bind names in order (null for a plain '?'). */
    public static final class Binds {
        public final String sql;
        public final List<String> names;

        Binds(String sql, List<String> names) {
            this.sql = sql;
            this.names = names;
        }

        /** 1-based positions of the named bind (case-insensitive). */
        public List<Integer> positions(String name) {
            List<Integer> result = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                if (name != null && name.equalsIgnoreCase(names.get(i))) {
                    result.add(i + 1);
                }
            }
            return result;
        }
    }

    /** Length of the string literal, quoted identifier or comment starting at i; 0 if none does. */
    public static int skip(String s, int i) {
        int n = s.length();
        char c = s.charAt(i);
        char d = i + 1 < n ? s.charAt(i + 1) : 0;
        int end;
        if (c == '\'') {
            end = i + 1;
            while (end < n) {
                if (s.charAt(end) == '\'') {
                    if (end + 1 < n && s.charAt(end + 1) == '\'') {
                        end += 2;
                        continue;
                    }
                    return end + 1 - i;
                }
                end++;
            }
            // An unclosed literal runs to the end of the text here and no error is raised. The
            // Oracle database rejects such text because the quoted string is not properly
            // terminated.
            return n - i;
        } else if (c == '"') {
            end = s.indexOf('"', i + 1);
            return (end < 0 ? n : end + 1) - i;
        } else if (c == '-' && d == '-') {
            end = s.indexOf('\n', i);
            return (end < 0 ? n : end) - i;
        } else if (c == '/' && d == '*') {
            end = s.indexOf("*/", i + 2);
            return (end < 0 ? n : end + 2) - i;
        }
        return 0;
    }

    static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** Replaces every :NAME bind by '?' and records the names. */
    public static Binds positional(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        List<String> names = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            int k = skip(sql, i);
            if (k > 0) {
                out.append(sql, i, i + k);
                i += k;
                continue;
            }
            char c = sql.charAt(i);
            if (c == '?') {
                names.add(null);
            } else if (c == ':' && i + 1 < n && isIdentPart(sql.charAt(i + 1))
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int j = i + 1;
                while (j < n && isIdentPart(sql.charAt(j))) {
                    j++;
                }
                names.add(sql.substring(i + 1, j).toUpperCase(Locale.ROOT));
                out.append('?');
                i = j;
                continue;
            }
            out.append(c);
            i++;
        }
        return new Binds(out.toString(), names);
    }

    /** Writes every '?' bind as CAST(? AS VARCHAR). */
    static String castBinds(String sql) {
        StringBuilder out = new StringBuilder(sql.length() + 32);
        int i = 0;
        while (i < sql.length()) {
            int k = skip(sql, i);
            if (k > 0) {
                out.append(sql, i, i + k);
                i += k;
            } else {
                char c = sql.charAt(i++);
                out.append(c == '?' ? "CAST(? AS VARCHAR)" : String.valueOf(c));
            }
        }
        return out.toString();
    }

    /** Replaces comments by a blank. */
    public static String stripComments(String s) {
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            int k = skip(s, i);
            char c = s.charAt(i);
            if (k > 0 && (c == '-' || c == '/')) {
                out.append(' ');
            } else if (k > 0) {
                out.append(s, i, i + k);
            } else {
                out.append(c);
                k = 1;
            }
            i += k;
        }
        return out.toString();
    }

    /** Splits on sep outside literals, comments and parentheses; parts are trimmed, empty ones dropped. */
    static List<String> split(String s, char sep) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        int i = 0;
        while (i < s.length()) {
            int k = skip(s, i);
            if (k > 0) {
                i += k;
                continue;
            }
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == sep && depth == 0) {
                add(parts, s.substring(start, i));
                start = i + 1;
            }
            i++;
        }
        add(parts, s.substring(start));
        return parts;
    }

    private static void add(List<String> parts, String part) {
        if (!part.trim().isEmpty()) {
            parts.add(part.trim());
        }
    }

    /** True when the text is an anonymous block (DECLARE ... or BEGIN ...). */
    static boolean isBlock(String sql) {
        String t = stripComments(sql).trim().toUpperCase(Locale.ROOT);
        return t.matches("(?s)(DECLARE|BEGIN)\\b.*");
    }

    private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern CREATE_USER =
        Pattern.compile("CREATE\\s+USER\\s+(\"[^\"]+\"|[\\w$#]+)\\s+IDENTIFIED\\s+BY\\s+(\"[^\"]*\"|[^\\s;]+).*", CI);
    private static final Pattern DROP_USER = Pattern.compile("DROP\\s+USER\\s+(\"[^\"]+\"|[\\w$#]+)(\\s+CASCADE)?", CI);
    private static final Pattern DROP_ROLE = Pattern.compile("DROP\\s+ROLE\\s+(\"[^\"]+\"|[\\w$#]+)", CI);
    private static final Pattern GRANT = Pattern.compile(
        "(GRANT|REVOKE)\\s+(.+?)(?:\\s+ON\\s+(\\S+))?\\s+(TO|FROM)\\s+(.+?)(\\s+WITH\\s+(?:ADMIN|GRANT)\\s+OPTION)?", CI);
    private static final Pattern CREATE_PUBLIC_SYNONYM =
        Pattern.compile("CREATE\\s+(?:OR\\s+REPLACE\\s+)?PUBLIC\\s+SYNONYM\\s+(\\S+)\\s+FOR\\s+(\\S+)", CI);
    private static final Pattern DROP_PUBLIC_SYNONYM = Pattern.compile("DROP\\s+PUBLIC\\s+SYNONYM\\s+(\\S+)(\\s+FORCE)?", CI);
    /**
     * SET ROLE and ALTER SESSION produce no statements here. In the Oracle database they change
     * the session's enabled roles or settings.
     */
    private static final Pattern NO_OP = Pattern.compile("(SET\\s+ROLE|ALTER\\s+SESSION)\\b.*", CI);
    private static final Pattern PURGE = Pattern.compile("(DROP\\s+TABLE\\s.*?)\\s+PURGE", CI);
    private static final Pattern CREATE_FUNCTION = Pattern.compile("CREATE\\s+(OR\\s+REPLACE\\s+)?FUNCTION\\s+"
        + "((?:\"?[\\w$#]+\"?\\s*\\.\\s*)?\"?[\\w$#]+\"?)\\s*(?:\\((.*?)\\))?\\s*RETURN\\s+(\\w+)\\s+(?:IS|AS)\\s+BEGIN\\s+"
        + "RETURN\\s+(.*?);\\s*END\\b[^;]*;?\\s*/?", CI);
    private static final Pattern PARAMETER = Pattern.compile("(\"?[\\w$#]+\"?)\\s+(?:IN\\s+)?(\\w+)\\s*(?:\\([^)]*\\))?", CI);
    private static final Pattern DROP_FUNCTION = Pattern.compile("DROP\\s+FUNCTION\\s+(\\S+)", CI);
    private static final Pattern OUTER_JOIN = Pattern.compile(
        "(SELECT\\s.*?\\sFROM\\s+)([^()]*?)(\\s+WHERE\\s+)(.*?)(\\s+(?:ORDER|GROUP)\\s+BY\\s.*)?", CI);
    private static final Pattern OUTER_CONDITION = Pattern.compile("(?:([\\w$#]+)\\.([\\w$#]+)\\s*\\(\\+\\)\\s*=\\s*(.+))"
        + "|(?:(.+?)\\s*=\\s*([\\w$#]+)\\.([\\w$#]+)\\s*\\(\\+\\))", CI);
    private static final Pattern SYS_GUID = Pattern.compile("(?<!RAWTOHEX\\()\\bSYS_GUID\\s*\\(\\s*\\)", CI);
    private static final Pattern ROWID = Pattern.compile("(?<![\\w$#])ROWID(?![\\w$#])", CI);

    /**
     * Rewrites one statement of the original database's SQL into the H2 statements that do its work
     * (an empty list when there is nothing to do). Users are created as H2 administrators, each with
     * the schema of the same name: privileges are recorded (dictionary views show them) but not enforced.
     */
    static List<String> translate(String sql, Set<String> dictionary) {
        List<String> out = new ArrayList<>();
        String t = sql.trim();
        if (t.endsWith(";")) {
            t = t.substring(0, t.length() - 1).trim();
        }
        Matcher m;
        if ((m = CREATE_USER.matcher(t)).matches()) {
            String user = m.group(1);
            String password = m.group(2).replace("\"", "").replace("'", "''");
            out.add("CREATE USER " + user + " PASSWORD '" + password + "' ADMIN");
            out.add("CREATE SCHEMA " + user + " AUTHORIZATION " + user);
        } else if ((m = DROP_USER.matcher(t)).matches()) {
            out.add("DROP SCHEMA IF EXISTS " + m.group(1) + (m.group(2) != null ? " CASCADE" : " RESTRICT"));
            out.add("DROP USER " + m.group(1));
            out.add("DELETE FROM PUBLIC.STANDIN_PRIVS WHERE GRANTEE = " + literal(m.group(1)));
        } else if ((m = DROP_ROLE.matcher(t)).matches()) {
            out.add("DROP ROLE " + m.group(1));
            out.add("DELETE FROM PUBLIC.STANDIN_PRIVS WHERE GRANTEE = " + literal(m.group(1)) + " OR KIND IN ('ROLE',"
                + " 'ADMIN') AND PRIVILEGE = " + literal(m.group(1)));
        } else if ((m = GRANT.matcher(t)).matches()) {
            grant(m, dictionary, out);
        } else if ((m = CREATE_PUBLIC_SYNONYM.matcher(t)).matches()) {
            out.add("CREATE OR REPLACE SYNONYM PUBLIC." + m.group(1) + " FOR " + m.group(2));
        } else if ((m = DROP_PUBLIC_SYNONYM.matcher(t)).matches()) {
            out.add("DROP SYNONYM PUBLIC." + m.group(1));
        } else if ((m = CREATE_FUNCTION.matcher(t)).matches() && function(m, out)) {
            return out;
        } else if ((m = DROP_FUNCTION.matcher(t)).matches()) {
            out.add("DROP ALIAS " + m.group(1));
            out.add(forgetArguments(m.group(1)));
        } else if (!NO_OP.matcher(t).matches()) {
            if ((m = PURGE.matcher(t)).matches()) {
                t = m.group(1);
            }
            if (t.contains("(+)") && (m = OUTER_JOIN.matcher(t)).matches()) {
                t = outerJoin(m, t);
            }
            out.add(replaceGuid(t));
        }
        return out;
    }

    /**
     * GRANT/REVOKE: roles and object privileges go to H2; role grants, system privileges, admin
     * options and EXECUTE grants are recorded.
     */
    private static void grant(Matcher m, Set<String> dictionary, List<String> out) {
        String verb = m.group(1).toUpperCase(Locale.ROOT);
        String object = m.group(3);
        String toFrom = " " + m.group(4).toUpperCase(Locale.ROOT) + " ";
        boolean admin = m.group(6) != null;
        List<String> grantees = split(m.group(5), ',');
        List<String> privileges = split(m.group(2), ',');
        if (object != null) {
            String name = object.replace("\"", "").toUpperCase(Locale.ROOT);
            if (name.indexOf('.') < 0 && dictionary.contains(name)) {
                object = "PUBLIC." + name;
            }
            if (privileges.size() == 1 && privileges.get(0).equalsIgnoreCase("EXECUTE")) {
                String owner = name.contains(".") ? literal(name.substring(0, name.lastIndexOf('.')))
                    : name.startsWith("DBMS_") ? "'SYS'" : "CURRENT_SCHEMA";
                for (String grantee : grantees) {
                    record(verb, grantee, "EXECUTE", "EXECUTE", owner, name.substring(name.lastIndexOf('.') + 1), out);
                }
                return;
            }
            out.add(verb + " " + String.join(", ", privileges) + " ON " + object + toFrom + String.join(", ", grantees));
            return;
        }
        for (String privilege : privileges) {
            String p = privilege.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
            for (String grantee : grantees) {
                if (p.contains(" ")) {
                    record(verb, grantee, "SYSTEM", p, "NULL", null, out);
                } else {
                    // quoted: H2 passes over GRANT CONNECT / GRANT RESOURCE written plainly
                    out.add(verb + " " + (privilege.startsWith("\"") ? privilege : "\"" + p + "\"") + toFrom + grantee);
                    // H2 passes over a role the grantee holds through another role; the original keeps it
                    record(verb, grantee, "ROLE", p, "NULL", null, out);
                    if (admin || verb.equals("REVOKE")) {
                        record(verb, grantee, "ADMIN", p, "NULL", null, out);
                    }
                }
            }
        }
    }

    /** Records (or, for REVOKE, forgets) a grant H2 has no notion of, in the stand-in's own table. */
    private static void record(String verb, String grantee, String kind, String privilege, String owner,
                               String object, List<String> out) {
        String where = " WHERE GRANTEE = " + literal(grantee) + " AND KIND = '" + kind + "' AND PRIVILEGE = "
            + literal(privilege) + " AND OBJECT_NAME " + (object == null ? "IS NULL" : "= " + literal(object));
        out.add("DELETE FROM PUBLIC.STANDIN_PRIVS" + where);
        if (verb.equals("GRANT")) {
            out.add("INSERT INTO PUBLIC.STANDIN_PRIVS VALUES (" + literal(grantee) + ", '" + kind + "', "
                + literal(privilege) + ", " + owner + ", " + (object == null ? "NULL" : literal(object)) + ")");
        }
    }

    /**
     * A PL/SQL function whose body is one RETURN of an SQL expression, with scalar IN parameters:
     * becomes an H2 function (Java source that selects the expression from DUAL), and its declared
     * arguments are recorded for ALL_ARGUMENTS. false when the function has another form.
     */
    private static boolean function(Matcher m, List<String> out) {
        String name = m.group(2).replaceAll("\\s", "");
        String java = javaType(m.group(4));
        List<String> params = m.group(3) == null ? new ArrayList<>() : split(m.group(3), ',');
        List<String> names = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (String param : params) {
            Matcher p = PARAMETER.matcher(param);
            if (!p.matches() || javaType(p.group(2)) == null) {
                return false;
            }
            names.add(p.group(1).replace("\"", "").toUpperCase(Locale.ROOT));
            types.add(p.group(2).toUpperCase(Locale.ROOT));
        }
        if (java == null) {
            return false;
        }
        StringBuilder sql = new StringBuilder();
        List<Integer> order = new ArrayList<>();
        String expression = m.group(5);
        for (int i = 0; i < expression.length(); ) {
            int k = skip(expression, i);
            char c = expression.charAt(i);
            int j = i + 1;
            if (k > 0) {
                j = i + k;
            } else if (Character.isLetter(c) && (i == 0 || !isIdentPart(expression.charAt(i - 1)))) {
                while (j < expression.length() && isIdentPart(expression.charAt(j))) {
                    j++;
                }
                int index = names.indexOf(expression.substring(i, j).toUpperCase(Locale.ROOT));
                if (index >= 0 && (i == 0 || expression.charAt(i - 1) != '.')) {
                    order.add(index);
                    sql.append("CAST(? AS ").append(castType(types.get(index))).append(')');
                    i = j;
                    continue;
                }
            }
            sql.append(expression, i, j);
            i = j;
        }
        StringBuilder src = new StringBuilder(java + " f(java.sql.Connection c");
        for (int i = 0; i < names.size(); i++) {
            src.append(", ").append(javaType(types.get(i))).append(" p").append(i);
        }
        src.append(") throws java.sql.SQLException { try (java.sql.PreparedStatement s = c.prepareStatement(\"SELECT ")
            .append(sql.toString().replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("\\s+", " "))
            .append(" FROM DUAL\")) { ");
        for (int i = 0; i < order.size(); i++) {
            src.append("s.setObject(").append(i + 1).append(", p").append(order.get(i)).append("); ");
        }
        src.append("try (java.sql.ResultSet r = s.executeQuery()) { r.next(); ").append(result(java)).append(" } } }");
        if (m.group(1) != null) {
            out.add("DROP ALIAS IF EXISTS " + name);
        }
        out.add("CREATE ALIAS " + name + " AS $$ " + src + " $$");
        out.add(forgetArguments(name));
        String owner = name.contains(".") ? literal(name.substring(0, name.indexOf('.'))) : "CURRENT_SCHEMA";
        String unit = literal(name.substring(name.indexOf('.') + 1));
        out.add("INSERT INTO PUBLIC.STANDIN_ARGUMENTS VALUES (" + owner + ", " + unit + ", 0, NULL, "
            + literal(m.group(4)) + ", 'OUT')");
        for (int i = 0; i < names.size(); i++) {
            out.add("INSERT INTO PUBLIC.STANDIN_ARGUMENTS VALUES (" + owner + ", " + unit + ", " + (i + 1) + ", "
                + literal(names.get(i)) + ", " + literal(types.get(i)) + ", 'IN')");
        }
        return true;
    }

    private static String forgetArguments(String name) {
        String unit = literal(name.substring(name.indexOf('.') + 1));
        String owner = name.contains(".") ? literal(name.substring(0, name.indexOf('.'))) : "CURRENT_SCHEMA";
        return "DELETE FROM PUBLIC.STANDIN_ARGUMENTS WHERE OWNER = " + owner + " AND OBJECT_NAME = " + unit;
    }

    /** The Java type of a PL/SQL scalar type, or null. */
    private static String javaType(String type) {
        switch (type.toUpperCase(Locale.ROOT)) {
            case "NUMBER": case "INTEGER": case "INT": case "PLS_INTEGER": case "BINARY_INTEGER": case "FLOAT":
            case "NUMERIC": case "DECIMAL":
                return "java.math.BigDecimal";
            case "VARCHAR2": case "VARCHAR": case "NVARCHAR2": case "CHAR": case "CLOB":
                return "String";
            case "DATE": case "TIMESTAMP":
                return "java.sql.Timestamp";
            case "BOOLEAN":
                return "Boolean";
            default:
                return null;
        }
    }

    private static String castType(String type) {
        String java = javaType(type);
        return java.equals("String") ? (type.equals("CLOB") ? "CLOB" : "VARCHAR")
            : java.equals("Boolean") ? "BOOLEAN" : java.endsWith("Timestamp") ? "TIMESTAMP" : "NUMBER";
    }

    private static String result(String java) {
        switch (java) {
            case "java.math.BigDecimal":
                return "java.math.BigDecimal v = r.getBigDecimal(1); if (v == null) { return null; }"
                    + " v = v.stripTrailingZeros(); return v.scale() < 0 ? v.setScale(0) : v;";
            case "String":
                return "return r.getString(1);";
            case "Boolean":
                return "boolean v = r.getBoolean(1); return r.wasNull() ? null : v;";
            default:
                return "return r.getTimestamp(1);";
        }
    }

    /**
     * A query with outer joins written t.c(+) = x: the (+) tables become LEFT JOINs after the
     * other FROM items (joined with CROSS JOIN), their conditions the ON clauses.
     */
    private static String outerJoin(Matcher m, String sql) {
        List<String> from = split(m.group(2), ',');
        List<String> where = new ArrayList<>();
        StringBuilder joins = new StringBuilder();
        for (String condition : m.group(4).split("(?i)\\s+AND\\s+")) {
            Matcher c = OUTER_CONDITION.matcher(condition.trim());
            if (!c.matches()) {
                where.add(condition.trim());
                continue;
            }
            String alias = c.group(1) != null ? c.group(1) : c.group(5);
            String on = c.group(1) != null ? c.group(1) + "." + c.group(2) + " = " + c.group(3)
                : c.group(4) + " = " + c.group(5) + "." + c.group(6);
            String item = null;
            for (String f : from) {
                String[] words = f.split("\\s+");
                if (words[words.length - 1].equalsIgnoreCase(alias)) {
                    item = f;
                }
            }
            if (item == null) {
                return sql;
            }
            from.remove(item);
            joins.append(" LEFT JOIN ").append(item).append(" ON ").append(on);
        }
        return m.group(1) + String.join(" CROSS JOIN ", from) + joins
            + (where.isEmpty() ? "" : m.group(3) + String.join(" AND ", where)) + (m.group(5) == null ? "" : m.group(5));
    }

    /** A grantee/name as a string literal: quoted names keep their case, others are upper-cased. */
    private static String literal(String name) {
        String n = name.trim();
        n = n.startsWith("\"") ? n.replace("\"", "") : n.toUpperCase(Locale.ROOT);
        return "'" + n.replace("'", "''") + "'";
    }

    /**
     * The original database's SYS_GUID() reads as 32 hex digits in text columns; H2's is binary.
     * Its ROWID pseudo-column is H2's _ROWID_ (e.g. the table copy startup's SELECT ROWID AS SRC$ROWID).
     */
    private static String replaceGuid(String sql) {
        String upper = sql.toUpperCase(Locale.ROOT);
        if (!upper.contains("SYS_GUID") && !upper.contains("ROWID")) {
            return sql;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        int start = 0;
        while (i < sql.length()) {
            int k = skip(sql, i);
            if (k > 0) {
                out.append(unquoted(sql.substring(start, i)));
                out.append(sql, i, i + k);
                i += k;
                start = i;
            } else {
                i++;
            }
        }
        out.append(unquoted(sql.substring(start)));
        return out.toString();
    }

    private static String unquoted(String text) {
        String guid = SYS_GUID.matcher(text).replaceAll("RAWTOHEX(SYS_GUID())");
        return ROWID.matcher(guid).replaceAll("_ROWID_");
    }
}
