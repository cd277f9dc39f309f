/* Stand-in for the host IDE's shutdown hook (written from this project's callers). */
package oracle.ide.cmd;

/** Asked before the host exits: any hook may veto; then every hook is told to shut down. */
public interface ShutdownHook {
    boolean canShutdown();

    void shutdown();
}
