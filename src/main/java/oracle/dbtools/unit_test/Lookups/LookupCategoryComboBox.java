/*
 * Fills a combo box with one wrapped item per lookup category. Each item displays its pair's text,
 * and two items are equal when their pairs' ID and name match.
 */
package oracle.dbtools.unit_test.Lookups;

import javax.swing.JComboBox;

import oracle.dbtools.raptor.controls.celleditor.PairElement;
import oracle.dbtools.unit_test.utils.UtUtils;

public class LookupCategoryComboBox extends JComboBox
{
    private static final long serialVersionUID = 1L;
    
    public LookupCategoryComboBox() {
        super();
        // The category lookup is called with null, and the pairs are added in the order it returns
        // them.
        for (PairElement pair : UtUtils.getLookupCategories(null))
            addItem(new Entry(pair));
    }

    public static class Entry
    {
        private PairElement _pair;
        
        public Entry(PairElement pair) {
            super();
            _pair = pair;
        }

        public PairElement getPair() {
            return _pair;
        }

        public String toString() {
            return _pair.toString();
        }
        
        public boolean equals(Object argObj) {
            
            if (argObj == null || !(argObj instanceof Entry))
                return false;
            
            Entry entry = (Entry) argObj;
            
            // A null ID or name on this entry's pair throws NullPointerException here, instead of
            // returning false.
            return _pair.getID().equals(entry._pair.getID()) &&
                   _pair.getName().equals(entry._pair.getName());
        }
    }
}
