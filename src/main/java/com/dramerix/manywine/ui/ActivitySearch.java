/*
 * Shows a search screen with a text box and a list of past searches, and opens the search result
 * screen for a chosen keyword. On creation it focuses the input, starts a background fetch of the
 * search history and schedules the soft keyboard. The fetched list is stored in a field on the
 * executor thread and is handed to the list adapter only when onLoadTimeout runs. A typed keyword
 * or a tapped history row both go through startResult, which closes this screen.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.StringUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivitySearch extends BaseActivity {

    private EditText searchInput;
    private ListView historyList;
    SearchHistoryAdapter historyAdapter = new SearchHistoryAdapter();
    /**
     * Assigned on the executor thread whenever the fetch returns, even when the result code is not
     * "0"; null until then.
     */
    private List<String> history;

    /**
     * Writes the keyword back into the input, passes it and the add-to-history flag to
     * ActivitySearchResult, then finishes this activity so it leaves the back stack.
     */
    private void startResult(String keyword, boolean needAddHistory) {
        searchInput.setText(keyword);
        Intent intent = new Intent(this, ActivitySearchResult.class);
        intent.putExtra("search_content", keyword);
        intent.putExtra("need_add_search_content", needAddHistory);
        startActivity(intent);
        finish();
    }

    /**
     * Each call creates a new Timer whose task asks the input method service to show the keyboard
     * for the input 500 ms later, off the main thread.
     */
    private void showKeyboard(){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) searchInput.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(searchInput, 0);
            }
        }, 500);
    }

    private void loadHistory() {
        // Without a network only a toast appears; no request is made and the list stays empty.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }

        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult result = new ReqResult();
                history = BuyerApi.getInstance().getSearchHistory(result);
                // Code "0" counts as success; any other code shows the server's message through
                // sendToast.
                if ("0".equals(result.code)) {
                    scheduleLoad(0);
                } else {
                    sendToast(result.message);
                }
            }
        });
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        // If the fetch never assigned the list, the adapter receives null and shows zero rows.
        historyAdapter.setHistory(history);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search);
        super.onCreate(savedInstanceState);

        searchInput = (EditText) findViewById(R.id.input_search_et);
        historyList = (ListView) findViewById(R.id.history_list);
        historyList.setAdapter(historyAdapter);

        searchInput.setFocusable(true);
        searchInput.setFocusableInTouchMode(true);
        searchInput.requestFocus();
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input is ignored. Typed searches pass true, while
                // tapped history rows pass false, so the result screen can tell whether to record
                // the keyword.
                if (!StringUtil.isBlank(searchInput.getText().toString())) {
                    startResult(searchInput.getText().toString(), true);
                    finish();
                }
            }
        });
        loadHistory();
        showKeyboard();
    }

    private class SearchHistoryAdapter extends BaseAdapter {

        private List<String> history;

        public SearchHistoryAdapter() {

        }

        public void setHistory(List<String> history) {
            this.history = history;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list can render before any history arrives.
            return history == null ? 0 : history.size();
        }

        @Override
        public Object getItem(int position) {
            return history.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            HistoryViewHolder holder = null;
            // A recycled row reuses the holder stored in its tag instead of looking up the
            // TextView again.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_search_content, viewGroup, false);
                holder = new HistoryViewHolder();
                holder.label = (TextView) view.findViewById(R.id.search_content);
                view.setTag(holder);
            } else {
                holder = (HistoryViewHolder) view.getTag();
            }
            final String keyword = history.get(position);
            holder.label.setText(keyword);
            // The listener is set again on every bind, so a recycled row opens its current keyword
            // rather than the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startResult(keyword, false);
                }
            });
            return view;
        }

        private class HistoryViewHolder {
            public TextView label;
        }
    }
}
