/*
 * Lays out its children in a box whose height is its measured width times a configured ratio. The
 * ratio is read from XML attributes, defaults to 1, and the parent's height constraint is ignored.
 */
package com.dramerix.manywine.widget.home;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.dramerix.manywine.R;

public class FixedRatioRelativeLayout extends RelativeLayout {

	private float ratio = 1;
	private boolean scaleByDensity = false;
	
	/**
	 * With density scaling on, the ratio is multiplied by the density divided by its rounded
	 * value; for example, density 1.5 rounds to 2, giving a factor of 0.75. This path casts the
	 * context to Activity, so the view must then sit in an Activity.
	 */
	private float getFinalRatio() {
		float finalRatio = ratio;
		if (scaleByDensity) {
			Activity activity = (Activity) getContext();
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int baseDensity = Math.round(metric.density);
			float delta = metric.density / baseDensity;
			finalRatio *= delta;
		}
		return finalRatio;
	}
	
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioLayout);
		ratio = typedArray.getFloat(R.styleable.FixedRatioLayout_ratio, 1);
		scaleByDensity = typedArray.getBoolean(R.styleable.FixedRatioLayout_scaleByDensity, false);
		typedArray.recycle();
	}
	
	/**
	 * Built without attributes, the ratio stays 1 and density scaling stays off.
	 */
	public FixedRatioRelativeLayout(Context context) {
		super(context);
	}
	
	public FixedRatioRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public FixedRatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Example: a width of 400 with ratio 0.5 measures as 400 by 200, both forced EXACTLY; a
		// fractional height is truncated.
		int height = (int) (width * getFinalRatio());
		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		heightMeasureSpec  = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
