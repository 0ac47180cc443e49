/*
 * Lets the user pick the sending phone's platform and opens the matching next screen. On create,
 * both option panels are hidden, and 100 ms later they slide in from opposite sides, becoming
 * visible when the left slide starts. A tap on the iOS image opens InstallAssistActivity and a tap
 * on the EUI image opens HotspotServerActivity. Each tap also records the choice in
 * Consts.CLIENT_PLATFORM.
 */
package com.letv.euitransfer.receive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.letv.euitransfer.R;

public class PlatformSelectActivity extends BaseActionBarActivity implements View.OnClickListener {

	private final static int REQ_CODE = 0;
	private ImageView rec_eui,rec_ios;
	private RelativeLayout container,eui_layout,ios_layout;
	private Animation left_in,right_in;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_platform);
		findViews();
		setListeners();
		startAnim();
	}

	private void findViews() {

		container = (RelativeLayout) findViewById(R.id.container);
		rec_eui = (ImageView) findViewById(R.id.receive_eui_imv);
		rec_ios = (ImageView) findViewById(R.id.receive_ios_imv);
		ios_layout = (RelativeLayout) findViewById(R.id.rec_ios_layout);
		// Both panels stay hidden until the slide starts, so neither shows in its final place
		// before animating.
		ios_layout.setVisibility(View.INVISIBLE);
		eui_layout = (RelativeLayout) findViewById(R.id.rec_eui_layout);
		eui_layout.setVisibility(View.INVISIBLE);
	}

	private void setListeners() {
		rec_ios.setOnClickListener(this);
		rec_eui.setOnClickListener(this);
	}
	
	private void startAnim(){
		left_in = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		right_in = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		left_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Only left_in has a listener, so both panels become visible when it starts;
				// right_in is started in the same posted run.
				ios_layout.setVisibility(View.VISIBLE);
				eui_layout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		// Posted with a 100 ms delay on the view's queue, so the slides start after onCreate has
		// returned.
		ios_layout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ios_layout.startAnimation(left_in);
				eui_layout.startAnimation(right_in);
			}
		}, 100);
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.receive_ios_imv: {
			Intent i = new Intent(this, InstallAssistActivity.class);
			startActivityForResult(i, REQ_CODE);
			// The shared platform value is set right after the launch call, but the new activity
			// is created later on the main thread, so it already sees the value.
			Consts.CLIENT_PLATFORM = Consts.CLIENT_IOS;
			break;
		}
		case R.id.receive_eui_imv: {
			Intent i = new Intent(this, HotspotServerActivity.class);
			startActivityForResult(i, REQ_CODE);
			Consts.CLIENT_PLATFORM = Consts.CLIENT_EUI;
			break;
		}
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		overridePendingTransition(0, android.R.anim.fade_out);
	}
}
