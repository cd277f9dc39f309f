/* Stand-in for the host's connection chooser combo: lists the named connections, holding qualified names and showing plain ones (written from this project's callers). */
package oracle.dbtools.raptor.controls;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import oracle.dbtools.raptor.utils.Connections;

/** Items are qualified connection names (Strings); the list is re-read each time it drops down. */
public class DBConnectionComboBox {
    private final JComboBox<String> _combo = new JComboBox<String>();

    public DBConnectionComboBox() {
        _combo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focus) {
                String text = value == null ? "" : Connections.getDisplayName((String) value);
                return super.getListCellRendererComponent(list, text, index, selected, focus);
            }
        });
        _combo.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                reload((String) _combo.getSelectedItem());
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        reload(null);
    }

    public JComboBox getJComboBox() {
        return _combo;
    }

    /** Qualified names of all named connections. */
    public String[] getConnNames() {
        return ConnectionSelectorUI.connectionNames();
    }

    /** The selected qualified name, or null when none is selected. */
    public String getCurrentConnectionName() {
        return (String) _combo.getSelectedItem();
    }

    /** Selects the connection (plain or qualified name); null or "" clears the selection. */
    public void setCurrentConnection(String name) {
        String qn = name == null || name.isEmpty() ? null : ConnectionSelectorUI.qualify(name);
        if (qn != null && ((DefaultComboBoxModel<String>) _combo.getModel()).getIndexOf(qn) < 0) {
            reload((String) _combo.getSelectedItem());
        }
        _combo.setSelectedItem(qn);
    }

    /** Re-reads the names keeping the selection, without firing selection events. */
    private void reload(String selected) {
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(getConnNames());
        if (selected != null && model.getIndexOf(selected) < 0) {
            model.addElement(selected);
        }
        model.setSelectedItem(selected);
        _combo.setModel(model);
    }
}
