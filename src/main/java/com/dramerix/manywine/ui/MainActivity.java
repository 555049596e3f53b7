/*
 * Hosts the app's four bottom tabs (home, category, cart and me) in a view pager linked to an icon
 * tab indicator. A tab change arrives through the indicator's page-change callback and goes to
 * showTab, which sets up the title bar, and to refreshTab, which asks that fragment to reload.
 * onResume repeats the refresh for the current tab. The fragment list built once in onCreate fixes
 * the tab positions that showTab, refreshTab and onBackPressed depend on. createIntent builds an
 * intent that brings this screen forward on a chosen tab.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dramerix.manywine.R;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.widget.ControlScrollViewPager;
import com.dramerix.manywine.widget.FragmentTabAdapter;
import com.dramerix.manywine.widget.IconTabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

	public static boolean	accountNormal		= false;
	public static boolean	improveInfoPending	= false;

	private ControlScrollViewPager	viewPager;
	private IconTabPageIndicator	indicator;
	private View					titleLayout;
	private TextView				titleView;
	private List<BaseFragment>		fragments;

	FragmentHome		homeFragment;
	FragmentCategory	categoryFragment;
	FragmentCartGroup	cartFragment;
	FragmentMe			meFragment;

	/**
	 * CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing instance through
	 * onNewIntent instead of creating a second one, so the "tab" extra is read both there and in
	 * onCreate.
	 */
	public static Intent createIntent(Context context, int tab) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("tab", tab);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * The list order is the tab order: 0 home, 1 category, 2 cart, 3 me. The fields also keep each
	 * fragment so refreshTab and onBackPressed can compare by identity.
	 */
	private List<BaseFragment> buildFragments() {
		List<BaseFragment> list = new ArrayList<BaseFragment>();

		homeFragment = new FragmentHome();
		homeFragment.setTitle("首页");
		homeFragment.setIconResId(R.drawable.tab_home_selector);
		homeFragment.setBaseActivity(this);
		list.add(homeFragment);

		categoryFragment = new FragmentCategory();
		categoryFragment.setTitle("分类");
		categoryFragment.setIconResId(R.drawable.tab_category_selector);
		categoryFragment.setBaseActivity(this);
		list.add(categoryFragment);

		cartFragment = new FragmentCartGroup();
		cartFragment.setTitle("购物车");
		cartFragment.setIconResId(R.drawable.tab_cart_selector);
		cartFragment.setBaseActivity(this);
		list.add(cartFragment);

		meFragment = new FragmentMe();
		meFragment.setTitle("我的");
		meFragment.setIconResId(R.drawable.tab_me_selector);
		meFragment.setBaseActivity(this);
		list.add(meFragment);

		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);

		titleLayout = findViewById(R.id.title_ly);
		titleView = (TextView) findViewById(R.id.title_tv);
		// This is the cart's edit toggle in the shared title bar, and showTab makes it visible
		// only on tab 2.
		titleTextView = (TextView) findViewById(R.id.modify_cart);
		titleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cartFragment.toggleEditMode();
			}
		});

		viewPager = (ControlScrollViewPager) findViewById(R.id.view_pager);
		fragments = buildFragments();
		FragmentTabAdapter adapter = new FragmentTabAdapter(fragments, getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.setNoScroll(true);
		// With four pages, a limit of 3 keeps every other tab's fragment alive beside the current
		// one, so switching tabs does not tear them down.
		viewPager.setOffscreenPageLimit(3);

		indicator = (IconTabPageIndicator) findViewById(R.id.main_indicator);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				showTab(position);
				refreshTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// With no extra the screen opens on tab 0. Here the title bar is set up directly for the
		// starting tab, and the data refresh for it comes from onResume.
		int tab = getIntent().getIntExtra("tab", 0);
		indicator.setViewPager(viewPager, tab);
		showTab(tab);

		scheduleUpdateCheck();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the newest extras instead of the launch
		// intent. The tab only changes when the extra is present.
		setIntent(intent);
		if (intent.hasExtra("tab")) {
			indicator.setCurrentItem(intent.getIntExtra("tab", 0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posting defers the refresh to a later turn of the main thread after pending view work,
		// and refreshTab still returns early if that fragment has no view yet.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				refreshTab(viewPager.getCurrentItem());
			}
		});
	}

	private void showTab(int position) {
		titleView.setText(fragments.get(position).getTitle());
		// Example: position 2 shows the bar with "购物车" and the edit toggle, while positions 0 and
		// 3 hide the whole bar.
		titleLayout.setVisibility(position == 0 || position == 3 ? View.GONE : View.VISIBLE);
		titleTextView.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
	}

	private void refreshTab(int position) {
		BaseFragment fragment = fragments.get(position);
		// A fragment whose view has not been created yet cannot be refreshed, so nothing happens.
		if (fragment.getView() == null) {
			return;
		}
		if (fragment == homeFragment) {
			homeFragment.updateMessageCount();
		}
		else if (fragment == categoryFragment) {
			categoryFragment.refreshLoginState();
		}
		else if (fragment == cartFragment) {
			cartFragment.refresh();
		}
		else if (fragment == meFragment) {
			meFragment.refresh();
		}
	}

	/**
	 * Returns true only for a logged-in user whose buyerLevelType is not 0. A logged-out user is
	 * sent to the login screen without a toast, whatever the value of prompt. Level 0 shows the
	 * toast only when prompt is true.
	 */
	public boolean checkLoginAndLevel(boolean prompt) {
		if (!UserSession.isLoggedIn()) {
			startActivity(new Intent(this, ActivityLoginV2.class));
			return false;
		}
		if (UserSession.getUser().buyerLevelType == 0) {
			if (prompt) {
				Toast.makeText(this, "等级不够，请联系客服", Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first closes any open panel on the category tab. In every other case it opens the
		// exit dialog rather than finishing directly.
		if (fragments.get(viewPager.getCurrentItem()) == categoryFragment && categoryFragment.isAnyPanelShowing()) {
			categoryFragment.hideAllPanels();
			return;
		}
		showExitDialog();
	}
}
