/*
 * Implements the final wizard step, which shows a read-only report of what synchronizing the test
 * will change. Each time the step is entered, the report is rebuilt from the shared upgrade
 * controller. It holds a notice, the current and new signatures laid out one argument per line,
 * and a numbered list of changes to owner, object name, source connection and argument
 * information. Finishing the wizard is handled by the commit logic inherited from
 * SyncTestWizPanel.
 */
package oracle.dbtools.unit_test.manage_objects;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import oracle.dbtools.unit_test.testObjects.UpgradeController;
import oracle.ide.panels.TraversableContext;

class SyncTestWizSummary extends SyncTestWizPanel
{
    
    private JTextArea _summary;
    /**
     * Starts with a newline so each section ends on its own line before the dash rule.
     */
    private static final String _paraSep = "\n-----------------------------------------------------------------";
    
    
    public SyncTestWizSummary()
    {
    }

    
    /**
     * The text is rebuilt on every entry, not only the first, because the user may go back and
     * pick another operation. The controller is taken as non-null because the selector enables
     * Next only when one exists.
     */
    @Override
    public void onEntry(TraversableContext dataContext)
    {
        // Base class.
        super.onEntry(dataContext);
        
        // Get the upgrade controller.
        UpgradeController upgController = getWizContext().getUpgradeController();
        
        // Initialize UI.
        if (_summary == null)
            initUI();
        
        // Set the summary text.
        _summary.setText(getSummaryText(upgController));
    }
    
    
    public Object getExitTransition()
    {
        // Null marks no further transition, matching this step's role as the final state.
        return null;
    }

    
    private void initUI()
    {
        // Lay out components.
        setLayout(new GridBagLayout());
        
        JScrollPane scrollPane = new JScrollPane();
        _summary = new JTextArea();
        _summary.setEditable(false);
        scrollPane.setViewportView(_summary);

        add(scrollPane, new GridBagConstraints(0, 0, 5, 5, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    
    /**
     * Items are numbered with paraNum, which advances only when an item is written, so the list
     * never skips numbers. For example, if only the object name changed and two arguments are new,
     * the name change is item 1 and the added arguments are item 2.
     */
    private String getSummaryText(UpgradeController upgController)
    {
        // Construct the summary text.
        StringBuffer sb = new StringBuffer();
        int paraNum = 1;
        sb.append(ManageObjectsArb.getString("SYNC_NOTICE"));
        sb.append(_paraSep);
        sb.append('\n');
        sb.append(ManageObjectsArb.getString("CURRENT_SIG_NOTICE"));
        sb.append('\n');
        sb.append(formatSignature(upgController.getTest().getTestCall()));
        sb.append(_paraSep);
        sb.append('\n');
        sb.append(ManageObjectsArb.getString("NEW_SIG_NOTICE"));
        sb.append('\n');
        sb.append(formatSignature(upgController.getNewTest().getTestCall()));
        sb.append(_paraSep);
        sb.append('\n');
        
        // Construct the test modified list.
        sb.append(ManageObjectsArb.getString("TEST_MODIFIED_NOTICE"));
        if (upgController.hasObjectOwnerChanged())
        {
            sb.append("\n         ");
            sb.append(paraNum++);
            sb.append(". ");
            sb.append(ManageObjectsArb.getString("OWNER_CHANGED_NOTICE"));
        }
        if (upgController.hasObjectNameChanged())
        {
            sb.append("\n         ");
            sb.append(paraNum++);
            sb.append(". ");
            sb.append(ManageObjectsArb.getString("OBJECT_NAME_CHANGED_NOTICE"));
        }
        if (upgController.hasSourceConnectionChanged())
        {
            sb.append("\n         ");
            sb.append(paraNum++);
            sb.append(". ");
            sb.append(ManageObjectsArb.getString("SOURCE_CONN_CHANGED_NOTICE"));
        }
        
        // Construct list of changed/deleted args for which arg info must be deleted.
        Collection changedDeletedArgs = upgController.getChangedOrDeletedArgNames();
        Collection newArgs = upgController.getNewArgNames();
        if (changedDeletedArgs.size() != 0)
        {
            sb.append("\n         ");
            sb.append(paraNum++);
            sb.append(". ");
            sb.append(ManageObjectsArb.getString("ARG_INFO_DELETED_NOTICE"));
            
            // A TreeSet lists the names in natural string order and drops duplicates.
            Set<String> sortedArgs = new TreeSet<String>(changedDeletedArgs);
            for (String argName : sortedArgs)
            {
                sb.append('\n');
                sb.append("               ");
                sb.append(argName);
            }
        }
        
        // Construct list of new args for which arg info must be added.
        if (newArgs.size() != 0)
        {
            sb.append("\n         ");
            sb.append(paraNum++);
            sb.append(". ");
            sb.append(ManageObjectsArb.getString("ARG_INFO_ADDED_NOTICE"));
            Set<String> sortedArgs = new TreeSet<String>(newArgs);
            for (String argName : sortedArgs)
            {
                sb.append('\n');
                sb.append("               ");
                sb.append(argName);
            }
        }
        
        // Add final separator.
        sb.append(_paraSep);

        return sb.toString();
    }
    
    
    /**
     * Splits on commas while keeping each comma as a token, so it can be written back at the end
     * of its line. For example P(A,B,C) yields the tokens P(A, comma, B, comma, C). It becomes
     * P(A, on the first line after a nine-space indent, then B, and C) each on a new line indented
     * by fifteen spaces. An empty signature yields just the nine-space indent.
     */
    private String formatSignature(String sig)
    {
        // Format signatures with each argument on its own line for readability.
        StringBuffer formattedSig = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(sig, ",", true);
        formattedSig.append("         ");
        // The first token is written before the loop so that each pass handles a comma followed by
        // the next piece.
        if (tok.hasMoreTokens())
            formattedSig.append(tok.nextToken());
        while (tok.hasMoreTokens())
        {
            formattedSig.append(tok.nextToken());
            formattedSig.append("\n               ");
            if (tok.hasMoreTokens())
                formattedSig.append(tok.nextToken());
        }
        
        return formattedSig.toString();
    }
    
}
