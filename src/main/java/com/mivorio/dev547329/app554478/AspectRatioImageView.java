package com.mivorio.dev547329.app554478;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, fitting width, height or both. It
 * can also be capped at a fraction of the size of an ancestor with a given id.
 */
public class AspectRatioImageView extends ImageView {
	
	 private final boolean fitWidthFlag;    //fit image to width flag
	 private final boolean fitHeightFlag;   //fit image to height flag
	 private final double heightRatio;    //height ratio
	 private final double widthRatio;     //width ratio
    private final int ratioViewId;

	 public AspectRatioImageView(Context context, AttributeSet attrs) {
		 this(context, attrs, 0);
	 }

	 public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
		 
		 TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		 // index 0: fit flags, 1: height ratio, 2: ratio view id, 3: width ratio
		 int temp_fit_flag = array.getInt(0, 0);
		 
		 // Bit 1 selects fit-to-width and bit 2 fit-to-height, so a value of 3 sets both.
		 fitWidthFlag = (temp_fit_flag & 1) == 1;  
		 fitHeightFlag = (temp_fit_flag & 2) == 2;
		 // -1 when the attribute is absent, which turns off the ancestor size cap.
		 ratioViewId = array.getResourceId(2, -1);
		 widthRatio = array.getFloat(3, 1.0f);
		 heightRatio = array.getFloat(1, 1.0f);
		 
		 array.recycle();
	 }
	 
	 @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){

		  Drawable d = this.getDrawable();
		                                               
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        
        // Available content size is the spec size minus padding, e.g. 400 px with 16 px padding
        // each side gives 368.
        double desireW = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        double desireH = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());
        
        // limit the size to a ratio of the size of the ancestor view with the given id
        if (ratioViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
           
        	ViewParent p = this.getParent();
        	
           while (p instanceof View) {
            	
            	View v = (View) p;
            	
            	// Only the nearest ancestor with a matching id is used; the loop stops there even
            	// if it has no layout params.
            	if (v.getId() == ratioViewId) {
            		ViewGroup.LayoutParams lp = v.getLayoutParams();
            		if (lp != null) {
            			double rW = 0;
            			double rH = 0;
            			// A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
            			// the measured size is used instead, which is 0 before that view has been
            			// measured.
            			if (lp.width > 0) {
                           rW = lp.width;
                    	}
            			else {
            				rW = v.getMeasuredWidth();
            			}
            			if (lp.height > 0) {
	               	       rH = lp.height;
            			}
            			else {
            				rH = v.getMeasuredHeight();
            			}
            			// E.g. ancestor 1000 px wide, ratio 0.5 and 32 px padding gives a cap of
            			// 468. The cap only lowers desireW, and a non-positive cap is ignored.
            			rW = rW * widthRatio;
            			rW -= (getPaddingLeft() + getPaddingRight());
            			
            			rH = rH * heightRatio;
            			rH -= (getPaddingTop() + getPaddingBottom());
            			
            			if (rW > 0 && desireW > rW) {
            				desireW = rW;
            			}
            			if (rH > 0 && desireH > rH) {
            				desireH = rH;
            			}
            		}
               	break;
            	}
               p = v.getParent();
            }
       }
                                                              
		if (d != null) {
			if (this.fitWidthFlag == true && this.fitHeightFlag == true) {
				
				double desireWidth_temp = d.getIntrinsicWidth();
	        	double desireHeight_temp = d.getIntrinsicHeight();
	
	        	// If image has zero size, there is nothing we can do.
	        	if (desireWidth_temp <= 0.0 || desireHeight_temp <= 0.0) {
	        		// Let base class do the work.
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	        	}

	            // Taking the smaller scale makes the image fit both ways. E.g. 368x500 space with
	            // a 200x100 image gives 1.84 and 5, so 1.84 is used and the result is 368x184 plus
	            // padding. Adding 0.5 before the int cast rounds to nearest.
	            final double d_w = Math.abs((desireW / desireWidth_temp));
	            final double d_h = Math.abs((desireH / desireHeight_temp));
				double scale = Math.min(d_w, d_h);
				super.onMeasure(
		                  MeasureSpec.makeMeasureSpec((int) (0.5 + desireWidth_temp * scale) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
		                  MeasureSpec.makeMeasureSpec((int) (0.5 + desireHeight_temp * scale) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
		            return;
			}
		}
		
		// With one flag set, the fitted side keeps the parent's spec and the other side is forced
		// EXACTLY from the image ratio.
		if(d != null && this.fitWidthFlag != this.fitHeightFlag){
			
			//fit to width?
			if(this.fitWidthFlag){
				
				final double qdesireWidth = d.getIntrinsicWidth();
				final double qdesireHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so this guard avoids dividing by
				// a zero or negative width.
				if (qdesireWidth <= 0.0) {
		        	// Let base class do the work.
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        	return;
		        }
				// E.g. 368 px wide with a 200x100 image gives 184, plus top and bottom padding.
				final double floatHeight = (desireW * qdesireHeight) / qdesireWidth;
				final int height_i = (int) (floatHeight + 0.5) + (getPaddingTop() + getPaddingBottom());
				
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height_i , MeasureSpec.EXACTLY));
			}
			
			//fit to height?
			else if(this.fitHeightFlag){
				final double qdesireHeight = d.getIntrinsicHeight();
				final double qdesireWidth = d.getIntrinsicWidth();
				if (qdesireHeight <= 0.0) {
		        	// Let base class do the work.
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        	return;
		        }
				final double floatW = (desireH * qdesireWidth) / qdesireHeight;
				final int width_i = (int) (floatW + 0.5) + (getPaddingLeft() + getPaddingRight());
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(width_i,MeasureSpec.EXACTLY),heightMeasureSpec);
				
			}
		}
		else{
			// Reached when there is no drawable or neither fit flag is set.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }

}
