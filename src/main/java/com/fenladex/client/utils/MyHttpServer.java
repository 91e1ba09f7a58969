/*
 * Runs a local HTTP server that answers only GET requests to /api, handing the first cmd query
 * value to a registered HttpListener and sending back its string. Other paths and methods get a
 * plain-text 404. Without a listener, /api returns an error JSON built by Common.httpApiJson.
 * serve reads the listener on each request, so it can be set after the server starts.
 */
package com.fenladex.client.utils;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

public class MyHttpServer extends NanoHTTPD {

    private Context context;
    private HttpListener httpListener;

    public MyHttpServer(Context context) {

        // Bound to loopback, so only clients on the same device can connect.
        super("127.0.0.1", 9080);

        this.context = context;
    }

    public void setHttpListener(HttpListener httpListener) {
        this.httpListener = httpListener;
    }

    @Override
    public Response serve(IHTTPSession session) {

        Response response;

        String uri = session.getUri();

        Method method = session.getMethod();

        //只处理GET请求
        if (method == Method.GET) {

            //获取URL请求参数
            List<String> parameters = session.getParameters().get("cmd");

            // A missing cmd parameter becomes "", which is still passed to the listener.
            String cmd = "";

            if ((parameters != null) && (parameters.size() > 0)) {
                // Only the first value counts: ?cmd=a&cmd=b gives "a".
                cmd = parameters.get(0);
            }

            if (uri.equals("/api")) { //如果是 http://IP:9080/api?cmd=xxx

                if (httpListener != null) {

                    // The single-argument form uses the library's default status and MIME type.
                    response = newFixedLengthResponse(httpListener.onHttpRequestReceived(cmd));

                } else {

                    response = newFixedLengthResponse(Common.httpApiJson("1", "API异常", ""));
                }

            } else { //如果不是 http://IP:9080/api ，返回404

                response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404 Not found");
            }

        } else { //如果不是GET请求，返回404

            response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404 Not found");
        }

        return response;
    }

}
