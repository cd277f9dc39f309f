/* Stand-in for the host IDE's bound block builder: generates the call of a unit with '?' markers (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Collects bindings (own and of added builders) and components, and generates the SQL.
 * A plain call gives a JDBC call escape, which the stand-in database runs:
 * {@code {? = call "OWNER"."NAME"(?, ?)}} for a function (a RETURN binding), {@code {call ...}}
 * otherwise. With a Prototype or PreCallBlocks it gives a PL/SQL block:
 * {@code <prototype> BEGIN <pre-call code> [? :=] name(?, ...); END;}.
 * The '?' markers follow the bindings' order, the RETURN binding first.
 */
public class PLSQLBoundBlockBuilder {
    private final List<CallableBinding<?>> bindings = new ArrayList<>();
    private final List<PLSQLBoundBlockBuilder> builders = new ArrayList<>();
    private final Map<PLSQLBlockComponent, List<String>> components = new EnumMap<>(PLSQLBlockComponent.class);
    private List<String> bindTokens;

    public PLSQLBoundBlockBuilder() {
    }

    PLSQLBoundBlockBuilder(CallableBinding<?> binding) {
        bindings.add(binding);
    }

    /** Adds the bindings and components of another builder (e.g. a binding's). */
    public void addBuilder(PLSQLBoundBlockBuilder builder) {
        if (builder != null && builder != this) {
            builders.add(builder);
        }
    }

    /** Adds a component text; a later Call replaces an earlier one. */
    public void addComponent(PLSQLBlockComponent component, String text) {
        List<String> list = components.computeIfAbsent(component, c -> new ArrayList<>());
        if (component == PLSQLBlockComponent.Call) {
            list.clear();
        }
        list.add(text);
    }

    /** Tokens of the '?' markers of the last generated SQL, in order. */
    public List<String> getBindTokenList() {
        if (bindTokens == null) {
            generateSql();
        }
        return new ArrayList<>(bindTokens);
    }

    public String generateSql() {
        List<CallableBinding<?>> all = new ArrayList<>();
        Map<PLSQLBlockComponent, List<String>> parts = new EnumMap<>(PLSQLBlockComponent.class);
        collect(all, parts);
        List<String> calls = parts.get(PLSQLBlockComponent.Call);
        String call = calls == null || calls.isEmpty() ? null : calls.get(calls.size() - 1);
        List<String> prototypes = parts.getOrDefault(PLSQLBlockComponent.Prototype, List.of());
        List<String> preCalls = parts.getOrDefault(PLSQLBlockComponent.PreCallBlocks, List.of());

        CallableBinding<?> ret = null;
        List<CallableBinding<?>> args = new ArrayList<>();
        for (CallableBinding<?> b : all) {
            if (b.getBindingStyle(b.getMode()) == BindingStyle.NAME) {
                continue;
            }
            if (ret == null && b.getMode() == BindingMode.RETURN) {
                ret = b;
            } else {
                args.add(b);
            }
        }
        List<String> tokens = new ArrayList<>();
        StringBuilder callText = new StringBuilder();
        if (call != null) {
            if (ret != null) {
                tokens.add(ret.getBindToken());
            }
            callText.append(call);
            if (!args.isEmpty() || (prototypes.isEmpty() && preCalls.isEmpty())) {
                callText.append('(');
                for (int i = 0; i < args.size(); i++) {
                    callText.append(i == 0 ? "?" : ", ?");
                    tokens.add(args.get(i).getBindToken());
                }
                callText.append(')');
            }
        }
        bindTokens = tokens;

        if (prototypes.isEmpty() && preCalls.isEmpty()) {
            if (call == null) {
                return "";
            }
            return "{" + (ret != null ? "? = " : "") + "call " + callText + "}";
        }
        if (prototypes.isEmpty() && call == null && preCalls.size() == 1 && isBlock(preCalls.get(0))) {
            return preCalls.get(0);
        }
        StringBuilder sql = new StringBuilder();
        for (String p : prototypes) {
            sql.append(p).append('\n');
        }
        sql.append("BEGIN\n");
        for (String p : preCalls) {
            sql.append(p).append('\n');
        }
        if (call != null) {
            sql.append("  ").append(ret != null ? "? := " : "").append(callText).append(";\n");
        }
        sql.append("END;\n");
        return sql.toString();
    }

    private void collect(List<CallableBinding<?>> all, Map<PLSQLBlockComponent, List<String>> parts) {
        all.addAll(bindings);
        for (Map.Entry<PLSQLBlockComponent, List<String>> e : components.entrySet()) {
            parts.computeIfAbsent(e.getKey(), c -> new ArrayList<>()).addAll(e.getValue());
        }
        for (PLSQLBoundBlockBuilder b : builders) {
            b.collect(all, parts);
        }
    }

    /** True when the code is already a whole block (starts with DECLARE or BEGIN after comments). */
    private static boolean isBlock(String code) {
        String s = code.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("(?m)--.*$", " ").trim().toUpperCase();
        return s.startsWith("DECLARE") || s.startsWith("BEGIN");
    }
}
