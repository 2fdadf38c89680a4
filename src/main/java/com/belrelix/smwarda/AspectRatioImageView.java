package com.belrelix.smwarda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Keeps the drawable's aspect ratio while measuring. It can also cap the available size by an
 * ancestor's size scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView{
	private boolean matchWidth, matchHeight;
	private int parentId;
	private double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// match is a bit set: 1 matches width, 2 matches height, and 3 matches both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_match, 0) & 1) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_match, 0) & 2) == 2;
		// View.NO_ID means no ancestor cap.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/*
		 * Determine width and height values for this view.
		 * - This view's width(/height) should match the width(/height) of the specified parent
		 *   if the parent's id is not -1 (unspecified), and the width(/height) of the specified parent
		 *   is less than this view's maximum width(/height) determined by measuring.
		 */
		final int mWMode = MeasureSpec.getMode(widthMeasureSpec);
		final int mHMode = MeasureSpec.getMode(heightMeasureSpec);
		final int mWSize = MeasureSpec.getSize(widthMeasureSpec);
		final int mHSize = MeasureSpec.getSize(heightMeasureSpec);
		final int pad_hor = getPaddingLeft() + getPaddingRight();
		final int pad_ver = getPaddingTop() + getPaddingBottom();
		final double parent_maxw, parent_maxh;
		double view_w = (MeasureSpec.getSize(widthMeasureSpec) - pad_hor);
		double view_h = (MeasureSpec.getSize(heightMeasureSpec) - pad_ver);
		
		// With both ratios at 1.0 the parent id is ignored and no cap applies.
		if(parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)){
			View p = getParent() instanceof View ? (View) getParent() : null;
			// Only the nearest ancestor with that id counts. If none matches up to the root (whose
			// parent is no View), the sizes stay as the specs gave them.
			while(p != null){
				if(p.getId() == parentId){
					ViewGroup.LayoutParams parent_lay = p.getLayoutParams();
					if(parent_lay != null){
						// get parent's max/min width and height (that they've measured)
						double p_mw = parent_lay.width;
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured width is used instead.
						// Example: 400 wide, ratio 0.5 and padding 20 give a cap of 180.
						if (p_mw > 0){
							// take only the ratioed 'width' value into account 
							p_mw *= widthRatio;
						}
						else{
							p_mw = p.getMeasuredWidth();
							// take the ratioed 'measuredWidth' value into account
							p_mw *= widthRatio;
						}
						p_mw -= pad_hor;
						
						double p_mh = parent_lay.height;
						if (p_mh > 0){
							// take only the ratioed 'height' value into account 
							p_mh *= heightRatio;
						}
						else{
							p_mh = p.getMeasuredHeight();
							// take the ratioed 'measuredHeight' value into account
							p_mh *= heightRatio;
						}
						p_mh -= pad_ver;
						
						parent_maxw = p_mw;
						parent_maxh = p_mh;
						
						// A cap of zero or less is ignored, and a cap can only shrink the size.
						if(parent_maxw > 0 && view_w > parent_maxw){
							view_w = parent_maxw;
						}
						if(parent_maxh > 0 && view_h > parent_maxh){
							view_h = parent_maxh;
						}
					}
					break;
				}
				p = p.getParent() instanceof View ? (View) p.getParent() : null;
			}
		}
		
		Drawable mDrawable = getDrawable();
		if(mDrawable != null){
			if(matchWidth && matchHeight){
				double mWidth = mDrawable.getIntrinsicWidth();
				double mHeight = mDrawable.getIntrinsicHeight();
				// A drawable without an intrinsic size falls back to normal measuring.
				if(mWidth > 0 && mHeight > 0){
					double sWidth = Math.abs(view_w/mWidth);
					double sHeight = Math.abs(view_h/mHeight);
					// The smaller scale fits both bounds. A 300x300 space and a 100x50 drawable
					// give scales 3 and 6, so the result is 300x150 plus padding; adding 0.5
					// rounds to nearest.
					double scale = Math.min(sWidth, sHeight);
					int w = (int)((mWidth*scale) + 0.5) + pad_hor;
					int h = (int)((mHeight*scale) + 0.5) + pad_ver; 
					
					// change the width spec of this view to the specified parent's width
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					// change the height spec of this view to the height so this view will be forced to 
					// maintain the appropriate height while matching the specified parent's width.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(matchWidth){
				double mWidth = mDrawable.getIntrinsicWidth();
				if(mWidth > 0){
					double mHeight = mDrawable.getIntrinsicHeight();
					// Example: 300 wide and a 200x100 drawable give a height of 150 plus vertical
					// padding.
					double h = view_w * mHeight / mWidth;
					int height;
					height = (int)(h+0.5) + pad_ver;
					
					// keep the given width spec and force the height that keeps
					// the drawable's aspect ratio at the available width.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(matchHeight){
				double mHeight = mDrawable.getIntrinsicHeight();
				if(mHeight > 0){
					double mWidth = mDrawable.getIntrinsicWidth();
					// Example: 300 high and a 200x100 drawable give a width of 600 plus horizontal
					// padding.
					double w = view_h * mWidth / mHeight;
					int width;
					width = (int)(w+0.5) + pad_hor;
					
					// keep the given height spec and force the width that keeps
					// the drawable's aspect ratio at the available height.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				else{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
