/*
 * Shows a vertical drop-down list of selectable options for one of several named menu types,
 * keeping a separate list adapter per type in a map. Callers register an adapter or a data list
 * for a type, then call show(type) to swap that adapter into the RecyclerView. Choosing an item,
 * or tapping outside the list, hides the menu. A new selection is also reported to the listener
 * together with the current type.
 */
package com.dramerix.manywine.widget.home;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerix.manywine.R;

import java.util.HashMap;
import java.util.List;

public class DropMenuView extends LinearLayout {
	
	private OnItemSelectedListener listener;
	/**
	 * Maps each menu type to its adapter; show succeeds only for types registered here.
	 */
	private HashMap<String, HomeListAdapter> adapters = new HashMap<String, HomeListAdapter>();
	private RecyclerView recyclerView;
	/**
	 * The type currently displayed, or null while hidden; it is passed to the listener with each
	 * selection.
	 */
	private String curType;

	public interface OnItemSelectedListener {
		void onItemSelected(String type, Selectable item);
	}
	
	private void initView() {
		inflate(getContext(), R.layout.view_drop_menu, this);
		recyclerView = (RecyclerView) findViewById(R.id.rv_menu);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		// 点击菜单外的区域时收起菜单
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	public DropMenuView(Context context) {
		super(context);
		initView();
	}

	public DropMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Each adapter tracks its own last selected item, so single selection holds within one menu
	 * type but not across types.
	 */
	public HomeListAdapter<Selectable> createAdapter() {
		return new HomeListAdapter<Selectable>(getContext()) {
			private Selectable selectedItem;

			@Override
			public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = inflater.inflate(R.layout.item_view_drop_menu, parent, false);
				TextView nameView = (TextView) view.findViewById(R.id.tv_name);
				return new HomeViewHolder(view, nameView);
			}
			
			@Override
			public void onBindViewHolder(HomeViewHolder holder, int position) {
				final Selectable item = getItem(position);
				if (holder != null && item != null) {
					TextView nameView = (TextView) holder.views[0];
					nameView.setText(item.getValue());
					nameView.setSelected(item.isSelected());
					nameView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Tapping an already selected item deselects it without notifying the
							// listener. Selecting a new item clears the previous item's flag, so
							// at most one item stays selected.
							boolean selected = item.toggle();
							v.setSelected(selected);
							if (selected) {
								if (selectedItem != null) {
									selectedItem.setSelected(false);
								}
								selectedItem = item;
								if (listener != null) {
									listener.onItemSelected(curType, item);
								}
							}
							hide();
						}
					});
				}
			}
		};
	}
	
	public HomeListAdapter getAdapter(String type) {
		HomeListAdapter adapter = adapters.get(type);
		// A missing adapter is created here but not stored; setAdapter(type, list) stores it
		// afterwards.
		if (adapter == null) {
			adapter = createAdapter();
		}
		return adapter;
	}
	
	public void hide() {
		setVisibility(View.GONE);
		curType = null;
	}
	
	public boolean show(String type) {
		if (type == null) {
			return false;
		}
		// Calling show again with the open type acts as a toggle: it hides the menu and returns
		// false.
		if (type.equals(curType) && getVisibility() == View.VISIBLE) {
			hide();
			return false;
		}
		boolean success = false;
		// With no adapter registered for the type, the menu is left unchanged and false is
		// returned.
		HomeListAdapter adapter = adapters.get(type);
		if (adapter != null) {
			curType = type;
			recyclerView.setAdapter(adapter);
			adapter.refresh();
			setVisibility(View.VISIBLE);
			success = true;
		}
		return success;
	}
	
	public String getCurType() {
		return curType;
	}

	public void setAdapter(String type, HomeListAdapter adapter) {
		adapters.put(type, adapter);
	}
	
	public void setAdapter(String type, List<? extends Selectable> dataList) {
		HomeListAdapter adapter = getAdapter(type);
		adapter.setData(dataList);
		adapters.put(type, adapter);
	}

	public void setOnItemClick(OnItemSelectedListener l) {
		listener = l;
	}
}
