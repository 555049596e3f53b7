/*
 * Shows the signed-in user's profile summary, an unread-message badge and per-status order counts,
 * and sends taps on its rows to other screens. Background work runs on the app's shared executor.
 * loadSellStatics fetches user detail and order statistics into sellStatics, and loadMessageCount
 * stores the unread count in messageCount. Each task then posts a what code to the main handler,
 * which calls updateViews for what 1 or redraws the badge for what 2. refresh chooses between
 * loading and clearing based on login state, and the fragment listens for account changes from
 * view creation until view destruction.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.PushMessageApi;
import com.dramerix.manywine.http.SellHttp;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.SellStatic;
import com.dramerix.manywine.util.StringUtil;

import java.util.List;

public class FragmentMe extends BaseFragment implements View.OnClickListener,UserSession.OnAccountChangedListener{

    private ImageView avatarView;
    private TextView userNameView;
    private TextView userLevelView;
    private TextView messageCountView;
    private TextView waitPayCountView;
    private TextView waitShipCountView;
    private TextView waitReceiveCountView;
    /**
     * Order counts grouped by app sell status. Each loadSellStatics task replaces the whole list
     * on the worker thread, and updateViews reads it on the handler thread. It stays null until
     * the first load returns.
     */
    private List<SellStatic> sellStatics;
    private TextView buyerStatusView;


    // what 1: refresh user and order views; what 2: refresh unread message count
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                updateViews();
            } else if (msg.what == 2) {
                // Zero hides the badge instead of showing "0". Any other value, for example 3, is
                // shown as the text "3".
                if (messageCount == 0) {
                    messageCountView.setVisibility(View.GONE);
                } else {
                    messageCountView.setVisibility(View.VISIBLE);
                    messageCountView.setText(messageCount + "");
                }
            }
        }
    };

    /**
     * Stops loadSellStatics from starting a second background load while one is still running. It
     * is set before the task is queued and cleared at the end of the task.
     */
    private boolean loadingSellStatics = false;
    /**
     * Unread message count. The loadMessageCount task writes it, or refresh resets it, and the
     * handler reads it when it receives what 2.
     */
    private int messageCount = 0;
    /**
     * Returns silently when there is no network. On the executor it fetches the unread count and
     * posts what 2 to redraw the badge. It then requests the customer service info, whose result
     * is not read here.
     */
    private void loadMessageCount() {
        if (!NetworkUtil.isNetworkAvailable()) {
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult messageResult = new ReqResult();
                messageCount = PushMessageApi.getInstance().getUnreadMessageCount(messageResult);
                // Posting is required because this code runs on the executor thread, and the badge
                // view may only be changed from the handler's thread.
                handler.obtainMessage(2).sendToTarget();

                ReqResult result = new ReqResult();
                BuyerApi.getInstance().getCustomService(result);
            }
        });

    }
    /**
     * Redraws the header from UserSession and the three order badges from sellStatics. It must run
     * on the handler's thread, so background code reaches it through handler what 1. onCreateView
     * also calls it once directly, before any data has loaded.
     */
    private void updateViews() {
        if (UserSession.isLoggedIn()) {
            // A blank avatar URL falls back to the bundled default image instead of asking
            // ImageLoader to load it.
            if (!StringUtil.isBlank(UserSession.getUser().avatar)) {
                ImageLoader.getInstance().displayImage(UserSession.getUser().avatar, avatarView);
            } else {
                avatarView.setImageResource(R.drawable.default_avatar1);
            }
            userNameView.setText(UserSession.getUser().name);
            userLevelView.setText(UserSession.getUser().buyerLevelName);
            // Status 1 hides the status label. Any other status shows the text from
            // getBuyerStatusDesc, and the label then becomes a tap target that opens the account
            // authentication screen.
            if(UserSession.getUser().buyerStatus != 1){
                buyerStatusView.setVisibility(View.VISIBLE);
                buyerStatusView.setText(UserSession.getUser().getBuyerStatusDesc());
            }else{
                buyerStatusView.setVisibility(View.GONE);
            }
        } else {
            // When logged out, the header resets to the default avatar, a fixed not-logged-in name
            // and an empty level, and the status label is hidden.
            avatarView.setImageResource(R.drawable.default_avatar1);
            userNameView.setText("未登录");
            userLevelView.setText("");
            buyerStatusView.setVisibility(View.GONE);

        }
        // Each entry updates one badge, chosen by its app sell status: 0 sets the pay badge, 1 the
        // ship badge and 2 the receive badge. Other statuses are ignored. A count of 0 clears the
        // text, so {status 1, count 4} shows "4" on ship while {status 0, count 0} leaves pay
        // blank. A badge with no matching entry keeps its previous text.
        if(sellStatics != null && sellStatics.size() > 0){
            for(SellStatic sellStatic : sellStatics){
                if(sellStatic.getAppSellStatus() == 0){
                    if(sellStatic.getSellCount() > 0){
                        waitPayCountView.setText(""+sellStatic.getSellCount());

                    }else{
                        waitPayCountView.setText("");
                    }

                }else if(sellStatic.getAppSellStatus() == 1){
                    if(sellStatic.getSellCount() > 0){
                        waitShipCountView.setText(""+sellStatic.getSellCount());
                    }else{
                        waitShipCountView.setText("");
                    }

                }else if(sellStatic.getAppSellStatus() == 2){
                    if(sellStatic.getSellCount() > 0){
                        waitReceiveCountView.setText(""+sellStatic.getSellCount());
                    }else{
                        waitReceiveCountView.setText("");
                    }

                }

            }

        }else{
            // A null or empty list clears all three badges. refresh relies on this after it
            // empties the list on logout.
            waitPayCountView.setText("");
            waitShipCountView.setText("");
            waitReceiveCountView.setText("");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout parameters are not resolved
        // against a container.
        View root = inflater.inflate(R.layout.fragment_me, null, false);
        avatarView = (ImageView) root.findViewById(R.id.avatar_img);
        userNameView = (TextView) root.findViewById(R.id.user_name);
        userLevelView = (TextView) root.findViewById(R.id.user_level);
        messageCountView = (TextView) root.findViewById(R.id.message_count);
        waitPayCountView = (TextView) root.findViewById(R.id.wait_for_pay_num_tv);
        waitShipCountView = (TextView) root.findViewById(R.id.wait_for_send_num_tv);
        waitReceiveCountView = (TextView) root.findViewById(R.id.wait_for_receive_num_tv);
        buyerStatusView = (TextView) root.findViewById(R.id.buyer_status_tv);
        // Draws the current session state at once. On a first creation sellStatics is still null,
        // so the badges start blank.
        updateViews();

        // Every row uses this fragment as its click listener, and onClick dispatches on the view
        // id.
        root.findViewById(R.id.user_account_ly).setOnClickListener(this);
        root.findViewById(R.id.message).setOnClickListener(this);
        root.findViewById(R.id.user_orders_ly).setOnClickListener(this);
        root.findViewById(R.id.no_pay_orders).setOnClickListener(this);
        root.findViewById(R.id.no_send_orders).setOnClickListener(this);
        root.findViewById(R.id.no_receive_orders).setOnClickListener(this);
        root.findViewById(R.id.no_finished_orders).setOnClickListener(this);
        root.findViewById(R.id.manage_address_ly).setOnClickListener(this);
        root.findViewById(R.id.manage_agent_apply_ly).setOnClickListener(this);
        root.findViewById(R.id.user_level_ly).setOnClickListener(this);
        root.findViewById(R.id.customer_service_ly).setOnClickListener(this);
        root.findViewById(R.id.setting_ly).setOnClickListener(this);
        root.findViewById(R.id.message).setOnClickListener(this);
        root.findViewById(R.id.bonus_points_ly).setOnClickListener(this);
        root.findViewById(R.id.coupon_ly).setOnClickListener(this);
        root.findViewById(R.id.foot_print_ly).setOnClickListener(this);
        root.findViewById(R.id.favourite_ly).setOnClickListener(this);
        root.findViewById(R.id.oem_custom_ly).setOnClickListener(this);
        root.findViewById(R.id.my_agent_ly).setOnClickListener(this);
        root.findViewById(R.id.professional_character_ly).setOnClickListener(this);
        root.findViewById(R.id.logistics_ly).setOnClickListener(this);
        root.findViewById(R.id.safe_ly).setOnClickListener(this);

        buyerStatusView.setOnClickListener(this);

        // Paired with removeListener in onDestroyView, so account callbacks arrive only while this
        // layout exists.
        UserSession.addListener(this);

        return root;
    }

    /**
     * When logged in, it starts both background loads. When logged out, it zeroes the message
     * count and empties the statistics list in place. It then posts what 2 and what 1 so the views
     * show the empty state on the handler thread.
     */
    public void refresh() {
        if (UserSession.isLoggedIn()) {
            loadSellStatics();
            loadMessageCount();
        } else {
            messageCount = 0;
            handler.obtainMessage(2).sendToTarget();
            if(sellStatics != null){
                sellStatics.clear();
            }
            handler.sendEmptyMessage(1);
        }
    }


    /**
     * Shows a toast and stops when offline, and ignores calls while an earlier load is still
     * running. The task first fetches user detail and, on code "0", posts a header redraw. It then
     * fetches order statistics and posts another redraw on success, so one call can redraw twice.
     */
    public void loadSellStatics() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        if (loadingSellStatics) {
            return;
        }
        loadingSellStatics = true;
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                //buyer detail
                ReqResult buyerDetailResult = BuyerApi.getInstance().getUserDetail();
                if("0".equals(buyerDetailResult.code)){
                    handler.sendEmptyMessage(1);
                }

                //用户订单信息
                ReqResult result = new ReqResult();
                // sellStatics takes the returned value whatever the result code. Only a code of
                // "0" triggers the redraw; otherwise the new list is shown at the next what 1.
                sellStatics = SellHttp.getInstance().getSellStatics(result);
                if("0".equals(result.code)){
                    handler.sendEmptyMessage(1);
                }
                // Cleared only after both requests finish. A loadSellStatics call made in the
                // meantime is dropped, not queued.
                loadingSellStatics = false;


            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops account-change callbacks from posting redraws for a layout that no longer exists.
        UserSession.removeListener(this);
    }

    @Override
    public void onAccountChanged() {
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.user_account_ly:
                if (UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityAccountDetail.class);
                } else {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                }
                break;
            case R.id.user_orders_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityOrderList.class);
                // default_index picks the order list's starting tab: 0 for the all-orders row,
                // then 1 to 4 for the pay, send, receive and finished rows below.
                intent.putExtra("default_index", 0);
                break;
            case R.id.no_pay_orders:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("default_index", 1);
                break;
            case R.id.no_send_orders:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("default_index", 2);
                break;
            case R.id.no_receive_orders:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("default_index", 3);
                break;
            case R.id.no_finished_orders:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("default_index", 4);
                break;
            case R.id.manage_address_ly:
                if (UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityAddressManager.class);
                } else {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                }
                break;
            case R.id.manage_agent_apply_ly:
                if (UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityAgentLicenseList.class);
                } else {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                }
                break;
            case R.id.logistics_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityCommonImg.class);
                // The flag extra tells ActivityCommonImg what to show. This screen passes
                // "logistics" here and "oem" for the OEM row.
                intent.putExtra("flag","logistics");
                break;

            case R.id.user_level_ly:
                if (UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityUserLevel.class);
                } else {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                }
                break;
            case R.id.customer_service_ly:
                intent = new Intent(getActivity(), ActivityCustomerService.class);

                break;
            case R.id.setting_ly:
                intent = new Intent(getActivity(), ActivitySetting.class);
                break;
            case R.id.message:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityMessage.class);
                break;
            case R.id.bonus_points_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityUserScore.class);
                break;
            case R.id.coupon_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityCouponList.class);
                break;
            case R.id.foot_print_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityBrowseHistory.class);
                break;
            case R.id.favourite_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityFavourite.class);
                break;
            case R.id.oem_custom_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityCommonImg.class);
                intent.putExtra("flag","oem");
                break;
            case R.id.my_agent_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityAgentApplyList.class);
                break;
            case R.id.professional_character_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityProfessionalCharacter.class);
                break;
            // No login check is needed: updateViews makes the label visible only for a logged-in
            // user whose buyer status is not 1.
            case R.id.buyer_status_tv:
                intent = new Intent(getActivity(), ActivityAccountAuth.class);
                break;
            case R.id.safe_ly:
                if (!UserSession.isLoggedIn()) {
                    intent = new Intent(getActivity(), ActivityLoginV2.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(getActivity(), ActivityAccountSafe.class);
                break;

            // Views not handled above start nothing.
            default:
                return;
        }

        startActivity(intent);
    }

}
