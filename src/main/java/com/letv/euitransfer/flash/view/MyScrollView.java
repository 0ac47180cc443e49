/*
 * Hosts sub-views in a vertical LinearLayout that is the ScrollView's only child, with a
 * placeholder row inflated from top_place_holder at its top. Sub-views are appended after the
 * placeholder and can be removed outright, removed by index, or hidden by a slide-out animation
 * while staying in the container. isLastView compares an id against the second-to-last child.
 */
package com.letv.euitransfer.flash.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.letv.euitransfer.R;

public class MyScrollView extends ScrollView {
	private ISubView lastView;
	
    private final String TAG = "MyScrollView";
   
    private final Handler mHandler = new Handler();
    private Context mContext;
    private LinearLayout mContainer;
    


    public MyScrollView(Context context) {
        super(context);
        init(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        initView();
    }
    
    
    
    private void initView(){
    	
		// The vertical scroll bar is hidden, and the container is added as the single child, so
		// every sub-view goes into mContainer.
		setVerticalScrollBarEnabled(false);
		setSmoothScrollingEnabled(true);
		mContainer = new LinearLayout(getContext());
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    	LinearLayout placeHolder = (LinearLayout) LayoutInflater.from(
                mContext).inflate(R.layout.top_place_holder, null);
    	LinearLayout bottomPHolder = (LinearLayout) LayoutInflater.from(
                mContext).inflate(R.layout.top_place_holder, null);
    	mContainer.addView(placeHolder);
    	addView(mContainer);
    	
    }
    /**
     * Appends without recording lastView and without detaching the view from another parent.
     */
    public void addItemViewNoScroll(ISubView subView) {
    	int childeCount = mContainer.getChildCount();
    	mContainer.addView(subView, childeCount);
    }
    
    /**
     * Records the view as lastView; if it already sits in another parent, all of that parent's
     * children are removed so that adding it here does not throw.
     */
    public void addItemView(ISubView subView) {
    	lastView = subView;
    	int childeCount = mContainer.getChildCount();
    	if (subView.getParent() != null && subView.getParent() != mContainer) {
    		((LinearLayout) subView.getParent()).removeAllViews();
    	}
    	mContainer.addView(subView);
    }

    public void removeItemView(ISubView subView) {
    	try {
    		if (mContainer != null) {
    			mContainer.removeView(subView);
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * isClick is not read here; the animation is attached and the view removed within the same
     * call.
     */
    public void removeItemView(ISubView subView, int isClick) {
    	try {
    		if (mContainer != null) {
    			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_out);
    			subView.setAnimation(animation);
    			mContainer.removeView(subView);
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    /**
     * Checks the second-to-last child, so with placeholder, A and B it compares against A. With
     * the placeholder and at most one sub-view it returns false.
     */
    public boolean isLastView(int id) {
    	boolean isLeast = false;
    	ISubView childView = null;
    	int childeCount = mContainer.getChildCount();
    	if (childeCount > 2 ) {
    		childView = (ISubView) mContainer.getChildAt(childeCount - 2);
    	}
    	if (childView != null && id == childView.getId()) {
    		isLeast = true;
    	}
    	return isLeast;
    }
    
    public void removeHelpView(int id) {
    	
    }
	/**
	 * Only isClick 0 acts: it slides the view out and sets it GONE when the animation ends. The
	 * view stays in the container, so a second call finds it not VISIBLE and returns early instead
	 * of animating again.
	 */
	public void removeItemView(final int id, int isClick) {
		try {
			if (mContainer != null) {
				final ISubView view = (ISubView) mContainer.findViewById(id);
				if (view == null || view.getVisibility() != View.VISIBLE) return;
				switch (isClick) {
				case 0:
					Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_out);
					// Fill-after holds the last animation frame until the view is set GONE.
					animation.setFillAfter(true);
	    			view.startAnimation(animation);
	    			animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							view.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
					});
					break;
				}
				
				
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Index 0 is the top placeholder, so sub-views begin at index 1.
	 */
	public void removeItemView(int index) {
		if (mContainer != null) {
			mContainer.removeViewAt(index);
		}
	}
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
