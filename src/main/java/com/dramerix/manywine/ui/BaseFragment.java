/*
 * Base for list fragments. It manages a loading or error panel, a blank tip, the content view and
 * a pull-to-refresh layout, switching between them from request results. A subclass calls
 * bindViews on its inflated view before showLoading or showResult. initRefreshLayout must come
 * after bindViews, since it passes the scrollView found there. Both a swipe refresh and a tap on
 * the error panel go to onRetry, which subclasses override to reload. The default onCreateView
 * only shows the title in a generic layout.
 */
package com.dramerix.manywine.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.R;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.widget.OptionDialog;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;
import com.dramerix.manywine.widget.SmartScrollView;

import java.util.List;

public class BaseFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private String	title;
	private int		iconResId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Default view that only shows the title. Subclasses inflate their own layouts.
		View view = inflater.inflate(R.layout.fragment, null, false);
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setText(getTitle());
		return view;
	}

	/**
	 * scrollView must already be bound by bindViews, otherwise null is passed on. withFooter
	 * controls both setEnabled and setShowFooter, so false turns pull-to-refresh off entirely.
	 */
	public void initRefreshLayout(View v, AbsListView lv, boolean withFooter) {
		swipeRefreshLayout = (ScrollSwipeRefreshLayout) v.findViewById(R.id.refresh_layout);
		swipeRefreshLayout.setListViewAndScrollView(lv, scrollView);
		swipeRefreshLayout.setEnabled(withFooter);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setShowFooter(withFooter);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
	}

	private BaseActivity	baseActivity;
	private OptionDialog	optionDialog;

	public void setBaseActivity(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	public void showLoading(List<?> listData) {
		// The full loading panel appears only when there is no data yet. With existing items it
		// stays hidden, so the list remains visible during a reload.
		loadingView.setVisibility(listData == null || listData.size() == 0 ? View.VISIBLE : View.GONE);
		// A no-op listener replaces any retry listener that showResult set, so a tap while loading
		// does nothing.
		loadingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		exceptionImage.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		blankTipView.setVisibility(View.GONE);
		infoText.setText(getResources().getString(R.string.loading));
	}

	public void showResult(List<?> listData, ReqResult reqResult) {

		// Code "0" is success and any other code is an error. For example, code "0" with an empty
		// list shows the blank tip and hides the content.
		hasError = !"0".equals(reqResult.code);
		if (!hasError) {
			loadingView.setVisibility(View.GONE);
			if (listData == null || listData.size() == 0) {
				blankTipView.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
			}
			else {
				blankTipView.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
			}
		}
		else {
			loadingView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			// Code "1" shows the generic loading_error string. Any other error code shows the
			// server's reqResult.message.
			if ("1".equals(reqResult.code)) {
				infoText.setText(getResources().getString(R.string.loading_error));
			}
			else {
				infoText.setText(reqResult.message);
			}
			// Only in the error state does a tap on the panel trigger a reload through onRetry.
			loadingView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onRetry();
				}
			});
			exceptionImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			blankTipView.setVisibility(View.GONE);
		}
	}

	/**
	 * Empty hook. It is called by the error-panel tap and by onRefresh.
	 */
	public void onRetry() {

	}

	public String getTitle() {
		return title;
	}

	public int getIconResId() {
		return iconResId;
	}

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	@Override
	public void onRefresh() {
		onRetry();

	}

	public ImageView			exceptionImage			= null;
	/** 正在加载的图标 **/
	public ProgressBar			progressBar				= null;
	/** 加载中或加载错误时的提示信息 **/
	public TextView				infoText				= null;
	/** 加载中或加载失败时显示的父布局 **/
	public View					loadingView				= null;
	public View					contentView;
	public View					blankTipView;
	public ScrollSwipeRefreshLayout	swipeRefreshLayout		= null;
	public SmartScrollView		scrollView;
	public boolean				pendingRefresh			= false;
	/**
	 * Updated by each showResult call. It is true when the last code was not "0".
	 */
	public boolean				hasError;

	public void stopRefresh() {
		// setRefreshing(false) is posted to the view's queue and runs after the current call,
		// while finishLoading runs at once.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		});
		swipeRefreshLayout.finishLoading();
	}

	/**
	 * Must run before showLoading or showResult, which use these fields without null checks. An id
	 * missing from the layout leaves its field null.
	 */
	public void bindViews(View view) {
		loadingView = view.findViewById(R.id.loading_ly);
		progressBar = (ProgressBar) view.findViewById(R.id.progressbar_bar);
		exceptionImage = (ImageView) view.findViewById(R.id.exception_img);
		infoText = (TextView) view.findViewById(R.id.info_text);
		blankTipView = view.findViewById(R.id.blank_tip);
		contentView = view.findViewById(R.id.content);
		scrollView = (SmartScrollView) view.findViewById(R.id.smart_scrollview);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIconResId(int resId) {
		iconResId = resId;
	}
	/**
	 * Works like BaseActivity.showCallDialog but uses the host activity for the dialog, the
	 * permission check and the toast. Only btn_option1 starts a call, and only when CALL_PHONE is
	 * granted.
	 */
	public void showCallDialog(final String phone) {
		if (optionDialog == null) {
			optionDialog = new OptionDialog(getActivity());
		}
		final String[] options = new String[] { "打电话", "取消" };
		optionDialog.setTitle("联系我们" + phone);
		optionDialog.setOptions(options);
		optionDialog.setOnOptionClickListener(new OptionDialog.OnOptionClickListener() {
			@Override
			public void onOptionClick(int optionId) {
				switch (optionId) {
				case R.id.btn_option1:
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);
					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {// 未开启拨打电话权限
						Toast.makeText(getActivity(), "未开启打电话权限", Toast.LENGTH_SHORT).show();
						return;
					}
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		});
		optionDialog.show();
	}
}
