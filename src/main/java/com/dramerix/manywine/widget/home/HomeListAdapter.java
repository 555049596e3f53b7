/*
 * A RecyclerView adapter base that holds the item list and hands binding to a typed overload that
 * subclasses override. Subclasses must create their holders as HomeViewHolder, which carries the
 * row's subviews in an array.
 */
package com.dramerix.manywine.widget.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/** RecyclerView 适配器，条目视图放在 HomeViewHolder.views 中 */
public abstract class HomeListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	protected LayoutInflater inflater;
	private List<T> items;

	public HomeListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@SuppressWarnings("unchecked")
	public void setData(List<? extends T> items) {
		// The list is kept by reference, not copied, and the view is told to redraw everything.
		this.items = (List<T>) items;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public T getItem(int position) {
		// A null list or an out-of-range position gives null rather than an exception.
		if (items == null || position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// This cast requires onCreateViewHolder in the subclass to return a HomeViewHolder.
		onBindViewHolder((HomeViewHolder) holder, position);
	}

	public void onBindViewHolder(HomeViewHolder holder, int position) {
	}

	/**
	 * It is an inner class, so each holder is created through an adapter instance. views stores
	 * whatever subviews the subclass passed, in the order given.
	 */
	public class HomeViewHolder extends RecyclerView.ViewHolder {
		public View[] views;

		public HomeViewHolder(View itemView, View... views) {
			super(itemView);
			this.views = views;
		}
	}
}
