/*
 * Checks IoTracer through RecorderExample: each test gets a new Producer and a newly defined
 * sun.misc.IoTrace, so its recording starts empty and every token starts enabled. A test calls a
 * begin hook, hands the object it returns to the matching end hook, then reads the one committed
 * event back through single and compares its fields. Other tests compare the generated class with
 * the real IoTrace, and check that a null path or a disabled token records nothing.
 */
package oracle.jrockit.jfr.jdkevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.jrockit.jfr.Producer;
import com.oracle.jrockit.jfr.TimedEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jdk.internal.jfr.events.FileReadEvent;
import jdk.internal.jfr.events.FileWriteEvent;
import jdk.internal.jfr.events.SocketReadEvent;
import jdk.internal.jfr.events.SocketWriteEvent;

import oracle.jrockit.jfr.RecorderExample;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sun.misc.IoTrace;

class IoTracerTest {
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private Producer producer;
    private RecorderExample recorder;

    @BeforeEach
    void enable() throws Exception {
        producer = new Producer("test");
        recorder = new RecorderExample(producer);
    }

    /**
     * Fails unless exactly one event was committed; an event of another type fails with
     * ClassCastException, not an assertion.
     */
    private <T extends TimedEvent> T single(final Class<T> type) {
        final List<TimedEvent> recording = producer.getRecording();
        assertEquals(1, recording.size());
        return type.cast(recording.get(0));
    }

    @Test
    void enableRegistersTheFourEvents() {
        for (Class<?> c : new Class<?>[] {SocketReadEvent.class, SocketWriteEvent.class, FileReadEvent.class, FileWriteEvent.class}) {
            assertNotNull(producer.getToken(c), c.getName());
        }
    }

    @Test
    void generatedClassMirrorsIoTraceAndReachesIoTracer() throws Exception {
        final Class<?> generated = recorder.ioTrace();
        assertEquals("sun.misc.IoTrace", generated.getName());
        // Same name, but defined by another loader, so a different Class.
        assertTrue(generated != IoTrace.class);
        // Both sides are sorted sets of static method texts, so the order getDeclaredMethods
        // returns does not matter.
        assertEquals(signatures(IoTrace.class), signatures(generated));
        // Expects a no-argument constructor; getDeclaredConstructor throws NoSuchMethodException
        // if there is none.
        assertTrue(Modifier.isPrivate(generated.getDeclaredConstructor().getModifiers()));

        assertInstanceOf(SocketReadEvent.class, recorder.hook("socketReadBegin"));
        assertInstanceOf(SocketWriteEvent.class, recorder.hook("socketWriteBegin"));
        // Each enabled begin hook returns an event of its own kind.
        assertInstanceOf(FileReadEvent.class, recorder.hook("fileReadBegin", "a"));
        assertInstanceOf(FileWriteEvent.class, recorder.hook("fileWriteBegin", "b"));
    }

    private static Set<String> signatures(final Class<?> c) {
        final Set<String> result = new TreeSet<String>();
        for (Method m : c.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers())) {
                result.add(m.toString().replace(c.getName() + ".", ""));
            }
        }
        return result;
    }

    @Test
    void socketReadRecordsHostAddressPortBytesAndTimeout() throws Exception {
        final Object h = recorder.hook("socketReadBegin");
        recorder.hook("socketReadEnd", h, loopback, 4711, 250, 42L);
        final SocketReadEvent e = single(SocketReadEvent.class);
        // getLoopbackAddress carries the host name localhost, which the event is expected to hold
        // as its host.
        assertEquals("localhost", e.host);
        assertEquals("127.0.0.1", e.address);
        assertEquals(4711, e.port);
        assertEquals(42L, e.bytesRead);
        assertEquals(250, e.timeout);
    }

    @Test
    void socketWriteRecordsHostAddressPortAndBytes() throws Exception {
        final Object h = recorder.hook("socketWriteBegin");
        recorder.hook("socketWriteEnd", h, InetAddress.getByName("127.0.0.1"), 80, 7L);
        final SocketWriteEvent e = single(SocketWriteEvent.class);
        assertEquals("", e.host);
        assertEquals("127.0.0.1", e.address);
        assertEquals(80, e.port);
        assertEquals(7L, e.bytesWritten);
    }

    @Test
    void fileReadRecordsPathAndBytes() throws Exception {
        final Object h = recorder.hook("fileReadBegin", "/tmp/in.txt");
        recorder.hook("fileReadEnd", h, 12L);
        final FileReadEvent e = single(FileReadEvent.class);
        assertEquals("/tmp/in.txt", e.path);
        assertEquals(12L, e.bytesRead);
        // The duration is end minus start, both from nanoTime, so it is at least zero.
        assertTrue(e.getDuration() >= 0);
    }

    @Test
    void fileWriteRecordsPathAndBytesButNothingForNullPath() throws Exception {
        // Wrapped in an array so the varargs call passes one null path, not a null argument array.
        Object h = recorder.hook("fileWriteBegin", new Object[] {null});
        assertNull(h);
        // The end hook takes the null handle without throwing and commits nothing.
        recorder.hook("fileWriteEnd", h, 1L);
        assertTrue(producer.getRecording().isEmpty());

        h = recorder.hook("fileWriteBegin", "/tmp/out.txt");
        recorder.hook("fileWriteEnd", h, 99L);
        final FileWriteEvent e = single(FileWriteEvent.class);
        assertEquals("/tmp/out.txt", e.path);
        assertEquals(99L, e.bytesWritten);
    }

    @Test
    void disabledEventRecordsNothing() throws Exception {
        // With the token off, the begin hook returns null.
        producer.getToken(FileReadEvent.class).setEnabled(false);
        final Object h = recorder.hook("fileReadBegin", "/tmp/in.txt");
        assertNull(h);
        recorder.hook("fileReadEnd", h, 5L);
        assertTrue(producer.getRecording().isEmpty());
    }
}
