package com.letv.shared.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.letv.shared.R;
import com.letv.shared.util.LeReflectionUtils;

/**
 * LeBlankPage is a high-level encapsulation used to show a blank page. It
 * contains: Icon, Message, Description and three TextView(Button). Its style
 * is defined in XML to achieve a unified interface UI effect.
 */
public class LeBlankPage extends FrameLayout {

	
	/**
	 * One object serves as both the click and the long-click listener, since the set...Listener
	 * methods register it for both.
	 */
	public static abstract class OnClickAndLongClickListener implements OnClickListener , OnLongClickListener{}
	
	
	/**
	 * Chooses the vertical position in layoutUI. invalidateUI derives it from which texts are
	 * non-empty.
	 */
	private enum Mode{
		DEFAULT,PRI_BTN_WITH_DES,PRI_BTN,SEC_BTN,THIR_BTN;	
	}

	private int primaryTextColor;

	private int secondTextColor;

	private int thirdTextColor;

	private int tintColor;

	/**
	 * Opaque white unless the textPressedColor attribute overrides it.
	 */
	private int textPressedColor = 0xffffffff;

	private boolean mIsFullScreen=true;

	/**
	 * Matched by matchColorAttr, which also accepts the negated attribute, as ColorStateList uses
	 * negative values for "not in this state".
	 */
	private int[] pressedColorAttr = new int[] { android.R.attr.state_pressed };

	private int[] disableColorAttr = new int[] { android.R.attr.state_enabled };
	
	// blank page status imformation
	private boolean hasLayout = false;

	private boolean hasTint;

	private boolean mIsShowInputMethed;

	private int mOrientation;

	/**
	 * Static, so all instances share them. Taking min and max makes them independent of the
	 * orientation at construction: width is the short side, height the long side.
	 */
	private static int SCREEN_WIDTH;

	private static int SCREEN_HEIGHT;

	private Context mContext;

	private Mode mode;

	// view
	private ImageView iconView;

	private TextView msgView, desView;

	private Button primaryBtn, secondBtn, thirdBtn;

	private InputMethodManager inputMethodManager;	
	
	// layout
	private Drawable icon, buttonBg, primaryBg, secondBg, thirdBg;

	private CharSequence message, description, primaryText, secondText, thirdText;

	private ColorStateList primaryTextColorList, secondTextColorList, thirdTextColorList, buttonTextColorList;

	private int buttonTextColor;

	public LeBlankPage(Context context) {
		this(context, null);
	}

