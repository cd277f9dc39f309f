/* Stand-in for the host IDE's default NLS settings (written from this project's callers). */
package oracle.dbtools.raptor.nls;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Dates as "yyyy-MM-dd HH:mm:ss" ("yyyy-MM-dd" at midnight), also read as "dd-MMM-yyyy[ HH:mm:ss]";
 * numbers in plain decimal notation.
 */
public class DefaultNLSProvider extends NLSProvider {
    private static final String[] DATE_FORMATS = {
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd-MMM-yyyy HH:mm:ss", "dd-MMM-yyyy", "dd-MMM-yy"
    };

    public DefaultNLSProvider() {
        this(null);
    }

    /** Settings of a connection (the stand-in's are the same for every connection). */
    public DefaultNLSProvider(Connection connection) {
    }

    @Override
    public String formatDate(Timestamp date) {
        String full = new SimpleDateFormat(DATE_FORMATS[0]).format(date);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }

    @Override
    public Timestamp parseDate(String text) {
        String t = text.trim();
        for (String f : DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(f, java.util.Locale.ENGLISH);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            java.util.Date d = format.parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) {
                return new Timestamp(d.getTime());
            }
        }
        try {
            return Timestamp.valueOf(t);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unparseable date: " + text, e);
        }
    }

    @Override
    public String formatNumber(BigDecimal number) {
        return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
    }

    @Override
    public BigDecimal parseNumber(String text) {
        return new BigDecimal(text.trim());
    }
}
