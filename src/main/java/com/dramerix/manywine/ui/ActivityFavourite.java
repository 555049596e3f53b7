/*
 * Shows the buyer's favourite products in a grid with pull-to-refresh, and lets them tick
 * favourites and delete them in a batch. Loading and deleting run on the app executor; the worker
 * only replaces the `favourites` field and calls scheduleLoad(0). The list is pushed to the
 * adapter and the empty tip is updated in onLoadTimeout. `editMode` (0 browsing, 1 editing) and
 * `selectedIds` are shared by the adapter, the click handlers and the delete flow. Every change of
 * mode clears the selection.
 */
package com.dramerix.manywine.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramerix.manywine.ManyWineApp;
import com.dramerix.manywine.R;
import com.dramerix.manywine.common.NetworkUtil;
import com.dramerix.manywine.http.BuyerApi;
import com.dramerix.manywine.model.BuyerFavourite;
import com.dramerix.manywine.model.ReqResult;
import com.dramerix.manywine.util.PriceFormatter;
import com.dramerix.manywine.util.StringUtil;
import com.dramerix.manywine.widget.ScrollSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself handles pull-to-refresh through onRefresh and the edit, select-all and
 * delete buttons through onClick.
 */
public class ActivityFavourite extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener {

	/**
	 * The adapter reads `editMode` and `selectedIds` from the activity when it binds rows, so it
	 * must be notified whenever either changes.
	 */
	private FavouriteAdapter adapter;
	private GridView gridView;
	private TextView editButton;
	private CheckBox selectAllBox;
	/**
	 * Written by worker threads after a load or delete, then handed to the adapter in
	 * onLoadTimeout; null until the first load finishes.
	 */
	private List<BuyerFavourite> favourites;
	/**
	 * Mirrors the select-all checkbox; recomputed after each row tap and toggled by the select-all
	 * row.
	 */
	private boolean allSelected;
	private View bottomLayout;
	/**
	 * 0 means taps open the product detail screen; any other value shows checkboxes and makes taps
	 * toggle selection.
	 */
	private int editMode = 0;
	/**
	 * Holds favourite ids, not grid positions, so a selection still points at the same rows after
	 * the list is reloaded.
	 */
	private List<Integer> selectedIds;
	private View blankTipView;
	
	public ScrollSwipeRefreshLayout refreshLayout = null ;
	
	/**
	 * Binds the favourite list into the shared product cell layout; the country and place views
	 * are looked up but the place row is always hidden here.
	 */
	private class FavouriteAdapter extends BaseAdapter{
		private Point tmpPoint=new Point(0, 0);
		private List<BuyerFavourite> items;
		
		public void setItems(List<BuyerFavourite> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list, before the first load finishes, shows an empty grid instead of failing.
			return items==null?0:items.size();
		}

