/*
 * Holds column widths keyed by arbitrary objects and stores them with Java serialization in the
 * file "monitor.serial" under an extension system directory. write serializes this whole object,
 * and read returns a new instance from that file.
 */
package oracle.dbtools.unit_test.editor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.TreeMap;

import oracle.ide.ExtensionRegistry;
import oracle.ide.net.URLFactory;

public class TabColumnInfo implements Serializable {


	private static final long serialVersionUID = 1L;
	/**
	 * A TreeMap, so keys must be mutually comparable or put will throw.
	 */
	public TreeMap<Object,Integer> columnWidths = new TreeMap<Object,Integer>(); 
	
	/**
	 * Uses the URL's file part as a local path and overwrites any existing file.
	 */
	public void write() throws Exception {
		FileOutputStream fout = new FileOutputStream(getURL().getFile());
		ObjectOutputStream oout = new ObjectOutputStream(fout);
		oout.writeObject(this);
		oout.close();
	}
	/**
	 * Throws IOException if the file does not exist yet.
	 */
	public static TabColumnInfo read() throws IOException, ClassNotFoundException {
		InputStream is = getURL().openStream();
		ObjectInputStream ois = new ObjectInputStream(is);
		TabColumnInfo result = (TabColumnInfo)ois.readObject();
		ois.close();
		return result;
	}
	
	private static final String fname = "monitor.serial";
	private static URL getURL() {
		return URLFactory.newURL(ExtensionRegistry.getExtensionRegistry().getSystemDirectory("oracle.sqldeveloper.utresults"),fname);
	}
	
}
