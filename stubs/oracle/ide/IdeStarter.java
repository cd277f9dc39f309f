/* Stand-in for the host IDE's starter handed to a command-line runner (written from this project's callers). */
package oracle.ide;

/** Starts the host without a window: records the arguments so Ide.getIdeArgs() returns them. */
public class IdeStarter {
    public IdeStarter(String[] args) {
        Ide.setIdeArgs(new IdeArgs(args, false));
    }
}
