/*
 * Lets a signed-in user pick a game and a product before moving on to purchase. On view creation
 * it posts the stored token to two endpoints and fills a game dropdown and a product list from the
 * JSON replies. Tapping a product matches the dropdown text against the loaded games, then starts
 * BuyActivity with both ids. The balance is fetched again whenever the fragment is unhidden. Every
 * request carries the class-name tag, so onDestroyView can cancel whatever is still pending.
 */
package com.fenladex.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenladex.client.adapter.GameArrayAdapter;
import com.fenladex.client.adapter.IPPrdAdapter;
import com.fenladex.client.bean.GameBean;
import com.fenladex.client.bean.IPPrdBean;
import com.fenladex.client.bean.OptionItem;
import com.fenladex.client.bean.UserInfoBean;
import com.fenladex.client.utils.Common;
import com.fenladex.client.utils.MD5Util;
import com.fenladex.client.utils.SPUtil;
import com.fenladex.client.utils.VolleyErrorHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyFragment extends Fragment
{
    /**
     * Used as the Volley tag on every request this fragment sends, which lets onDestroyView cancel
     * them as a group.
     */
    private final String TAG = this.getClass().getName();
    private SPUtil mSPUtil;
    private RequestQueue mVolleyQueue;
    private RecyclerView rvPrd;
    private AutoCompleteTextView actvGame;
    private TextView mTextMoney;
    private LinearLayout mLayoutBuy;
    private Button mBtnBuyTemp;
    private IPPrdAdapter ipPrdAdapter;
    private List<OptionItem> optionList;
    private OptionItem selectedItem;
    private GameArrayAdapter gameArrayAdapter;

    public BuyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences named "fenladex"; the button handlers read "tid" from here. requireContext
        // works here because onCreate runs after the fragment is attached.
        mSPUtil = new SPUtil(requireContext(), "fenladex");
        // The queue belongs to the application object, so requests are removed by tag rather than
        // by stopping the queue.
        mVolleyQueue = MyApplication.getInstance().getVolleyQueue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rvPrd = view.findViewById(R.id.rv_ipprd);
        actvGame = view.findViewById(R.id.actv_game);
        mTextMoney = view.findViewById(R.id.text_money);
        mLayoutBuy = view.findViewById(R.id.layout_buy);
        // The buy layout, the temporary buy button and the pay layout are all hidden here, though
        // their click listeners are still wired.
        mLayoutBuy.setVisibility(View.GONE);
        mBtnBuyTemp = view.findViewById(R.id.btn_buy_temp);
        mBtnBuyTemp.setOnClickListener(v -> {
            // Unix time in whole seconds, e.g. 12345678 ms becomes "12345"; the same value feeds
            // the signature and the ti parameter.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String tokenid = mSPUtil.get("tid", "").toString();
            String nonce = Common.getUUID();
            String userToken = MyApplication.getInstance().getToken();
            // MD5 of timestamp, nonce and user token joined with no separator; the URL carries
            // timestamp, nonce and signature but never the user token itself.
            String sign =  MD5Util.digest(timestamp+nonce+userToken);
            String strURLToken = "https://user.shop.example/main/tokenLogin";
            String strURL = "/member/ipuserAdd";
            // The target path goes through Common.urlEncodeURL before being embedded as the url
            // query value of the login link.
            strURL = Common.urlEncodeURL(strURL);
            strURL = String.format("%s?tokenid=%s&ti=%s&nonce=%s&sign=%s&url=%s", strURLToken, tokenid, timestamp, nonce, sign, strURL);
            Uri uri = Uri.parse(strURL);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            // ACTION_VIEW hands the link to whichever installed app handles it, so the page opens
            // outside this app.
            startActivity(intent);
        });
        mBtnBuyTemp.setVisibility(View.GONE);
        View viewPay = view.findViewById(R.id.layout_pay);
        viewPay.setVisibility(View.GONE);
        rvPrd.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with null data; loadPrdList fills it when its reply arrives.
        ipPrdAdapter = new IPPrdAdapter(getContext(), null);
        rvPrd.setAdapter(ipPrdAdapter);

        optionList = new ArrayList<>();
        gameArrayAdapter = new GameArrayAdapter(requireContext(), R.layout.dropdown_item_compact, optionList);
        // Passing false sets the placeholder without running the filter, so no dropdown opens for
        // it.
        actvGame.setText("选择游戏项目", false);
        actvGame.setAdapter(gameArrayAdapter);
        actvGame.setThreshold(1);
        actvGame.setOnItemClickListener((parent, itemView, position, id) -> {
            selectedItem = gameArrayAdapter.getItem(position);
        });

        // Focus shows the list on the first tap; the click listener covers later taps while focus
        // is already held.
        actvGame.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                actvGame.showDropDown();
            }
        });

        actvGame.setOnClickListener(v -> {
                // 点击输入框时始终展示下拉列表
                actvGame.showDropDown();
        });
        // The game is found by exact label equality with the current text. The placeholder or a
        // partly typed name matches nothing, e.g. only the first character of a game's name leaves
        // gameItem null and shows the toast; if two games share a label, the first wins.
        ipPrdAdapter.setOnItemClickListener(prd_id -> {
            String strGame = actvGame.getText().toString();
            OptionItem gameItem = null;
            for (int i = 0; i < gameArrayAdapter.getCount(); i++) {
                if (gameArrayAdapter.getItem(i).getLabel().equals(strGame)) {
                    gameItem = gameArrayAdapter.getItem(i);
                    break;
                }
            }
            if (gameItem != null) {
                Intent intent = new Intent(getActivity(), BuyActivity.class);
                // BuyActivity receives the product id as "prdid" and the chosen game's value as
                // "gameid".
                intent.putExtra("prdid", prd_id);
                intent.putExtra("gameid", gameItem.getValue());
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), "请选择游戏项目", Toast.LENGTH_SHORT).show();
            }
        });
        Button btnPay = view.findViewById(R.id.btn_pay);
        // Builds the same signed login link as the temporary buy button, differing only in the
        // target path.
        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                String tokenid = mSPUtil.get("tid", "").toString();
                String nonce = Common.getUUID();
                String userToken = MyApplication.getInstance().getToken();
                String sign =  MD5Util.digest(timestamp+nonce+userToken);
                String strURLToken = "https://user.shop.example/main/tokenLogin";
                String strURL = "/member/pay";
                strURL = Common.urlEncodeURL(strURL);
                strURL = String.format("%s?tokenid=%s&ti=%s&nonce=%s&sign=%s&url=%s", strURLToken, tokenid, timestamp, nonce, sign, strURL);
                Uri uri = Uri.parse(strURL);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent);
            }
        });
        // Both requests are sent on every view creation. Their callbacks touch views and
        // getContext(), so onDestroyView cancels them.
        loadGameList();
        loadPrdList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Cancelling removes every request tagged with TAG, and Volley delivers no callback for a
        // cancelled request, so none runs against a destroyed view.
        mVolleyQueue.cancelAll(TAG);
        super.onDestroyView();
    }

    /**
     * Called only when show or hide toggles the fragment, not on its first add, so the balance
     * appears once it has been shown after being hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getMoney();
        }
    }

    /**
     * Posts the token and writes the balance into mTextMoney. A non-JSON reply, a non-zero errcode
     * or a network error leaves the text unchanged without any message.
     */
    private void getMoney() {
        StringRequest getUserMoneyRequest = new StringRequest(Request.Method.POST, Common.API_SERVER + "/api/getUserInfo",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!Common.isJson(response)) {
                            return;
                        }
                        Gson gson = new Gson();
                        UserInfoBean userInfoBean = gson.fromJson(response, UserInfoBean.class);

                        // Only errcode "0" counts as success; the balance comes from the data
                        // object's money field.
                        if (userInfoBean.getErrcode().equals("0")) {
                            mTextMoney.setText("账户余额:" + userInfoBean.getData().getMoney());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", MyApplication.getInstance().getToken());
                return params;
            }
        };
        getUserMoneyRequest.setTag(TAG);
        mVolleyQueue.add(getUserMoneyRequest);
    }

    /**
     * Fetches the games and turns them into dropdown entries; failures show a toast instead.
     */
    private void loadGameList()
    {
        StringRequest gamelistRequest = new StringRequest(Request.Method.POST, Common.API_SERVER+"/api/getGameList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!Common.isJson(response)) {
                            Toast.makeText(getContext(), "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Gson gson = new Gson();
                        GameBean gameBean = gson.fromJson(response, GameBean.class);
                        // Comparing from the literal treats a missing errcode as failure instead
                        // of throwing.
                        if ("0".equals(gameBean.getErrcode())) {
                                List<OptionItem> items = new ArrayList<>();
                                for (GameBean.DataBean data : gameBean.getData()) {
                                    String strGame = data.getGameName();
                                    String strValue = data.getId();
                                    // Entries lacking a name or an id are dropped, so each
                                    // dropdown item has a label and a value for the product click
                                    // lookup.
                                    if (strGame!=null && strValue!=null) {
                                        items.add(new OptionItem(strGame, strValue));
                                    }
                                }
                                // Hands the complete list to the adapter in one call after the
                                // loop.
                                gameArrayAdapter.updateData(items);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors become a short toast through VolleyErrorHelper.
                VolleyErrorHelper.showToastShort(getContext(), error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("token", MyApplication.getInstance().getToken());
                return params;
            }
        };
        gamelistRequest.setTag(TAG);
        mVolleyQueue.add(gamelistRequest);
    }

    /**
     * Fetches the product list; unlike the game list, its data reaches the adapter unfiltered.
     */
    private void loadPrdList() {
        StringRequest prdlistRequest = new StringRequest(Request.Method.POST, Common.API_SERVER+"/api/getIPPrdList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!Common.isJson(response)) {
                            Toast.makeText(getContext(), "服务器返回信息出错", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Gson gson = new Gson();
                        IPPrdBean ipPrdBean = gson.fromJson(response, IPPrdBean.class);
                        if ("0".equals(ipPrdBean.getErrcode())) {
                            List<IPPrdBean.DataBean> data = ipPrdBean.getData();
                            ipPrdAdapter.updateData(data);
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
                Map<String, String> params = new HashMap<>();
                params.put("token", MyApplication.getInstance().getToken());
                return params;
            }
        };
        prdlistRequest.setTag(TAG);
        mVolleyQueue.add(prdlistRequest);
    }
}
