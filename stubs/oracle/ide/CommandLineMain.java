/* Stand-in for the host IDE's command-line start (written from this project's callers). */
package oracle.ide;

/**
 * Runs a command-line runner without a window: creates the runner by class name (system
 * property ut.runner, default UtCmdUtil; e.g. oracle.dbtools.unit_test.runner.UnitTestRunner)
 * and hands it the arguments through IdeStarter / Ide.getIdeArgs(). args[0] is the runner's
 * own name (the ututil script passes "ututil"), which the runner skips.
 */
public final class CommandLineMain {
    public static final String DEFAULT_RUNNER = "oracle.dbtools.unit_test.command_line.UtCmdUtil";

    private CommandLineMain() {
    }

    public static void main(String[] args) throws Exception {
        String runnerClass = System.getProperty("ut.runner", DEFAULT_RUNNER);
        IdeRunner runner = (IdeRunner) Class.forName(runnerClass).getDeclaredConstructor().newInstance();
        runner.runCommand(new IdeStarter(args));
    }
}
