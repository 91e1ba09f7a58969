/*
 * Turns Volley request failures into user-facing Chinese messages and can show them as toasts or
 * write them to the log. Every message path goes through parseVolleyError. logError also writes
 * the raw response body when one is present.
 */
package com.fenladex.client.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

public class VolleyErrorHelper {

    public static String parseVolleyError(VolleyError error) {
        if (error == null) return "未知错误（VolleyError 为 null）";

        // The order of these checks matters. In Volley, NoConnectionError extends NetworkError, so
        // it must be tested before NetworkError, or an offline device would get the generic
        // network message.
        if (error instanceof TimeoutError) {
            return "连接超时，请稍后重试";
        } else if (error instanceof NoConnectionError) {
            return "网络未连接，请检查网络设置";
        } else if (error instanceof AuthFailureError) {
            return "身份验证失败";
        } else if (error instanceof ServerError) {
            return "服务器发生错误";
        } else if (error instanceof NetworkError) {
            return "网络错误，请重试";
        } else if (error instanceof ParseError) {
            return "数据解析失败";
        } else {
            // Any other subclass shows its own message, or its toString when the message is null.
            return error.getMessage() != null ? error.getMessage() : error.toString();
        }
    }

    // 返回服务器响应体中的内容（用于调试）
    public static String extractServerResponse(VolleyError error) {
        // Returns null when there is no response or no body, for example after a timeout. The body
        // is decoded as UTF-8 whatever charset the server declared.
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            return new String(error.networkResponse.data, StandardCharsets.UTF_8);
        }
        return null;
    }

    // 直接返回用户友好的错误信息
    public static String getErrorMessage(VolleyError error) {
        // Same result as parseVolleyError, including the fixed message for null.
        return parseVolleyError(error);
    }

    // 可选：封装弹窗
    public static void showToastShort(Context context, VolleyError error) {
        Toast.makeText(context, parseVolleyError(error), Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context context, VolleyError error) {
        Toast.makeText(context, parseVolleyError(error), Toast.LENGTH_LONG).show();
    }

    // 可选：日志输出辅助
    public static void logError(String tag, VolleyError error) {
        // The friendly message is logged first. The raw body follows only when
        // extractServerResponse finds one.
        Log.e(tag, parseVolleyError(error));
        String serverResponse = extractServerResponse(error);
        if (serverResponse != null) {
            Log.e(tag, "服务器返回内容: " + serverResponse);
        }
    }
}
