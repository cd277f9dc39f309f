/* Stand-in for the host UI library's standard dialog: a modal JDialog around one content component with OK/Cancel/Close buttons (written from this project's callers). */
package oracle.bali.ewt.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** runDialog() shows it modally and returns true when it was closed with OK (or Close). */
public class JEWTDialog extends JDialog {
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_CANCEL = 2;
    public static final int BUTTON_CLOSE = 16;

    private final JPanel _buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private JButton _ok;
    private JButton _cancel;
    private JButton _close;
    private Component _focus;
    private boolean _accepted;

    /** Content in the centre; buttons is a mask of BUTTON_*. */
    public JEWTDialog(Window owner, Component content, String title, int buttons) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        getContentPane().setLayout(new BorderLayout());
        if (content != null) {
            getContentPane().add(content, BorderLayout.CENTER);
        }
        getContentPane().add(_buttonBar, BorderLayout.SOUTH);
        if ((buttons & BUTTON_OK) != 0) {
            _ok = addButton("OK", e -> accept());
        }
        if ((buttons & BUTTON_CLOSE) != 0) {
            _close = addButton("Close", e -> accept());
        }
        if ((buttons & BUTTON_CANCEL) != 0) {
            _cancel = addButton("Cancel", e -> cancel());
        }
        getRootPane().registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke("ESCAPE"),
                                             JComponent.WHEN_IN_FOCUSED_WINDOW);
        JButton dflt = _ok != null ? _ok : _close;
        if (dflt != null) {
            getRootPane().setDefaultButton(dflt);
        }
    }

    /** Adds a button to the button bar (subclasses add their own, e.g. Back/Next). */
    protected JButton addButton(String label, java.awt.event.ActionListener l) {
        JButton b = new JButton(label);
        b.addActionListener(l);
        _buttonBar.add(b);
        return b;
    }

    public void setOKButtonEnabled(boolean enabled) {
        if (_ok != null) {
            _ok.setEnabled(enabled);
        }
    }

    /** Makes the button of this BUTTON_* value the default (Enter) button. */
    public void setDefaultButton(int button) {
        JButton b = button == BUTTON_OK ? _ok : button == BUTTON_CANCEL ? _cancel : button == BUTTON_CLOSE ? _close : null;
        if (b != null) {
            getRootPane().setDefaultButton(b);
        }
    }

    /** The component that gets the focus when the dialog opens. */
    public void setInitialFocus(Component focus) {
        _focus = focus;
    }

    /** Closes the dialog as accepted; subclasses may veto by overriding. */
    protected void accept() {
        _accepted = true;
        setVisible(false);
    }

    protected void cancel() {
        _accepted = false;
        setVisible(false);
    }

    /** Shows the dialog modally (on the event thread) and returns whether it was accepted. */
    public boolean runDialog() {
        Runnable show = () -> {
            _accepted = false;
            pack();
            setLocationRelativeTo(getOwner());
            if (_focus != null) {
                SwingUtilities.invokeLater(_focus::requestFocusInWindow);
            }
            setVisible(true);
            dispose();
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        return _accepted;
    }
}
