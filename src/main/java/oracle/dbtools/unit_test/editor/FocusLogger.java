package oracle.dbtools.unit_test.editor;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Focus listener, used to help debug any focus related problems.
 * Attach to components using the "watch" method and detach by passing
 * the same instance to the "ignore" method
 */
class FocusLogger extends FocusAdapter {
    
    /**
     * Class constructor
     */
    public FocusLogger() {
    }

    @Override
    public void focusGained(FocusEvent e) {
        log(e);
        super.focusGained(e);
    }

    @Override
    public void focusLost(FocusEvent e) {
        log(e);
        super.focusLost(e);
    }


    /**
     * Attach to the given component
     * @param c
     */
    public void watch(JComponent c) {
        // Removing first keeps watch idempotent, so calling it twice still logs each event once.
        ignore(c); //To avoid duplicates
        c.addFocusListener(this);
    }
    
    /**
     * Detach the given component, if applicable
     * @param c
     */
    public void ignore(JComponent c) {
        c.removeFocusListener(this);
    }
    
    /**
     * Attach to the given component and any sub-controls
     * @param c
     */
    public void watchAll(JComponent c) {
        watch(c);
        // Recurses through JComponent children only; plain AWT children and their subtrees are
        // skipped.
        for (Component child : c.getComponents())
            if (child instanceof JComponent)
                watchAll((JComponent)child);
    }
    
    /**
     * Detach the given component and any sub-controls, if applicable
     * @param c
     */
    public void ignoreAll(JComponent c) {        
        ignore(c);
        for (Component child : c.getComponents())
            if (child instanceof JComponent)
                ignoreAll((JComponent)child);
    }
    
    /**
     * Log the given event
     * @param e
     */
    private void log(FocusEvent e) {
        // Logged at FINER, so nothing appears unless that level is enabled for this logger.
        Logger.getLogger(this.getClass().getName()).log(Level.FINER, e.toString());
    }
}
