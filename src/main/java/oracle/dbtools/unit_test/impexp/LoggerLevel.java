/*
 * Log severities; ImportManager keeps the first ERROR or SEVERE message as failure.
 */
package oracle.dbtools.unit_test.impexp;

public enum LoggerLevel { WARNING, ERROR, SEVERE };
