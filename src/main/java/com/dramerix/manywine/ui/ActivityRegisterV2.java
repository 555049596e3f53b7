/*
 * Hosts a fragment-based register or change-password flow inside R.id.fragment_container,
 * configured by intent extras built through the createIntent overloads. onCreate reads the type,
 * then initView sets the title and installs FragmentRegisterMain as the root with the type, phone
 * and open id. Later screens go through pushFragment, which adds back-stack entries, while
 * setRootFragment swaps content without one. Both paths skip the transaction once isActivityGone
 * reports the activity destroyed or finishing.
 */
package com.dramerix.manywine.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.dramerix.manywine.R;

public class ActivityRegisterV2 extends BaseActivity {
    private TextView titleTv;

    /**
     * Default 0 keeps the standard title; a value of 1 switches the title to the change-password
     * string.
     */
    private int registerType = 0;


    public static Intent createIntent(Context context,int type,String phone){
        Intent intent = new Intent(context,ActivityRegisterV2.class);
        intent.putExtra("extra_type",type);
        intent.putExtra("extra_phone",phone);
        return intent;
    }

    /**
     * Same extras as the shorter overload plus the open id; with the shorter one, the open id read
     * in initView comes back null.
     */
    public static Intent createIntent(Context context,int type,String phone,String openId){
        Intent intent = new Intent(context,ActivityRegisterV2.class);
        intent.putExtra("extra_type",type);
        intent.putExtra("extra_phone",phone);
        intent.putExtra("extra_open_id",openId);
        return intent;
    }

    private void initView(){
        titleTv = (TextView) findViewById(R.id.tv_title);
        if (registerType == 1){
            titleTv.setText(R.string.title_change_psw);
        }
        findViewById(R.id.tv_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        String phone =getIntent().getStringExtra("extra_phone");
        String openId = getIntent().getStringExtra("extra_open_id");
        // The root fragment receives all three extras, so phone or open id may be null here.
        setRootFragment(FragmentRegisterMain.newInstance(registerType,phone,openId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register_v2);
        super.onCreate(savedInstanceState);
        // Must run before initView, which both branches on registerType and passes it to the root
        // fragment.
        registerType = getIntent().getIntExtra("extra_type",registerType);
        initView();
    }

    /**
     * The four animations cover enter, exit, pop-enter and pop-exit, so Back slides the previous
     * fragment in reverse; each entry is named by the fragment's class name.
     */
    public void addFragmentToStack(int containerId, Fragment newFragment){
        if (isActivityGone()) {
            return;
        }
        if (newFragment != null){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out, R.anim.push_left_in, R.anim.push_right_out);
            transaction.replace(containerId, newFragment);
            transaction.addToBackStack(newFragment.getClass().getName());
            transaction.commit();
        }
    }

    /**
     * No addToBackStack here, so Back does not return to the fragment this replaces.
     */
    public void replaceFragment(int containerId, Fragment newFragment){
        if (isActivityGone()) {
            return;
        }
        if (newFragment != null){
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.replace(containerId, newFragment);
            transaction.commit();
        }
    }
    public void pushFragment(Fragment newFragment){
        addFragmentToStack(R.id.fragment_container, newFragment);
    }

    public void setRootFragment(Fragment newFragment){
        replaceFragment(R.id.fragment_container, newFragment);
    }

    /**
     * 判断 activity 是否已销毁
     *
     * @return true:Activity 已销毁; false: Activity 未销毁
     */
    public boolean isActivityGone() {
        // isDestroyed exists only from API 17; older devices fall back to isFinishing.
        if (Build.VERSION.SDK_INT >= 17) {
            return isDestroyed();
        } else {
            return isFinishing();
        }
    }

    @Override
    protected void removeFromStack() {

    }
}
