/* Stand-in for the host's marker of methods that may touch the database from the UI thread (written from this project's callers). */
package oracle.dbtools.raptor.controls;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Documentation only: the method is quick enough to call on the event thread. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface UIDBAccessSafe {
}
