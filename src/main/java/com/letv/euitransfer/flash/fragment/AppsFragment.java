/*
 * Shows the user's installed apps in a selectable list, with an options-menu item that selects all
 * or none. Each onStart restarts a loader whose AsyncTaskLoader reads app info on a background
 * thread. The result is swapped into AppsAdapter, and the menu is invalidated so it can appear
 * once items exist. Taps toggle an app's selection in the adapter, and the menu title follows
 * whether the adapter reports every item selected.
 */
package com.letv.euitransfer.flash.fragment;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.flash.adapter.AppsAdapter;
import com.letv.euitransfer.flash.model.AppInfo;
import com.letv.euitransfer.flash.utils.AppInfoHelper;

import java.util.List;

public class AppsFragment extends BaseFragment {

	private ListView myListView;

	/**
	 * Id of the app-list loader within this fragment's LoaderManager.
	 */
	private final int LOADER_CREATE = 3;

	private AppsAdapter myAppsAdapter;

	private LoaderManager.LoaderCallbacks<List<AppInfo>> mCallbacks;

	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// This runs in onCreate and relies on the activity that BaseFragment stored in onAttach,
		// which comes earlier in the lifecycle.
		initTitleBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = inflater.getContext();
		View view = inflater.inflate(R.layout.fragment_listview, container, false);
		myListView = (ListView) view.findViewById(R.id.fragment_listview);
		myListView.setDividerHeight(0);
		myListView.setDivider(null);
		myAppsAdapter = new AppsAdapter(mContext);
		myListView.setAdapter(myAppsAdapter);

		// The callbacks are built here, so refresh has to run after the view exists; calling it
		// from onStart keeps that order.
		mCallbacks = new LoaderManager.LoaderCallbacks<List<AppInfo>>() {

			@Override
			public Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
				AppsLoader loader = new AppsLoader(mContext);
				// forceLoad starts the background load right away, because this loader does not
				// start itself in onStartLoading.
				loader.forceLoad();
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> data) {

				// A load can finish after the fragment is detached; isAdded guards the adapter and
				// activity calls.
				if (isAdded()) {
					myAppsAdapter.swapResult(data);
					// after load data finished ,refresh option menu
					getMyActivity().invalidateOptionsMenu();
				}
			}

			@Override
			public void onLoaderReset(Loader<List<AppInfo>> loader) {

			}

		};

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppsAdapter myAdapter = (AppsAdapter) parent.getAdapter();
				// Selection state lives in the adapter; invalidating the menu lets its title
				// switch between select all and select none.
				myAdapter.toggleSelection(view, myAdapter.getItem(position));
				getMyActivity().invalidateOptionsMenu();

			}
		});
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		refresh();
	}

	@Override
	public int getTitleResourceId() {
		return R.string.apps_label;
	}

	@Override
	public void OnBackPressed() {
		getMyActivity().finish();
	}

	@Override
	public void initTitleBar() {
		ActionBar actionBar = getMyActivity().getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setTitle(getTitleResourceId());
		actionBar.setHomeAsUpIndicator(R.drawable.ic_back_icon);
	}

	@Override
	public void refresh() {

		if (isAdded()) {
			// restartLoader drops any load already running under this id and starts a new one, so
			// every onStart rereads the app list.
			getLoaderManager().restartLoader(LOADER_CREATE, getArguments(), mCallbacks);
		}
	}

	@Override
	public void smoothScrollToPosition() {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The menu appears only when the list has items, so it stays hidden until the first load
		// delivers data.
		if (myAppsAdapter != null && myAppsAdapter.getCount() > 0) {
			inflater.inflate(R.menu.select_menu, menu);
			changeMenuTitle(menu.getItem(0));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {

		case R.id.category_check_menu:
			// Passing the current state makes the adapter select all when not everything is
			// selected and clear all when everything is; the title is then recomputed from the new
			// state.
			selectAllOrNo(isSelectAll());
			changeMenuTitle(item);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void changeMenuTitle(MenuItem item) {
		if (isSelectAll()) {
			item.setTitle(R.string.select_no);
		} else {
			item.setTitle(R.string.select_all);
		}
	}

	private boolean isSelectAll() {
		boolean result = false;
		if (myAppsAdapter != null) {
			result = myAppsAdapter.isSelectAll();
		}
		return result;
	}

	private void selectAllOrNo(boolean selectAll) {

		if (myAppsAdapter != null) {
			myAppsAdapter.doSelectDeselectAllVisibleItems(!selectAll);
		}

	}

	public static class AppsLoader extends AsyncTaskLoader<List<AppInfo>> {

		public AppsLoader(Context context) {
			super(context);
		}

		@Override
		public List<AppInfo> loadInBackground() {

			List<AppInfo> list = null;
			try {
				// Any exception is swallowed and null is returned as the load result.
				list = AppInfoHelper.getUserAppInfoList(getContext());
			} catch (Exception e) {
			}

			return list;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		myAppsAdapter.destroy();
		mContext = null;
	}
}
