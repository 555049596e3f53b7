/*
 * Hosts the login flow as fragments in one container, starting with FragmentLoginMain as the root
 * and letting fragments swap in others and set the title. The root is placed with a fade and no
 * back-stack entry, while later swaps slide and are pushed on the back stack under the fragment's
 * class name, so Back returns to the previous one. Both swaps do nothing for a null fragment or a
 * destroyed activity.
 */
package com.dramerix.manywine.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.dramerix.manywine.R;

/**
 * 登录模块
 */
public class ActivityLoginV2 extends BaseActivity {

	private TextView titleView;

	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.tv_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		setRootFragment(new FragmentLoginMain());
	}

	public void replaceFragmentWithAnim(int containerViewId, Fragment fragment) {
		if (isActivityDestroyed())
			return;
		if (fragment == null) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_right_out);
		transaction.replace(containerViewId, fragment);
		transaction.addToBackStack(fragment.getClass().getName());
		transaction.commit();
	}

	public void showTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Overridden with an empty body, so this activity does nothing at this hook.
	 */
	@Override
	protected void removeFromStack() {

	}

	public void replaceFragment(int containerViewId, Fragment fragment) {
		if (isActivityDestroyed())
			return;
		if (fragment == null) {
			return;
		}
		FragmentTransaction transition = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transition.replace(containerViewId, fragment);
		transition.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login_v2);
		super.onCreate(savedInstanceState);
		initViews();
	}

	public void replaceContainerFragmentWithAnim(Fragment fragment) {
		replaceFragmentWithAnim(R.id.fragment_container, fragment);
	}

	public void setRootFragment(Fragment fragment) {
		replaceFragment(R.id.fragment_container, fragment);
	}

	/**
	 * isDestroyed exists only from API 17, so older releases fall back to isFinishing.
	 */
	public boolean isActivityDestroyed() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return isDestroyed();
		}
		return isFinishing();
	}

}
