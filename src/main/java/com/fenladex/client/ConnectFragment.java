/*
 * Shows the chosen proxy line, the VPN connection state and the exit IP, and lets the user pick a
 * line, switch IP or connect. The current line id and its JSON details are stored through SPUtil
 * under "nodeuser" and "lineinfo" and copied into MyApplication. Three paths set them: initData
 * restores saved values, the NodeActivity result callback takes a user choice, and bindRandLine
 * asks the server for a line when none is saved. Each path that gets a line parses JSON details as
 * a LineBean to fill labels and button visibility, and passes the API server, token, line id and
 * device id to Outs5.setApiInfo. Connecting and login are handed to the host MainActivity, and
 * public setters let outside code update status, IP and the update banner.
 */
package com.fenladex.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenladex.client.bean.CommonBean;
import com.fenladex.client.bean.IPInfoBean;
import com.fenladex.client.bean.NodeBean;
import com.fenladex.client.event.VPNStatusEvent;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.SPUtil;
import com.fenladex.client.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import outs5.Outs5;

public class ConnectFragment extends Fragment {
    /**
     * Class name used as the Volley request tag. Every ConnectFragment instance shares it, so
     * cancelAll(TAG) drops requests from any instance but none tagged with another class name,
     * such as KefuActivity's.
     */
    private final String TAG = getClass().getName();
    private TextView mTextIP;
    private TextView mTextStatus;
    private Button mbtnRandCity;
    private Button mbtnChangeIP;
    private Button mbtnProxyMode;
    private TextView mTextNodename;
    private TextView mTextGamename;
    private TextView mTextEndtime;
    private LinearLayout mLayoutUpdate;
    private LinearLayout mLayoutSelectNode;
    private ImageButton mBtnConnect;
    private RequestQueue mVolleyQueue;
    /**
     * Holds the keys read or written here: "nodeuser", "lineinfo", "proxymode" and "deviceNo". It
     * is created in onCreate, so it is ready before any view callback uses it.
     */
    private SPUtil mSPUtil;
    /**
     * Starts NodeActivity; its callback stores and displays the line that comes back.
     */
    private ActivityResultLauncher<Intent> nodeActivityResultLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSPUtil = new SPUtil(requireContext(), "fenladex");
        // The queue belongs to MyApplication and is shared, so this fragment only ever cancels its
        // own tagged requests.
        mVolleyQueue = MyApplication.getInstance().getVolleyQueue();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The lambda reads view fields that are assigned further down. It only runs when a result
        // is delivered, after this method has returned. A result other than RESULT_OK, or one with
        // no data Intent, leaves storage and views unchanged.
        nodeActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();

