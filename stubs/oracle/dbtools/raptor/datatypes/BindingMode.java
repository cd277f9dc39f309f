/* Stand-in for the host IDE's data-type binding mode: direction of a call argument (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

/** Direction of an argument of a call; RETURN is a function's result. */
public enum BindingMode {
    IN, OUT, IN_OUT, RETURN;

    /** Mode as JDBC sees it: a RETURN value is an OUT parameter. */
    public BindingMode getEffectiveMode() {
        return this == RETURN ? OUT : this;
    }

    /** True when a value is passed in. */
    public boolean isInput() {
        BindingMode m = getEffectiveMode();
        return m == IN || m == IN_OUT;
    }

    /** True when a value comes back. */
    public boolean isOutput() {
        BindingMode m = getEffectiveMode();
        return m == OUT || m == IN_OUT;
    }

    /** Mode from a dictionary IN_OUT column: "IN", "OUT", "IN/OUT" (or "IN OUT"), "RETURN"; null is IN. */
    public static BindingMode getBindingMode(String inOut) {
        if (inOut == null) {
            return IN;
        }
        String s = inOut.trim().toUpperCase().replace('/', ' ').replace('_', ' ').replaceAll("\\s+", " ");
        switch (s) {
            case "OUT":
                return OUT;
            case "IN OUT":
                return IN_OUT;
            case "RETURN":
                return RETURN;
            default:
                return IN;
        }
    }
}
