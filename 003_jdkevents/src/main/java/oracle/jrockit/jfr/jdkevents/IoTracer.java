package oracle.jrockit.jfr.jdkevents;

import com.oracle.jrockit.jfr.EventToken;
import com.oracle.jrockit.jfr.Producer;
import com.sun.xml.internal.ws.org.objectweb.asm.ClassWriter;
import com.sun.xml.internal.ws.org.objectweb.asm.MethodVisitor;
import com.sun.xml.internal.ws.org.objectweb.asm.Opcodes;
import com.sun.xml.internal.ws.org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;

import jdk.internal.jfr.events.FileReadEvent;
import jdk.internal.jfr.events.FileWriteEvent;
import jdk.internal.jfr.events.SocketReadEvent;
import jdk.internal.jfr.events.SocketWriteEvent;

import oracle.jrockit.jfr.JFR;

import sun.misc.IoTrace;

/**
 * The class implementing the IO tracing events. It follows the sun.misc.IoTrace model of the profiler tracers.
 * In addition a static "generateClass()" method is included. It generates the byte code for the class that will be
 * used for replacing the sun.misc.IoTrace class.
 * 
 */
public final class IoTracer {
    private static EventToken socketReadToken;
    private static EventToken socketWriteToken;
    private static EventToken fileReadToken;
    private static EventToken fileWriteToken;

    private static ThreadLocal<SocketReadEvent> socketReadEvent;
    private static ThreadLocal<SocketWriteEvent> socketWriteEvent;
    private static ThreadLocal<FileReadEvent> fileReadEvent;
    private static ThreadLocal<FileWriteEvent> fileWriteEvent;

    /**
     * Enables all event based on the given producer.
     * 
     * @param producer
     *            The producer to add the events to
     * @throws Exception
     *             if an event could not be added to the producer
     */
    public static void enable(final JFR jfr, final Producer producer) throws Exception {
        // Tokens are assigned before the ThreadLocals are built because initialValue reads them at
        // each thread's first get. The begin methods dereference the tokens, so enable must have
        // completed before any traced I/O.
        socketReadToken = producer.addEvent(SocketReadEvent.class);
        socketWriteToken = producer.addEvent(SocketWriteEvent.class);
        fileReadToken = producer.addEvent(FileReadEvent.class);
        fileWriteToken = producer.addEvent(FileWriteEvent.class);

        socketReadEvent = new ThreadLocal<SocketReadEvent>() {
            @Override
            public SocketReadEvent initialValue() {
                return new SocketReadEvent(socketReadToken);
            }
        };

        socketWriteEvent = new ThreadLocal<SocketWriteEvent>() {
            @Override
            public SocketWriteEvent initialValue() {
                return new SocketWriteEvent(socketWriteToken);
            }
        };

        fileReadEvent = new ThreadLocal<FileReadEvent>() {
            @Override
            public FileReadEvent initialValue() {
                return new FileReadEvent(fileReadToken);
            }
        };

        fileWriteEvent = new ThreadLocal<FileWriteEvent>() {
            @Override
            public FileWriteEvent initialValue() {
                return new FileWriteEvent(fileWriteToken);
            }
        };
    }

    /**
     * Generates the <code>sun.misc.IoTrace</code> class as a sequence of bytes. It is used for redefining the
     * sun.misc.IoTrace at runtime so that calls will be redirected to this class
     * 
     * @return The class as a sequence of bytes
     */
    public static byte[] generateClass() {
        // With flags 0 the writer computes neither maxs nor frames, so each method supplies its
        // own visitMaxs.
        ClassWriter cw = new ClassWriter(0);
        // The generated class replaces sun.misc.IoTrace by name, so it must keep exactly that
        // internal name.
        cw.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, "sun/misc/IoTrace", null, "java/lang/Object", null);