                if (data != null) {
                    // Missing extras default to "", which is then stored and passed to Outs5 as
                    // the line id.
                    String mylineId = data.getExtras().getString("mylineid", "");
                    String lineInfo = data.getExtras().getString("lineinfo", "");

                    // Saving first lets initData restore the same line the next time the view is
                    // created.
                    mSPUtil.put("nodeuser", mylineId);
                    mSPUtil.put("lineinfo", lineInfo);

                    // Outs5.setApiInfo below reads vpnuser back from MyApplication, so this must
                    // run before it.
                    MyApplication.getInstance().setVpnuser(mylineId);
                    MyApplication.getInstance().setLineinfo(lineInfo);

                    String cityNametmp = "";

                    // When lineinfo is not JSON, cityNametmp stays "" and the end-time, game and
                    // button states keep whatever they showed before.
                    if (Common.isJson(lineInfo)) {
                        NodeBean.DataBean.LineBean lineBean = new Gson().fromJson(lineInfo, NodeBean.DataBean.LineBean.class);
                        // Adds a dash in front of the city for the node label. For example, id
                        // "L7" and city "Oslo" give "服务器:L7-Oslo".
                        cityNametmp = String.format("-%s", lineBean.getCityname());

                        // Only an iptype2 of exactly "3" shows the change-IP and random-city
                        // buttons. Any other value uses INVISIBLE, which hides them but keeps
                        // their layout space.
                        if (lineBean.getIptype2().equals("3")) {
                            mbtnChangeIP.setVisibility(View.VISIBLE);
                            mbtnRandCity.setVisibility(View.VISIBLE);
                        } else {
                            mbtnChangeIP.setVisibility(View.INVISIBLE);
                            mbtnRandCity.setVisibility(View.INVISIBLE);
                        }

                        mTextEndtime.setText("到期日期:" + lineBean.getEndtime());
                        mTextGamename.setText("游戏项目:" + lineBean.getGamename());
                    }

                    Outs5.setApiInfo(Common.API_SERVER, MyApplication.getInstance().getToken(), MyApplication.getInstance().getVpnuser(), MyApplication.getInstance().getDeviceid());

                    mTextNodename.setText("服务器:" + mylineId + cityNametmp);
                }
            }
        });

        mbtnChangeIP = view.findViewById(R.id.btnChangeIP);
        mbtnRandCity = view.findViewById(R.id.btnRandCity);
        mbtnProxyMode = view.findViewById(R.id.btnProxyMode);
        mTextStatus = view.findViewById(R.id.textStatus);
        mTextIP = view.findViewById(R.id.textIP);
        mTextNodename = view.findViewById(R.id.text_nodename);
        mTextGamename = view.findViewById(R.id.text_gamename);
        mTextEndtime = view.findViewById(R.id.text_endtime);
        mLayoutUpdate = view.findViewById(R.id.layout_update);
        mLayoutSelectNode = view.findViewById(R.id.layout_select_node);
        mBtnConnect = view.findViewById(R.id.btn_connect);
        TextView textDeviceNo = view.findViewById(R.id.textDeviceNo);

        // Shows the stored "deviceNo" trimmed, or nothing after the prefix when none is stored.
        textDeviceNo.setText("设备号:" + mSPUtil.get("deviceNo", "").toString().trim());

        // Only the stored string "1" counts as on. Any other value, including the default "0",
        // shows the off label; onResume repeats this check.
        if (mSPUtil.get("proxymode", "0").toString().equals("1")) {
            mbtnProxyMode.setText("指定应用(开)");
        } else {
            mbtnProxyMode.setText("指定应用(关)");
        }

        // Must run after every view lookup, because it writes to the buttons and labels.
        this.initData();

        mbtnChangeIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty line id means no line is chosen, so no switch request is sent.
                if (MyApplication.getInstance().getVpnuser().length() < 1) {
                    Toast.makeText(getContext(), "请选择服务器", Toast.LENGTH_SHORT).show();

                    return;
                }

                ipuserChangeIP();
            }
        });

        mbtnRandCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RandCityActivity.class);
                startActivity(intent);
            }
        });

        mbtnProxyMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        });

        // Hidden until fragmentSetLayoutUpdate(true) is called; GONE also removes its space.
        mLayoutUpdate.setVisibility(View.GONE);

        mLayoutUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the host is MainActivity. getActivity returns null once the fragment is
                // detached, and then the tap does nothing.
                MainActivity activity = (MainActivity) getActivity();

                if (activity != null) {
                    activity.jumpToLogin();
                }
            }
        });

        mLayoutSelectNode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the launcher instead of startActivity, so the chosen line comes
                // back to the callback registered above.
                Intent nodeActivityIntent = new Intent(requireContext(), NodeActivity.class);
                nodeActivityResultLauncher.launch(nodeActivityIntent);
            }
        });

        mBtnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connecting is handled by MainActivity. The button's look changes only through
                // updateVpnUI.
                MainActivity activity = (MainActivity) getActivity();

                if (activity != null) {
                    activity.vpnConnect();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if the same subscriber registers twice, hence the check. The
        // registration lasts from onStart to onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** Requests still pending would answer into views that are gone, with no context for toasts. */
    @Override
    public void onDestroyView() {
        mVolleyQueue.cancelAll(TAG);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mbtnProxyMode is only set in onViewCreated, so the check covers a resume with no view.
        // Reading "proxymode" again picks up a value changed while the fragment was not resumed.
        if (mbtnProxyMode != null) {
            if (mSPUtil.get("proxymode", "0").toString().equals("1")) {
                mbtnProxyMode.setText("指定应用(开)");
            } else {
                mbtnProxyMode.setText("指定应用(关)");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VPNStatusEvent event) {
    }

    /**
     * Loads the saved line into MyApplication and the views, or asks the server to bind one when
     * none is saved.
     */
    private void initData() {
        String cityNametmp = "";
        String nodeuser = mSPUtil.get("nodeuser", "").toString().trim();
        String lineinfo = mSPUtil.get("lineinfo", "").toString().trim();
        // Set even when empty, so MyApplication holds exactly what storage holds.
        MyApplication.getInstance().setLineinfo(lineinfo);

        // The id needs at least two characters. An empty or one-character id counts as no line and
        // takes the else branch.
        if (nodeuser.length() > 1) {
            MyApplication.getInstance().setVpnuser(nodeuser);

            // Called before parsing, so Outs5 gets the saved line even when lineinfo is not JSON.
            Outs5.setApiInfo(Common.API_SERVER, MyApplication.getInstance().getToken(), MyApplication.getInstance().getVpnuser(), MyApplication.getInstance().getDeviceid());

            if (Common.isJson(lineinfo)) {
                NodeBean.DataBean.LineBean lineBean = new Gson().fromJson(lineinfo, NodeBean.DataBean.LineBean.class);
                cityNametmp = String.format("-%s", lineBean.getCityname());

                if (lineBean.getIptype2().equals("3")) {
                    mbtnChangeIP.setVisibility(View.VISIBLE);
                    mbtnRandCity.setVisibility(View.VISIBLE);
                } else {
                    mbtnChangeIP.setVisibility(View.INVISIBLE);
                    mbtnRandCity.setVisibility(View.INVISIBLE);
                }

                mTextEndtime.setText("到期日期:" + lineBean.getEndtime());
                mTextGamename.setText("游戏项目:" + lineBean.getGamename());
            }

            // Unlike bindRandLine, this sets the label even when lineinfo is not JSON, showing the
            // id alone.
            mTextNodename.setText("服务器:" + nodeuser + cityNametmp);
        } else {
            mbtnChangeIP.setVisibility(View.INVISIBLE);
            mbtnRandCity.setVisibility(View.INVISIBLE);
            mTextNodename.setText(getString(R.string.select_node));

            // The label keeps the select-node text unless the bind request succeeds and replaces
            // it.
            bindRandLine();
        }
    }

    /**
     * strMsg must not be null; an empty one leaves the status text as it is. The background is
     * chosen by state: disconnected, connected, or either transition state. Any other state leaves
     * it unchanged.
     */
    public void updateVpnUI(int iState, String strMsg) {
        if (strMsg.length() > 0) {
            mTextStatus.setText(String.format("%s%s", getString(R.string.status_prefix), strMsg));
        }

        if (Common.STATE_DISCONNECTED == iState) {
            mBtnConnect.setBackground(getResources().getDrawable(R.drawable.btn_circle));
        }

        if (Common.STATE_CONNECTED == iState) {
            mBtnConnect.setBackground(getResources().getDrawable(R.drawable.btn_cricle_2));
        }

        if (Common.STATE_CONNECTING == iState || Common.STATE_DISCONNECTING == iState) {
            mBtnConnect.setBackground(getResources().getDrawable(R.drawable.btn_cricle_3));
        }
    }

    public void fragmentSetTextIP(String txtIP) {
        mTextIP.setText(txtIP);
    }

    /**
     * true shows the banner; false uses GONE, so it takes no space.
     */
    public void fragmentSetLayoutUpdate(boolean isUpdated) {
        if (isUpdated) {
            mLayoutUpdate.setVisibility(View.VISIBLE);
        } else {
            mLayoutUpdate.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server to bind a line for this device, then stores and shows it the same way as a
     * NodeActivity result.
     */
    private void bindRandLine() {
        StringRequest sRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/ipuserBind", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A non-JSON response, or an errcode other than "0", is dropped without a message,
                // leaving the select-node prompt in place.
                if (!Common.isJson(response)) {
                    return;
                }

                IPInfoBean ipInfoBean = new Gson().fromJson(response, IPInfoBean.class);

                if (ipInfoBean.getErrcode().equals("0")) {
                    String mylineid = ipInfoBean.getData().getMylineid();
                    // The data object is turned back into JSON so it can be stored as lineinfo,
                    // the form initData parses on the next start.
                    String lineinfo = new Gson().toJson(ipInfoBean.getData());
                    String cityNametmp = "";

                    mSPUtil.put("nodeuser", mylineid);
                    mSPUtil.put("lineinfo", lineinfo);

                    MyApplication.getInstance().setVpnuser(mylineid);
                    MyApplication.getInstance().setLineinfo(lineinfo);

                    if (Common.isJson(lineinfo)) {
                        NodeBean.DataBean.LineBean lineBean = new Gson().fromJson(lineinfo, NodeBean.DataBean.LineBean.class);
                        cityNametmp = String.format("-%s", lineBean.getCityname());

                        if (lineBean.getIptype2().equals("3")) {
                            mbtnChangeIP.setVisibility(View.VISIBLE);
                            mbtnRandCity.setVisibility(View.VISIBLE);
                        } else {
                            mbtnChangeIP.setVisibility(View.INVISIBLE);
                            mbtnRandCity.setVisibility(View.INVISIBLE);
                        }

                        mTextEndtime.setText("到期日期:" + lineBean.getEndtime());
                        mTextGamename.setText("游戏项目:" + lineBean.getGamename());
                        // Here the label changes only inside the JSON branch, so a non-JSON
                        // lineinfo leaves the select-node text showing.
                        mTextNodename.setText("服务器:" + mylineid + cityNametmp);
                    }

                    // Runs after setVpnuser above, so Outs5 receives the newly bound id.
                    Outs5.setApiInfo(Common.API_SERVER, MyApplication.getInstance().getToken(), MyApplication.getInstance().getVpnuser(), MyApplication.getInstance().getDeviceid());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyErrorHelper.showToastShort(getContext(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley builds the form body from this when it sends the request, so token and
                // device id are read at that moment, not when bindRandLine was called.
                Map<String, String> paramMap = new HashMap<>();

                paramMap.put("token", MyApplication.getInstance().getToken());
                paramMap.put("mylineid", "0");
                paramMap.put("deviceid", MyApplication.getInstance().getDeviceid());

                return paramMap;
            }
        };

        // Tagged with TAG, so onDestroyView cancels it.
        sRequest.setTag(TAG);
        mVolleyQueue.add(sRequest);
    }

    private void ipuserChangeIP() {
        // Disabled and dimmed until either listener runs, so another tap cannot start a second
        // switch while one is in flight.
        mbtnChangeIP.setEnabled(false);
        mbtnChangeIP.setAlpha(0.5f);

        // Refreshes Outs5 with the current line before asking the local endpoint to switch.
        Outs5.setApiInfo(Common.API_SERVER, MyApplication.getInstance().getToken(), MyApplication.getInstance().getVpnuser(), MyApplication.getInstance().getDeviceid());

        // Local proxy control endpoint
        StringRequest strRequest = new StringRequest(Request.Method.GET, "http://127.0.0.1:9080/api?cmd=switch", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both listeners restore the button first, so it comes back even when the reply is
                // rejected.
                mbtnChangeIP.setEnabled(true);
                mbtnChangeIP.setAlpha(1.0f);

                if (!Common.isJson(response)) {
                    Toast.makeText(getContext(), "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                    return;
                }

                CommonBean commonBean = new Gson().fromJson(response, CommonBean.class);

                // errcode "0" needs no message; any other value shows the server's msg as a long
                // toast.
                if (!commonBean.getErrcode().equals("0")) {
                    Toast.makeText(getContext(), commonBean.getMsg(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mbtnChangeIP.setEnabled(true);
                mbtnChangeIP.setAlpha(1.0f);

                VolleyErrorHelper.showToastLong(getContext(), error);
            }
        });

        // Same tag as bindRandLine, so onDestroyView cancels this as well; Volley then calls
        // neither listener.
        strRequest.setTag(TAG);
        mVolleyQueue.add(strRequest);
    }
}
