package outs5;

/**
 * JavaCallback interface to go call java code.
 * <br>API must be called after RegisterCB.
 */
public interface JavaCallback {
    /**
     * Returns a String back to the Go caller; code is one of the CODE_ constants passed through
     * sendCB.
     */
    public String doCallback(int code, String data);
}
