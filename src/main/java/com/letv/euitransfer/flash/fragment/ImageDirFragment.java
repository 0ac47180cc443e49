/*
 * Lists image folders from the media store with select-all support and puts certain named folders
 * first. Each onResume restarts a loader. On a background thread DirectoryLoader queries images
 * grouped by bucket, turns rows into FileItem objects through FilesHelper, and holds back those
 * whose lower-cased path is in CreateHolder.nameString. Those held-back folders are then inserted
 * at the front, and the list is swapped into ImgDirAdapter. Taps toggle a folder's selection in
 * the adapter, and the select-all state is copied into TransferApplication.
 */
package com.letv.euitransfer.flash.fragment;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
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
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.adapter.ImgDirAdapter;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.CreateHolder;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.receive.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ImageDirFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "ImageDirFragment";

	private ListView myListView;

	/**
	 * Id of the folder loader within this fragment's LoaderManager.
	 */
	private final int LOADER_CREATE = 3;

	private LoaderManager.LoaderCallbacks<List<FileItem>> mCallbacks;

	private ImgDirAdapter mAdapter;

	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		initTitleBar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = inflater.getContext();
		View view = inflater.inflate(R.layout.fragment_listview, container, false);
		myListView = (ListView) view.findViewById(R.id.fragment_listview);
		myListView.setDividerHeight(0);
		myListView.setDivider(null);
		mAdapter = new ImgDirAdapter(mContext);
		myListView.setAdapter(mAdapter);

		mCallbacks = new LoaderManager.LoaderCallbacks<List<FileItem>>() {

			@Override
			public Loader<List<FileItem>> onCreateLoader(int id, Bundle args) {
				DirectoryLoader loader = new DirectoryLoader(mContext);
				loader.forceLoad();
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
				// A load can finish after the fragment is detached; isAdded guards the adapter and
				// activity calls.
				if (isAdded()) {
					mAdapter.swapResult(data);
					// after load data finished ,refresh option menu
					getMyActivity().invalidateOptionsMenu();
				}
			}

			@Override
			public void onLoaderReset(Loader<List<FileItem>> loader) {

			}

		};

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImgDirAdapter myAdapter = (ImgDirAdapter) parent.getAdapter();
				// getFileItemObject supplies the folder's FileItem for the position to the toggle.
				myAdapter.toggleSelection(view, myAdapter.getFileItemObject(position));
				getMyActivity().invalidateOptionsMenu();

			}
		});

		return view;
	}

	@Override
	public void onStart() {

		super.onStart();
		LogUtils.i(TAG, " on start");

	}

	@Override
	public void onResume() {

		super.onResume();
		LogUtils.i(TAG, " on resume ");
		// Reloading in onResume rather than onStart rescans the folders each time the screen
		// returns to the foreground.
		refresh();

	}

	@Override
	public int getTitleResourceId() {
		return R.string.img_label;
	}

	@Override
	public void OnBackPressed() {
		getMyActivity().finish();
	}

	@Override
	public void initTitleBar() {
		ActionBar actionBar = getMyActivity().getActionBar();
		// Unlike the other screens, this one tolerates a missing action bar.
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
			actionBar.setTitle(getTitleResourceId());
			actionBar.setHomeAsUpIndicator(R.drawable.ic_back_icon);
		}
	}

	@Override
	public void refresh() {

		if (isAdded()) {
			LogUtils.i(TAG, " restart loader , load images ");
			getLoaderManager().restartLoader(LOADER_CREATE, getArguments(), mCallbacks);
		}

	}

	@Override
	public void smoothScrollToPosition() {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mAdapter != null && mAdapter.getCount() > 0) {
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
			// The adapter's current all-selected state decides whether this click clears or
			// selects.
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
			// Stores the all-selected state on the application object so it is visible outside
			// this fragment.
			TransferApplication.getInstance().setSelectAll(true);
		} else {
			item.setTitle(R.string.select_all);
			TransferApplication.getInstance().setSelectAll(false);
		}
	}

	private boolean isSelectAll() {
		boolean result = false;
		if (mAdapter != null) {
			result = mAdapter.isSelectAll();
		}
		return result;
	}

	private void selectAllOrNo(boolean selectAll) {

		if (mAdapter != null) {
			// Inverts the state: when everything is selected this clears it, otherwise it selects
			// every visible folder.
			mAdapter.doSelectDeselectAllVisibleItems(!selectAll);
		}
	}

	/*************************************************** AsyncTask to load data ***********************************************************/

	public static class DirectoryLoader extends AsyncTaskLoader<List<FileItem>> {

		public DirectoryLoader(Context context) {
			super(context);
		}

		@Override
		public List<FileItem> loadInBackground() {
			ContentResolver resolver = getContext().getContentResolver();
			Uri uri = FilesHelper.getContentUriByID(Constants.MY_IMG_ID);
			List<FileItem> myList = new ArrayList<FileItem>();
			HashMap<String, FileItem> matchedDirs = new HashMap<String, FileItem>();
			// With no content URI for images, an empty list rather than null goes to the adapter.
			if (uri == null) {
				return myList;
			}
			// The selection text closes the provider's parenthesised WHERE clause and adds GROUP
			// BY bucket_id, so one row per folder comes back. If the provider wraps the selection
			// as "(" + selection + ")", the clause becomes "(1) group by bucket_id ,(2)".
			Cursor cursor = resolver.query(uri, FilesHelper.buildSelectColumns(Constants.MY_IMG_ID), "1) group by bucket_id ,(2", null, null);

			if (null == cursor) {
				return myList;
			}
			while (cursor.moveToNext()) {
				FileItem item = FilesHelper.createFileItemObject(cursor);
				if (item != null) {
					// Lower-casing with Locale.ROOT makes the match independent of case and device
					// locale; entries in nameString must therefore be lower-case to match.
					String key = item.getFullPath().toLowerCase(Locale.ROOT);
					if (CreateHolder.nameString.contains(key)) {
						matchedDirs.put(key, item);
						// Matched folders are held back so that they can be placed first later.
						continue;
					}
					myList.add(item);
				}
			}
			cursor.close();
			// Each matched name is inserted at index 0 in nameString's iteration order, so the
			// last one iterated ends up first; for example, names a then b give [b, a, other
			// folders].
			Iterator<String> iter = CreateHolder.nameString.iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				if (matchedDirs.containsKey(name)) {
					FileItem item = matchedDirs.get(name);
					myList.add(0, item);
				}
			}
			return myList;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

}
