package com.ibm.jsse2;

/** Marks a destination that outgoing records are written to. */
interface RecordSink {
}
