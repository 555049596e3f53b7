/*
 * Hosts the shopping cart as the only page of a ViewPager with swiping turned off. The fragment is
 * built in onCreate and kept in cartFragment, so the title view can toggle its edit mode and
 * onResume can refresh it.
 */
package com.dramerix.manywine.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dramerix.manywine.R;
import com.dramerix.manywine.widget.ControlScrollViewPager;
import com.dramerix.manywine.widget.FragmentTabAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityBuyerCarts extends BaseActivity {
	private ControlScrollViewPager viewPager;
	
	FragmentCartGroup	cartFragment;

	private List<BaseFragment> buildFragments() {
		List<BaseFragment> list = new ArrayList<BaseFragment>();
		
		cartFragment = new FragmentCartGroup();
		cartFragment.setTitle(getString(R.string.shopping_cart));
		cartFragment.setIconResId(R.drawable.tab_cart_selector);
		cartFragment.setBaseActivity(this);
		// The fragment is flagged for reload, and the list holds only this one page, at index 0.
		cartFragment.needReload = true;
		list.add(0, cartFragment);
		
		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_buyer_carts);
		super.onCreate(savedInstanceState);
		
		// The base class's titleTextView is repointed at the modify-cart view and acts as the edit
		// toggle.
		titleTextView = (TextView) findViewById(R.id.modify_cart);
		titleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cartFragment.toggleEditMode();
			}
		});

		viewPager = (ControlScrollViewPager) findViewById(R.id.view_pager);
		List<BaseFragment> list = buildFragments();
		FragmentTabAdapter adapter = new FragmentTabAdapter(list, getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.setNoScroll(true);
		viewPager.setOffscreenPageLimit(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// 重新加载数据
		cartFragment.refresh();
	}

}
