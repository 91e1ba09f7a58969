/*
 * Creates and shows a progress dialog that cannot be dismissed by touching outside it or pressing
 * back. It is returned, and the caller must dismiss it itself.
 */
package com.fenladex.client.utils;

import android.app.Activity;
import android.app.ProgressDialog;

public class MaskUtil {

    public static ProgressDialog showProgressDialog(String message, Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        //设置progressDialog点击外部不会消失
        progressDialog.setCanceledOnTouchOutside(false);
        //设置progressDialog点击屏幕和按返回键不会消失
        progressDialog.setCancelable(false);
        //设置弹框的文字
        progressDialog.setMessage(message);
        //如果此时该弹框没有显示，则显示它，否则不显示；避免重复显示
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
        return progressDialog;
    }

}
