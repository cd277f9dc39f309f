/* Stand-in for the host UI library's date editor: a date/time spinner (written from this project's callers). */
package oracle.bali.ewt.dateEditor;

import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/** Starts at the current time; getDate() returns the chosen date. */
public class DateEditor extends JSpinner {
    private static final long serialVersionUID = 1L;

    public DateEditor() {
        super(new SpinnerDateModel());
        setEditor(new JSpinner.DateEditor(this, "yyyy-MM-dd HH:mm:ss"));
    }

    public Date getDate() {
        return (Date) getValue();
    }
}
