/* Stand-in for the host's product constants: the stand-in host is a product of its own, so it
   is always "stand-alone" (written from this project's callers). */
package oracle.dbtools.raptor;

public class RaptorExtensionConstants {

    /** True: the plug-in runs in the stand-in host, not packaged inside another product. */
    public static boolean isStandAlone() {
        return true;
    }
}
