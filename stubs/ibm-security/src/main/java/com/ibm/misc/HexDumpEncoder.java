/*
 * Stand-in for the platform's hex dump encoder: the JDK's own does the work.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
