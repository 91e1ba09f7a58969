package com.fenladex.client.event;

/**
 * Posted by MyVpnService through EventBus: state is one of Common.STATE_*, msg the status text,
 * data the exit-IP JSON or other text.
 */
public class VPNStatusEvent {
    /**
     * All fields are final, so a posted event cannot change after subscribers get it.
     */
    public final int state;
    public final String msg;
    public final String data;

    public VPNStatusEvent(int state, String msg, String data) {
        this.state = state;
        this.msg = msg;
        this.data = data;
    }
}
