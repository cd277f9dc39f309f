/* Stand-in for the host's translation helper handed to the report parser: it is only handed the
   name of the document being parsed (written from this project's callers). */
package oracle.dbtools.raptor.utils;

public class XLIFFHelper {

    /** Sets the name (resource path) of the document that is parsed next. */
    public void setBaseDocName(String name) {
    }
}
