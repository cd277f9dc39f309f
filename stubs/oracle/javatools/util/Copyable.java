/* Stand-in for the host's copyable marker of settings objects (written from this project's callers). */
package oracle.javatools.util;

/** Marks a settings object the host may copy; the project's code calls nothing on it. */
public interface Copyable {
}
