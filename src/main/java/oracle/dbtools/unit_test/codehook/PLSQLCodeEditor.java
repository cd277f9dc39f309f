/*
 * Wraps one lazily created standalone editor pane for PL/SQL text with a line gutter and syntax
 * highlighting. createEditorPanel can be called repeatedly: each call reuses the same pane,
 * carries its text over into a fresh document, and returns a new scroll pane around it. The
 * read-only setting is held only as the pane's focusability.
 */
package oracle.dbtools.unit_test.codehook;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.dbtools.raptor.phighlight.HighlightEditorPlugin;
import oracle.ide.ceditor.keymap.EditorFactory;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.gutter.LineGutterPlugin;

public class PLSQLCodeEditor
{
  private BasicEditorPane _codeArea;

  private BasicEditorPane getCodeArea()
  {
    if (null == _codeArea)
    {
      _codeArea = EditorFactory.createStandaloneEditorPane();
    }
    return _codeArea;
  }

  public JComponent createEditorPanel()
  {
    return createEditorPanel(null);
  }

  public JComponent createEditorPanel(KeyListener keyListener)
  {
    // Save contents
    BasicEditorPane codeArea = getCodeArea();
    // The text is saved first because setDocument below replaces the document, which would
    // otherwise lose the code.
    String code = codeArea.getText();

    // Put the editor into a new panel with a fresh document holding the saved code.
    JPanel codePanel = new JPanel(new GridBagLayout());

    codeArea.setDocument(new BasicDocument("foo.plsql"));
    codeArea.setText(code);

    LineGutterPlugin lineGutterPlugin = new LineGutterPlugin();

    // Setup Code highliter plugin
    HighlightEditorPlugin syntaxHighliterPlugin = new HighlightEditorPlugin();

    codeArea.installPlugin(lineGutterPlugin);
    codeArea.installPlugin(syntaxHighliterPlugin);

    codeArea.setMaximumSize(new Dimension(600, 600));

    // A null listener means no key listener is added.
    if (keyListener != null) codeArea.addKeyListener(keyListener);

    codePanel.add(codeArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // Both scrollbars are always shown, and the preferred size is 400 by 300.
    JScrollPane codePane = (new JScrollPane(codePanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                               JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));
    codePane.setPreferredSize(new Dimension(400, 300));
    return codePane;
  }

  public String getCode()
  {
    // Replace any carriage return (\r) with a space.
    return getCodeArea().getText().replace('\r', ' ');
  }

  public void setCode(String value)
  {
    getCodeArea().setText(value);
  }

  public boolean isReadOnly()
  {
    // Read-only here means only that the pane cannot take focus.
    return !getCodeArea().isFocusable();
  }

  public void setReadOnly(boolean value)
  {
    getCodeArea().setFocusable(!value);
  }
}
