/*
 * Shows a selectable list of the system providers returned by SystemProvider, filled once,
 * synchronously, when the view is created. The options menu offers a single select-all item only
 * while the list has rows. Item taps and the menu item both toggle selection through
 * ProviderAdapter and rebuild the menu, so the item's title tracks whether everything is selected.
 */
package com.letv.euitransfer.flash.fragment;

import android.app.ActionBar;
import android.content.Context;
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
import com.letv.euitransfer.flash.adapter.ProviderAdapter;
import com.letv.euitransfer.flash.config.SystemProvider;
import com.letv.euitransfer.flash.model.ProviderObj;

import java.util.List;

public class ProviderFragment extends BaseFragment {

	private ProviderAdapter myAdapter;
	private Context mContext;
	private ListView myListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);//设置frangment 可响应menu item
		initTitleBar();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = inflater.getContext();
		View view = inflater.inflate(R.layout.fragment_provider, container, false);
		myListView = (ListView) view.findViewById(R.id.fragment_listview);
		myListView.setDividerHeight(0);
		myListView.setDivider(null);
		myAdapter = new ProviderAdapter(mContext);
		myListView.setAdapter(myAdapter);
		// The list is read on the main thread at view creation, with no loader, and the menu is
		// rebuilt so the select item appears if the list is non-empty.
		myAdapter.swapResult(getMyProviderList());
		getMyActivity().invalidateOptionsMenu();//触发菜单重建
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				ProviderAdapter adapter = (ProviderAdapter)parent.getAdapter();
				// Toggles the row's selection state in the adapter; the menu is then rebuilt so
				// the select-all title matches.
				adapter.toggleSelection(view, adapter.getItem(position));
				getMyActivity().invalidateOptionsMenu();
			}
		});
		return view;
	}
	
	private List<ProviderObj> getMyProviderList(){
		return SystemProvider.getmInstance(mContext).getSystemProviderList();
	}
	
	@Override
	public int getTitleResourceId() {
		return R.string.provider_label;
	}

	@Override
	public void OnBackPressed() {
		// Back closes the host activity rather than popping this fragment.
		getMyActivity().finish();
	}

	@Override
	public void initTitleBar() {
		ActionBar titleBar = getMyActivity().getActionBar();
        titleBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        titleBar.setTitle(getTitleResourceId());
        titleBar.setHomeAsUpIndicator(R.drawable.ic_back_icon);
	}

	/**
	 * Does nothing: the provider list is only rebuilt when the view is created again.
	 */
	@Override
	public void refresh() {
		
	}

	@Override
	public void smoothScrollToPosition() {
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The select menu appears only while the adapter has rows.
		if (myAdapter!=null&&myAdapter.getCount()>0) {
			inflater.inflate(R.menu.select_menu, menu);
			changeMenuTitle(menu.getItem(0));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
        	case R.id.category_check_menu:
        		// When everything is selected this deselects all visible items; otherwise it
        		// selects them all. The title is then updated from the new state.
        		selectAllOrNo(isSelectAll());
        		changeMenuTitle(item);
        		break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
		
		return ret;
	}
	
	private void changeMenuTitle(MenuItem item) {
		if (isSelectAll()) {
			item.setTitle(R.string.select_no);
		} else {
			item.setTitle(R.string.select_all);
		}
	}
	
	private boolean isSelectAll() {
		return myAdapter==null?false:myAdapter.isSelectAll();
	}
	
	private void selectAllOrNo(boolean isAll) {
		if (myAdapter!=null) {
			myAdapter.doSelectDeselectAllVisibleItems(!isAll);
		}
	}
}
