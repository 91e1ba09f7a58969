/*
 * Hosts three bottom-navigation tabs and drives the VPN from them. onCreate builds the tabs, asks
 * for VPN consent and starts MyVpnService with an empty line. It then runs a version check,
 * restores the saved node and schedules a repeating heartbeat. onStart binds the service so
 * tun2socksState can read its state, and onStop unbinds. Connecting runs vpnConnect, then
 * ipuserInfo, then prepareVpn, which sends start or stop intents. Service updates come back as
 * VPNStatusEvent posts and go to the connect tab, found by its FM_HOME tag. A logout reply from
 * the server ends in jumpToLogin, which clears the stored credentials.
 */
package com.fenladex.client;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.fenladex.client.bean.HeartbeatBean;
import com.fenladex.client.bean.IPBean;
import com.fenladex.client.bean.IPInfoBean;
import com.fenladex.client.bean.NodeBean;
import com.fenladex.client.bean.VersionBean;
import com.fenladex.client.event.VPNStatusEvent;
import com.fenladex.client.service.MyVpnService;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.SPUtil;
import com.fenladex.client.utils.VolleyErrorHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import outs5.Outs5;

public class MainActivity extends BaseActivity {
    /**
     * Tags under which the tabs are added; setVpnStatus, setTextIP and setLayoutUpdate find the
     * connect tab by FM_HOME, so that tag must stay on connectFragment.
     */
    private static final String FM_HOME = "FM_HOME";
    private static final String FM_BUY = "FM_BUY";
    private static final String FM_MORE = "FM_MORE";

    /**
     * Shared by the consent prompts from onCreate and prepareVpn; onActivityResult reacts only to
     * this code together with RESULT_OK.
     */
    private static final int VPN_REQUEST_CODE = 100;

    // 在 MainActivity 中声明变量
    private final ConnectFragment connectFragment = new ConnectFragment();
    /**
     * Each tab fragment is created once per activity instance and switched by hide and show, never
     * replaced.
     */
    private final BuyFragment buyFragment = new BuyFragment();
    private final ProfileFragment profileFragment = new ProfileFragment();

    private RequestQueue mVolleyQueue;
    private SPUtil mSPUtil;
    private final String TAG = this.getClass().getName();

    /**
     * The tab now visible; the navigation listener hides it before showing the chosen one, so it
     * must always match what is on screen.
     */
    private Fragment activeFragment;
    /**
     * Read from the aff_id string resource in onCreate and sent only with the version check.
     */
    private String agentid = "";

    /**
     * Set when the binding completes; tun2socksState uses it only while isBound is true.
     */
    private MyVpnService mService;
    private boolean isBound = false;

