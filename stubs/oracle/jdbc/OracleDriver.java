/* Stand-in for the database driver class (written from this project's callers). */
package oracle.jdbc;

/**
 * Loaded by name before connecting (command-line install). The stand-in database needs no driver
 * registration of its own: connections are opened by {@link StandInDatabase#open}.
 */
public class OracleDriver {
}
