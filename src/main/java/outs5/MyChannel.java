/*
 * Wraps a Go-side channel behind a numeric handle, where safeClose is the only operation and runs
 * in native code. The static block loads the native library first.
 */
package outs5;

import go.Seq;

import java.util.Arrays;

/**
 * MyChannel implements our safe channel on gomobile.
 * <br>Call safeClose to close the channel.
 */
public final class MyChannel implements Seq.Proxy {
    static {
        Outs5.touch();
    }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Allocates the channel in Go and registers its handle with Seq so the Go object's lifetime
     * follows this proxy.
     */
    public MyChannel() { this.refnum = __NewMyChannel(); Seq.trackGoRef(refnum, this); }

    MyChannel(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    private static native int __NewMyChannel();

    /**
     * safeClose closes the channel safely.
     */
    public native void safeClose();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof MyChannel)) {
            return false;
        }
        MyChannel that = (MyChannel)o;
        // With no fields compared, any two MyChannel proxies are equal, even for different Go
        // channels.
        return true;
    }

    @Override public int hashCode() {
        // Hashing an empty array gives the same constant for every instance, consistent with
        // equals.
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MyChannel").append("{");
        return b.append("}").toString();
    }
}