    private final Handler handlerHeartbeat = new Handler();
    /**
     * Sends one heartbeat and reposts itself every 180000 ms (3 × 60 × 1000). onCreate schedules
     * the first run after 60 s and onDestroy removes the callback, so the loop lasts as long as
     * the activity.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            heartbeat();
            handlerHeartbeat.postDelayed(this, 3 * 60 * 1000);
        }
    };

    /**
     * On connect it caches the service and refreshes the connect tab at once through
     * isServiceRunning. On disconnect only isBound drops, which is enough because tun2socksState
     * checks the flag first.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyVpnService.LocalBinder binder = (MyVpnService.LocalBinder) service;
            mService = binder.getService();
            isBound = true;
            isServiceRunning();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            isBound = false;
        }
    };

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mVolleyQueue = MyApplication.getInstance().getVolleyQueue();
        // Preferences holding deviceid, nodeuser, lineinfo, token and password; read here and in
        // initSet, blanked in jumpToLogin.
        mSPUtil = new SPUtil(this, "fenladex");
        agentid = getResources().getString(R.string.aff_id);

        // 底部Tab栏切换
        BottomNavigationView navView = findViewById(R.id.bottom_navigation);

        // 将所有 Fragment 添加到 FragmentManager
        FragmentManager fm = getSupportFragmentManager();
        // Fragments restored from saved state go first, so the tabs below are the only ones.
        for (Fragment restored : fm.getFragments()) {
            // commitNow removes each old fragment synchronously, so none is left under the tags
            // reused below and findFragmentByTag can only return the new connect tab.
            fm.beginTransaction().remove(restored).commitNow();
        }
        FragmentTransaction ft = fm.beginTransaction();

        // Profile and buy go in hidden; connect is added last and left visible, matching the
        // activeFragment set below.
        ft.add(R.id.fragment_container, profileFragment, FM_MORE).hide(profileFragment);
        ft.add(R.id.fragment_container, buyFragment, FM_BUY).hide(buyFragment);
        ft.add(R.id.fragment_container, connectFragment, FM_HOME);

        ft.commit();
        activeFragment = connectFragment; // 默认显示连接页

        // 设置导航栏点击监听
        navView.setOnItemSelectedListener(item -> {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // 隐藏当前的，显示点击的那个
            // 这种方式切屏不会销毁 Fragment
            fragmentTransaction.hide(activeFragment);

            switch (item.getItemId()) {
                case R.id.nav_buy:
                    fragmentTransaction.show(buyFragment);
                    activeFragment = buyFragment;
                    break;
                case R.id.nav_connect:
                    fragmentTransaction.show(connectFragment);
                    activeFragment = connectFragment;
                    break;
                case R.id.nav_profile:
                    fragmentTransaction.show(profileFragment);
                    activeFragment = profileFragment;
                    break;
            }
            fragmentTransaction.commit();
            // Returning true lets the navigation view mark the tapped item as selected.
            return true;
        });

        // Get the device-id from sharedpreference
        String deviceid = mSPUtil.get("deviceid","").toString().trim();
        // Stored ids of length 0 or 1 are skipped, so MyApplication keeps its empty default
        // deviceid.
        if(deviceid.length()>1) MyApplication.getInstance().setDeviceid(deviceid);

        // Starts with the update banner hidden; versionCheck may show it once its reply arrives.
        setLayoutUpdate(false);
        // 授予 VpnService 权限
        Intent intent = VpnService.prepare(this);
        if (null != intent) {
            MyApplication.getInstance().setVpnGranted(false);
            Outs5.setVpnGranted(false);
            startActivityForResult(intent, VPN_REQUEST_CODE);
        }
        else {
            MyApplication.getInstance().setVpnGranted(true);
            Outs5.setVpnGranted(true);
        }

        // The service is started as well as bound, so it keeps running when onStop unbinds; the
        // empty lineinfo means no line is chosen yet.
        Intent intent2 = new Intent(this, MyVpnService.class);
        intent2.putExtra("lineinfo","");
        startService(intent2.setAction("VPN_START"));

        // Three startup jobs run here: the version check, restoring the saved node, and the first
        // heartbeat one minute later.
        versionCheck();
        initSet();
        handlerHeartbeat.postDelayed(heartbeatTask, 60 * 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Guarded because EventBus throws when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // 绑定服务
        if (!isBound) {
            Intent intent = new Intent(this, MyVpnService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // isBound is cleared before unbinding because onServiceDisconnected is not called for an
        // unbind the client asks for.
        if (isBound) {
            isBound = false;
            unbindService(serviceConnection);
        }
    }

    /**
     * UserinfoActivity asks this singleTask activity to log out or to close the app.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The two extras are checked separately; an intent carrying both runs jumpToLogin first
        // and then exitApp.
        if (intent.getBooleanExtra("method_logout", false)) {
            jumpToLogin();
        }
        if (intent.getBooleanExtra("method_close_app", false)) {
            exitApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handlerHeartbeat.removeCallbacks(heartbeatTask);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only an accepted prompt is handled; a refusal leaves the false flags from onCreate in
        // place. After consent, prepareVpn starts the tunnel if a node is selected, or else shows
        // the select-server toast.
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            MyApplication.getInstance().setVpnGranted(true);
            Outs5.setVpnGranted(true);
            prepareVpn();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen instead of finishing this activity, so the tabs, binding and
        // heartbeat stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVpnStatusChanged(VPNStatusEvent event) {
        String ip = event.data;
        // event.data is either JSON with the hidden IP or other text. Only JSON updates the shown
        // IP and stores outip for isServiceRunning; anything else clears the IP line.
        if(Common.isJson(event.data)) {
            IPBean ipBean = new Gson().fromJson(ip, IPBean.class);
            setTextIP("当前IP:" + ipBean.getHiddenIp());
            MyApplication.getInstance().setOutip(ipBean.getHiddenIp());
        } else {
            setTextIP("");
        }
        // The state and message go to the tab whatever form the data had.
        setVpnStatus(event.state,event.msg);
    }

    private void setVpnStatus(int iState,String strMsg) {
        // 使用 Tag 查找
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FM_HOME);
        if (fragment instanceof ConnectFragment) {
            // 调用 ConnectFragment 的方法
            ((ConnectFragment) fragment).updateVpnUI(iState,strMsg);
        } else {
            Log.e("MainActivity", "setVpnStatus:ConnectFragment 未找到，当前返回: "+fragment);
        }
    }

    private void setTextIP(String ip) {
        // 使用 Tag 查找
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FM_HOME);
        if (fragment instanceof ConnectFragment) {
            // 调用 ConnectFragment 的方法
            ((ConnectFragment) fragment).fragmentSetTextIP(ip);
        }
    }

    /**
     * true shows the update layout on the connect tab, false hides it; it is skipped silently if
     * that tab is not found.
     */
    private void setLayoutUpdate(boolean isShow) {
        // 使用 Tag 查找 ConnectFragment
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FM_HOME);

