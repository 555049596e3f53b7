/*
 * Shows the user's push messages in a pull-to-refresh list with load-more paging, long-press
 * delete, clear-all, and tap-through to orders or products. Each network call runs on the app
 * executor. It writes the shared messages field by replacing it with a new list rather than
 * changing the old one, then calls scheduleLoad(0). The adapter only receives data in
 * onLoadTimeout, which also ends the refresh indicators and switches between the list and the
 * blank tip. Every resume marks all messages read on the server.
 */
package com.dramerix.manywine.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.PushMessageApi;
import com.dramerix.manywine.model.PushMessage;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ActionMenu;
import com.dramerix.manywine.widget.MenuItem;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表页
 */
public class ActivityMessage extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ScrollSwipeRefreshLayout refreshLayout = null;

    private ListView messageListView;
    private View blankTipView;
    private ActionMenu actionMenu;
    private MenuItem deleteMenuItem;

    private MessageAdapter messageAdapter = new MessageAdapter();
    /**
     * Activity-side list of loaded messages. It is written from executor threads and is null
     * before anything loads. The adapter keeps its own reference, set in onLoadTimeout.
     */
    private List<PushMessage> messages;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message);
        super.onCreate(savedInstanceState);

        messageListView = (ListView) findViewById(R.id.message_list_view);
        messageListView.setAdapter(messageAdapter);
        blankTipView = findViewById(R.id.blank_tip);
        initRefreshLayout();
        initDeleteMenu();

        findViewById(R.id.clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                NetworkUtil.createDialogBuilder(ActivityMessage.this)
                        .setTitle("清除消息")
                        .setMessage("确定要清除所有消息吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                clearAllMessages();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                        .show();
            }
        });

        loadMessages(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first, so both opening the screen and returning to
        // it mark messages read.
        markAllRead();
    }

    /**
     * Deletes on the server, then builds a new list without the message instead of removing it
     * from the existing list, which the adapter may still hold. Removal uses PushMessage's equals.
     * A code other than "0" toasts the server message and keeps the list.
     */
    private void deleteMessage(final PushMessage message) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
        } else {
            sendLoadingMessage(true, "", false);
            ManyWineApp.getInstance().executor.execute(new Runnable() {
                public void run() {
                    ReqResult result = PushMessageApi.getInstance().removeMessage(message.getId());
                    if ("0".equals(result.code)) {
                        if (messages != null) {
                            List<PushMessage> rest = new ArrayList<PushMessage>(messages);
                            rest.remove(message);
                            messages = rest;
                        }
                        scheduleLoad(0);
                    } else {
                        sendToast(result.message);
                    }
                    // The loading indicator is hidden on success and on failure alike.
                    sendLoadingMessage(false, "", false);
                }
            });
        }
    }

    /**
     * Appends a page and skips any id already present, including repeats inside the page itself,
     * since each added item joins the searched list. Existing ids 1,2,3 plus a page of 3,4,4 gives
     * 1,2,3,4. A null page leaves the contents unchanged.
     */
    private void addMessages(List<PushMessage> moreMessages) {
        List<PushMessage> all = messages == null ? new ArrayList<PushMessage>() : new ArrayList<PushMessage>(messages);
        int size = moreMessages == null ? 0 : moreMessages.size();
        for (int i = 0; i < size; i++) {
            if (!containsMessage(moreMessages.get(i).getId(), all)) {
                all.add(moreMessages.get(i));
            }
        }
        messages = all;
    }

    /**
     * Linear scan by id; a null or empty list contains nothing.
     */
    private boolean containsMessage(int msgId, List<PushMessage> msgs) {
        int msgSize = msgs == null ? 0 : msgs.size();
        for (int i = 0; i < msgSize; i++) {
            if (msgs.get(i).getId() == msgId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests 30 messages starting at offset. Offset 0, used on first load and pull-down,
     * replaces the list; any other offset merges through addMessages. Without a network it toasts
     * and ends the refresh indicators here.
     */
    private void loadMessages(final int offset) {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            finishRefresh();
        } else {
            ManyWineApp.getInstance().executor.execute(new Runnable() {
                public void run() {
                    ReqResult result = new ReqResult();
                    List<PushMessage> msgs = PushMessageApi.getInstance().getMessageHistory(offset, 30, result);
                    if (offset == 0) {
                        // Whatever getMessageHistory returns is stored as is. A null result later
                        // gives an adapter count of 0 and the blank tip.
                        messages = msgs;
                    } else {
                        addMessages(msgs);
                    }
                    scheduleLoad(0);
                }
            });
        }
    }

    /**
     * After a "0" code the list becomes empty, while a null list stays null; both give an adapter
     * count of 0.
     */
    private void clearAllMessages() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
        } else {
            sendLoadingMessage(true, "", false);
            ManyWineApp.getInstance().executor.execute(new Runnable() {
                public void run() {
                    ReqResult result = PushMessageApi.getInstance().clearAllMessages();
                    if ("0".equals(result.code)) {
                        if (messages != null) {
                            messages = new ArrayList<PushMessage>();
                        }
                        scheduleLoad(0);
                    } else {
                        sendToast(result.message);
                    }
                    sendLoadingMessage(false, "", false);
                }
            });
        }
    }

    /**
     * Only a failure has a visible effect, a toast of the server message; success changes nothing
     * locally.
     */
    private void markAllRead() {
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
        } else {
            ManyWineApp.getInstance().executor.execute(new Runnable() {
                public void run() {
                    ReqResult result = PushMessageApi.getInstance().readAllMessages();
                    if (!"0".equals(result.code)) {
                        sendToast(result.message);
                    }
                }
            });
        }
    }

    /**
     * Holds its own list, separate from the activity's field, so background writes to that field
     * change no rows until setMessages is called.
     */
    private class MessageAdapter extends BaseAdapter {
        private List<PushMessage> messages;

        public void setMessages(List<PushMessage> messages) {
            this.messages = messages;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the row id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are inflated once and reused through a ViewHolder, so binding must set
            // every field that should change.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_message, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.msg_img_view);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.msg_date_tv);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.msg_title_tv);
                viewHolder.descView = (TextView) convertView.findViewById(R.id.msg_desc_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final PushMessage message = messages.get(i);
            // The logo is loaded only when the message has an image path, which is appended to a
            // fixed prefix.
            if (!StringUtil.isBlank(message.getLogoImageUrl())) {
                ImageLoader.getInstance().displayImage("https://oss.example/" + message.getLogoImageUrl(), viewHolder.imageView);
            }
            String dateStr = message.getCreateDt();
            // Only values longer than 19 characters, the length of the "yyyy-MM-dd HH:mm:ss"
            // pattern, are cut to 19 and shown. A value of 19 characters or fewer leaves the date
            // view's text unchanged.
            if (!StringUtil.isBlank(dateStr) && dateStr.length() > 19) {
                dateStr = dateStr.substring(0, 19);
                viewHolder.dateView.setText(dateStr);
            }
            viewHolder.titleView.setText(message.getTitle());
            viewHolder.descView.setText(message.getDescript());

            // One delete item and one menu are shared by all rows, so each long press rebinds the
            // item's listener to this row's message before showing the menu. Returning true
            // consumes the press, so no tap follows.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View view) {
                    deleteMenuItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            actionMenu.dismiss();
                            deleteMessage(message);
                        }
                    });
                    actionMenu.show(view);
                    return true;
                }
            });

            // Order messages open order detail and product messages open product detail, with the
            // id parsed from the extra data. A missing, non-numeric or non-positive id does
            // nothing, and other message types ignore taps.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("order".equals(message.getType())) {
                        int sellId = 0;
                        try {
                            sellId = Integer.valueOf(message.getExtraData());
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        if (sellId <= 0) {
                            return;
                        }
                        Intent intent = new Intent(ActivityMessage.this, ActivityOrderDetail.class);
                        intent.putExtra("sell_id", sellId);
                        startActivity(intent);
                    } else if ("product".equals(message.getType())) {
                        int productId = 0;
                        try {
                            productId = Integer.valueOf(message.getExtraData());
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        if (productId <= 0) {
                            return;
                        }
                        Intent intent = new Intent(ActivityMessage.this, ActivityProductDetail.class);
                        intent.putExtra("product_id", productId);
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            public ImageView imageView;
            public TextView dateView;
            public TextView titleView;
            public TextView descView;
        }
    }

    /**
     * Pull-down reloads from offset 0 through onRefresh. Load-more uses the adapter's row count as
     * the offset, so with 30 rows shown it requests 30 more starting at 30.
     */
    private void initRefreshLayout() {
        refreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setListView(messageListView);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                int offset = messageAdapter.getCount();
                loadMessages(offset);
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    /**
     * Builds the long-press menu once, with a single delete item whose listener is set per row.
     */
    private void initDeleteMenu() {
        deleteMenuItem = new MenuItem(this);
        deleteMenuItem.setText("删除消息");
        final MenuItem[] menuItems = new MenuItem[]{
                deleteMenuItem
        };

        actionMenu = new ActionMenu(this, menuItems);
    }

    /**
     * Ends both refresh indicators and pushes the activity's current list into the adapter. It
     * shows the blank tip instead of the list when there are no rows.
     */
    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        finishRefresh();
        messageAdapter.setMessages(messages);
        if (messageAdapter.getCount() == 0) {
            blankTipView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            blankTipView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * setRefreshing is posted to the layout's queue, while finishLoading is called directly.
     */
    public void finishRefresh() {
        refreshLayout.post(new Runnable() {
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.finishLoading();
    }

    @Override
    public void onRefresh() {
        loadMessages(0);
    }
}
