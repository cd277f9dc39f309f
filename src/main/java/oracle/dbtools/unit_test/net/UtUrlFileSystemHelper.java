/*
 * URL file system helper for the unit test protocols that reports every URL as modified at the
 * largest possible time.
 */
package oracle.dbtools.unit_test.net;

import java.net.URL;

import oracle.ide.net.URLFileSystemHelper;

public class UtUrlFileSystemHelper extends URLFileSystemHelper {       
    /**
     * All four protocol constants hold the same string, so a check against any one of them matches
     * URLs of all four kinds.
     */
    public static final String TEST_PROTOCOL = "sqldev.unit_test";
    public static final String SUITE_PROTOCOL = "sqldev.unit_test";
    public static final String LIBRARY_PROTOCOL = "sqldev.unit_test";
    public static final String LOOKUP_PROTOCOL = "sqldev.unit_test";
    
    /**
     * Long.MAX_VALUE is later than any real timestamp, so no stored time can ever compare as newer
     * than one of these URLs.
     */
    public long lastModified(URL name){
        return Long.MAX_VALUE;
    }
}
