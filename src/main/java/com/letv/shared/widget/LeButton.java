/*
 * Gives a Button a rounded, one‑dip‑stroked background built from one base color. The base color
 * is stored by setCustomColor, and setDefBGStyleMode then turns it into three GradientDrawables
 * for the pressed, normal and disabled states and installs them as a StateListDrawable.
 * setCustomColor only stores values, so a color change shows up on the next setDefBGStyleMode
 * call. A disabled button is also drawn at 30% alpha.
 */
package com.letv.shared.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class LeButton extends Button
{
	public enum DefStyle
	{
		DEF, BLUE_BG, WHITE_BG, WHITE_BG_BLK
	}
	
	private static final int BTN_WHITE = 0xFFFFFFFF;
	private static final int BTN_BLUE = 0xFF2395EE;

	private boolean hasDefStyle = false;
	private DefStyle defStyle = DefStyle.DEF;
	
	/**
	 * Base color for every style. It is kept opaque because setCustomColor ORs in a full alpha
	 * byte.
	 */
	private int myColor = BTN_BLUE;
	/**
	 * Per-channel amount subtracted from myColor to get the BLUE_BG pressed color; setCustomColor
	 * sets it for its color.
	 */
	private int minusColor = 0x00101010;

	private int prsbg_color;
	private int nombg_color;
	private int unable_color;
	private int prsbg_strokeWidth;
	private int nombg_strokeWidth;
	private int unable_strokeWidth;
	private int prsbg_strokeColor;
	private int nombg_strokeColor;
	private int unable_strokeColor;
	private int prsbg_roundRadius;
	private int nombg_roundRadius;
	private int unable_roundRadius;
	private int textColor;

	private GradientDrawable press_bg = new GradientDrawable();
	private GradientDrawable normal_bg = new GradientDrawable();
	private GradientDrawable unable_bg = new GradientDrawable();
	
	public void setDefBGStyleMode(DefStyle style)
	{
		if(style != null)
		{
			this.defStyle = style;
			setDefBGStyle();
			setBtnBackgroud();
		}
	}
	
	/**
	 * A channel below 0x10 drops its 0x10 from minusColor, so the later subtraction cannot borrow
	 * into the next channel. For example, 0x000A50 leaves minusColor at 0x000010, and the pressed
	 * color becomes 0xFF000A40.
	 */
	public void setCustomColor(int color)
	{
		minusColor = 0x00101010;
		// Each test only sees the channels at or below it: the lower channels are removed from
		// tempcolor once they have been checked. This makes each modulo compare one byte against
		// 0x10.
		int tempcolor = color & 0xFFFFFF;
		int temp = tempcolor % 0x100;
		if(temp < 0x10)
		{
			minusColor = minusColor - 0x10;
			tempcolor = tempcolor - temp;
		}
		temp = tempcolor % 0x10000;
		if(temp < 0x1000)
		{
			minusColor = minusColor - 0x1000;
			tempcolor = tempcolor - temp;
		}
		temp = tempcolor % 0x1000000;
		if(temp < 0x100000)
		{
			minusColor = minusColor - 0x100000;
		}
		// Forces full alpha whatever alpha the caller passed.
		myColor = 0xFF000000 | color;
	}
	
	/**
	 * Returns the same instance that is installed in the state list, so changes to it show on the
	 * button.
	 */
	public GradientDrawable getPressBackgroud()
	{
		return press_bg;
	}
	
	public GradientDrawable getNormalBackgroud()
	{
		return normal_bg;
	}
	
	public GradientDrawable getUnableBackgroud()
	{
		return unable_bg;
	}
		
	/**
	 * StateListDrawable uses the first state that matches. Pressed+enabled must therefore be added
	 * before enabled alone, or the pressed look would never be chosen.
	 */
	private void setBtnBackgroud()
	{
		StateListDrawable bg_list = new StateListDrawable();
		bg_list.addState(new int[] {
			android.R.attr.state_pressed, android.R.attr.state_enabled }, press_bg);
		bg_list.addState(new int[] { android.R.attr.state_enabled },
			normal_bg);
		bg_list.addState(new int[] { -android.R.attr.state_enabled },
			unable_bg);
		setBackground(bg_list);
	}

	public LeButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LeButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	public LeButton(Context context)
	{
		this(context, null);
	}
	
	/**
	 * Fills in the per‑state colors for the chosen style and applies them, with radius and stroke,
	 * to the three drawables. DEF leaves the drawables untouched, yet setDefBGStyleMode still
	 * installs them.
	 */
	private void setDefBGStyle()
	{
		hasDefStyle = true;
		switch (defStyle)
		{
		case BLUE_BG:
			// With the default 0xFF2395EE and minusColor 0x101010, the pressed color is
			// 0xFF1385DE.
			prsbg_color = myColor - minusColor;
			nombg_color = myColor;
			unable_color = myColor;
			prsbg_strokeColor = 0x16000000;
			nombg_strokeColor = 0x16000000;
			unable_strokeColor = 0x16000000;
			textColor = BTN_WHITE;
			break;
		case WHITE_BG:
			// Lowers only the alpha byte, from 0xFF to 0x4D, and keeps the RGB.
			prsbg_color = myColor - 0xB2000000;
			nombg_color = BTN_WHITE;
			unable_color = BTN_WHITE;
			prsbg_strokeColor = myColor;
			nombg_strokeColor = myColor;
			unable_strokeColor = myColor;
			textColor = myColor;
			break;
		case WHITE_BG_BLK:
			prsbg_color = 0x19000000;
			nombg_color = BTN_WHITE;
			unable_color = BTN_WHITE;
			prsbg_strokeColor = 0xFFE0E0E3;
			nombg_strokeColor = 0xFFE0E0E3;
			unable_strokeColor = 0xFFE0E0E3;
			textColor = 0xFF4A4C52;
			break;
		default:
			hasDefStyle = false;
			break;
		}
		if(hasDefStyle)
		{
			prsbg_roundRadius = dip2px(1);
			nombg_roundRadius = dip2px(1);
			unable_roundRadius = dip2px(1);
			prsbg_strokeWidth = dip2px(1);
			nombg_strokeWidth = dip2px(1);
			unable_strokeWidth = dip2px(1);
			normal_bg.setColor(nombg_color);
			normal_bg.setCornerRadius(nombg_roundRadius);
			normal_bg.setStroke(nombg_strokeWidth, nombg_strokeColor);
			press_bg.setColor(prsbg_color);
			press_bg.setCornerRadius(prsbg_roundRadius);
			press_bg.setStroke(prsbg_strokeWidth, prsbg_strokeColor);  
			unable_bg.setColor(unable_color);
			unable_bg.setCornerRadius(unable_roundRadius);
			unable_bg.setStroke(unable_strokeWidth, unable_strokeColor);
			// Calls super directly to set the text color of the chosen style.
			super.setTextColor(textColor);
		}
	}
	
	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// The disabled drawable uses the same fill as the normal one, so this alpha change is what
		// makes a disabled button look different.
		if (!isEnabled())
		{
			setAlpha(0.3f);
		}else
		{
			setAlpha(1f);
		}    
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_DOWN:
			break;
		default:
			return super.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
	
	private int dip2px(float dpValue)
	{
		final float scale = this.getContext().getResources().getDisplayMetrics().density;
		// The added 0.5 rounds to the nearest pixel: at density 2.75, 1dp gives 3px.
		return (int) (dpValue * scale + 0.5f);
	}
}
