/*
 * Full-screen translucent dialog with a text field and three buttons whose click handlers are
 * fixed at construction. onCreate dims what lies behind the dialog, inflates custom_dialog2, looks
 * up the views in setLayout and only then attaches the stored listeners, since the buttons are
 * null before lookup. mEditInput is public so callers can read the typed text, but it stays null
 * until the dialog has been created.
 */
package com.pribevex.ensilo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class CustomDialog2 extends Dialog {
	private Button mLeftButton;
	private Button mMidButton;
	private Button mRightButton;
	private View.OnClickListener mLeftClickListener;
	private View.OnClickListener mMidClickListener;
	private View.OnClickListener mRightClickListener;
	
	public EditText mEditInput;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Dims the content behind the window to 80 percent; 0 would leave it undimmed and 1 would
		// make it fully dark.
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.custom_dialog2);
		
		setLayout();
		setClickListener(mLeftClickListener, mMidClickListener, mRightClickListener);
	}

	public CustomDialog2(Context context, View.OnClickListener leftListener, View.OnClickListener midListener, View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mLeftClickListener = leftListener;
		mMidClickListener = midListener;
		mRightClickListener = rightListener;
	}
	
	private void setClickListener(View.OnClickListener left, View.OnClickListener mid, View.OnClickListener right) {
		mLeftButton.setOnClickListener(left);
		mMidButton.setOnClickListener(mid);
		mRightButton.setOnClickListener(right);
	}
	
	private void setLayout() {
		mEditInput = (EditText) findViewById(R.id.edit_content);
		// Left maps to btn_cancel, middle to btn_modify and right to btn_ok, which matches the
		// order of the constructor's listeners.
		mLeftButton = (Button) findViewById(R.id.btn_cancel);
		mMidButton = (Button) findViewById(R.id.btn_modify);
		mRightButton = (Button) findViewById(R.id.btn_ok);
	}
}
