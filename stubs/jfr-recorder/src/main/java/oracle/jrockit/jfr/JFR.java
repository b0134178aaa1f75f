/*
 * Stand-in for the flight recorder's engine object, which the recorder hands to IoTracer.enable.
 * IoTracer calls nothing on it.
 */
package oracle.jrockit.jfr;

public class JFR {
}
