/*
 * Serves as the base of the picker screens. It stores the host activity on attach so subclasses
 * reach it through getMyActivity, and it declares the title, back, refresh and scroll hooks each
 * screen implements. It also maps the action bar home button to the activity's back handling.
 */
package com.letv.euitransfer.flash.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

public abstract class BaseFragment extends Fragment {

	private Activity myActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		myActivity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public abstract int getTitleResourceId();

	public abstract void OnBackPressed();

	public abstract void initTitleBar();

	public abstract void refresh();

	public abstract void smoothScrollToPosition();

	public Activity getMyActivity() {
		return myActivity;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The home (up) button is handled as a back press on the host activity.
		case android.R.id.home:
			myActivity.onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
