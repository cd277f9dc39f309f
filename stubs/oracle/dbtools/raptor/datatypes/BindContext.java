/* Stand-in for the host IDE's bind context: names the bindings of one statement and maps them to positions (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands out bind tokens and, once the SQL is generated, knows each token's JDBC position. */
public class BindContext {
    private final Map<String, Integer> positions = new HashMap<>();
    private int counter;

    BindContext(DataTypeConnectionProvider<?> provider) {
    }

    /** A token unique in this context. */
    synchronized String nextBindToken() {
        return "B" + (++counter);
    }

    /** Tokens in the order of the statement's '?' markers (1-based positions). */
    public void setBindTokens(List<String> tokens) {
        positions.clear();
        for (int i = 0; i < tokens.size(); i++) {
            positions.putIfAbsent(tokens.get(i), i + 1);
        }
    }

    /** JDBC position of a token, 0 when the statement does not use it. */
    int getPosition(String token) {
        Integer p = positions.get(token);
        return p == null ? 0 : p;
    }
}
