/* Stand-in for the host's connection-picker dialog: a modal dialog listing the named connections (written from this project's callers). */
package oracle.dbtools.raptor.controls;

import java.awt.BorderLayout;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.dbtools.raptor.utils.Connections;
import oracle.ide.dialogs.OnePageWizardDialogFactory;

/** getConnection asks the user for a connection and returns its qualified name, or null. */
public class ConnectionSelectorUI {
    private static final String STORE = "IdeConnections";

    /** Raised by callers while they open a connection chosen in a selector. */
    public static volatile boolean SELECTOR_ACTIVE = false;

    private ConnectionSelectorUI() {
    }

    /**
     * Shows the chooser (on the event thread, from any thread) with initial, else the first
     * connection, selected. Returns the chosen qualified name; null when cancelled, or when
     * nothing is chosen and allowEmpty is set. The last flag does not change the list here.
     */
    public static String getConnection(String title, String label, String initial, boolean allowEmpty,
                                       boolean flag) {
        AtomicReference<String> result = new AtomicReference<String>();
        Runnable ask = () -> {
            DBConnectionComboBox combo = new DBConnectionComboBox();
            combo.setCurrentConnection(initial);
            if (combo.getCurrentConnectionName() == null && combo.getJComboBox().getItemCount() > 0) {
                combo.getJComboBox().setSelectedIndex(0);
            }
            JPanel panel = new JPanel(new BorderLayout(0, 6));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(new JLabel(label), BorderLayout.NORTH);
            panel.add(combo.getJComboBox(), BorderLayout.CENTER);
            JEWTDialog dialog = OnePageWizardDialogFactory.createJEWTDialog(panel, combo.getJComboBox(), title,
                                                                            JEWTDialog.BUTTON_OK | JEWTDialog.BUTTON_CANCEL);
            if (!allowEmpty) {
                dialog.setOKButtonEnabled(combo.getCurrentConnectionName() != null);
                combo.getJComboBox().addItemListener(e -> dialog.setOKButtonEnabled(combo.getCurrentConnectionName() != null));
            }
            if (dialog.runDialog()) {
                result.set(combo.getCurrentConnectionName());
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        return result.get();
    }

    /** Qualified names of the named connections. */
    static String[] connectionNames() {
        String[] names = Connections.getInstance().getConnNames();
        String[] qns = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            qns[i] = qualify(names[i]);
        }
        return qns;
    }

    /** The qualified form of a plain connection name; a qualified name is returned as is. */
    static String qualify(String name) {
        return name.indexOf('#') >= 0 ? name
            : Connections.ConnectionKey.createConnectionKey(STORE, name).getQualifiedName();
    }
}
