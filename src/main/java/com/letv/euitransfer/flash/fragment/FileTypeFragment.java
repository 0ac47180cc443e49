/*
 * Lists three file categories (documents, archives and APKs) with the number of files currently
 * selected in each. Each onStart rebuilds the three rows, fills their counts from the selection
 * lists kept in TransferApplication, and swaps them into the adapter. Tapping a row opens that
 * category's own screen through PickDataActivity, but only when its item_total is nonzero.
 */
package com.letv.euitransfer.flash.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.PickDataActivity;
import com.letv.euitransfer.flash.adapter.OtherTypeFileAdapter;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class FileTypeFragment extends BaseFragment {

	private OtherTypeFileAdapter otherTypeFileAdapter;
	private ListView myListView;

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

		otherTypeFileAdapter = new OtherTypeFileAdapter(mContext);
		myListView.setAdapter(otherTypeFileAdapter);

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				HolderItem item = null;

				try {
					// Any failure reading the item leaves it null, so the tap is ignored.
					OtherTypeFileAdapter adapter = (OtherTypeFileAdapter) adapterView.getAdapter();
					item = adapter.getItem(position);

				} catch (Exception e) {

				}
				// A total of zero means there is nothing to open; the cast requires the host to be
				// PickDataActivity.
				if (item != null && item.item_total != 0) {
					((PickDataActivity) getMyActivity()).openFileTypeFragmentById(item.item_id);
				}

			}
		});
		return view;
	}

	private List<HolderItem> loadData() {
		// Row order matters: refresh writes counts by index 0, 1 and 2, so documents, archives and
		// APKs must stay in this order.
		List<HolderItem> list = new ArrayList<HolderItem>();
		list.add(new HolderItem(Constants.MY_DOCUMENT_ID, getString(R.string.le_document_label), null, false, R.drawable.icon_document));
		list.add(new HolderItem(Constants.MY_ZIP_ID, getString(R.string.le_zip_label), null, false, R.drawable.icon_zip));
		list.add(new HolderItem(Constants.MY_APK_ID, getString(R.string.le_apk_label), null, false, R.drawable.icon_apk));
		return list;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reapplies the title and back icon on every start as well as at creation.
		setActionBarTitle();
		refresh();
	}

	private void setActionBarTitle() {
		initTitleBar();
	}

	@Override
	public int getTitleResourceId() {
		return R.string.le_file_label;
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
		// A new list is built on each call, so counts never carry over from an earlier refresh.
		List<HolderItem> list = loadData();
		// update select counts
		list.get(0).item_select = TransferApplication.getInstance().getDocumentLists().size();
		list.get(1).item_select = TransferApplication.getInstance().getZipLists().size();
		list.get(2).item_select = TransferApplication.getInstance().getApkLists().size();

		// The adapter exists only after onCreateView; an earlier call computes the counts but
		// shows nothing.
		if (otherTypeFileAdapter != null) {
			otherTypeFileAdapter.swapResult(list);
		}
	}

	@Override
	public void smoothScrollToPosition() {

	}
}