	public LeBlankPage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LeBlankPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.mContext = context;
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LeBlankPage, defStyleAttr, 0);
		if (array != null) {
			description = array.getString(R.styleable.LeBlankPage_description);
			icon = array.getDrawable(R.styleable.LeBlankPage_leicon);
			message = array.getString(R.styleable.LeBlankPage_message);
			primaryText = array.getString(R.styleable.LeBlankPage_primaryText);
			secondText = array.getString(R.styleable.LeBlankPage_secondText);
			thirdText = array.getString(R.styleable.LeBlankPage_thirdText);
			//background
			buttonBg = array.getDrawable(R.styleable.LeBlankPage_buttonBackground);
			primaryBg = array.getDrawable(R.styleable.LeBlankPage_primaryBackground);
			secondBg = array.getDrawable(R.styleable.LeBlankPage_secondBackground);
			thirdBg = array.getDrawable(R.styleable.LeBlankPage_thirdBackground);
			//textColor
			primaryTextColorList = array.getColorStateList(R.styleable.LeBlankPage_primaryTextColor);
			secondTextColorList = array.getColorStateList(R.styleable.LeBlankPage_secondTextColor);
			thirdTextColorList = array.getColorStateList(R.styleable.LeBlankPage_thirdTextColor);
			textPressedColor = array.getColor(R.styleable.LeBlankPage_textPressedColor, textPressedColor);
			//tint color
			tintColor = array.getColor(R.styleable.LeBlankPage_tintColor, 0);
			// hasTint is true only when the attribute is present, so without it nothing is tinted
			// even though tintColor reads as 0.
			if(array.hasValue(R.styleable.LeBlankPage_tintColor))
				hasTint = true;
			mIsShowInputMethed = array.getBoolean(R.styleable.LeBlankPage_isShowInputMethed, false);
			mIsFullScreen = array.getBoolean(R.styleable.LeBlankPage_isFullScreen, true);
		}
		array.recycle();
		// The orientation selects the layout in loadLayout and the ratios in layoutUI.
		mOrientation = mContext.getResources().getConfiguration().orientation;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Display mDisplay = windowManager.getDefaultDisplay();
		SCREEN_WIDTH = Math.min(mDisplay.getWidth(), mDisplay.getHeight());
		SCREEN_HEIGHT = Math.max(mDisplay.getWidth(), mDisplay.getHeight());		
		loadLayout();
	}
	
	/**
	 * After modify layout, you cannot show them immediately. Should call the
	 * method.
	 */
	public void forceInvalidateUI() {
		// Lets the next onLayout run layoutUI again.
		hasLayout = false;
		requestLayout();// force call onLayout, and call layoutUI has been updated
	}
	
	public void invalidateUI(){
		// Later checks overwrite mode, so the priority is description, third, second, primary
		// button, then DEFAULT. A description alone yields PRI_BTN_WITH_DES.
		mode = Mode.DEFAULT; 
		iconView.setImageDrawable(icon);
		iconView.setVisibility(icon == null ? GONE : VISIBLE);
		
		msgView.setText(message);	
		
		
		// Text that is null or only whitespace hides the view.
		if (isEmptyText(primaryText)) {
			primaryBtn.setVisibility(GONE);
		} else 
		{
			primaryBtn.setVisibility(VISIBLE);
			primaryBtn.setText(primaryText);
			mode = Mode.PRI_BTN;	
		}	
		
		
		if (isEmptyText(secondText)) {
			secondBtn.setVisibility(GONE);
		} else {
			secondBtn.setVisibility(VISIBLE);
			secondBtn.setText(secondText);
			mode = Mode.SEC_BTN;
		}

		if (isEmptyText(thirdText)) {
			thirdBtn.setVisibility(GONE);
		} else {
			thirdBtn.setVisibility(VISIBLE);
			thirdBtn.setText(thirdText);
			mode = Mode.THIR_BTN;
		}

		if (isEmptyText(description)) {
			desView.setVisibility(GONE);
		} else {
			desView.setVisibility(VISIBLE);
			desView.setText(description);
			mode = Mode.PRI_BTN_WITH_DES;
		}	

		updateBtnBg();
		updateBtnText();		
	}

	private void updateBtnBg() {
		Drawable drawable = null;
		// Tinted first so the shared background already carries the filter when a button falls
		// back to it.
		if (buttonBg != null) {
			drawable = buttonBg;
			tintDrawable(drawable);
		}

		if (primaryBg != null) {
			drawable = primaryBg;
			tintDrawable(drawable);
			primaryBtn.setBackground(drawable);
		} else if (buttonBg != null) {
			primaryBtn.setBackground(buttonBg);
		}

		if (secondBg != null) {
			drawable = secondBg;
			tintDrawable(drawable);
			secondBtn.setBackground(drawable);
		} else if (buttonBg != null) {
			secondBtn.setBackground(buttonBg);
		}

		if (thirdBg != null) {
			drawable = thirdBg;
			tintDrawable(drawable);
			thirdBtn.setBackground(drawable);
		} else if (buttonBg != null) {
			thirdBtn.setBackground(buttonBg);
		}
	}

	private void tintDrawable(Drawable drawable) {
		// setColorFilter changes the drawable object itself, so every view sharing it shows the
		// tint.
		if (hasTint)
			drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

  /*
	 * ColorState stateful list to add state_pressed, if state_pressed equals
	 * android.R.attr.state_pressed, and set textColor=textPressedColor which
	 * provides by user
	 * if state_enabled equals android.R.attr.state_enabled, and set Alpha value = 0.5
	 */
	private void tintTextColor(ColorStateList colorStateList) {
		// Reads the private arrays by reflection and writes the changed colors back into this same
		// list, so every view using the list is affected.
		int colors[] = (int[]) LeReflectionUtils.getFieldValue(colorStateList, "mColors");
		int stateSpecs[][] = (int[][]) LeReflectionUtils.getFieldValue(colorStateList, "mStateSpecs");
		if (colors != null) {
			for (int i = 0; i < colors.length; i++) {
				if (stateSpecs[i] == null || stateSpecs[i].length == 0) { //the color of normal state
					if (hasTint)
						colors[i] = tintColor;
				} else if (matchColorAttr(stateSpecs[i], pressedColorAttr)) { // the color of pressed
					colors[i] = textPressedColor;
				} else if (matchColorAttr(stateSpecs[i], disableColorAttr) && hasTint) {
					// Alpha 125 of 255 is about 49% opacity of the tint color.
					colors[i] = Color.argb(125, Color.red(tintColor),
							Color.green(tintColor), Color.blue(tintColor));
				}
			}
		}
		LeReflectionUtils.setFieldValue(colorStateList, "mColors", colors);
	}

	/**
	 * True when every attribute in dst appears in src, either as itself or negated. An empty dst
	 * always matches.
	 */
	private boolean matchColorAttr(int[] src, int dst[]) {
		for (int i = 0; i < dst.length; i++) {
			for (int j = 0; j < src.length; j++)
				if (src[j] == dst[i] || src[j] == -dst[i])
					break;
				else if (j == src.length - 1)
					return false;
		}

		return true;
	}

	/*
	 * Set the different of Button's state color. When button use api
	 * "setTextColor", should set all the 3 button's color
	 */
	private void updateBtnText() {
		// Precedence per button is its own color, its own list, the shared color, then the shared
		// list. 0 counts as unset, so fully transparent 0 cannot be chosen this way.
		if (buttonTextColorList != null)
			tintTextColor(buttonTextColorList);

		if (primaryTextColor != 0) {
			primaryBtn.setTextColor(primaryTextColor);
		} else if (primaryTextColorList != null) {
			tintTextColor(primaryTextColorList);
			primaryBtn.setTextColor(primaryTextColorList);
		} else if (buttonTextColor != 0) {
			primaryBtn.setTextColor(buttonTextColor);
		} else if (buttonTextColorList != null) {
			primaryBtn.setTextColor(buttonTextColorList);
		}

		if (secondTextColor != 0) {
			secondBtn.setTextColor(secondTextColor);
		} else if (secondTextColorList != null) {
			tintTextColor(secondTextColorList);
			secondBtn.setTextColor(secondTextColorList);
		} else if (buttonTextColor != 0) {
			secondBtn.setTextColor(buttonTextColor);
		} else if (buttonTextColorList != null) {
			secondBtn.setTextColor(buttonTextColorList);
		}

		if (thirdTextColor != 0) {
			thirdBtn.setTextColor(thirdTextColor);
		} else if (thirdTextColorList != null) {
			tintTextColor(thirdTextColorList);
			thirdBtn.setTextColor(thirdTextColorList);
		} else if (buttonTextColor != 0) {
			thirdBtn.setTextColor(buttonTextColor);
		} else if (buttonTextColorList != null) {
			thirdBtn.setTextColor(buttonTextColorList);
		}
	}

	private void loadLayout() {
		// Clears the previous layout so a reload does not stack two copies.
		removeAllViews();
		if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
			LayoutInflater.from(getContext()).inflate(R.layout.le_blank_page_landscape, LeBlankPage.this);
		} else {
			LayoutInflater.from(getContext()).inflate(R.layout.le_blank_page_portrait, LeBlankPage.this);
		}

		// Views are rebound on every load, so references taken from the getters before a reload
		// point at removed views.
		iconView = (ImageView) findViewById(R.id.icon);

		msgView = (TextView) findViewById(R.id.message);

		desView = (TextView) findViewById(R.id.description);

		primaryBtn = (Button) findViewById(R.id.primaryBtn);
		secondBtn = (Button) findViewById(R.id.secondBtn);
		thirdBtn = (Button) findViewById(R.id.thirdBtn);

		// Only fills in values not already given by XML or setters. After a reload the fields keep
		// their earlier values.
		if (primaryBg == null)
			primaryBg = primaryBtn.getBackground();

		if (secondBg == null)
			secondBg = secondBtn.getBackground();

		if (thirdBg == null)
			thirdBg = thirdBtn.getBackground();

		if (primaryTextColorList == null)
			primaryTextColorList = primaryBtn.getTextColors();

		if (secondTextColorList == null)
			secondTextColorList = secondBtn.getTextColors();

		if (thirdTextColorList == null)
			thirdTextColorList = thirdBtn.getTextColors();

		invalidateUI();
	}



	/**
	 * Return the icon of the blank page.
	 */
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Set the icon of the blank page and refresh the UI.
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
		invalidateUI();
	}

	/**
	 * Unified strictly follow the blank page interface style, developers can
	 * only adjust color and text changes, modify the size and other properties
	 * are not allowed.
	 * 
	 * The only exception to modify the size is to modify the size of the icon
	 * view. After getting the icon view, you can modify any properties. Must
	 * call invalidate after modifications, otherwise chaos.
	 */
	public ImageView getIconView() {
		return iconView;
	}

	/**
	 * Get message view, can only modify text color, font size, but not the
	 * layout width and height. Must call invalidate after modifications,
	 * otherwise chaos.
	 */
	public TextView getMsgView() {
		return msgView;
	}

	/**
	 * Get description view, can only modify text color, font size, but not the
	 * layout width and height. Must call invalidate after modifications,
	 * otherwise chaos.
	 */
	public TextView getDesView() {
		return desView;
	}

	public Button getPrimaryBtn() {
		return primaryBtn;
	}

	public Button getSecondBtn() {
		return secondBtn;
	}

	public Button getThirdBtn() {
		return thirdBtn;
	}

	public Drawable getButtonBg() {
		return buttonBg;
	}

	/**
	 * 	 After call setButtonBg, primary/secondary/thirdBg will be invalid and retrun DEFAULT pattern
	 */
	public void setButtonBg(Drawable buttonBg) {
		this.buttonBg = buttonBg;
		// With the per-button backgrounds null, updateBtnBg uses buttonBg for all three buttons.
		primaryBg = secondBg = thirdBg = null; // clear state drawable if exists.
		updateBtnBg();
	}

	public Drawable getPrimaryBg() {
		return primaryBg;
	}

	public void setPrimaryBg(Drawable primaryBg) {
		this.primaryBg = primaryBg;
		updateBtnBg();
	}

	public Drawable getSecondBg() {
		return secondBg;
	}

	public void setSecondBg(Drawable secondBg) {
		this.secondBg = secondBg;
		updateBtnBg();
	}

	public Drawable getThirdBg() {
		return thirdBg;
	}

	public void setThirdBg(Drawable thirdBg) {
		this.thirdBg = thirdBg;
		updateBtnBg();
	}

	public CharSequence getMessage() {
		return message;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
		invalidateUI();
	}

	public CharSequence getDescription() {
		return description;
	}

	public void setDescription(CharSequence description) {
		this.description = description;
		invalidateUI();
	}

	public CharSequence getPrimaryText() {
		return primaryText;
	}

	public void setPrimaryText(CharSequence primaryText) {
		this.primaryText = primaryText;
		invalidateUI();
	}

	public CharSequence getSecondText() {
		return secondText;
	}

	public void setSecondText(CharSequence secondText) {
		this.secondText = secondText;
		invalidateUI();
	}

	public CharSequence getThirdText() {
		return thirdText;
	}

	public void setThirdText(CharSequence thirdText) {
		this.thirdText = thirdText;
		invalidateUI();
	}

	public ColorStateList getButtonTextColorList() {
		return buttonTextColorList;
	}

	/**
	 * After call setButtonTextColorList, primary/secondary/thirdTextColorList
	 * will be invalid and retrun DEFAULT pattern
	 */
	public void setButtonTextColorList(ColorStateList colorStateList) {
		buttonTextColorList = colorStateList;
		// Clearing single colors and per-button lists makes updateBtnText fall through to
		// buttonTextColorList.
		primaryTextColor = secondTextColor = thirdTextColor = buttonTextColor = 0; // clear color.
		primaryTextColorList = secondTextColorList = thirdTextColorList = null;
		updateBtnText();
	}

	public ColorStateList getPrimaryTextColorList() {
		return primaryTextColorList;
	}

	public void setPrimaryTextColorList(ColorStateList primaryTextColorList) {
		this.primaryTextColorList = primaryTextColorList;
		primaryTextColor = 0; // clear color.
		updateBtnText();
	}

	public ColorStateList getSecondTextColorList() {
		return secondTextColorList;
	}

	public void setSecondTextColorList(ColorStateList secondTextColorList) {
		this.secondTextColorList = secondTextColorList;
		secondTextColor = 0; // clear color.
		updateBtnText();
	}

	public ColorStateList getThirdTextColorList() {
		return thirdTextColorList;
	}

	public void setThirdTextColorList(ColorStateList thirdTextColorList) {
		this.thirdTextColorList = thirdTextColorList;
		thirdTextColor = 0; // clear color.
		updateBtnText();
	}

	public int getButtonTextColor() {
		return buttonTextColor;
	}

	/**
	 * After call setButtonTextColor, primary/secondary/thirdTextColor will be
	 * invalid and retrun DEFAULT pattern
	 * 
	 * Use this api, primary/secondary/thirdTextColorList will set to null
	 */
	public void setButtonTextColor(int textColor) {
		buttonTextColor = textColor;
		primaryTextColor = secondTextColor = thirdTextColor = 0; // clear color.
		// Only buttonTextColor remains set, so all three buttons take it.
		buttonTextColorList = primaryTextColorList = secondTextColorList = thirdTextColorList = null; // clear colorstatelist.
		updateBtnText();
	}

	public int getPrimaryTextColor() {
		return primaryTextColor;
	}

	/**
	 * Use this api, primaryTextColorList will set to null
	 */
	public void setPrimaryTextColor(int primaryTextColor) {
		this.primaryTextColor = primaryTextColor;
		primaryTextColorList = null; // clear colorstatelist.
		updateBtnText();
	}

	public int getSecondTextColor() {
		return secondTextColor;
	}

	/**
	 * Use this api, secondTextColorList will set to null
	 */
	public void setSecondTextColor(int secondTextColor) {
		this.secondTextColor = secondTextColor;
		secondTextColorList = null; // clear colorstatelist.
		updateBtnText();
	}

	public int getThirdTextColor() {
		return thirdTextColor;
	}

	/**
	 * Use this api, thirdTextColorList will set to null
	 */
	public void setThirdTextColor(int thirdTextColor) {
		this.thirdTextColor = thirdTextColor;
		thirdTextColorList = null; // clear colorstatelist.
		updateBtnText();
	}

	public int getTintColor() {
		return tintColor;
	}

	/**
	 * Make the setting of background and text color valid
	 */
	public void setTintColor(int tintColor) {
		this.tintColor = tintColor;
		// Applies the tint to current backgrounds and text colors at once, not only to later
		// updates.
		hasTint = true;
		updateBtnBg();
		updateBtnText();
	}

	/**
	 * Stop tinting on later background and text color updates. Already tinted
	 * backgrounds and colors are not restored.
	 */
	public void clearTint() {
		hasTint = false;
	}

	public void setPrimaryOnClickAndLongClickListener(OnClickAndLongClickListener listener) {
		primaryBtn.setOnClickListener(listener);
		primaryBtn.setOnLongClickListener(listener);
	}

	public void setSecondOnClickAndLongClickListener(OnClickAndLongClickListener listener) {
		secondBtn.setOnClickListener(listener);
		secondBtn.setOnLongClickListener(listener);
	}

	public void setThirdOnClickAndLongClickListener(OnClickAndLongClickListener listener) {
		thirdBtn.setOnClickListener(listener);
		thirdBtn.setOnLongClickListener(listener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Only an orientation change swaps layouts. The buttons are new instances, so listeners
		// set earlier are not carried over.
		if (mOrientation != newConfig.orientation) {
			mOrientation = newConfig.orientation;
			loadLayout();
			forceInvalidateUI();
		}
	
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// hasLayout limits layoutUI to one pass. setLayoutParams inside it requests another
		// layout, which would otherwise repeat the adjustment.
		if (!hasLayout)
			layoutUI();
	}

	/**
	 * Positions the blank layout vertically according to the current mode and
	 * orientation. Invoked from onLayout(boolean changed, int left, int top,
	 * int right, int bottom) while the layout has not been applied yet.
	 */
	private void layoutUI() {
		int topMargin = 0;
		LinearLayout blankLayout = (LinearLayout) findViewById(R.id.blank_layout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) blankLayout.getLayoutParams();
		// Read after super.onLayout, so the height is current. topMargin is where the layout's
		// centre should sit in screen coordinates. Subtracting half the height and the parent's
		// top on screen turns it into a margin within the parent. For example, SCREEN_HEIGHT 1920
		// in PRI_BTN gives 921, and with height 400 and parent top 75 the margin is 921 - 200 - 75
		// = 646.
		int halfBlankLayout = blankLayout.getHeight() / 2;
		int[] position = new int[2];
		((View) blankLayout.getParent()).getLocationOnScreen(position);
		int marginScreenTop = position[1];
		// A negative top leaves hasLayout false, so the next layout pass tries again.
		if (marginScreenTop >= 0) { 
			hasLayout = true;
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				int screenPortraitHeight = SCREEN_HEIGHT;

				if (!mIsShowInputMethed) {
					switch (mode) {
					case DEFAULT:
					case PRI_BTN:
						topMargin = (int) (screenPortraitHeight * 0.48);
						break;

					case SEC_BTN:
					case THIR_BTN:
						topMargin = (int) (screenPortraitHeight * 0.50);
						break;

					case PRI_BTN_WITH_DES:
						topMargin = (int) (screenPortraitHeight * 0.52);
						break;

					default:
						break;
					}
				} else {
					// With the input method shown, the content sits higher, at 36% of the height.
					topMargin = (int) (screenPortraitHeight * 0.36);
				}
			} else {
				// In landscape the screen height is the short side, SCREEN_WIDTH.
				int screenLandscapeHeight = SCREEN_WIDTH;

				if (!mIsShowInputMethed) {
					switch (mode) {
					case DEFAULT:
						topMargin = (int) (screenLandscapeHeight * 0.53);
						break;
					case PRI_BTN:
					case SEC_BTN:
					case THIR_BTN:
						topMargin = (int) (screenLandscapeHeight * 0.52);
						break;

					case PRI_BTN_WITH_DES:
						topMargin = (int) (screenLandscapeHeight * 0.54);
						break;

					default:
						break;
					}
				} else {
					topMargin = (int) (screenLandscapeHeight * 0.4);
				}
			}
			
			// When not full screen, the layout keeps the position given in XML.
			if(mIsFullScreen) { 
				params.topMargin = topMargin - halfBlankLayout - marginScreenTop;
				blankLayout.setLayoutParams(params);
			}
		}
	}

	private boolean isEmptyText(CharSequence s) { 
		return s == null || TextUtils.getTrimmedLength(s) == 0;
	}

	public void setShowInputMethed(boolean isShow) {
		mIsShowInputMethed = isShow;
		forceInvalidateUI();
	}
	
	/**
	 * Takes effect on the next layout pass, since forceInvalidateUI only requests one.
	 */
	public void isFullScreen(boolean isFullScreen) {
		mIsFullScreen = isFullScreen;
		forceInvalidateUI();
	}
}
