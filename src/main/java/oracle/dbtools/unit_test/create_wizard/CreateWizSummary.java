/*
 * Final wizard page showing a read-only summary of the test before commit, refreshed from the
 * shared context on every entry.
 */
package oracle.dbtools.unit_test.create_wizard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import oracle.ide.panels.TraversableContext;

/**
 * The wizard panel for displaying a summary of the test before commit.
 * 
 */
public class CreateWizSummary extends CreateWizPanel {

  private static final long serialVersionUID = 1L;

  private JTextPane _summary = new JTextPane();
  
  /**
   * 
   * Constructor
   */
  public CreateWizSummary() {
    setLayout(new GridBagLayout());
    JScrollPane jsp = new JScrollPane();
    jsp.setViewportView(_summary);
    _summary.setEditable(false);
    // A single scroll pane fills the whole page in both directions.
    this.add(jsp, new GridBagConstraints(0, 0, 5, 5, 1.0d, 1.0d, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
      new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  public void onEntry(TraversableContext tc) {
    super.onEntry(tc);
    // The text is rebuilt on each entry, after super.onEntry has made sure the context exists, so
    // it reflects edits made on earlier pages.
    _summary.setText(getCreateWizContext().getSummary());
  }

  public Object getExitTransition() {
    // Unlike the other pages, this one names no next transition.
    return null;
  }

}
