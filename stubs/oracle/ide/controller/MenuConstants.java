/* Stand-in for the host IDE's menu section and weight constants (written from this project's callers). */
package oracle.ide.controller;

/** Sections order the groups of a menu (a separator between groups); weights order items in a group. */
public final class MenuConstants {
    public static final float SECTION_VIEW_NAVIGATOR = 10.0f;
    public static final float WEIGHT_VIEW_CONNECTION_NAVIGATOR = 1.0f;
    public static final float SECTION_TOOLS_ADDINS = 50.0f;

    private MenuConstants() {
    }

    /** The next section after position. */
    public static float increment(float position) {
        return position + 1.0f;
    }

    /** The section just before position. */
    public static float decrement(float position) {
        return position - 1.0f;
    }
}
