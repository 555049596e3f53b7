/*
 * Holds a string value with an integer id and a selection flag that can be flipped and sent
 * through an Android Parcel. The Parcel constructor reads fields in the same order that
 * writeToParcel writes them.
 */
package com.dramerix.manywine.widget.home;

import android.os.Parcel;
import android.os.Parcelable;

public class Selectable implements Parcelable {
	private String value;
	private int sid;
	private boolean selected;

	/**
	 * Constructors leave unset fields at Java defaults: value null, sid 0, selected false.
	 */
	public Selectable() {
	}
	
	public Selectable(String value) {
		this.value = value;
	}

	public Selectable(String value, int sid) {
		this.value = value;
		this.sid = sid;
	}
	
	public Selectable(String value, boolean selected) {
		this.value = value;
		this.selected = selected;
	}
	
	public Selectable(String value, int sid, boolean selected) {
		this.value = value;
		this.sid = sid;
		this.selected = selected;
	}

	public int getSid() {
		return sid;
	}

	public String getValue() {
		return value;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Flips the flag and returns the new state, so a false flag becomes true and true is returned.
	 */
	public boolean toggle() {
		selected = !selected;
		return selected;
	}
	
	/**
	 * Reads int, string, then byte, matching writeToParcel; reordering either side misaligns every
	 * later field.
	 */
	protected Selectable(Parcel in) {
		sid = in.readInt();
		value = in.readString();
		// Any nonzero byte counts as selected, though writeToParcel only writes 0 or 1.
		selected = in.readByte() != 0;
	}
	
	public static final Creator<Selectable> CREATOR = new Creator<Selectable>() {
		public Selectable fromParcel(Parcel in) {
			return new Selectable(in);
		}

		public Selectable[] newSelectableArray(int size) {
			return new Selectable[size];
		}

		@Override
		public Selectable createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		@Override
		public Selectable[] newArray(int size) {
			return newSelectableArray(size);
		}
	};

	@Override
	public int describeContents() {
		// Only an int, a string and a byte are written, so there are no special contents to flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sid);
		dest.writeString(value);
		dest.writeByte((byte) (selected ? 1 : 0));
	}
}
