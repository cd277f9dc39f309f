/*
 * Stream handler factory that returns a handler for the unit test protocol and null for any other
 * protocol, leaving those to the JVM's own handling.
 */
package oracle.dbtools.unit_test.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class UtUrlStreamHandler implements URLStreamHandlerFactory {

   
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        // The four comparisons test one shared string, so in effect this is a single equality
        // check; a null protocol would throw here.
        if (protocol.equals(UtUrlFileSystemHelper.LIBRARY_PROTOCOL) ||
            protocol.equals(UtUrlFileSystemHelper.LOOKUP_PROTOCOL) ||
            protocol.equals(UtUrlFileSystemHelper.TEST_PROTOCOL) ||
            protocol.equals(UtUrlFileSystemHelper.SUITE_PROTOCOL)) 
        {
        	return new UtURLHandler();
        }
    	// Returning null tells java.net.URL to fall back to its built-in handlers for this
    	// protocol.
    	return null;
        
    }
    
    public static void register(){
        // The JVM accepts a URL stream handler factory only once, so a second call to register
        // throws an Error.
        URL.setURLStreamHandlerFactory(new UtUrlStreamHandler());
    }
    
    /**
     * Running this class only installs the factory and then exits.
     */
    public static void main(String[] args) throws MalformedURLException{
        register();
    }
}
