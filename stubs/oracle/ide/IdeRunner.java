/* Stand-in for the host IDE's command-line runner base (written from this project's callers). */
package oracle.ide;

/** A runner is created by class name and given the starter; it reads its arguments from Ide.getIdeArgs(). */
public abstract class IdeRunner {
    protected IdeRunner() {
    }

    public abstract void runCommand(IdeStarter starter);
}
