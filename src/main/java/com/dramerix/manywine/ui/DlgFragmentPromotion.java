/*
 * Bottom-anchored dialog that shows one promotion's details from an ActivityInfo, which
 * newInstance passes in through the fragment arguments. onCreate reads the argument, and
 * onCreateView fills the views, hiding those with no content. onStart stretches the window to full
 * width with wrap-content height and removes its background drawable.
 */
package com.dramerix.manywine.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dramerix.manywine.R;
import com.dramerix.manywine.model.ActivityInfo;
import com.dramerix.manywine.util.StringUtil;

public class DlgFragmentPromotion extends DialogFragment {

    private ActivityInfo activityInfo;

    /**
     * Passing the info through arguments lets the framework recreate the fragment with the same
     * data, which a constructor parameter would not survive.
     */
    public static DlgFragmentPromotion newInstance(ActivityInfo activityInfo) {
        DlgFragmentPromotion fragment = new DlgFragmentPromotion();
        Bundle args = new Bundle();
        args.putSerializable("activity_info", activityInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Splits on "|", skips blank pieces and joins the rest with newlines, so "A|B||C" becomes
     * three lines A, B and C; blank or null input gives "".
     */
    private String formatRules(String promotionDesc) {
        if (StringUtil.isBlank(promotionDesc)) {
            return "";
        }
        // promotionDesc 以 | 分隔多条规则
        StringBuilder sb = new StringBuilder();
        for (String rule : promotionDesc.split("\\|")) {
            if (StringUtil.isBlank(rule)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(rule);
        }
        return sb.toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the BottomDialog animations to the dialog window, which exists once the activity
        // has been created.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.BottomDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomDialog);
        activityInfo = (ActivityInfo) getArguments().getSerializable("activity_info");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_fragment_promotion, null, false);
        // The title feature is removed before the returned view is installed as the dialog
        // content, which is when window features must be requested.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);

        TextView nameView = (TextView) view.findViewById(R.id.activity_name_tv);
        TextView tagView = (TextView) view.findViewById(R.id.activity_tag_tv);
        TextView rulesView = (TextView) view.findViewById(R.id.promotion_rules_tv);
        TextView limitView = (TextView) view.findViewById(R.id.limit_rule_tv);
        TextView dateView = (TextView) view.findViewById(R.id.valid_date_tv);
        TextView descView = (TextView) view.findViewById(R.id.activity_desc_tv);

        // With null info the views keep their layout defaults, and only the close button is wired.
        if (activityInfo != null) {
            nameView.setText(activityInfo.name);
            if (StringUtil.isBlank(activityInfo.tag)) {
                tagView.setVisibility(View.GONE);
            } else {
                tagView.setText(activityInfo.tag);
            }
            rulesView.setText(formatRules(activityInfo.promotionDesc));
            // A limit of 0 hides the line; any other value is shown, so 3 reads as a purchase
            // limit of 3 items.
            if (activityInfo.limitCount == 0) {
                limitView.setVisibility(View.GONE);
            } else {
                limitView.setText("活动限购" + activityInfo.limitCount + "件");
            }
            dateView.setText("活动时间：" + activityInfo.getStartDate() + " - " + activityInfo.getEndDate());
            if (StringUtil.isBlank(activityInfo.description)) {
                descView.setVisibility(View.GONE);
            } else {
                descView.setText(activityInfo.description);
            }
        }

        view.findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // A null background removes the default dialog frame, so only the layout's own background
        // shows.
        getDialog().getWindow().setBackgroundDrawable(null);
    }
}
