/*
 * Preferences page that lets the user pick the default input lookup category from a combo box. The
 * choice is loaded from UtConfig when the page is entered and written back when it is left. The
 * constructor lays out a label and the box, and an empty label in row 2 takes up the spare space.
 */
package oracle.dbtools.unit_test.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

import oracle.dbtools.unit_test.Lookups.LookupCategoryComboBox;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;

  public class UtConfigPanel extends DefaultTraversablePanel {

	private static final long serialVersionUID = 0L;
	
      private LookupCategoryComboBox input_lookup = new LookupCategoryComboBox();
      
	public void onEntry(TraversableContext context) {
        // With no categories to choose from, the box is disabled and nothing is read, and onExit
        // then skips saving as well.
        if(input_lookup.getItemCount() == 0) {
            input_lookup.setEnabled(false);
        }
        else {
            UtConfig config = UtConfig.getInstance(context);
            input_lookup.setSelectedItem(new LookupCategoryComboBox.Entry(config.getPairElement(UtConfig.LOOKUP_CATEGORY)));
        }
    }
    
    public void onExit(TraversableContext context) throws TraversalException {
        // Skipping an empty box keeps the selection, which is then null, from being cast and
        // dereferenced.
        if(input_lookup.getItemCount() > 0) {
            UtConfig.getInstance(context).setPairElement(UtConfig.LOOKUP_CATEGORY,
                    ((LookupCategoryComboBox.Entry) input_lookup.getSelectedItem()).getPair());
        }
    } 
      


    private void jbInit() throws Exception {
	
	this.setLayout(new GridBagLayout());
	
	// Invisible filler in row 2 with both weights at 1.0 takes all extra space, which keeps the
	// label and box in the top-left corner.
	this.add(new JLabel(),
		new GridBagConstraints(0, 2, 2, 1,
				1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Input lookup label
	this.add(new JLabel(UtConfigArb.getString(UtConfigArb.INPUT_LOOKUP_LABEL)),
          new GridBagConstraints
          (0,1,1,1,	0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,  new Insets(10, 0, 0, 0),  0, 0));

	this.add(input_lookup, new GridBagConstraints(1, 1, 1, 1,
		0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 0), 0, 0));
	
      }

      public UtConfigPanel() {

	this.setHelpID("f1_utpreferences_html");

	try {
	  jbInit();
	} catch (Exception e) {
	  Logger logger = Logger.getLogger(getClass().getName());
	  // A layout failure is logged with its first stack frame as the message, and construction
	  // still completes with a partly built panel.
	  logger.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
	}
      }
    
}
