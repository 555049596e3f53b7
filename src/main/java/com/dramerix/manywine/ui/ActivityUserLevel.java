/*
 * Shows the signed-in user's level progress: avatar, level name and experience come from the
 * session user in onCreate, then loadData fetches a BuyerLevelAround on the app executor. That
 * object holds three neighbouring levels, drawn as left, middle and right nodes joined by two
 * progress bars, plus the user's position among them and an authorisation status. Rendering
 * happens in refreshLevel, called from onLoadTimeout. It reads both the fetched object and the
 * session user, so user must be set before any render.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.session.UserSession;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerLevel;
import com.dramerix.manywine.model.BuyerLevelAround;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.model.User;
import com.dramerix.manywine.widget.RoundImageView;

public class ActivityUserLevel extends BaseActivity {
    private RoundImageView avatarView;
    private TextView levelNameTv;
    private TextView experienceTv;

    private ImageView leftLevelImg;
    private TextView leftLevelNameTv;
    private TextView leftExperienceTv;

    private ImageView middleLevelImg;
    private TextView middleLevelNameTv;
    private TextView middleExperienceTv;

    private ImageView rightLevelImg;
    private TextView rightLevelNameTv;
    private TextView rightExperienceTv;

    private ProgressBar leftProgressBar;
    private ProgressBar rightProgressBar;

    private TextView nextLevelDescTv;

    private View noAuthView;
    private View levelLayout;


    /**
     * Session user read in onCreate; its experience drives the progress percentages.
     */
    private User user;
    /**
     * Written by the background task in loadData and read on render; null until the first fetch
     * returns.
     */
    private BuyerLevelAround buyerLevelAround;

    private void refreshLevel() {
        // Nothing has been fetched yet, so the screen keeps its layout defaults.
        if (buyerLevelAround == null) {
            return;
        }
        if (buyerLevelAround.getBuyerAuthStatus() == 1) {
            noAuthView.setVisibility(View.GONE);
            levelLayout.setVisibility(View.VISIBLE);
            BuyerLevel left = buyerLevelAround.getLeftBuyerLevel();
            BuyerLevel middle = buyerLevelAround.getMiddleBuyerLevel();
            BuyerLevel right = buyerLevelAround.getRightBuyerLevel();
            // If any of the three levels is missing, the level layout is already visible but its
            // texts, images and bars are left as they were.
            if (left == null || middle == null || right == null) {
                return;
            }
            leftExperienceTv.setText("" + left.getExperience());
            leftLevelNameTv.setText(left.getName());

            middleLevelNameTv.setText(middle.getName());
            middleExperienceTv.setText("" + middle.getExperience());

            rightLevelNameTv.setText(right.getName());
            rightExperienceTv.setText("" + right.getExperience());

            // Experience gaps between neighbouring levels; a zero gap becomes 1 so the percentage
            // division below cannot divide by zero.
            long lowerLevelSpan =middle.getExperience() - left.getExperience();
            lowerLevelSpan = lowerLevelSpan == 0L ? 1L : lowerLevelSpan;
            long upperLevelSpan =  right.getExperience() - middle.getExperience();
            upperLevelSpan = upperLevelSpan == 0L ? 1L : upperLevelSpan;

            if (buyerLevelAround.getCurrentPos() == 1) {
                leftLevelImg.setImageResource(R.drawable.left_level_selected);
                middleLevelImg.setImageResource(R.drawable.middle_level_unselected);
                rightLevelImg.setImageResource(R.drawable.right_level_unselected);

                // Progress toward the middle level, with the multiply by 100L done in long before
                // the cast. Example: left 100, middle 300, user 150 gives (150-100)*100/200 = 25.
                int percent = (int) ((user.experience - left.getExperience()) * 100L / lowerLevelSpan);
                // Clamps to 0..100: a user below the left threshold gives a negative value and
                // becomes 0, and one past the middle caps at 100.
                percent = percent <= 0 ? 0 : percent > 100 ? 100 : percent;
                leftProgressBar.setProgress(percent);
                rightProgressBar.setProgress(0);

                // Shows the description of the level at the current position.
                nextLevelDescTv.setText(left.getDescription());
            } else if (buyerLevelAround.getCurrentPos() == 2) {
                leftLevelImg.setImageResource(R.drawable.left_level_selected);
                middleLevelImg.setImageResource(R.drawable.middle_level_selected);
                rightLevelImg.setImageResource(R.drawable.right_level_unselected);

                // Left bar is full; right bar measures progress from middle to right. Example:
                // middle 300, right 700, user 500 gives 200*100/400 = 50.
                int percent = (int) ((user.experience - middle.getExperience()) * 100L / upperLevelSpan);
                percent = percent <= 0 ? 0 : percent > 100 ? 100 : percent;
                leftProgressBar.setProgress(100);
                rightProgressBar.setProgress(percent);

                nextLevelDescTv.setText(middle.getDescription());
            } else if (buyerLevelAround.getCurrentPos() == 3) {
                leftLevelImg.setImageResource(R.drawable.left_level_selected);
                middleLevelImg.setImageResource(R.drawable.middle_level_selected);
                rightLevelImg.setImageResource(R.drawable.right_level_selected);

                leftProgressBar.setProgress(100);
                rightProgressBar.setProgress(100);

                nextLevelDescTv.setText(right.getDescription());
            }

        } else if (buyerLevelAround.getBuyerAuthStatus() == 0) {
            noAuthView.setVisibility(View.VISIBLE);
            levelLayout.setVisibility(View.GONE);
        }
    }

    private void loadData() {
        // Without a network the user sees a toast and no request is made, so the screen keeps only
        // the session data.
        if (!NetworkUtil.isNetworkAvailable()) {
            Toast.makeText(ActivityUserLevel.this, "网络异常", Toast.LENGTH_SHORT).show();
            return;
        }
        ManyWineApp.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                ReqResult reqResult = new ReqResult();
                // Runs off the UI thread; the field is assigned before the result code is checked,
                // whatever the call returned.
                buyerLevelAround = BuyerApi.getInstance().getBuyerLevelAround(reqResult);
                // Code "0" means success and asks for a load callback with zero delay; any other
                // code shows the server message as a toast instead.
                if ("0".equals(reqResult.code)) {
                    scheduleLoad(0L);
                } else {
                    sendToast(reqResult.message);
                }
            }
        });
    }

    @Override
    public void onLoadTimeout() {
        super.onLoadTimeout();
        // Renders after the base class handling; this is where fetched data reaches the views.
        refreshLevel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_level);
        super.onCreate(savedInstanceState);

        avatarView = (RoundImageView) findViewById(R.id.avatar);
        levelNameTv = (TextView) findViewById(R.id.level_name);
        experienceTv = (TextView) findViewById(R.id.experience);

        leftLevelImg = (ImageView) findViewById(R.id.left_level);
        leftLevelNameTv = (TextView) findViewById(R.id.left_level_name);
        leftExperienceTv = (TextView) findViewById(R.id.left_level_experience);

        rightLevelImg = (ImageView) findViewById(R.id.right_level);
        rightLevelNameTv = (TextView) findViewById(R.id.right_level_name);
        rightExperienceTv = (TextView) findViewById(R.id.right_level_experience);

        middleLevelImg = (ImageView) findViewById(R.id.middle_level);
        middleLevelNameTv = (TextView) findViewById(R.id.middle_level_name);
        middleExperienceTv = (TextView) findViewById(R.id.middle_level_experience);

        leftProgressBar = (ProgressBar) findViewById(R.id.left_progressbar);
        rightProgressBar = (ProgressBar) findViewById(R.id.right_progressbar);

        nextLevelDescTv = (TextView) findViewById(R.id.next_level_desc);

        levelLayout = findViewById(R.id.level_ly);
        noAuthView = findViewById(R.id.no_auth);
        // The prompt shown to unauthorised buyers opens the account authorisation screen.
        noAuthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityUserLevel.this, ActivityAccountAuth.class);
                startActivity(intent);
            }
        });


        user = UserSession.getUser();
        ImageLoader.getInstance().displayImage(user.avatar, avatarView);
        levelNameTv.setText(user.buyerLevelName);
        experienceTv.setText("当前经验值：" + user.experience);

        findViewById(R.id.user_level_rule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityUserLevel.this, ActivityCommonImg.class);
                // Opens the rules screen with the "user_level" flag as its only extra.
                intent.putExtra("flag", "user_level");
                startActivity(intent);
            }
        });
        // Fetch last, after user and all views are set, since the render path uses both.
        loadData();
    }
}
