/*
 * Edits one piece of text passed in through the launching Intent and returns the edited text as
 * the activity result. onCreate fills the EditText from the "before_edit_info" extra and applies
 * the optional "input_limit", "tips" and "hint" extras. The confirm button sends the text back
 * under "edited_result" with RESULT_OK. A text watcher keeps the character counter current, and
 * onPause hides the soft keyboard.
 */
package com.dramerix.manywine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dramerix.manywine.R;
import com.dramerix.manywine.util.StringUtil;

public class ActivityInfoEdit extends BaseActivity {

	private View confirmButton;
	private EditText infoEdit;
	private TextView inputLimitView;
	private TextView tipsView;
	private String tipsText;
	private int inputLimit;
	private String hintText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_info_edit);
		super.onCreate(savedInstanceState);
		
		confirmButton = findViewById(R.id.btn_confirm);
		infoEdit = (EditText) findViewById(R.id.info_et);
		inputLimitView = (TextView) findViewById(R.id.input_limit);
		tipsView = (TextView) findViewById(R.id.tips);
		infoEdit.setText(getIntent().getStringExtra("before_edit_info"));
		// Allows multi-line text that wraps instead of scrolling sideways.
		infoEdit.setSingleLine(false);
		infoEdit.setHorizontallyScrolling(false);
		// Puts the cursor after the prefilled text so typing appends to it.
		infoEdit.setSelection(infoEdit.getText().toString().length());
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("edited_result", infoEdit.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// A missing or non-positive "input_limit" leaves the counter as the layout defines it and
		// adds no length filter.
		inputLimit = getIntent().getIntExtra("input_limit", 0);
		if(inputLimit > 0) {
			inputLimitView.setVisibility(View.VISIBLE);
			inputLimitView.setText(infoEdit.getText().toString().length()+"/"+inputLimit);
			// LengthFilter rejects typed or pasted characters beyond the limit, so with a limit of
			// 20 the counter stops at "20/20".
			InputFilter[] filters = {new InputFilter.LengthFilter(inputLimit)};
			infoEdit.setFilters(filters);
		}
		
		tipsText = getIntent().getStringExtra("tips");
		// The tips line is shown only when the extra holds non-blank text.
		if(!StringUtil.isBlank(tipsText)) {
			tipsView.setVisibility(View.VISIBLE);
			tipsView.setText(tipsText);
		}
		
		hintText = getIntent().getStringExtra("hint");
		if(!StringUtil.isBlank(hintText)) {
			infoEdit.setHint(hintText);
		}
		infoEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Recounts the whole text after each edit, so deleting 2 characters from 12 with a
				// limit of 20 shows "10/20".
				inputLimitView.setText(s.toString().length()+"/"+inputLimit);
			}
		});
	}

	@Override
	protected void onPause() {
		// Hides the soft keyboard through the EditText's window token so it does not stay open
		// after the screen loses focus.
		super.onPause();
		((InputMethodManager)ActivityInfoEdit.this.getSystemService(ActivityInfoEdit.this.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ActivityInfoEdit.this.infoEdit.getWindowToken(), 0);
	}
}
