/*
 * Callback mapping a cmd value to the response body text.
 */
package com.fenladex.client.utils;

public interface HttpListener {

    String onHttpRequestReceived(String cmd);

}
