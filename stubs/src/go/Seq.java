package go;

/**
 * Stand-in for gomobile's go.Seq, which no registry serves. The real one loads the Go library's
 * native code and counts references across the language boundary; here nothing native is loaded
 * (under Robolectric the native methods of outs5.Outs5 run shadows), so references are only kept.
 */
public abstract class Seq {
    private static final java.util.Map<Integer, Proxy> refs = new java.util.concurrent.ConcurrentHashMap<>();

    private Seq() {}

    /** Called by a bound class's static initializer; the real one loads the native library. */
    public static void touch() {}

    public static void incGoRef(int refnum, Proxy p) {
        // Unlike gomobile's count, a repeated refnum only replaces the entry.
        refs.put(refnum, p);
    }

    public static void trackGoRef(int refnum, Proxy p) {
        refs.put(refnum, p);
    }

    /** A Java object that stands for a Go object with a reference number. */
    public interface Proxy {
        int incRefnum();
    }
}
