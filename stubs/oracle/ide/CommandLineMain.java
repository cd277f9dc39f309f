/* Stand-in for the host IDE's command-line start (written from this project's callers). */
package oracle.ide;

/**
 * Runs a command-line runner without a window: creates the runner by class name (system
 * property ut.runner, default UtCmdUtil; e.g. oracle.dbtools.unit_test.runner.UnitTestRunner)
 * and hands it the arguments through IdeStarter / Ide.getIdeArgs(). args[0] is the runner's
 * own name (the ututil script passes "ututil"), which the runner skips; it is handed on as an
 * option ("-ututil"), since UtCmdUtil.loadArgs reads options from args[0] on and stops at the
 * first word without a dash.
 */
public final class CommandLineMain {
    public static final String DEFAULT_RUNNER = "oracle.dbtools.unit_test.command_line.UtCmdUtil";

    private CommandLineMain() {
    }

    public static void main(String[] args) throws Exception {
        String runnerClass = System.getProperty("ut.runner", DEFAULT_RUNNER);
        IdeRunner runner = (IdeRunner) Class.forName(runnerClass).getDeclaredConstructor().newInstance();
        if (args.length > 0 && !args[0].startsWith("-")) {
            args = args.clone();
            args[0] = "-" + args[0];
        }
        runner.runCommand(new IdeStarter(args));
    }
}
