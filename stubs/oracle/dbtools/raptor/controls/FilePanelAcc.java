/* Stand-in for the host's file-chooser accessory: picks the character encoding of the file (written from this project's callers). */
package oracle.dbtools.raptor.controls;

import java.awt.BorderLayout;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Encoding combo shown beside a JFileChooser; UTF-8 by default. */
public class FilePanelAcc extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JComboBox<String> _encoding =
        new JComboBox<String>(Charset.availableCharsets().keySet().toArray(new String[0]));

    public FilePanelAcc() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        _encoding.setSelectedItem(StandardCharsets.UTF_8.name());
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel("Encoding:"), BorderLayout.NORTH);
        top.add(_encoding, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
    }

    public String getEncoding() {
        return (String) _encoding.getSelectedItem();
    }
}
