/*
 * Builds a vertical list of data-category rows, one inflated row per HolderItem, and fills each
 * row's count off the main thread. The constructor inflates every row through getHolderView and
 * loadView, which show the name, icon and stored selection but leave the row disabled. notifiData
 * then runs loadData on each row, which starts a FiledataAsyncTask that counts the category,
 * enables rows that have data and writes the count text. Selection lives in mySelectList, which is
 * taken from TransferApplication's category list and written back on each toggle; destroy sets
 * isConcel to stop a running notifiData loop and clears the lists.
 */
package com.letv.euitransfer.flash.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.model.FileItem;
import com.letv.euitransfer.flash.model.HolderItem;
import com.letv.euitransfer.flash.task.ProviderExecutor;
import com.letv.euitransfer.flash.utils.AppInfoHelper;
import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.ContactHelper;
import com.letv.euitransfer.flash.utils.FilesHelper;
import com.letv.euitransfer.flash.utils.StringUtils;
import com.letv.shared.widget.LeCheckBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemGroupView extends ISubView{
	
	private String TAG = "ItemGroupView";
	private Context mContext;
    private List<HolderItem> itemList;
    private LayoutInflater mLayoutInflater;
	public 	DataRefresh dataRefresh;
	public 	ItemListener mItemListener;
	/**
	 * True until the first full notifiData pass ends and handed to each count task, so only tasks
	 * from that first pass check rows with id below 4 and add them to the shared category list
	 * when their count is positive.
	 */
	private boolean isSelect = true;
	/**
	 * Set by destroy and reset at the start of notifiData; the notifiData loop returns as soon as
	 * it sees it set.
	 */
	private boolean isConcel = false;
	/**
	 * Rows in item order, so index i here pairs with position i in itemList; notifiData relies on
	 * that pairing.
	 */
	private ArrayList<View> myViewList = new ArrayList<View>();
	private List<HolderItem> mySelectList = new ArrayList<HolderItem>();
	
	public ItemGroupView(Context context, List<HolderItem> datas) {
		super(context);
		this.mContext=context;
		// The caller's list is kept by reference, so the clear in destroy empties it for the
		// caller too.
		itemList=datas;
        mLayoutInflater = LayoutInflater.from(context);
        setBackground(context.getApplicationContext().getDrawable(R.color.le_list_color));
        // Replaces the initial empty list with the one TransferApplication returns, so checkbox
        // states start from the selection already held there.
        mySelectList = TransferApplication.getInstance().getCategoryDataList();
        if (datas != null) {
	        for (int i = 0; i < getItemCount(); i++) {
	        	View view = getHolderView(i, null, null);
	        	myViewList.add(view);
	        	addView(view);
	        }
        }
	}

	public void setIsSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	
	public void setDataRefresh(DataRefresh listener) {
		dataRefresh = listener;
	}
	public void setItemListener(ItemListener listener) {
		mItemListener = listener;
	}

	/**
	 * The holder is built only on the null-convertView path; every shown caller passes null, so
	 * each call makes a new row and holder.
	 */
	public View getHolderView(final int position, View convertView,
			ViewGroup parent) {
		ItemHolder viewHolder =null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.data_item_view,
					null);
			viewHolder = new ItemHolder();
			viewHolder.select_icon=(LeCheckBox) convertView.findViewById(R.id.data_item_checkbox);
			viewHolder.name_label=(TextView) convertView.findViewById(R.id.data_item_name);
			viewHolder.count_label=(TextView) convertView.findViewById(R.id.data_item_count);
			viewHolder.arrow_icon=(ImageView) convertView.findViewById(R.id.data_item_icon);
			viewHolder.icon_view=(ImageView) convertView.findViewById(R.id.data_item_imageview);
			viewHolder.divid_line = (TextView) convertView.findViewById(R.id.data_item_slide);
			viewHolder.pb_view = (ProgressBar)convertView.findViewById(R.id.data_item_pb);
			convertView.setTag(viewHolder);
		} 
		// Only the last row hides its divider; with three items, position 2 gets GONE.
		if (position == getItemCount()-1) {
			viewHolder.divid_line.setVisibility(View.GONE);
		} else {
			viewHolder.divid_line.setVisibility(View.VISIBLE);
		}
		
		// The checkbox ignores touches so that taps reach the row's click listener from loadData,
		// which does the toggling.
		viewHolder.select_icon.setClickable(false);
		loadView(convertView,position);
		return convertView;
	}
	
	/**
	 * isConcel is reset first so that a destroy arriving during the loop stops the remaining rows.
	 * Clearing isSelect afterwards means later refreshes never auto-select rows again.
	 */
	public void notifiData() {
		this.isConcel = false;
		for (int i = 0; i < myViewList.size(); i ++) {
			
			View view = myViewList.get(i);
			if (view == null) {
				view = getHolderView(i, null, null);
			}
			if (isConcel) {
				return;
			}
			loadData(view, i);
		}
		this.isSelect = false;
	}
	/**
	 * First fill, with no count started: items whose can_select is false show the checkbox and
	 * hide the arrow, items whose can_select is true hide the checkbox.
	 */
	public void loadView(View contentView,final int position) {
		final ItemGroupView.ItemHolder viewHolder = (ItemHolder) contentView.getTag();
		final HolderItem item = itemList.get(position);
		viewHolder.name_label.setText(item.item_name);
		if (!item.can_select) {
			viewHolder.arrow_icon.setVisibility(View.GONE);
			boolean isSelect = mySelectList.contains(item);
			viewHolder.select_icon.setChecked(isSelect, false);
		} else {
			viewHolder.select_icon.setVisibility(View.GONE);
		}
		
		if (item.icon_id != 0) {
			viewHolder.icon_view.setImageDrawable(mContext.getDrawable(item.icon_id));
		}
		// The row stays disabled until its count task finds a positive count and enables it.
		contentView.setEnabled(false);
	}
	/**
	 * Unlike loadView, stored selection is shown only for items with id below 4, so other
	 * non-selectable items start unchecked; this pass also starts the count task.
	 */
	public void loadData(View contentView,final int position) {
		final ItemGroupView.ItemHolder viewHolder = (ItemHolder) contentView.getTag();
		final HolderItem item = itemList.get(position);
		viewHolder.name_label.setText(item.item_name);
		if (!item.can_select) {
			viewHolder.arrow_icon.setVisibility(View.GONE);
			boolean isSelect = false;
			if (item.item_id < 4) {
				isSelect = mySelectList.contains(item);
			}
			viewHolder.select_icon.setChecked(isSelect, false);
		} else {
			viewHolder.select_icon.setVisibility(View.GONE);
		}
		
		if (item.icon_id != 0) {
			viewHolder.icon_view.setImageDrawable(mContext.getDrawable(item.icon_id));
		}
		// Until the count arrives, selectable items show their previous select/total, for example
		// 2/10, unless select-all is on.
		if (!TransferApplication.getInstance().getSelectAll() && item.can_select) {
			String select_string = item.item_select + "/" +item.item_total;
			viewHolder.count_label.setVisibility(View.VISIBLE);
			viewHolder.count_label.setText(StringUtils.formatMatchWords("/", select_string, mContext));
		}
		contentView.setEnabled(false);
		
		// The task gets the current isSelect, so only tasks created during the first notifiData
		// pass may auto-select their row.
		FiledataAsyncTask fileAsyncTask = new FiledataAsyncTask(item.item_id,item.item_select, item.can_select, item, contentView, viewHolder.icon_view, viewHolder.name_label, viewHolder.pb_view, dataRefresh ,isSelect);
		
		viewHolder.count_label.setTag(fileAsyncTask);
		fileAsyncTask.setmCountText(viewHolder.count_label);
		
		// spread the loading tasks over three executor queues
		ProviderExecutor.forAuthority(position%3
				+ "loaddata").execute(fileAsyncTask, new Integer[0]);
		
		contentView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only non-selectable items with id below 4 toggle here; every click still reaches
				// mItemListener.
				if (!item.can_select && item.item_id < 4) {
					toggleSelection(v, item);
				}
				if (mItemListener != null) {
					mItemListener.onItemClickListener(v, item.item_id, item.can_select);
				}
			}
		});
	}

	public int getItemCount() {
		return itemList.size();
	}
	public void toggleSelection(View v, HolderItem obj) {
		
        boolean selected = !mySelectList.contains(obj);

        if (selected) {
        	mySelectList.add(obj);
        } else {
        	mySelectList.remove(obj);
        }
        if (v != null) {
	        ItemGroupView.ItemHolder itemHolder = (ItemGroupView.ItemHolder) v.getTag();
	        if (itemHolder != null) {
	        	 itemHolder.select_icon.setChecked(mySelectList.contains(obj), true);
	        }
        }
       

        // Writes the list back on every toggle, so TransferApplication sees the change without a
        // separate saveSelectList call.
        TransferApplication.getInstance().setCategoryDataList(mySelectList);
    }
	
	public void saveSelectList() {
		TransferApplication.getInstance().setCategoryDataList(mySelectList);
	}
	/**
	 * Each clear is wrapped on its own so that one failure does not skip the rest; queued tasks
	 * keep only weak references to the rows.
	 */
	public void destroy() {
		mContext = null;
		mLayoutInflater  = null;
		dataRefresh = null;
		isConcel = true;
		try{
			itemList.clear();
		}catch (Exception e) {}
		try{
			myViewList.clear();
		}catch (Exception e) {}
		try{
			mySelectList.clear();
		}catch (Exception e) {}
	}
	static class ItemHolder {
		LeCheckBox select_icon;
		TextView name_label;
		TextView count_label;
		ImageView arrow_icon;
		ImageView icon_view;
		TextView divid_line;
		ProgressBar pb_view;
	} 

	/**
	 * Counts one category in the background, then updates its row. Views are held weakly so a
	 * queued task does not keep a discarded row alive, and a collected count label makes the task
	 * do nothing.
	 */
	private static class FiledataAsyncTask extends AsyncTask<Integer, Void, Integer> implements ProviderExecutor.Preemptable{
		private int ID;
		private long select_count;
		private WeakReference<TextView> mCountText;
		private DataRefresh dataRefresh;
		private final CancellationSignal mSignal;
		private HolderItem item;
		private boolean showSelect = false;
		private WeakReference<View> contentView ;
		private WeakReference<ImageView> iconView ;
		private WeakReference<TextView> nameLabel ;
		private WeakReference<ProgressBar> pbView ;
		private boolean isSelect = true;
		public FiledataAsyncTask(int id, long select_count,boolean showSelect , HolderItem obj, View content, ImageView icon, TextView namelabel, ProgressBar pb,DataRefresh listener, boolean isSelect) {
			ID = id;
			dataRefresh = listener;
			mSignal = new CancellationSignal();
			this.item = obj;
			this.select_count = select_count;
			this.showSelect = showSelect;
			this.contentView = new WeakReference<View>(content);
			this.iconView = new WeakReference<ImageView>(icon);
			this.nameLabel = new WeakReference<TextView>(namelabel);
			this.pbView = new WeakReference<ProgressBar>(pb);
			this.isSelect = isSelect;
		}
		public void setmCountText(TextView count) {
			mCountText = new WeakReference<TextView>(count);
		}
		@Override
		public void preempt() {
			cancel(false);
			mSignal.cancel();
		}
		@Override
		protected Integer doInBackground(Integer... arg0) {
			if (isCancelled()) return 0;
			try {
				if (mCountText.get() == null) {
					return 0;
				}
				Context context = mCountText.get().getContext();
				// Any exception thrown by a helper yields 0, which onPostExecute treats as an
				// empty category.
				return getDataSize(context,ID);
			} catch (Exception e) {
			}
			return 0;
		}
		
		/**
		 * Branches are tested in order, so ids below 4 never reach the later checks; an id that
		 * matches none of them returns 0.
		 */
		private int getDataSize(Context context, int id) {
			long size = 0;
			if (id < 4) {
				size = ContactHelper.getDataCount(context, id);
			} else if (id == Constants.MY_IMG_ID) {
				size = FilesHelper.getImgCount(context, id);
			} else if (id > 5 && id < 8) {
				size = FilesHelper.getFileDataCount(context, id);
			} else if (id == Constants.MY_APPS_ID) {
				size = AppInfoHelper.getUserAppInfoSize(context);
			} else if (id == Constants.MY_SYSTEM_DATA) {
				// System data reports a fixed count of 10 instead of counting.
				size = 10;
			} else if (id == Constants.MY_FILE_ID) {
				// documents, zips and apks together
				long document = FilesHelper.getSelectDocCount(context, Constants.MY_DOCUMENT_ID);
				long ziplists = FilesHelper.getSelectDocCount(context, Constants.MY_ZIP_ID);
				long apklists = FilesHelper.getSelectDocCount(context, Constants.MY_APK_ID);
				size = document + ziplists + apklists ;
				// Caches the three per-type counts in the application's file cache map; a failure
				// here is logged and the summed size is still returned.
				try {
					Map<Integer, Integer> filesLists = TransferApplication.getInstance().getFileCacheSize();
					filesLists.put(Constants.MY_DOCUMENT_ID, (int)document);
					filesLists.put(Constants.MY_ZIP_ID, (int)ziplists);
					filesLists.put(Constants.MY_APK_ID, (int)apklists);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (id == Constants.MY_PROVIDER_ID) {
				size = AppInfoHelper.getSystemProviderSize(context);
			}
			// The long passes through a string into Integer; a size beyond the int range makes
			// valueOf throw, and doInBackground turns that into 0.
			return Integer.valueOf("" + size);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mCountText.get() == null) return ;
			TextView mtext = mCountText.get();
			ImageView mIcon = iconView.get();
			TextView mName = nameLabel.get();
			pbView.get().setVisibility(View.GONE);
			mtext.setVisibility(View.VISIBLE);
				
			
			if ( item != null) {
				// Stores the fresh total on the item so that later loadData calls show it in
				// select/total.
				item.item_total = result.intValue();
			}
			if (contentView.get() != null) {
					View content = contentView.get();
				ItemHolder itemHolder = (ItemHolder) content.getTag();
				
				if (result > 0) {
					//当该条目大于0的时候，应该生效，有箭头或者nechenckbox
					if (item.item_id < 4 && isSelect) {
						// 联系人等 显示checkbox
						itemHolder.select_icon.setVisibility(View.VISIBLE);
						// Adds to the shared category list directly; the contains check keeps the
						// item from being added twice.
						List<HolderItem> list = TransferApplication.getInstance().getCategoryDataList();
						if (!list.contains(item)) {
							TransferApplication.getInstance().getCategoryDataList().add(item);
						}
						
						if (itemHolder != null) {
				        	itemHolder.select_icon.setChecked(true, false);
				        }
					} else {
						// 信息等不能被选中 显示箭头
						itemHolder.arrow_icon.setVisibility(View.VISIBLE);
					}
					if (content != null) {
						content.setEnabled(true);
					}
					if (mtext != null) {
						mtext.setAlpha(1.0f);
					}
					if (mIcon != null) {
						// Icon alpha is parsed as a float from the le_icon_alpha string resource.
						mIcon.setAlpha(Float.valueOf(contentView.get().getContext().getResources().getString(R.string.le_icon_alpha)));
					}
					if (mName != null) {
						mName.setAlpha(1.0f);
					}
				} else {
					// A zero count still reveals the checkbox or arrow, but the row stays
					// disabled, so clicks on it do nothing.
					if (item.item_id < 4) {
						itemHolder.select_icon.setVisibility(View.VISIBLE);
					} else {
						itemHolder.arrow_icon.setVisibility(View.VISIBLE);
					}
				}
			}
			if (result != null) {
				// Drops the task reference that loadData left on the count label.
				mtext.setTag(null);
				// showSelect is the item's can_select flag, so selectable categories show
				// selected/total and the others show the bare count.
				if (showSelect) {
					List<FileItem> list = FilesHelper.getFileItemListByID(ID);
					String select_strng ;
					if (list != null) {
						if(ID == Constants.MY_IMG_ID){
							select_strng = FilesHelper.getImagesCount(list) + "/" + result;
						}else{
							select_strng = list.size() + "/" + result;
						}
					}else {
						if(ID == Constants.MY_APPS_ID){
							// Apps use the larger of the two selected-app lists as the selected
							// count.
							int listCount = TransferApplication.getInstance().getAppsDatasSelect().size() > FilesHelper.getAppItemList().size() ? TransferApplication.getInstance().getAppsDatasSelect().size() : FilesHelper.getAppItemList().size();
							select_strng = listCount + "/" + result;
						} else if (ID == Constants.MY_PROVIDER_ID) {
							select_strng = TransferApplication.getInstance().getProviderObjList().size() + "/" + result;
						} else if (ID == Constants.MY_FILE_ID) {
							// The int sizes are added before the string join, so 3 documents, 2
							// apks and 0 zips with result 12 give 5/12.
							select_strng = TransferApplication.getInstance().getDocumentLists().size() + TransferApplication.getInstance().getApkLists().size() + TransferApplication.getInstance().getZipLists().size() + "/" + result;
						} else{
							select_strng = item.item_select + "/" + result;
						}
					}
					mtext.setText(StringUtils.formatMatchWords("/", select_strng, mCountText.get().getContext()));
				} else {
					if (ID == Constants.MY_APPDATA_ID) {
						mtext.setText("");
					} else {
						mtext.setText("" + result);
					}
				}
			}
			if (dataRefresh != null) {
				// Runs once for each finished task, so a full refresh calls the listener once per
				// row.
				dataRefresh.doCountRefresh();
			}
		}
	}
	public interface DataRefresh{
		public void doCountRefresh();
	}
	
	public static interface ItemListener{
		/**
		 * The second argument receives the item's item_id, not the row index.
		 */
		public void onItemClickListener(View view, int position, boolean isSelect);
	}
}
