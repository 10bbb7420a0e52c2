// Stand-in for the native engine: the journal of every native call the Java side makes, and what
// the engine would hold (its objects and files by handle, its strings by IDS_ id). The shadows in
// this folder implement the natives through it; a test or the start plays the engine's other part.
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Engine {
    /** Each native call as "Class.Method(arg, ...)", in order. */
    public static final List<String> journal = new ArrayList<>();
    private static final List<Object[]> calls = new ArrayList<>();
    private static final Map<Long, Object> objects = new HashMap<>();
    private static long lastHandle = 1000;

    /** What NativeLoadLibs answers. */
    public static boolean libsLoad = true;
    /** The bytes of the engine's own (native) heap, which the device counts in the process's memory. */
    public static long nativeHeap;

    private Engine() {
    }

    public static synchronized void reset() {
        journal.clear();
        calls.clear();
        objects.clear();
        libsLoad = true;
        nativeHeap = 0;
    }

    public static synchronized void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(text(args[i]));
        }
        journal.add(sb.append(')').toString());
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    private static String text(Object o) {
        if (o instanceof String) {
            return "\"" + o + "\"";
        }
        if (o instanceof Object[]) {
            return Arrays.deepToString((Object[]) o);
        }
        if (o instanceof int[]) {
            return Arrays.toString((int[]) o);
        }
        if (o instanceof long[]) {
            return Arrays.toString((long[]) o);
        }
        if (o instanceof float[]) {
            return Arrays.toString((float[]) o);
        }
        if (o instanceof byte[]) {
            return "byte[" + ((byte[]) o).length + "]";
        }
        return String.valueOf(o);
    }

    /** The arguments of every recorded call of that name, in order. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return found;
    }

    public static synchronized long put(Object o) {
        objects.put(++lastHandle, o);
        return lastHandle;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(long handle) {
        return (T) objects.get(handle);
    }

    /** A file the engine holds open: its bytes and the current position. */
    public static final class EngineFile {
        public byte[] data;
        public int size;
        public int position;
        public boolean closed;

        public EngineFile(byte[] content) {
            data = content.clone();
            size = content.length;
        }

        public synchronized void write(byte[] b, int off, int len) {
            if (position + len > data.length) {
                data = Arrays.copyOf(data, Math.max(position + len, data.length * 2));
            }
            System.arraycopy(b, off, data, position, len);
            position += len;
            size = Math.max(size, position);
        }

        public synchronized int read(byte[] b, int off, int len) {
            int n = Math.min(len, size - position);
            if (n <= 0) {
                return -1;
            }
            System.arraycopy(data, position, b, off, n);
            position += n;
            return n;
        }

        public synchronized byte[] bytes() {
            return Arrays.copyOf(data, size);
        }
    }

    /** Opens a file in the engine with that content; its handle goes to the Java side. */
    public static long openFile(byte[] content) {
        return put(new EngineFile(content));
    }

    public static EngineFile file(long handle) {
        return get(handle);
    }
}
