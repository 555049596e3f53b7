/*
 * Lets the user pick filter values in four grids (sale way, locality, variety and tag), starting
 * from the values the caller passed in. It returns the picks in a result intent that uses the same
 * four extra keys, so a caller can pass the last result straight back in. The grid adapters are
 * created only after the product conditions load; until then, reset and confirm do nothing.
 */
package com.dramerix.manywine.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramerix.manywine.R;
import com.dramerix.manywine.http.OnResultHandler;
import com.dramerix.manywine.http.ProductApi;
import com.dramerix.manywine.model.ProductConditionList;
import com.dramerix.manywine.widget.ChildGridView;
import com.dramerix.manywine.widget.home.ItemAdapter;
import com.dramerix.manywine.widget.home.Selectable;

import java.util.ArrayList;
import java.util.List;

public class ActivityFilter extends BaseActivity {

	private ChildGridView  saleWayGrid;
	private ChildGridView  localityGrid;
	private ChildGridView  varietyGrid;
	private ChildGridView  tagGrid;
	/**
	 * These are overwritten in loadConditions by the incoming extras, which are null when the
	 * caller passed no such key.
	 */
	private ArrayList<String>  saleWays = new ArrayList<String>();
	private ArrayList<String>  localities = new ArrayList<String>();
	private ArrayList<String>  varieties = new ArrayList<String>();
	private ArrayList<String>  tags = new ArrayList<String>();
	
	private void initViews(){
		saleWayGrid = (ChildGridView) findViewById(R.id.gv_sale_way);
		localityGrid =  (ChildGridView) findViewById(R.id.gv_locality);
		varietyGrid =  (ChildGridView) findViewById(R.id.gv_variety);
		tagGrid =  (ChildGridView) findViewById(R.id.gv_tag);
		findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A missing sale-way adapter means the conditions have not loaded yet. All four
				// adapters are set together in handleConditions, so checking one covers the
				// others.
				FilterAdapter adapter = (FilterAdapter)saleWayGrid.getAdapter();
				if (adapter == null) {
					return;
				}
				adapter.clearSelection();
				adapter = (FilterAdapter)localityGrid.getAdapter();
				adapter.clearSelection();
				adapter = (FilterAdapter)varietyGrid.getAdapter();
				adapter.clearSelection();
				adapter = (FilterAdapter)tagGrid.getAdapter();
				adapter.clearSelection();
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				FilterAdapter adapter = (FilterAdapter)saleWayGrid.getAdapter();
				if (adapter == null) {
					return;
				}
				// Each grid's picks go out in its own extra, even when the list is empty.
				intent.putStringArrayListExtra("SALEWAYS", adapter.getSelectedValues());
	
				adapter = (FilterAdapter)localityGrid.getAdapter();
				intent.putStringArrayListExtra("LOCALITIES", adapter.getSelectedValues());
				adapter = (FilterAdapter)varietyGrid.getAdapter();
				intent.putStringArrayListExtra("VARIETIES", adapter.getSelectedValues());
				adapter = (FilterAdapter)tagGrid.getAdapter();
				intent.putStringArrayListExtra("TAG", adapter.getSelectedValues());
				// The filter screen ends with RESULT_OK only through this button; other ways of
				// leaving it set no result here.
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	private void loadConditions(){
		saleWays = getIntent().getStringArrayListExtra("SALEWAYS");
		localities = getIntent().getStringArrayListExtra("LOCALITIES");
		varieties = getIntent().getStringArrayListExtra("VARIETIES");
		tags = getIntent().getStringArrayListExtra("TAG");
		// The loading overlay stays up until the request either succeeds or fails.
		sendLoadingMessage(true, "", true);
		ProductApi.getInstance().getProductConditionsAsync(new OnResultHandler(
				ProductConditionList.class) {

			protected void handleConditions(ProductConditionList data) {

				sendLoadingMessage(false, "", true);
				// When data is null the grids get no adapters, so reset and confirm stay inert.
				if (data != null) {
					saleWayGrid.setAdapter(new FilterAdapter(ActivityFilter.this, data.getSaleWaysList(), saleWays));
					localityGrid.setAdapter(new FilterAdapter(ActivityFilter.this, data.getLocalitiesList(), localities));
					varietyGrid.setAdapter(new FilterAdapter(ActivityFilter.this, data.getVarietiesList(), varieties));
					tagGrid.setAdapter(new FilterAdapter(ActivityFilter.this, data.getTagsList(), tags));
				}
			}

			@Override
			protected void onFail(String errorCode, String errorMsg) {
				sendLoadingMessage(false, "", true);
			}

			@Override
			protected void onSuccess(Object data) {
				handleConditions((ProductConditionList) data);
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_filter);
		super.onCreate(savedInstanceState);
		initViews();
		loadConditions();
	}
	
	/**
	 * Keeps the selected flag on each Selectable item itself, so selection survives rebinding, and
	 * builds the output from those flags.
	 */
	class FilterAdapter extends ItemAdapter<Selectable>{

		public FilterAdapter(Context context, List<Selectable> items, List<String> selected) {
			super(context);
			
			// Marks an item selected when its value equals any preselected string. Values [A,B,C]
			// with [B] preselected leave only B marked. Items are never unmarked here, and a null
			// or empty preselection marks nothing.
			if(items!=null && selected!=null && !selected.isEmpty()) {
				for(Selectable s : items){
					for(String ss : selected){
						if(ss.equals(s.getValue())){
							s.setSelected(true);
						}
					}
				}
			}
			this.setItems(items);
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.item_view_filter_tag, parent, false);
			return new ItemViewHolder(view);
		}
		public void clearSelection(){
			if(items!=null) {
				for(Selectable s : items){
					s.setSelected(false) ;
				}
				this.notifyDataSetChanged();
			}
		}
		@Override
		public void onBindViewHolder(final ItemViewHolder holder, int position) {
			final Selectable item = getItem(position);
			if(holder==null || item==null) {
				return ;
			}
			((TextView)holder.itemView).setText(item.getValue());
			// The view's selected state is applied 100 ms after binding rather than at once.
			holder.itemView.postDelayed(new Runnable() {
				@Override
				public void run() {
					holder.itemView.setSelected(item.isSelected());
				}
			}, 100);
			
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The value returned by toggle is applied to the view, so the view and the
					// item's flag stay in step.
					v.setSelected(item.toggle());
				}
			});
		}
		public ArrayList<String> getSelectedValues(){
			// Values come out in the order the items are listed, not the order they were tapped.
			ArrayList<String> ret = new ArrayList<String>();
			if(items!=null) {
				for(Selectable s : items){
					if(s.isSelected()){
						ret.add(s.getValue());
					}
				}
			}
			return ret;
		}
		
	}
	
}
