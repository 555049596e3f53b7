/*
 * Shows the buyer's browse history as a list grouped under date headers, with pull-to-refresh,
 * load-more paging and an edit mode for selecting, deleting or clearing entries. Network calls run
 * on the app executor and write the shared history field, then call scheduleLoad(0L).
 * onLoadTimeout is what pushes history into HistoryAdapter and shows or hides the blank tip.
 * selectedIds holds the ids of items picked in edit mode, and it is read by the rows, the
 * select-all toggle and the batch delete. Each row can also add its product to the cart, favourite
 * it or open its detail page.
 */
package com.dramerix.manywine.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.http.BuyerCartApi;
import com.dramerix.manywine.model.BuyerBrowseHistory;
import com.dramerix.manywine.model.BuyerCart;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ChildListView;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览记录
 */
public class ActivityBrowseHistory extends BaseActivity implements 
	SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	
	/**
	 * The last loaded list. HistoryAdapter keeps the same reference once setItems runs, so worker
	 * threads replace it with a new list rather than changing it in place.
	 */
	private List<BuyerBrowseHistory> history;
	private ChildListView listView;
	private HistoryAdapter adapter;
	private View clearButton;
	private TextView modifyButton;
	private View bottomLayout;
	/**
	 * 0 is normal browsing and 1 is edit mode. Only these two values are assigned.
	 */
	private int editMode = 0;
	private CheckBox selectAllBox;	
	/**
	 * Holds item ids from getId(), not list positions.
	 */
	private List<Integer> selectedIds;
	private boolean allSelected;
	private View blankTip;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it already exists when the base class's
		// onCreate runs.
		setContentView(R.layout.activity_browse_history);
		super.onCreate(savedInstanceState);
		
		selectAllBox = (CheckBox)findViewById(R.id.select_all);
		clearButton = findViewById(R.id.clear);
		modifyButton = (TextView)findViewById(R.id.modify);
		bottomLayout = findViewById(R.id.bottom_ly);
		listView = (ChildListView)findViewById(R.id.history_list_view);
		adapter = new HistoryAdapter();
		listView.setAdapter(adapter);
		blankTip = findViewById(R.id.blank_tip);
		selectedIds = new ArrayList<Integer>();
		clearButton.setOnClickListener(this);
		modifyButton.setOnClickListener(this);
		findViewById(R.id.delete_selected).setOnClickListener(this);
		findViewById(R.id.select_all_ly).setOnClickListener(this);
		initRefreshLayout();
		loadHistory(true);
	}
	
	private void addToCart(BuyerBrowseHistory item){
		if(!NetworkUtil.isNetworkAvailable()){
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		
		sendLoadingMessage(true, "", true);
		
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			
			@Override
			public void run() {
				BuyerCart product = new BuyerCart();
				
				// 这里数量居然是按瓶算？？？
				product.setItemCount(1 * item.getBottlesPerBox());
				product.setType(0);
				product.setExtraId(item.getProductId());
				product.setSaleWay(0);
				ReqResult result = new ReqResult();
				BuyerCartApi.getInstance().addCart(product, result);
				
				if ("0".equals(result.code)) 
					sendToast("加入购物车成功");
				else
					sendToast(result.message);
				
				sendLoadingMessage(false, "", true);
			}
		});
	}
	
	private void loadHistory(final boolean refresh){
		if(!NetworkUtil.isNetworkAvailable()){
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			stopRefreshing();
			return;
		}
		
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			
			@Override
			public void run() {
				ReqResult result = new ReqResult();
				// A refresh starts from the top, and a load-more continues from what the adapter
				// shows. For example, after one page of 30 rows the next request uses offset 30
				// and size 30.
				int offset = refresh ? 0 : adapter.getCount();
				List<BuyerBrowseHistory> tmpList = BuyerApi.getInstance().getBrowseHistory(offset, 30, 
						result);
				
				// A refresh replaces the list even when the call returns null, and onLoadTimeout
				// then shows the blank tip.
				if(refresh)
					history = tmpList;
				else if(tmpList != null && tmpList.size() > 0){
					if(history == null)
						history = new ArrayList<BuyerBrowseHistory>();
					
					// The pages are joined into a new list so the list the adapter currently holds
					// is never changed from this worker thread.
					List<BuyerBrowseHistory> all = new ArrayList<BuyerBrowseHistory>(history);
					all.addAll(tmpList);
					history = all;
				} else
					sendToast(getResources().getString(R.string.bottom_tip));
				
				scheduleLoad(0L);
			}
		});
	}
	
	private void collectProduct(final int productId){
		if(!NetworkUtil.isNetworkAvailable()){
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		
		sendLoadingMessage(true, "", true);
		
		ManyWineApp.getInstance().executor.execute(new Runnable() {
			
			@Override
			public void run() {
				ReqResult result = BuyerApi.getInstance().addFavourite(productId);
				
				if("0".equals(result.code)){
					sendToast("已收藏");
				}else{
					sendToast(result.message);
				}
				
				sendLoadingMessage(false, "", true);
			}
		});
	}
	
	public ScrollSwipeRefreshLayout refreshLayout=null;
	private void initRefreshLayout(){
		refreshLayout=(ScrollSwipeRefreshLayout) findViewById(R.id.refresh_layout);
		// scrollView is not set in this class, so which branch runs depends on its value from the
		// base class.
		if(scrollView==null){
			refreshLayout.setListView(listView);
		}else{
			refreshLayout.setListViewAndScrollView(listView, scrollView);
		}
		refreshLayout.setEnabled(true);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
			
			@Override
			public void onLoad() {
				loadHistory(false);
			}
		});
		refreshLayout.setShowFooter(true);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
	}
	
	/**
	 * The refresh spinner is cleared through post(), and the load-more footer is finished by the
	 * direct call below. Every load path ends here, including the no-network exit.
	 */
	private void stopRefreshing(){
		refreshLayout.post(new Runnable() {
			
			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
			}
		});
		
		refreshLayout.finishLoading();
	}
	
	private void updateEditMode(){
		// Switching mode in either direction drops any current selection.
		selectedIds.clear();
		
		if(editMode == 0){
			bottomLayout.setVisibility(View.GONE);
			modifyButton.setText("编辑");
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
			modifyButton.setText("完成");
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Checks the select-all box only when every history id is in selectedIds. With no history the
	 * loop does not run and allSelected stays true.
	 */
	private void updateSelectAllState(){
		allSelected = true;
		int size = history == null ? 0 : history.size();
		for(int i = 0; i < size; i++){
			if(!selectedIds.contains(history.get(i).getId())){
				allSelected = false;
				break;
			}
		}
		
		selectAllBox.setChecked(allSelected);
	}	
	
	private void confirmClearHistory(){
		NetworkUtil.createDialogBuilder(this).setMessage("确定要清除您的浏览记录吗？").setPositiveButton("确定", new 
				DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no network, the dialog simply closes and nothing is sent.
						if(!NetworkUtil.isNetworkAvailable()){
							return;
						}
						
						sendLoadingMessage(true, "", true);
						
						ManyWineApp.getInstance().executor.execute(new Runnable() {
							
							@Override
							public void run() {
								ReqResult result = BuyerApi.getInstance().clearBrowseHistory();
								
								if("0".equals(result.code)){
									// A null history stays null, and onLoadTimeout treats null and
									// empty the same way.
									if(history != null)
										history = new ArrayList<BuyerBrowseHistory>();
									
									scheduleLoad(0L);
								}
								
								sendLoadingMessage(false, "", true);
							}
						});
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	/**
	 * Does nothing unless at least one item is selected, so no dialog appears for an empty
	 * selection.
	 */
	private void confirmDeleteSelected(){
		if(selectedIds == null || selectedIds.size() == 0){
			return;
		}
		
		NetworkUtil.createDialogBuilder(this).setMessage("确定要删除指定的浏览记录吗？").setPositiveButton("确定", new 
				DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(!NetworkUtil.isNetworkAvailable()){
							return;
						}
						sendLoadingMessage(true, "", true);
						
						ManyWineApp.getInstance().executor.execute(new Runnable() {
							
							@Override
							public void run() {
								ReqResult result = BuyerApi.getInstance().deleteBrowseHistoryBatch(selectedIds);
								
								if("0".equals(result.code)){
									// On success, the list is rebuilt without the deleted ids. For
									// example, ids [5, 7, 9] with selection [7] become [5, 9].
									List<BuyerBrowseHistory> tmpHis = new ArrayList<BuyerBrowseHistory>();
									int size = history == null ? 0 : history.size();
									for(int i = 0; i < size; i++){
										boolean selected = false;
										for(int id : selectedIds){
											if(history.get(i).getId() == id){
												selected = true;
												break;
											}
										}
										
										if(!selected){
											tmpHis.add(history.get(i));
										}
									}
									
									history = tmpHis;
									scheduleLoad(0L);
								}
								
								sendLoadingMessage(false, "", true);
							}
						});
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	@Override
	public void onLoadTimeout() {
		// After the base class handling, this applies whatever history the last background task
		// left.
		super.onLoadTimeout();
		
		adapter.setItems(history);		
		// An empty result forces the screen back out of edit mode, because updateEditMode hides
		// the bottom bar and clears the selection.
		if(history == null || history.size() == 0){
			blankTip.setVisibility(View.VISIBLE);
			
			allSelected = false;
			editMode = 0;
			updateEditMode();
		} else
			blankTip.setVisibility(View.GONE);
		
		stopRefreshing();
	}

	@Override
	public void onRefresh() {
		loadHistory(true);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.clear:
			confirmClearHistory();
			break;		
			
		case R.id.delete_selected:
			confirmDeleteSelected();
			break;
			
		case R.id.modify:
			if(editMode == 0)
				editMode = 1;
			else
				editMode = 0;
			
			updateEditMode();
				
			break;
			
		case R.id.select_all_ly:
			// Toggles between selecting nothing and selecting every loaded id. The list is cleared
			// first so no id appears twice.
			if(allSelected){
				selectedIds.clear();
				allSelected = false;
			} else {
				int size = history == null ? 0 : history.size();
				selectedIds.clear();
				for(int i = 0; i < size; i++){
					selectedIds.add(history.get(i).getId());
				}
				
				allSelected = true;
			}
			
			selectAllBox.setChecked(allSelected);
			adapter.notifyDataSetChanged();
			break;		
		}	
	}
	
	/**
	 * Binds history rows and keeps its own reference to the list, plus the ids of the rows that
	 * start a date group.
	 */
	private class HistoryAdapter extends BaseAdapter {		
		private List<BuyerBrowseHistory> items;
		private List<Integer> headerIds;
		
		/**
		 * Marks the first item of each distinct date description as a header. For example, dates
		 * [Today, Today, Yesterday] with ids [1, 2, 3] give headerIds [1, 3]. If a date shows up
		 * again later in the list, it gets no second header.
		 */
		private void computeHeaders(){
			headerIds = new ArrayList<Integer>();
			List<String> tmpList = new ArrayList<String>();
			int count = getCount();
			for(int i = 0; i < count; i++){
				BuyerBrowseHistory tmp = items.get(i);
				if(!tmpList.contains(tmp.getDateDesc())){
					tmpList.add(tmp.getDateDesc());
					headerIds.add(tmp.getId());
				}
			}
		}
		
		/**
		 * Headers have to be recomputed before the list is redrawn, because getView reads
		 * headerIds.
		 */
		public void setItems(List<BuyerBrowseHistory> items){			
			this.items = items;			
			computeHeaders();			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return position >= getCount() ? null : items.get(position);			
		}

		@Override
		public long getItemId(int position) {
			// Positions are used as ids, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(
						R.layout.item_browse_history, parent, false);
				holder = new ViewHolder();
				holder.headerView = (TextView)convertView.findViewById(R.id.header);
				holder.choiceLayout = convertView.findViewById(R.id.item_choiced_ly);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.item_choiced);
				holder.productImage = (ImageView)convertView.findViewById(R.id.product_img_view);
				holder.productName = (TextView)convertView.findViewById(R.id.product_name);
				holder.pricePart1 = (TextView)convertView.findViewById(R.id.price_part1);
				holder.pricePart2 = (TextView)convertView.findViewById(R.id.price_part2);
				holder.addToCartView = convertView.findViewById(R.id.add_to_cart);
				holder.favouriteLayout = convertView.findViewById(R.id.favourite_ly);				
				holder.panel = convertView.findViewById(R.id.panel);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder)convertView.getTag();
			
			// Recycled views keep their old state, so visibility, texts and click listeners are
			// set again for every row below.
			final BuyerBrowseHistory item = items.get(position);
			
			if(editMode == 0)
				holder.choiceLayout.setVisibility(View.GONE);
			else {
				holder.choiceLayout.setVisibility(View.VISIBLE);
				// The checkbox is only updated while it is visible. In normal mode it is hidden
				// and its state is left as it was.
				holder.checkBox.setChecked(selectedIds.contains(item.getId()));
			}
			
			holder.headerView.setText(item.getDateDesc());
			if(headerIds.contains(item.getId()))
				holder.headerView.setVisibility(View.VISIBLE);
			else
				holder.headerView.setVisibility(View.GONE);
			
			ImageLoader.getInstance().displayImage("https://product-images.example/"+
					item.getProductThumbnail(), holder.productImage);
			holder.productName.setText(item.getProductName());			
			// The price is split in two parts: the integer part with a yuan sign, and the decimal
			// part, followed by "/unit" when a unit is present.
			holder.pricePart1.setText("¥" + PriceFormatter.formatIntegerPart(item.getProductPriceForUser()));
			holder.pricePart2.setText(PriceFormatter.formatDecimalPart(item.getProductPriceForUser()) + (StringUtil
					.isBlank(item.getUnit()) ? "" : "/" + item.getUnit()));
			holder.addToCartView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addToCart(item);
				}
			});
			holder.favouriteLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					collectProduct(item.getProductId());
				}
			});
			
			holder.panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(editMode == 0){
						Intent intent = new Intent(ActivityBrowseHistory.this, ActivityProductDetail.class);
						intent.putExtra("product_id", item.getProductId());
						startActivity(intent);
					} else {
						// In edit mode, tapping the row toggles its selection. Remove is passed an
						// Integer so it removes that value, because remove(int) would remove by
						// index instead.
						if(!selectedIds.contains(item.getId()))
							selectedIds.add(item.getId());
						else
							selectedIds.remove(new Integer(item.getId()));
						
						updateSelectAllState();
						notifyDataSetChanged();
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views in the view tag so that recycled rows skip the findViewById
		 * lookups.
		 */
		private class ViewHolder {
			public TextView headerView;
			public View choiceLayout;
			public CheckBox checkBox;
			public ImageView productImage;
			public TextView productName;
			public TextView pricePart1;
			public TextView pricePart2;
			public View addToCartView;
			public View favouriteLayout;
			public View panel;
		}
	}
}
