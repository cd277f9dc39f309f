/* Stand-in for the host IDE's NLS provider: how dates and numbers are shown and read (written from this project's callers). */
package oracle.dbtools.raptor.nls;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;

/** Formats and parses dates and numbers; the supplier (if set) chooses the provider per connection. */
public abstract class NLSProvider {
    private static volatile INLSSupplier supplier;
    private static final NLSProvider DEFAULT = new DefaultNLSProvider();

    public static void setNLSSupplier(INLSSupplier nlsSupplier) {
        supplier = nlsSupplier;
    }

    public static INLSSupplier getNLSSupplier() {
        return supplier;
    }

    /** The provider for a connection: the supplier's when one is set and answers, else the default. */
    public static NLSProvider getProvider(Connection conn) {
        INLSSupplier s = supplier;
        if (s != null && conn != null) {
            try {
                NLSProvider p = s.getNLSProvider(conn);
                if (p != null) {
                    return p;
                }
            } catch (RuntimeException e) {
                // fall back to the default settings
            }
        }
        return DEFAULT;
    }

    public abstract String formatDate(Timestamp date);

    /** Reads a date in the shown form or a shorter one; throws IllegalArgumentException otherwise. */
    public abstract Timestamp parseDate(String text);

    public abstract String formatNumber(BigDecimal number);

    /** Reads a number; throws NumberFormatException otherwise. */
    public abstract BigDecimal parseNumber(String text);
}
