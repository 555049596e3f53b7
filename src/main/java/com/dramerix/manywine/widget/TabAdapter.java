/*
 * Maps a tab position to an icon resource id.
 */
package com.dramerix.manywine.widget;

public interface TabAdapter {
	int getIconResId(int position);
}