        // Only static methods are forwarded. Argument types are limited to int, long and object,
        // and return types to object or void. Any other type throws IllegalArgumentException, so a
        // new IoTrace signature needs a new case below.
        for (Method method : IoTrace.class.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                MethodVisitor mv;
                mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, method.getName(), Type.getMethodDescriptor(method), null, null);
                mv.visitCode();
                int pos = 0;
                final Type[] argumentTypes = Type.getArgumentTypes(method);
                final Type returnType = Type.getReturnType(method);
                for (Type argumentType : argumentTypes) {
                    switch (argumentType.getSort()) {
                    case Type.INT:
                        // Each argument is loaded in order for the forwarded call.
                        mv.visitVarInsn(Opcodes.ILOAD, pos++);
                        break;
                    case Type.LONG:
                        mv.visitVarInsn(Opcodes.LLOAD, pos++);
                        break;
                    case Type.OBJECT:
                        mv.visitVarInsn(Opcodes.ALOAD, pos++);
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled argument type when generating code: " + argumentType);
                    }
                }
                // The call keeps IoTrace's own name and descriptor. Every static method of IoTrace
                // therefore needs a public static method here with the same name and descriptor,
                // or the redirected call fails at link time.
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "oracle/jrockit/jfr/jdkevents/IoTracer", method.getName(), Type.getMethodDescriptor(method));
                switch (returnType.getSort()) {
                case Type.OBJECT:
                    mv.visitInsn(Opcodes.ARETURN);
                    break;
                case Type.VOID:
                    mv.visitInsn(Opcodes.RETURN);
                    break;
                default:
                    throw new IllegalArgumentException("Unhandled return type when generating code: " + returnType);
                }
                mv.visitMaxs(pos + 1, pos + 1);
                mv.visitEnd();
            }
        }
        {
            MethodVisitor mv;
            // A private no-arg constructor that only calls Object.<init>.
            mv = cw.visitMethod(Opcodes.ACC_PRIVATE, "<init>", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(1, 1);
            mv.visitEnd();
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    /**
     * Socket read is about to be started. So, prepare or initialize a socket read event
     * 
     * @return an object that will be used by a paired socketReadEnd.
     */
    public static Object socketReadBegin() {
        // A null handle tells the paired end method to do nothing.
        if (socketReadToken.isEnabled() == false) {
            return null;
        }
        // Each thread reuses one event object. reset clears fields left from the previous
        // operation, and a second begin on the same thread before its end resets that same object.
        final SocketReadEvent srhandle = socketReadEvent.get();
        srhandle.reset();
        srhandle.begin();
        return srhandle;
    }

    /**
     * Socket read is completed. Fill in values and store the event
     * 
     * @param handle
     *            The object returned from a paired socketReadBegin.
     * @param server
     *            the remote address
     * @param port
     *            the remote port
     * @param timeout
     *            the read timeout
     * @param result
     *            the number of bytes read
     */
    public static void socketReadEnd(final Object handle, final InetAddress server, final int port, final int timeout, final long result) {
        if (handle == null) {
            return;
        }
        final SocketReadEvent event = (SocketReadEvent) handle;
        event.end();
        // Fields and the string split run only for events that will be written.
        if (event.shouldWrite()) {
            // InetAddress.toString gives "hostname/literal". Text before the last '/' becomes host
            // and is empty when no name was resolved, and text after it becomes address.
            final String s = server.toString();
            final int ix = s.lastIndexOf('/');
            event.host = s.substring(0, ix);
            event.address = s.substring(ix + 1);
            event.port = port;
            event.bytesRead = result;
            event.timeout = timeout;
            event.commit();
            // The event stays referenced by the thread-local after commit, so the strings are
            // dropped here.
            event.reset();
            event.host = null;
        }
    }

    /**
     * Socket write is about to begin. So, prepare or initialize a socketWriteEvent
     * 
     * @return An object that will be used by a paired socketWriteEnd.
     */
    public static Object socketWriteBegin() {
        if (socketWriteToken.isEnabled() == false) {
            return null;
        }
        final SocketWriteEvent swhandle = socketWriteEvent.get();
        swhandle.reset();
        swhandle.begin();
        return swhandle;
    }

    /**
     * Socket write is completed. Fill in the values for the event and store it
     * 
     * @param handle
     *            the object returned from a paired socketWriteBegin
     * @param server
     *            the remote address
     * @param port
     *            the remote port
     * @param result
     *            the number of bytes written
     */
    public static void socketWriteEnd(final Object handle, final InetAddress server, final int port, final long result) {
        if (handle == null) {
            return;
        }

        final SocketWriteEvent event = (SocketWriteEvent) handle;
        event.end();
        if (event.shouldWrite()) {
            final String s = server.toString();
            final int ix = s.lastIndexOf('/');
            event.host = s.substring(0, ix);
            event.address = s.substring(ix + 1);
            event.port = port;
            event.bytesWritten = result;
            event.commit();
            event.reset();
            event.host = null;
        }
    }

    /**
     * File read is about to begin. So, prepare or initialize a FileReadEvent
     * 
     * @param path
     *            the path for the file to read from
     * @return An object that will be used by a paired fileReadEnd
     */
    public static Object fileReadBegin(final String path) {
        if (fileReadToken.isEnabled() == false) {
            return null;
        }
        final FileReadEvent frhandle = fileReadEvent.get();
        frhandle.reset();
        frhandle.path = path;
        frhandle.begin();
        return frhandle;
    }

    /**
     * File read is completed. Fill in values and store the event
     * 
     * @param handle
     *            The object return from a paired fileReadBegin
     * @param result
     *            the number of bytes read
     */
    public static void fileReadEnd(final Object handle, final long result) {
        if (handle == null) {
            return;
        }
        final FileReadEvent event = (FileReadEvent) handle;
        event.end();
        event.bytesRead = result;
        event.commit();
        event.reset();
        // Clearing path keeps the thread-local from holding the last file name.
        event.path = null;
    }

    /**
     * File write is about to begin. So, prepare or initialize a FileWriteEvent
     * 
     * @param path
     *            the path for the file to write to
     * @return An object that will be used by a paired fileWriteEnd
     */
    public static Object fileWriteBegin(final String path) {
        // With a null path no event is started, and the paired end call becomes a no-op.
        if (path == null) {
            return null;
        }
        if (fileWriteToken.isEnabled() == false) {
            return null;
        }
        final FileWriteEvent fwhandle = fileWriteEvent.get();
        fwhandle.reset();
        fwhandle.path = path;
        fwhandle.begin();
        return fwhandle;
    }

    /**
     * File write is completed. Fill in values and store the event
     * 
     * @param handle
     *            The object returned from a paired fileWriteBegin
     * @param result
     *            the number of bytes written
     */
    public static void fileWriteEnd(final Object handle, final long result) {
        if (handle == null) {
            return;
        }
        final FileWriteEvent event = (FileWriteEvent) handle;
        event.end();
        event.bytesWritten = result;
        event.commit();
        event.reset();
        event.path = null;
    }
}
