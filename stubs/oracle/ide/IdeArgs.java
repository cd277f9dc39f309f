/* Stand-in for the host IDE's start arguments (written from this project's callers). */
package oracle.ide;

/** The command-line arguments and whether the host runs with a user interface. */
public class IdeArgs {
    private final String[] _args;
    private final boolean _createUI;

    public IdeArgs(String[] args, boolean createUI) {
        _args = args == null ? new String[0] : args.clone();
        _createUI = createUI;
    }

    public String[] getArgs() {
        return _args;
    }

    public boolean getCreateUI() {
        return _createUI;
    }
}
