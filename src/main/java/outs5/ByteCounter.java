/*
 * Wraps a byte counter whose state lives in Go, with Java holding only a numeric handle that every
 * native getter, setter and write call uses. The static block loads and initializes the native
 * library before any of these calls can run. Equality, hashing and the string form all read the
 * same two native fields, the total and the userid, so two proxies with matching values compare
 * equal.
 */
package outs5;

import go.Seq;

import java.util.Arrays;

/** ByteCounter is a simple byte-transfer counter. */
public final class ByteCounter implements Seq.Proxy {
    static {
        // Triggers Outs5's static initializer, which loads the native library and runs _init
        // before any native method here.
        Outs5.touch();
    }

    /**
     * Handle naming the Go-side object; native methods resolve their state through it.
     */
    private final int refnum;

    @Override public final int incRefnum() {
        // Records one more Go-side reference to this proxy before the handle is passed to native
        // code.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing Go object handle, registering it with Seq so the Go object's lifetime
     * follows this proxy.
     */
    ByteCounter(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Asks Go to allocate a fresh counter and keeps its handle.
     */
    public ByteCounter() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    private static native int __New();

    // Increments the byte count by the size of the written data.
    public native long write(byte[] p0) throws Exception;

    public final native long getTotalBytes();
    public final native void setTotalBytes(long v);

    // userid identifies the socks5 account.
    public final native String getUserid();
    public final native void setUserid(String v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ByteCounter)) {
            return false;
        }
        ByteCounter that = (ByteCounter)o;
        boolean v;
        // A null userid matches only another null, so counters must agree on both fields to be
        // equal.
        v = (this.getTotalBytes() == that.getTotalBytes());
        if (!v) { return false; }
        String thisUserid = this.getUserid();
        String thatUserid = that.getUserid();
        if (thisUserid == null) {
            if (thatUserid != null) {
                return false;
            }
        } else if (!thisUserid.equals(thatUserid)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Boxes the long and the userid so Arrays.hashCode combines the same fields equals
        // compares.
        return Arrays.hashCode(new Object[] {getTotalBytes(), getUserid()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ByteCounter").append("{");
        b.append("TotalBytes:").append(getTotalBytes()).append(",");
        b.append("Userid:").append(getUserid()).append(",");
        return b.append("}").toString();
    }
}