        // 只有找到 ConnectFragment 时才操作 View
        if (fragment instanceof ConnectFragment) {
            ((ConnectFragment) fragment).fragmentSetLayoutUpdate(isShow);
        }
    }

    /**
     * Opens MainActivity from any context, with data in the param1 extra.
     */
    public static void actionStart(Context context, String data) {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("param1", data);
        context.startActivity(i);
    }

    /**
     * Restores the earlier node. lineinfo is always copied into MyApplication; the rest runs only
     * when nodeuser is longer than one character. Outs5 gets the API info whatever lineinfo holds,
     * but the ipuserInfo check needs lineinfo to be JSON.
     */
    private void initSet() {
        String nodeuser = mSPUtil.get("nodeuser","").toString().trim();
        String lineinfo = mSPUtil.get("lineinfo","").toString().trim();
        MyApplication.getInstance().setLineinfo(lineinfo);

        if(nodeuser.length()>1) {
            MyApplication.getInstance().setVpnuser(nodeuser);
            // The token passed here is whatever MyApplication holds at this moment.
            Outs5.setApiInfo(Common.API_SERVER, MyApplication.getInstance().getToken(), MyApplication.getInstance().getVpnuser(), MyApplication.getInstance().getDeviceid());
            if (Common.isJson(lineinfo)) {
                NodeBean.DataBean.LineBean lineinfoBean = new Gson().fromJson(lineinfo, NodeBean.DataBean.LineBean.class);

                String iptype2 = lineinfoBean.getIptype2();

                if(iptype2.equals("3")) {
                } else {
                }
                // With onlyCheck true, only a reply with errcode "1" acts, and it drops the stored
                // node and line.
                ipuserInfo(true);
            }
        }
    }

    /**
     * Posts device details and the token. Only errcode "1004" in a JSON reply does anything, and
     * it logs the user out; network errors and non-JSON replies are ignored, and heartbeatTask
     * still reposts.
     */
    private void heartbeat() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/heartbeat",
                response -> {
                    if (!Common.isJson(response)) return;
                    HeartbeatBean heartBeatBean = new Gson().fromJson(response, HeartbeatBean.class);
                    if(heartBeatBean.getErrcode().equals("1004")) {
                        jumpToLogin();
                    }
                },
                error -> {
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("platform", "android");
                params.put("version", Common.APP_VERSION);
                params.put("deviceid", MyApplication.getInstance().getDeviceid());
                params.put("deviceName", Common.getDeviceName(MainActivity.this));
                params.put("token", MyApplication.getInstance().getToken());
                params.put("flag", getResources().getString(R.string.app_flag));
                return params;
            }
        };
        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }

    /**
     * Three outcomes: with errcode "0", result "1" shows the update layout and result "2" logs out
     * only when the VPN is not connected. errcode "1004" logs out in any state. Other replies and
     * network errors are ignored.
     */
    private void versionCheck() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/version",
                response -> {
                    if (!Common.isJson(response)) return;
                    VersionBean versionBean = new Gson().fromJson(response, VersionBean.class);
                    if(versionBean.getErrcode().equals("0")) {
                        String result = versionBean.getData().getResult();
                        if(result.equals("1")) {
                            setLayoutUpdate(true);
                        }
                        if(result.equals("2")) {
                            // While unbound the state reads as disconnected; a reply that arrives
                            // before onServiceConnected therefore logs out even if the tunnel is
                            // running.
                            if(Common.STATE_CONNECTED != tun2socksState())
                                jumpToLogin();
                        }
                    }
                    if(versionBean.getErrcode().equals("1004")) {
                        jumpToLogin();
                    }
                },
                error -> {
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("platform", "android");
                params.put("version", Common.APP_VERSION);
                params.put("token", MyApplication.getInstance().getToken());
                params.put("flag", getResources().getString(R.string.app_flag));
                params.put("agentid", agentid);
                return params;
            }
        };
        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }

    /**
     * With onlyCheck false, errcode "0" saves the returned line as JSON, in memory and in
     * preferences, then calls prepareVpn. Any other errcode shows the server message and resets
     * the tab to disconnected.
     */
    private void ipuserInfo(boolean onlyCheck) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/ipuserInfo",
                response -> {
                    if (!Common.isJson(response)) {
                        // Shown in both modes, including the startup check from initSet.
                        Toast.makeText(MainActivity.this, "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    IPInfoBean ipInfoBean = new Gson().fromJson(response, IPInfoBean.class);
                    if(onlyCheck) {
                        if (ipInfoBean.getErrcode().equals("1")) {
                            mSPUtil.put("nodeuser", "");
                            mSPUtil.put("lineinfo", "");
                            MyApplication.getInstance().setVpnuser("");
                            MyApplication.getInstance().setLineinfo("");
                        }
                    } else {

                        if (ipInfoBean.getErrcode().equals("0")) {
                            // Re-serialised from the data object, so lineinfo holds only the line
                            // that tun2socksStart passes to the service.
                            String jInfo = new Gson().toJson(ipInfoBean.getData());
                            MyApplication.getInstance().setLineinfo(jInfo);
                            mSPUtil.put("lineinfo", jInfo);
                            prepareVpn();
                        } else {
                            Toast.makeText(MainActivity.this, ipInfoBean.getMsg(), Toast.LENGTH_SHORT).show();
                            setVpnStatus(Common.STATE_DISCONNECTED, getString(R.string.disconnected));
                        }
                    }
                },
                error -> {
                    // A network failure also resets the tab, undoing the connecting state that
                    // vpnConnect set.
                    VolleyErrorHelper.showToastShort(this, error);
                    setVpnStatus(Common.STATE_DISCONNECTED, getString(R.string.disconnected));
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", MyApplication.getInstance().getToken());
                params.put("deviceid", MyApplication.getInstance().getDeviceid());
                params.put("mylineid", MyApplication.getInstance().getVpnuser());
                return params;
            }
        };
        stringRequest.setTag(TAG);
        mVolleyQueue.add(stringRequest);
    }

    /**
     * Connects or disconnects; with no node selected it only warns. When not connected it shows
     * connecting and fetches fresh line info, whose success calls prepareVpn. When connected it
     * calls prepareVpn straight away, which stops the tunnel.
     */
    public void vpnConnect() {
        if(MyApplication.getInstance().getVpnuser().length()<1) {
            Toast.makeText(MainActivity.this, "请选择服务器", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Common.STATE_CONNECTED != tun2socksState()) {
            setVpnStatus(Common.STATE_CONNECTING, getString(R.string.connecting));
            ipuserInfo(false);
        } else {
            prepareVpn();
        }
    }

    /**
     * Stops the tunnel, asks the service to quit and blanks credentials and node in preferences
     * and memory; deviceid is kept. It then opens the login screen and finishes this activity.
     */
    public void jumpToLogin() {
        tun2socksStop(true);

        mSPUtil.put("lineinfo", "");
        mSPUtil.put("password", "");
        mSPUtil.put("token", "");
        mSPUtil.put("nodeuser", "");

        MyApplication.getInstance().setToken("");
        MyApplication.getInstance().setVpnuser("");
        MyApplication.getInstance().setLineinfo("");

        LoginActivity.actionStart(this,"");
        finish();
    }

    /**
     * Stops the service, then finishAffinity closes this activity and those below it in the task
     * that share its affinity.
     */
    public void exitApp() {
        tun2socksStop(true);
        finishAffinity();

        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            // Every listed process except the current one is killed.
            if (process.pid != Process.myPid()) {
                Process.killProcess(process.pid);
            }
        }
    }

    /**
     * Disconnected means start, asking for consent first if needed; after consent,
     * onActivityResult calls back into this method. Connected or connecting means stop without
     * quitting the service. Any other state does nothing, and the two checks cannot both match
     * because iVpn is read once.
     */
    private void prepareVpn() {
        if(MyApplication.getInstance().getVpnuser().length()<1) {
            Toast.makeText(MainActivity.this, "请选择服务器", Toast.LENGTH_SHORT).show();
            return;
        }

        int iVpn = tun2socksState();
        if (Common.STATE_DISCONNECTED == iVpn) {
            // 授予 VpnService 权限
            Intent intent = VpnService.prepare(this);
            if (null != intent)
                startActivityForResult(intent, VPN_REQUEST_CODE);
            else tun2socksStart();
        }
        if (Common.STATE_CONNECTED == iVpn || Common.STATE_CONNECTING == iVpn)
            tun2socksStop(false);
    }

    /**
     * Hands the current line JSON to the service along with the VPN_START action.
     */
    private void tun2socksStart() {
        Intent intent = new Intent(this, MyVpnService.class);
        intent.putExtra("lineinfo",MyApplication.getInstance().getLineinfo());
        startService(intent.setAction("VPN_START"));
    }

    /**
     * Reads the bound service's state, or STATE_DISCONNECTED while no binding is active, for
     * example after onStop or before onServiceConnected.
     */
    public int tun2socksState() {
        if (isBound && mService != null) {
            return mService.getState();
        }
        return Common.STATE_DISCONNECTED;
    }

    /**
     * jumpToLogin and exitApp pass true, prepareVpn passes false; the value goes to the service in
     * the quit extra.
     */
    public void tun2socksStop(boolean quitService) {
        Intent intent = new Intent(this, MyVpnService.class);
        intent.putExtra("quit",quitService);
        startService(intent.setAction("VPN_STOP"));
    }

    /**
     * Syncs the connect tab with the service. Connected shows the saved outip and disconnected
     * clears the IP. Any other state, such as connecting, leaves the IP text alone and sends an
     * empty message.
     */
    public void isServiceRunning() {
        String strMsg = "";
        int iVpn = tun2socksState();
        if (Common.STATE_CONNECTED == iVpn) {
            strMsg = getString(R.string.connected);
            setTextIP("当前IP:"+MyApplication.getInstance().getOutip());
        }
        if (Common.STATE_DISCONNECTED == iVpn) {
            strMsg = getString(R.string.disconnected);
            setTextIP("");
        }
        setVpnStatus(iVpn, strMsg);
    }
}
