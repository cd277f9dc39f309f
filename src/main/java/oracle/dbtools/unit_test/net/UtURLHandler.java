package oracle.dbtools.unit_test.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class UtURLHandler extends URLStreamHandler {

    
    /**
     *  Returns a null URLConnection because there's no real
     *  connection behind these protocols.
     */
    protected URLConnection openConnection(URL url) throws IOException {
        // Callers that open a stream on these URLs get no connection to read from.
        return null;
    }
}
