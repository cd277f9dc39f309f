/* Stand-in for the database driver's CLOB class: a java.sql.Clob held in memory (written from this project's callers). */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

/** A character LOB over a string buffer; bound to the stand-in database as its text. */
public class CLOB implements Clob {

    public static final int DURATION_SESSION = 10;

    /** Where a LOB fetched from a row is written back to when it changes. */
    public interface Store {
        void store(String text) throws SQLException;
    }

    private final StringBuilder text;
    private final Store store;

    public CLOB(String text) {
        this(text, null);
    }

    /** A LOB of a row: each change is written back through store. */
    public CLOB(String text, Store store) {
        this.text = new StringBuilder(text == null ? "" : text);
        this.store = store;
    }

    private void changed() throws SQLException {
        if (store != null) {
            store.store(text.toString());
        }
    }

    public static CLOB getEmptyCLOB() {
        return new CLOB("");
    }

    /** A temporary LOB of the session (lives as long as the object here). */
    public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        // Unlike the driver, which creates a temporary LOB on the database for this session, this
        // stub ignores conn, cache and duration and returns a LOB held only in memory with no
        // store, so its changes are never written anywhere.
        return new CLOB("");
    }

    @Override
    public synchronized String toString() {
        return text.toString();
    }

    @Override
    public synchronized long length() {
        return text.length();
    }

    @Override
    public synchronized String getSubString(long pos, int length) throws SQLException {
        int start = (int) pos - 1;
        if (start < 0 || start > text.length()) {
            throw new SQLException("invalid position " + pos);
        }
        return text.substring(start, Math.min(text.length(), start + Math.max(0, length)));
    }

    @Override
    public Reader getCharacterStream() {
        return new StringReader(toString());
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    @Override
    public InputStream getAsciiStream() {
        return new ByteArrayInputStream(toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public synchronized long position(String search, long start) {
        int i = text.indexOf(search, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    @Override
    public long position(Clob search, long start) throws SQLException {
        return position(search.getSubString(1, (int) search.length()), start);
    }

    @Override
    public synchronized int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    @Override
    public synchronized int setString(long pos, String str, int offset, int len) throws SQLException {
        int start = (int) pos - 1;
        if (start < 0) {
            throw new SQLException("invalid position " + pos);
        }
        while (text.length() < start) {
            text.append(' ');
        }
        String part = str.substring(offset, offset + len);
        text.replace(start, Math.min(text.length(), start + part.length()), part);
        changed();
        return part.length();
    }

    @Override
    public Writer setCharacterStream(long pos) {
        return new Writer() {
            private long next = pos;

            @Override
            public void write(char[] buf, int off, int len) throws java.io.IOException {
                try {
                    next += setString(next, new String(buf, off, len));
                } catch (SQLException e) {
                    throw new java.io.IOException(e);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public OutputStream setAsciiStream(long pos) {
        Writer w = setCharacterStream(pos);
        return new OutputStream() {
            @Override
            public void write(int b) throws java.io.IOException {
                w.write(b);
            }
        };
    }

    @Override
    public synchronized void truncate(long len) throws SQLException {
        text.setLength((int) Math.min(len, text.length()));
        changed();
    }

    @Override
    public synchronized void free() {
        // JDBC has calls on a freed Clob throw SQLException; this stub only empties the text, so
        // later calls go on to work on an empty LOB.
        text.setLength(0);
    }
}
