/*
 * Sizes an ImageView so its box follows the drawable's aspect ratio. The constructor reads a
 * fit-mode bit field, an ancestor view id and two ratios from XML attributes. onMeasure first
 * shrinks the available content size to a fraction of that ancestor's size, then derives one or
 * both dimensions from the drawable's intrinsic proportions. It falls back to ImageView's own
 * measuring when no fit applies or the drawable reports no usable size.
 */
package com.mivorio.dev547329.app554478;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	 private final boolean fitWidthFlag;    //fit image to width flag
	 private final boolean fitHeightFlag;   //fit image to height flag
	 private final double heightRatio;    //height ratio
	 private final double widthRatio;     //width ratio
    /**
     * -1 means no ancestor is used; otherwise it is matched against getId() of each ancestor while
     * walking up the view tree.
     */
    private final int ratioViewId;

	 public AspectRatioImageView(Context context, AttributeSet attrs) {
		 this(context, attrs, 0);
	 }

	 public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
		 
		 TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		 int fitMode = array.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
		 
		 // Bit 0 selects fit-to-width and bit 1 selects fit-to-height, so a fitMode of 3 sets
		 // both; the default 0 leaves plain ImageView measuring.
		 fitWidthFlag = (fitMode & 1) == 1;
		 fitHeightFlag = (fitMode & 2) == 2;
		 ratioViewId = array.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		 widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		 heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		 
		 array.recycle();
	 }
	 
	 @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){

		  Drawable drawable = getDrawable();
		                                               
        // The mode of each spec is ignored here, so for an UNSPECIFIED spec the size may be 0 and
        // the content size can even go negative after padding.
        double desireW = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
        double desireH = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());
        
        // limit the size to a ratio of the size of the ancestor view with the given id
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
           
        	// Reached only when an ancestor id is set and at least one ratio differs from 1.0;
        	// with both ratios at 1.0 no cap is applied.
        	ViewParent parent = getParent();
        	
           while (parent instanceof View) {
            	
            	View view = (View) parent;
            	
            	if (view.getId() == ratioViewId) {
            		ViewGroup.LayoutParams params = view.getLayoutParams();
            		if (params != null) {
            			double capWidth = 0;
            			double capHeight = 0;
            			// A positive layout size is a fixed pixel size. MATCH_PARENT and
            			// WRAP_CONTENT are negative, so the ancestor's last measured size is used
            			// instead.
            			if (params.width > 0) {
                           capWidth = params.width;
                    	}
            			else {
            				capWidth = view.getMeasuredWidth();
            			}
            			if (params.height > 0) {
	               	       capHeight = params.height;
            			}
            			else {
            				capHeight = view.getMeasuredHeight();
            			}
            			// Example: an ancestor 400 wide, widthRatio 0.5 and padding 10+10 give a
            			// cap of 180, so a desireW of 300 drops to 180. A cap can only shrink the
            			// size, and a cap of zero or less is ignored.
            			capWidth = capWidth * widthRatio;
            			capWidth -= (getPaddingLeft() + getPaddingRight());
            			
            			capHeight = capHeight * heightRatio;
            			capHeight -= (getPaddingTop() + getPaddingBottom());
            			
            			if (capWidth > 0 && desireW > capWidth) {
            				desireW = capWidth;
            			}
            			if (capHeight > 0 && desireH > capHeight) {
            				desireH = capHeight;
            			}
            		}
               	// Stops at the first ancestor whose id matches; with no match, the loop ends when
               	// getParent() is no longer a View.
               	break;
            	}
               parent = view.getParent();
            }
       }
                                                              
		if (drawable != null) {
			if (fitWidthFlag && fitHeightFlag) {
				
				double imageWidth = drawable.getIntrinsicWidth();
	        	double imageHeight = drawable.getIntrinsicHeight();
	
	        	// If image has zero size, there is nothing we can do.
	        	if (imageWidth <= 0.0 || imageHeight <= 0.0) {
	        		// Let base class do the work.
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	        	}

	            // Taking the smaller scale keeps the image inside both limits. Example: a 200x100
	            // drawable and a 300x300 content area give scales 1.5 and 3, so the view becomes
	            // 300x150 plus padding, both EXACTLY.
	            final double widthScale = Math.abs(desireW / imageWidth);
	            final double heightScale = Math.abs(desireH / imageHeight);
				double scale = Math.min(widthScale, heightScale);
				// Adding 0.5 before the int cast rounds to the nearest pixel.
				super.onMeasure(
		                  MeasureSpec.makeMeasureSpec((int) (0.5 + imageWidth * scale) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
		                  MeasureSpec.makeMeasureSpec((int) (0.5 + imageHeight * scale) + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
		            return;
			}
		}
		
		// Exactly one flag is set here; with both set and a usable drawable, the method has
		// already returned.
		if(drawable != null && fitWidthFlag != fitHeightFlag){
			
			//fit to width?
			if(fitWidthFlag){
				
				final double imageWidth = drawable.getIntrinsicWidth();
				final double imageHeight = drawable.getIntrinsicHeight();
				if (imageWidth <= 0.0) {
		        	// Let base class do the work.
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        	return;
		        }
				// The width spec passes through unchanged and only the height is computed.
				// Example: desireW 300 and a 200x100 image give height 150 plus vertical padding.
				final double exactHeight = (desireW * imageHeight) / imageWidth;
				final int height = (int) (exactHeight + 0.5) + (getPaddingTop() + getPaddingBottom());
				
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height , MeasureSpec.EXACTLY));
			}
			
			//fit to height?
			else if(fitHeightFlag){
				final double imageHeight = drawable.getIntrinsicHeight();
				final double imageWidth = drawable.getIntrinsicWidth();
				if (imageHeight <= 0.0) {
		        	// Let base class do the work.
		        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        	return;
		        }
				// This mirrors fit-to-width: the height spec passes through and the width comes
				// from desireH times the image's width/height ratio.
				final double exactWidth = (desireH * imageWidth) / imageHeight;
				final int width = (int) (exactWidth + 0.5) + (getPaddingLeft() + getPaddingRight());
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),heightMeasureSpec);
				
			}
		}
		else{
			// Reached when there is no drawable or neither fit flag is set.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
    }

}
