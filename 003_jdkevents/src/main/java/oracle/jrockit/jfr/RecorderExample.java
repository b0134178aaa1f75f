/*
 * The example: it does the flight recorder's part for IoTracer. It creates the producer, enables
 * IoTracer, defines the bytes of IoTracer.generateClass() as sun.misc.IoTrace in a class loader of
 * its own, calls that class's hooks around file and socket I/O it really does on 127.0.0.1, and
 * prints each recorded event.
 */
package oracle.jrockit.jfr;

import com.oracle.jrockit.jfr.Producer;
import com.oracle.jrockit.jfr.TimedEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import oracle.jrockit.jfr.jdkevents.IoTracer;

public final class RecorderExample {
    private final Class<?> ioTrace;

    public RecorderExample(final Producer producer) throws Exception {
        // Registers the four event classes with the producer; the test checks that each one has a
        // token.
        IoTracer.enable(new JFR(), producer);
        final byte[] bytes = IoTracer.generateClass();
        // A new loader, parented by this class's loader, defines the name sun.misc.IoTrace again,
        // giving a Class distinct from the IoTrace already visible.
        ioTrace = new ClassLoader(RecorderExample.class.getClassLoader()) {
            Class<?> define() {
                return defineClass("sun.misc.IoTrace", bytes, 0, bytes.length);
            }
        }.define();
    }

    /** The generated sun.misc.IoTrace. */
    public Class<?> ioTrace() {
        return ioTrace;
    }

    /** Calls the generated class's hook of that name. */
    public Object hook(final String name, final Object... args) throws Exception {
        // Matches by name only and takes the first match; invoke unboxes and widens arguments, so
        // a boxed Integer fits an int or long parameter.
        for (java.lang.reflect.Method m : ioTrace.getMethods()) {
            if (m.getName().equals(name)) {
                // A null receiver works only for static methods; an exception thrown by the hook
                // itself arrives wrapped in InvocationTargetException.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void main(final String[] args) throws Exception {
        final Producer producer = new Producer("IoTracer example");
        final RecorderExample recorder = new RecorderExample(producer);
        final byte[] data = "written and read back".getBytes(StandardCharsets.UTF_8);

        final File file = File.createTempFile("iotracer", ".txt");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The object a begin hook returns goes back to its end hook.
            final Object h = recorder.hook("fileWriteBegin", file.getPath());
            out.write(data);
            recorder.hook("fileWriteEnd", h, (long) data.length);
        }
        try (FileInputStream in = new FileInputStream(file)) {
            final Object h = recorder.hook("fileReadBegin", file.getPath());
            // A single read: n is what that call returned, at most the 21 bytes written.
            final int n = in.read(new byte[64]);
            recorder.hook("fileReadEnd", h, (long) n);
        }

        final InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 takes any free port; the client's connection waits in the backlog of 1 until
        // accept takes it.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                Socket client = new Socket(loopback, server.getLocalPort());
                Socket accepted = server.accept()) {
            Object h = recorder.hook("socketWriteBegin");
            client.getOutputStream().write(data);
            recorder.hook("socketWriteEnd", h, loopback, server.getLocalPort(), (long) data.length);

            // Bounds the read to 5000 ms, and the same value is handed to the hook as the timeout.
            accepted.setSoTimeout(5000);
            h = recorder.hook("socketReadBegin");
            final int n = accepted.getInputStream().read(new byte[64]);
            // The address and port of the accepted socket are the client's end.
            recorder.hook("socketReadEnd", h, accepted.getInetAddress(), accepted.getPort(), accepted.getSoTimeout(), (long) n);
        }

        for (TimedEvent event : producer.getRecording()) {
            System.out.println(event);
        }
    }
}
