/* Stand-in for the host IDE's wizard button callbacks reached from a TraversableContext (written from this project's callers). */
package oracle.ide.panels;

/** Lets a page enable or disable the wizard's Back, Next and Finish buttons. */
public interface WizardCallbacks {
    void wizardEnableButtons(boolean back, boolean next, boolean finish);
}
