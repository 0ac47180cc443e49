/*
 * Stores a content view and applies it to the given window, untitled and anchored to the bottom.
 */
package com.letv.shared.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

public class LeAlertController {
	private final Context mContext;
	private final Window mWindow;
	private View contentView;
	public void setContentView(View view) {
		contentView=view;
	}
	public LeAlertController(Context context, Window window) {
		mContext = context;
		mWindow = window;
	}
	
	/**
	 * Call setContentView first; the window accepts requestFeature only before its content is set.
	 */
	public void installContent(){
		mWindow.requestFeature(Window.FEATURE_NO_TITLE);
		mWindow.setGravity(Gravity.BOTTOM);
		mWindow.setContentView(contentView);
	}
	
}