		@Override
		public Object getItem(int position) {
			return items !=null && items.size()>position? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.item_home_product, parent, false);
				holder = new ViewHolder();
				holder.productImage = (ImageView) convertView.findViewById(R.id.product_img_view);
				holder.productName = (TextView) convertView.findViewById(R.id.product_name);
				holder.countryImage = (ImageView) convertView.findViewById(R.id.country_img);
				holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
				holder.placeOfProduct = (TextView) convertView.findViewById(R.id.place_of_product);
				holder.placeLayout = convertView.findViewById(R.id.place_ly);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_choiced);
				holder.pricePart1 = (TextView) convertView.findViewById(R.id.price_part1);
				holder.pricePart2 = (TextView) convertView.findViewById(R.id.price_part2);
				holder.labelText = (TextView) convertView.findViewById(R.id.label_tv);
				holder.medalImage = (ImageView) convertView.findViewById(R.id.medal_img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			// Recycled cells keep the state of their previous row, so every visibility below is
			// set on each bind rather than only when the cell is created.
			final BuyerFavourite favourite = items.get(position);
			
			holder.placeLayout.setVisibility(View.GONE);
			if(editMode == 0){
				holder.checkBox.setVisibility(View.GONE);
			}else {
				holder.checkBox.setVisibility(View.VISIBLE);
				// The box is re-checked from selectedIds on each bind, so tapping a row only has
				// to update the list and refresh the grid.
				holder.checkBox.setChecked(selectedIds.contains(favourite.getId()));
			}
			
			holder.productName.setText(favourite.getProductName());
			// The price is split across two views. The first shows the currency sign and the
			// integer part; the second shows the decimal part followed by the unit.
			holder.pricePart1.setText("¥"+PriceFormatter.formatIntegerPart(favourite.getProductPriceForUser()));
			String unitText = "/瓶";
			if(!StringUtil.isBlank(favourite.getUnit())){
				// A blank unit keeps the default suffix; otherwise the unit is prefixed with a
				// slash, so a unit "case" gives "/case".
				unitText = "/"+favourite.getUnit();
			}
			holder.pricePart2.setText(PriceFormatter.formatDecimalPart(favourite.getProductPriceForUser())+unitText);
			
			ImageLoader.getInstance().displayImage("https://pictures.example/"+favourite.getProductThumbnail(), holder.productImage);
			
			if(!StringUtil.isBlank(favourite.getAttrLabel())){
				holder.labelText.setVisibility(View.VISIBLE);
				holder.labelText.setText(favourite.getAttrLabel());
			}else{
				holder.labelText.setVisibility(View.GONE);
			}
			// Made visible first so that a recycled cell that hid the medal shows it again for a
			// medal row.
			holder.medalImage.setVisibility(View.VISIBLE);
			if(favourite.isMedal()){
				holder.medalImage.setImageResource(R.drawable.gold_icon);
			}else{
				holder.medalImage.setVisibility(View.GONE);
			}
			// The listener is replaced on each bind so it captures the favourite now shown in this
			// cell.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(editMode == 0){
						Intent intent = new Intent(ActivityFavourite.this, ActivityProductDetail.class);
						intent.putExtra("product_id", favourite.getProductId());
						startActivity(intent);
					}else{
						if(!selectedIds.contains(favourite.getId())){
							selectedIds.add(favourite.getId());
						}else{
							// Boxing the id makes this remove(Object), which removes by value;
							// remove(int) would treat the id as an index.
							selectedIds.remove(new Integer(favourite.getId()));
						}
						// After a tap, selecting the last unticked row turns the select-all box
						// on, and unticking any row turns it off.
						updateSelectAllState();
						notifyDataSetChanged();
					}
				}
			});
			
			return convertView;
		}
		
		private class ViewHolder {
			public ImageView productImage;
			public TextView productName;
			public ImageView countryImage;
			public TextView countryName;
			public TextView placeOfProduct;
			public View placeLayout;
			public CheckBox checkBox;
			public ImageView medalImage;
			public TextView pricePart1;
			public TextView pricePart2;
			public TextView labelText;
		}
	}
	private void loadFavourites(){
		// With no network, the spinner is stopped at once and the current list stays on screen.
		if(!NetworkUtil.isNetworkAvailable()){
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			finishRefreshing();
			return;
		}
		ManyWineApp.getInstance().executor.execute(new Runnable(){

			@Override
			public void run() {
				ReqResult reqResult = new ReqResult();
				// The ReqResult is created for this call only and is not read afterwards; success
				// is judged later only by whether the list is empty or null.
				favourites = BuyerApi.getInstance().getFavouriteList(reqResult);
				scheduleLoad(0);
			}
			
		});

	}

	private void initRefreshLayout() {
		refreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.refresh_layout);
		refreshLayout.setListView(gridView);
		refreshLayout.setEnabled(true);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadListener(new ScrollSwipeRefreshLayout.OnLoadListener() {
			
			// Reaching the bottom only shows a tip and ends loading; the whole list comes from a
			// single request.
			@Override
			public void onLoad() {
				sendToast(getResources().getString(R.string.bottom_tip));
				finishRefreshing();
			}
		});
		refreshLayout.setShowFooter(true);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}
	
	private void finishRefreshing(){
		// The refreshing flag is cleared through a posted runnable, so it runs on the view's
		// message queue after any pending layout work.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
			}
		});
		refreshLayout.finishLoading();
	}
	
	@Override
	public void onLoadTimeout() {
		super.onLoadTimeout();
		adapter.setItems(favourites);
		// An empty or failed result also leaves edit mode, which clears the selection and hides
		// the bottom bar.
		if(favourites == null || favourites.size()==0){
			blankTipView.setVisibility(View.VISIBLE);
			allSelected = false;
			editMode = 0;
			updateEditMode();
		}else{
			blankTipView.setVisibility(View.GONE);
		}
		finishRefreshing();
	}
	
	@Override
	public void onRefresh() {
		loadFavourites();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.modify:
			if(editMode == 0){
				editMode = 1;
			}else{
				editMode = 0;
			}
			updateEditMode();
			break;
		case R.id.select_all_ly:
			// Selecting all first clears the list and then adds each id, so ids are never
			// duplicated; with ids [3,5] the result is exactly [3,5].
			if(allSelected){
				selectedIds.clear();
				allSelected = false;
			}else{
				int size = favourites==null?0:favourites.size();
				selectedIds.clear();
				for(int i=0; i<size;i++){
					selectedIds.add(favourites.get(i).getId());
				}
				allSelected = true;
			}
			selectAllBox.setChecked(allSelected);
			adapter.notifyDataSetChanged();
			break;
		case R.id.delete_selected:
			confirmDelete();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Both entering and leaving edit mode start from an empty selection.
	 */
	private void updateEditMode(){
		selectedIds.clear();
		if(editMode==0){
			bottomLayout.setVisibility(View.GONE);
			editButton.setText("编辑");
		}else{
			bottomLayout.setVisibility(View.VISIBLE);
			editButton.setText("完成");
		}
		adapter.notifyDataSetChanged();
	}
	private void updateSelectAllState(){
		// Starts true and turns false at the first unselected favourite. Ids [3,5] with [3]
		// selected gives false; with [3,5] it gives true. An empty or null list leaves it true.
		allSelected = true;
		int size = favourites==null?0:favourites.size();
		for(int i=0; i<size;i++){
			if(!this.selectedIds.contains(favourites.get(i).getId())){
				allSelected = false;
				break;
			}
		}
		selectAllBox.setChecked(allSelected);
	}
	
	private void confirmDelete(){
		// With nothing selected, the dialog is not shown at all.
		if(selectedIds==null || selectedIds.size()==0){
			return ;
		}

		NetworkUtil.createDialogBuilder(ActivityFavourite.this)
		.setMessage("确定要删除指定的浏览记录吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Without a network, the dialog closes and nothing is sent or changed.
				if(!NetworkUtil.isNetworkAvailable()){
					return ;
				}
				sendLoadingMessage(true, "", true);
				ManyWineApp.getInstance().executor.execute(new Runnable() {
					
					@Override
					public void run() {
						// A result code of "0" counts as success. Only then is the local list
						// filtered and scheduled for display; on any other code the list stays as
						// it was.
						if("0".equals(BuyerApi.getInstance().cancelFavouriteBatch(selectedIds).code)){
							List<BuyerFavourite> remaining = new ArrayList<BuyerFavourite>();
							int size = favourites==null?0:favourites.size();
					        // Keeps each favourite whose id is not selected, preserving order: ids
					        // [1,2,3] with [2] selected leave [1,3].
					        for(int i=0; i<size; i++){
					        	boolean exist = false;
					        	for( int j:selectedIds ){
					        		if(favourites.get(i).getId() == j){
					        			exist = true;
					        			break;
					        		}
					        	}
					        	if(!exist){
					        		remaining.add(favourites.get(i));
					        	}
					        }
							
							favourites = remaining;
							scheduleLoad(0);
						}
						// The loading indicator is hidden whether the delete succeeded or not.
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
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_favourite);
		super.onCreate(savedInstanceState);
		selectAllBox = (CheckBox) findViewById(R.id.select_all);
		editButton = (TextView) findViewById(R.id.modify);
		bottomLayout = findViewById(R.id.bottom_ly);
		gridView = (GridView) findViewById(R.id.history_list_view);
		adapter = new FavouriteAdapter();
		gridView.setAdapter(adapter);
		
		blankTipView = findViewById(R.id.blank_tip);
		
		// Created before any click listener is set, because the adapter and the handlers read it
		// without null checks.
		selectedIds = new ArrayList<Integer>();
		
		editButton.setOnClickListener(this);
		findViewById(R.id.delete_selected).setOnClickListener(this);
		findViewById(R.id.select_all_ly).setOnClickListener(this);
		
		initRefreshLayout();
		// The first load runs as soon as the views and the refresh layout are ready.
		loadFavourites();
	}

}
