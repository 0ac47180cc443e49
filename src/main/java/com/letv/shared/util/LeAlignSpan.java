/*
 * Marks a text span with an alignment type and start and end offsets; its public fields hold data
 * for other code to read.
 */
package com.letv.shared.util;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class LeAlignSpan extends CharacterStyle {
	public static final int TYPE_START = 1;
	public static final int TYPE_END = 2;

	public int mType = 0;
	public float mPadding = 0;
	public int spanStart;
	public int spanEnd;

	public LeAlignSpan(int type, int spanStart, int spanEnd) {
		mType = type;
		this.spanStart = spanStart;
		this.spanEnd = spanEnd;
	}
	/**
	 * Leaves the paint unchanged, so this span never alters how the text is drawn.
	 */
	@Override
	public void updateDrawState(TextPaint textPaint) {

	}
}
