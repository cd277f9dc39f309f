/*
 * Provides the body of the purge dialog. Two grouped radio buttons choose between purging all
 * results and purging results before a date, and a date editor beside the second button supplies
 * that date. The editor is enabled only while the second button is selected, and getSelectedDate
 * reports null for the all-results choice.
 */
package oracle.dbtools.unit_test.manage_objects;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import oracle.bali.ewt.dateEditor.DateEditor;

@SuppressWarnings("serial")
class PurgeResultsPanel extends JPanel
{

    private JRadioButton allResultsButton;
    private JRadioButton resultsBeforeButton;
    private DateEditor beforeEditor;

    
    PurgeResultsPanel()
    {
        //constructor
        setLayout(new GridBagLayout());
        
        // Components.
        allResultsButton = new JRadioButton(ManageObjectsArb.getString("ALL_RESULTS"));
        // All-results is the default, which is why the editor starts disabled below; these two
        // settings must be changed together.
        allResultsButton.setSelected(true);
        allResultsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                beforeEditor.setEnabled(false);
            }
        });
        
        resultsBeforeButton = new JRadioButton(ManageObjectsArb.getString("RESULTS_BEFORE"));
        resultsBeforeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                beforeEditor.setEnabled(true);
            }
        });
        
        // With one button preselected, the group keeps exactly one of the two selected, so
        // getSelectedDate needs to test only one of them.
        ButtonGroup group = new ButtonGroup();
        group.add(allResultsButton);
        group.add(resultsBeforeButton);
        
        beforeEditor = new DateEditor();
        beforeEditor.setEnabled(false);
        
        // Layout components.
        add(allResultsButton, new GridBagConstraints(0, 0, 1, 1,
            1.0, 0.0,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(10, 10, 10, 10),
            0, 0));

        add(resultsBeforeButton, new GridBagConstraints(0, 1, 1, 1,
            1.0, 0.0,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL,
            new Insets(10, 10, 10, 10),
            0, 0));

        // The editor sits in column 1 of the second row, next to the button that enables it.
        add(beforeEditor, new GridBagConstraints(1, 1, 1, 1,
            1.0, 0.0,
            GridBagConstraints.NORTHEAST,
            GridBagConstraints.HORIZONTAL,
            new Insets(10, 20, 20, 10),
            0, 0));
    }

    
    Date getSelectedDate()
    {
        // A null here tells the dialog to run the query variant without a cut-off.
        return allResultsButton.isSelected() ? null : beforeEditor.getDate();
    }


}
