/*
 * A title-less dialog showing a title and up to three option buttons from a fixed layout. The
 * caller sets the title, option texts and listener. A click on any button closes the dialog and
 * then reports that button's view id, so listeners tell options apart by the three buttons'
 * resource ids.
 */
package com.dramerix.manywine.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dramerix.manywine.R;

/** 标题加若干选项按钮的对话框，回调传回所点按钮的 id */
public class OptionDialog extends Dialog implements View.OnClickListener {
	private TextView titleView;
	private Button[] optionButtons;
	private OnOptionClickListener onOptionClickListener;

	public OptionDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_option);
		titleView = (TextView) findViewById(R.id.option_title);
		optionButtons = new Button[] { (Button) findViewById(R.id.btn_option1), (Button) findViewById(R.id.btn_option2),
				(Button) findViewById(R.id.btn_option3) };
		// The dialog itself handles the clicks of all three buttons.
		for (Button button : optionButtons) {
			button.setOnClickListener(this);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setOptions(String[] options) {
		for (int i = 0; i < optionButtons.length; i++) {
			// Options beyond the third are ignored, and buttons without a text are hidden, so two
			// options show only the first two buttons.
			if (i < options.length) {
				optionButtons[i].setText(options[i]);
				optionButtons[i].setVisibility(View.VISIBLE);
			} else {
				optionButtons[i].setVisibility(View.GONE);
			}
		}
	}

	public void setOnOptionClickListener(OnOptionClickListener listener) {
		onOptionClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The dialog closes even when no listener is set.
		dismiss();
		if (onOptionClickListener != null) {
			onOptionClickListener.onOptionClick(v.getId());
		}
	}

	public interface OnOptionClickListener {
		void onOptionClick(int optionId);
	}
}
