/*
 * Shows a selectable list of files in one category, chosen by the integer "id" argument, for
 * example audio, video or documents. Each onStart calls refresh, which restarts the loader. The
 * static CursorLoader queries the content URI and selection that FilesHelper gives for that id on
 * a worker thread and turns each row into a FileItem. onLoadFinished then hands the list to the
 * adapter and rebuilds the options menu. A single select-all menu item appears only while the
 * adapter has rows, and its title follows the adapter's selection state.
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
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.flash.adapter.CursorAdapter;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.receive.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicVideoFragment extends BaseFragment {

	/**
	 * Static, so the static loader class below can log with it.
	 */
	public static String TAG = "musicVideo";
	private LoaderManager.LoaderCallbacks<List<FileItem>> mCallbacks;
	private CursorAdapter mCursorAdapter;
	private Context mContext;
	private ListView myListView;
	/**
	 * Loader id passed to restartLoader; each refresh reuses it, so it replaces the previous load
	 * rather than running a second one.
	 */
	private final int LOADER_CREATE = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);//设置frangment 可响应menu item
		// initTitleBar reads the "id" argument through getTitleResourceId, so the arguments must
		// be set before onCreate.
		initTitleBar();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = inflater.getContext();
		View view = inflater.inflate(R.layout.fragment_listview, container, false);
		myListView = (ListView) view.findViewById(R.id.fragment_listview);
		myListView.setDividerHeight(0);
		myListView.setDivider(null);
		// Defaults to 0 when the key is absent, which matches no category constant in
		// getTitleResourceId.
		int my_id = getArguments().getInt("id", 0);
		mCursorAdapter = new CursorAdapter(mContext);
		mCursorAdapter.setID(my_id);
		myListView.setAdapter(mCursorAdapter);
		
		// Built here rather than in onCreate, but refresh only runs from onStart, which comes
		// after onCreateView, so mCallbacks is set by then.
		mCallbacks = new LoaderManager.LoaderCallbacks<List<FileItem>>() {

			@Override
			public Loader<List<FileItem>> onCreateLoader(int my_id, Bundle args) {
				// The my_id parameter receives the loader id (LOADER_CREATE), not the category, so
				// the category is read again from the arguments.
				CursorLoader loader = new CursorLoader(mContext, getArguments().getInt("id", 0));
				// The loader does not start loading on its own, so forceLoad is what actually runs
				// loadInBackground.
				loader.forceLoad();
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<List<FileItem>> loader,
					List<FileItem> data) {
				// A load can finish after the fragment is detached; returning early keeps it from
				// touching the adapter or a missing activity.
				if (!isAdded()) {
					return;
				}

				mCursorAdapter.swapResult(data);
				// The menu is rebuilt because onCreateOptionsMenu shows the select item only once
				// the adapter has rows.
				getMyActivity().invalidateOptionsMenu();//触发菜单重建
			}

			@Override
			public void onLoaderReset(Loader<List<FileItem>> loader) {
			}
		};
		
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CursorAdapter adapter = (CursorAdapter)parent.getAdapter();
				FileItem obj = adapter.getFileItemObject(position);
				adapter.toggleSelection(view, obj);
				
				// The menu is rebuilt so the select-all title matches the new selection.
				getMyActivity().invalidateOptionsMenu();
			}
			
		});
		
		myListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				return false;
			}
		});
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The query runs again each time the fragment starts, so files added or removed meanwhile
		// show up.
		refresh();
	}
	
	@Override
	public int getTitleResourceId() {
		int resId = 0;
		int my_id = getArguments().getInt("id", 0);
		if (my_id == Constants.MY_AUDIO_ID) {
			resId = R.string.audio_label;
		} else if (my_id == Constants.MY_VIDEO_ID) {
			resId = R.string.video_label;
		} else if (my_id == Constants.MY_DOCUMENT_ID) {
			resId = R.string.le_document_label;
		} else if (my_id == Constants.MY_APK_ID) {
			resId = R.string.le_apk_label;
		} else if (my_id == Constants.MY_ZIP_ID) {
			resId = R.string.le_zip_label;
		}
		return resId;
	}

	@Override
	public void OnBackPressed() {
		// Back closes the whole host activity instead of popping this fragment.
		getMyActivity().finish();
	}

	@Override
	public void initTitleBar() {
		ActionBar titleBar = getMyActivity().getActionBar();
        titleBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        titleBar.setTitle(getTitleResourceId());
        titleBar.setHomeAsUpIndicator(R.drawable.ic_back_icon);
	}

	@Override
	public void refresh() {
		// getLoaderManager needs an attached fragment, so calls made while detached are ignored.
		if(!isAdded()) {
			return;
		}
		
		// restartLoader drops any loader with this id and builds a new one through onCreateLoader,
		// so every refresh reruns the query.
		getLoaderManager().restartLoader(LOADER_CREATE, getArguments(), mCallbacks);
		
	}
	
	@Override
	public void smoothScrollToPosition() {
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// On the first menu build the load has usually not finished, so the count is 0 and no menu
		// is shown until onLoadFinished invalidates it.
		if (mCursorAdapter!=null&&mCursorAdapter.getCount()>0) {
			inflater.inflate(R.menu.select_menu, menu);
			// Relies on the check item being the first item in select_menu.
			changeMenuTitle(menu.getItem(0));
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
        	case R.id.category_check_menu:
        		// When everything is already selected, true is passed and selectAllOrNo deselects
        		// all visible items; otherwise it selects them all.
        		selectAllOrNo(isSelectAll());
        		// Runs after the selection changes, so the title reflects the new state.
        		changeMenuTitle(item);
        		break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
		
		return ret;
	}
	
	private void changeMenuTitle(MenuItem item) {
		// The title names what the next press will do: deselect when everything is selected,
		// select all otherwise.
		if (isSelectAll()) {
			item.setTitle(R.string.select_no);
		} else {
			item.setTitle(R.string.select_all);
		}
	}
	
	private boolean isSelectAll() {
		return mCursorAdapter==null?false:mCursorAdapter.isSelectAll();
	}
	
	private void selectAllOrNo(boolean isAll) {
		if (mCursorAdapter!=null) {
			mCursorAdapter.doSelectDeselectAllVisibleItems(!isAll);
		}
	}
	 /**
	  * Static, so it holds no reference to the fragment; it gets only a context and the category
	  * id.
	  */
	 public static class CursorLoader extends AsyncTaskLoader<List<FileItem>> {


	        private int id;
	        public CursorLoader(Context context, int id) {
	            super(context);
	            this.id = id;
	        }


	        @Override
	        public List<FileItem> loadInBackground() {
	            Cursor cursor = null;
	            List<FileItem> myLists = new ArrayList<FileItem>();
	            List<FileItem> txtLists = new ArrayList<FileItem>();
	            try {
	                ContentResolver cr = getContext().getContentResolver();
	                Uri uri = FilesHelper.getContentUriByID(id);
	                String[] projection = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED,MediaStore.MediaColumns.SIZE};
	                // A null URI skips the query, and the result is an empty list.
	                if (uri != null) {
	                    cursor = cr.query(uri, projection, FilesHelper.buildSelectionByID(id), null, null);
	                }
	                if (cursor != null) {
	                    while (cursor.moveToNext()) {
	                        FileItem obj = FilesHelper.createFileItem(cursor);
	                        if (obj != null) {
            				// 文档的时候单独走分类
	                        	if (id==Constants.MY_DOCUMENT_ID) {
	                        		setSortFiles(obj, txtLists, myLists);
	                        	} else {
	                        		myLists.add(obj);
	                        	}
	                    	}
	                    }
	                }
	            } catch (Exception e) {
	
	                LogUtils.i(TAG,e.getMessage());
	            } finally {
	                if (cursor != null) {
	                    cursor.close();
	                }
	            }
	            // For documents, the .txt files and the types that match NOSELECTFILE follow all
	            // other documents.
	            if(id==Constants.MY_DOCUMENT_ID) {
	            	myLists.addAll(txtLists);
	            }
	            
	            return myLists;
	        }
	        
        /**
         * Example: "a/b/c.txt" has 3 parts, so if it does not match MATCH_FILE_PATH it is
         * appended; "c.txt" has 1 part and goes to index 0, which reverses the order of such
         * files. The extension check is case-sensitive, so ".TXT" is not treated as .txt.
         */
        private void setSortFiles(FileItem obj,List<FileItem> txtLists,List<FileItem> myLists){
        	String objPath = obj.getFullPath();
        	// A path without a dot has the empty type.
        	int dot = objPath.lastIndexOf(".");
        	String objType = dot < 0 ? "" : objPath.substring(dot);
        	String rootPath=Environment.getExternalStorageDirectory().getPath() + "/";
        	String endPath = objPath.startsWith(rootPath)
        			? objPath.substring(rootPath.length(), objPath.length()) : objPath;
        	// endPath is the path relative to rootPath, e.g. "/storage/emulated/0/a/b/c.txt" gives
        	// "a/b/c.txt"; a path elsewhere stays whole.
        	boolean isMatcher=canMatchString(FilesHelper.MATCH_FILE_PATH, endPath);
        	if (objType.equals(".txt")) {
        		String[] parts = endPath.split("\\/");
        		if (parts.length>=3 && !isMatcher) {
        			txtLists.add(txtLists.size(),obj);
        		} else {
        			txtLists.add(0,obj);
        		}
        	} else if (canMatchString(FilesHelper.NOSELECTFILE, objType)) {
        		txtLists.add(txtLists.size(),obj);
        	} else {
        		myLists.add(obj);
        	}
        }
        
        /**
         * matches() needs the whole input to match, not just a part of it; an invalid pattern
         * yields false instead of throwing.
         */
        public static boolean canMatchString(String matchString,String input){
        	boolean flag=false;
			try {
				Pattern pat=Pattern.compile(matchString);
				Matcher mat=pat.matcher(input);
				flag=mat.matches();
			}catch (Exception e){}
			return flag;
        }
	 } 
}
