/*
 * Sizes and animates a WebView banner whose height is derived from the screen width in dp, and
 * whose state is kept in static flags on BMA. unshrink() grows the view from 1 px to a target
 * height. When that animation ends with the expanded flag set, bannerShrink is posted to run
 * shrink() 5 seconds later. shrink() animates back down, and refresh() sets the height at once
 * with no animation. Both expand and collapse run through resizeBannerAnim, which steps the layout
 * height each frame.
 */
package com.pellazo.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.LinearLayout;

/**
* The BMABanner view is a custom WebView which displays an animated and interactive HTML 5 banner. 
*/ 
@SuppressLint("SetJavaScriptEnabled")
public class BMABannerView extends WebView implements Animation.AnimationListener {
    /**
     * Reference to this view, used by the inner Runnables to call back into it.
     */
    protected BMABannerView self = this;
    
    private int bannerBaseHeight = 50;
    /**
     * Banner height in dp is the screen width in dp divided by this ratio, for example 360 / 6.4 =
     * 56 in portrait.
     */
    private static double BANNER_RATIO_PORTRAIT = 6.4;
    private static double BANNER_RATIO_LANDSCAPE = 12;
    /**
     * Cleared by the first unshrink(), so only the first expansion of an animated text banner uses
     * the taller 1.5x height.
     */
    private boolean first_run=true;
    
    protected Context context;

    public BMABannerView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public BMABannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public BMABannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }
    
    private void init() {
    	BMA.debug("BMA_BANNER_CREATED "+BMA.BMA_BANNER_CREATED);
        BMA.debug("bannerView ID 2457");
    	// The flag is static and set at the end of this block, so once it is true, later instances
    	// skip all of this setup.
    	if(!BMA.BMA_BANNER_CREATED) {
	        BMA.debug("Creating banner");
	        setId(BMA.BMA_BANNER_ID);
	        setPadding(0, 0, 0, 0);
	        setBackgroundColor(getResources().getColor(android.R.color.white));
	        setVerticalScrollBarEnabled(false);
	        setHorizontalScrollBarEnabled(false);
	        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	        
	        getSettings().setUseWideViewPort(true);
	     // Interactive banner, enable JS
	        getSettings().setJavaScriptEnabled(true);
	        BMA.BMA_BANNER_CREATED=true;
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev){
        // Move events are consumed here and never reach WebView, so dragging does not scroll the
        // content; the call only requests a redraw.
        if(ev.getAction() == MotionEvent.ACTION_MOVE){
            postInvalidate();
            return true;
        } else {
            return super.onTouchEvent(ev);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh){
        if(!BMA.BMA_BANNER_REVERSED) {
        } 

        super.onSizeChanged(w, h, ow, oh);

    }

	public void shrink() {
		BMA.debug("** Shrink **");
		
		BMA.debug("BMA_BANNER_ANIMATED "+BMA.BMA_BANNER_ANIMATED);
		BMA.debug("BMA_BANNER_DISPLAYED "+BMA.BMA_BANNER_DISPLAYED);
		BMA.debug("BMA_BANNER_EXPANDED "+BMA.BMA_BANNER_EXPANDED);
		BMA.debug("BMA_BANNER_NOTXT "+BMA.BMA_BANNER_NOTXT);
		BMA.debug("BMA_BANNER_REVERSED "+BMA.BMA_BANNER_REVERSED);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float screen_width = dm.widthPixels / dm.density;
		float screen_height = dm.heightPixels / dm.density;
		BMA.debug("Screen width: "+screen_width);
		BMA.debug("Screen height: "+screen_height);
		
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Example: a 1080 px wide screen at density 3 is 360 dp, giving a base of 56 dp; in
			// landscape 640 dp / 12 gives 53.
			bannerBaseHeight = (int)(screen_width/BANNER_RATIO_PORTRAIT);
		} else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bannerBaseHeight = (int)(screen_width/BANNER_RATIO_LANDSCAPE);
		}
		
		// The unbraced if covers the whole inner if/else, so an animated banner that is neither
		// displayed nor expanded collapses to 0.
		int h=0;
		if(!BMA.BMA_BANNER_ANIMATED || BMA.BMA_BANNER_DISPLAYED || BMA.BMA_BANNER_EXPANDED)
	    	if(BMA.BMA_BANNER_NOTXT) {
	    		BMA.debug("IMG banner");
	    		h = bannerBaseHeight;
	    	} else {
	    		BMA.debug("TXT banner");
	    		// A text banner uses half the base height, for example 56 / 2 = 28 dp, which is 84
	    		// px at density 3.
	    		h = bannerBaseHeight / 2;
	    	}
        
		// Cleared before the animation starts so that onAnimationEnd reports a collapse.
		BMA.BMA_BANNER_EXPANDED=false;
		
		// The dp target is converted to pixels because the animation compares it against the
		// layout height in pixels.
		Animation a = new resizeBannerAnim((int)(h*context.getResources().getDisplayMetrics().density),false);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setDuration(6000);
		
		a.setAnimationListener(this);
		invalidate();
        startAnimation(a);
		
		BMA.debug("Shrink target height: "+(h*context.getResources().getDisplayMetrics().density));
		BMA.debug("****");
	}
	
	public void refresh() {
		BMA.debug("** Refresh banner **");
		
		BMA.debug("BMA_BANNER_ANIMATED "+BMA.BMA_BANNER_ANIMATED);
		BMA.debug("BMA_BANNER_DISPLAYED "+BMA.BMA_BANNER_DISPLAYED);
		BMA.debug("BMA_BANNER_EXPANDED "+BMA.BMA_BANNER_EXPANDED);
		BMA.debug("BMA_BANNER_NOTXT "+BMA.BMA_BANNER_NOTXT);
		BMA.debug("BMA_BANNER_REVERSED "+BMA.BMA_BANNER_REVERSED);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float screen_width = dm.widthPixels / dm.density;
		float screen_height = dm.heightPixels / dm.density;
		BMA.debug("Screen width: "+screen_width);
		BMA.debug("Screen height: "+screen_height);
		
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			bannerBaseHeight = (int)(screen_width/BANNER_RATIO_PORTRAIT);
		} else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bannerBaseHeight = (int)(screen_width/BANNER_RATIO_LANDSCAPE);
		}
		
    	// Defaults to 1.5x the base; images use the base, and text uses half unless the banner is
    	// both animated and expanded.
    	int h= (int) (bannerBaseHeight*1.5);
    	if(BMA.BMA_BANNER_NOTXT) {
    		BMA.debug("IMG banner");
    		h = bannerBaseHeight;
    	} else if(!BMA.BMA_BANNER_ANIMATED || !BMA.BMA_BANNER_EXPANDED) {
    		BMA.debug("TXT banner");
    		h = bannerBaseHeight / 2;
    	}
    	
    	
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) this.getLayoutParams();
		// The margin is given in dp and placed below the banner when reversed, otherwise above it.
		if(BMA.BMA_BANNER_REVERSED) 
			p.setMargins(0, 0, 0, (int)(BMA.BMA_BANNER_MARGIN*context.getResources().getDisplayMetrics().density));
		else
			p.setMargins(0, (int)(BMA.BMA_BANNER_MARGIN*context.getResources().getDisplayMetrics().density), 0, 0);
		// Unlike shrink and unshrink, this applies the height at once without animating.
		p.height=(int) (h*context.getResources().getDisplayMetrics().density);
		this.setLayoutParams(p);
		
		BMA.debug("****");
	}
	
	public void unshrink() {
		BMA.debug("** Unshrink **");
		
		BMA.debug("BMA_BANNER_ANIMATED "+BMA.BMA_BANNER_ANIMATED);
		BMA.debug("BMA_BANNER_DISPLAYED "+BMA.BMA_BANNER_DISPLAYED);
		BMA.debug("BMA_BANNER_EXPANDED "+BMA.BMA_BANNER_EXPANDED);
		BMA.debug("BMA_BANNER_NOTXT "+BMA.BMA_BANNER_NOTXT);
		BMA.debug("BMA_BANNER_REVERSED "+BMA.BMA_BANNER_REVERSED);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float screen_width = dm.widthPixels / dm.density;
		float screen_height = dm.heightPixels / dm.density;
		BMA.debug("Screen width: "+screen_width);
		BMA.debug("Screen height: "+screen_height);
		
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			bannerBaseHeight = (int)(screen_width/BANNER_RATIO_PORTRAIT);
		} else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bannerBaseHeight = (int)(screen_width/BANNER_RATIO_LANDSCAPE);
		}
		
		// Set before the animation so that onAnimationEnd sees an expanded banner and schedules
		// the shrink.
		BMA.BMA_BANNER_EXPANDED=true;
		
    	int h= (int) (bannerBaseHeight*1.5);
    	if(BMA.BMA_BANNER_NOTXT) {
    		BMA.debug("IMG banner");
			h = bannerBaseHeight;
    	} else if(!BMA.BMA_BANNER_ANIMATED || !first_run) {
    		BMA.debug("TXT banner");
    		h = bannerBaseHeight / 2;
    	}
    	first_run=false;
    	
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) this.getLayoutParams();
		BMA.debug("Margin :"+(int)(BMA.BMA_BANNER_MARGIN*context.getResources().getDisplayMetrics().density));
		if(BMA.BMA_BANNER_REVERSED) 
			p.setMargins(0, 0, 0, (int)(BMA.BMA_BANNER_MARGIN*context.getResources().getDisplayMetrics().density));
		else
			p.setMargins(0, (int)(BMA.BMA_BANNER_MARGIN*context.getResources().getDisplayMetrics().density), 0, 0);
		
		// Starting from 1 px lets the expand branch of resizeBannerAnim grow the height up to the
		// target.
		p.height=1;
		this.setLayoutParams(p);
		
		Animation a = new resizeBannerAnim((int)(h*context.getResources().getDisplayMetrics().density),true);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setDuration(6000);
		
		a.setAnimationListener(this);
		invalidate();
        startAnimation(a);
		
		BMA.BMA_BANNER_DISPLAYED=true;
		
		BMA.debug("Unshrink target height: "+(int)(h*context.getResources().getDisplayMetrics().density));
		BMA.debug("****");
	}
 
	class bannerScrollDown implements Runnable {
		/**
		 * -1 marks an unset scroll amount that run() derives from the content height.
		 */
		int delta = -1;
		
		bannerScrollDown(int h) {
			delta=h;
		}
		
		public void run() {
			if(self!=null) {
				int contentHeight = self.getContentHeight();
				
				// contentHeight is compared with the dp base but with a pixel h below; with base
				// 56, density 3 and content 100, delta becomes 252 - 100 = 152.
				if(contentHeight>bannerBaseHeight) { 
					int h = (int)(bannerBaseHeight*1.5*context.getResources().getDisplayMetrics().density);
					
					if(delta==-1)
						delta=h-contentHeight;
					
					// Clamps the scroll amount to the range 0 to h.
					if(delta>h) delta=h;
					if(delta<0) delta=0;
					
					BMA.debug("contentHeight: "+contentHeight+" - h:"+h+" - delta: "+delta);
					self.scrollBy(0,delta);
				}
			}
		}	
	}
	
	/**
	 * Posted by onAnimationEnd after an expansion, so an expanded banner collapses again 5 seconds
	 * after it finishes growing.
	 */
	public Runnable bannerShrink = new Runnable() {
		public void run() {
			self.shrink();
		}
	};
		
    protected class resizeBannerAnim extends Animation {
    	private boolean expand=false;
        private int height;

        public resizeBannerAnim(int h,boolean exp) {
            height = h;
            expand = exp;
            BMA.debug("New anim "+height+" "+expand);
        }

        @Override
        protected void applyTransformation(float delta, Transformation t) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if(!expand) {
	            if (lp.height > height) {
	            	// The step is the target times the interpolated time over pi; with target 150
	            	// and time 0.5 that is 23 px. A step of at least 1 px keeps the collapse
	            	// moving while the time is still near 0.
	            	lp.height -= Math.max(1, (int) (height * delta / Math.PI));
	            } else {
	                lp.height = height;
	            }
            } else {
	            if (lp.height < height) {
	                // Early in the animation this step can truncate to 0, and it can overshoot the
	                // target; the else branch then clamps the height on the next frame.
	                lp.height += (int) (height * delta / Math.PI);
	            } else {
	            	lp.height = height;
	            }
            }
            
            setLayoutParams(lp);
            // Once the height reaches the target, the animation is handed to BMAWrapper.cancel
            // rather than left to run its full 6 seconds.
            if(lp.height == height) {
            	BMA.debug("Force anim stop");
            	BMAWrapper.cancel(this);
            }
        }

        @Override
        public boolean willChangeBounds() {
            // Returns true because each frame changes the view's layout height.
            return true;
        }

        @Override
        public boolean willChangeTransformationMatrix() {
            return false;
        }
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		BMA.debug("Banner animation ended");
		// The expanded flag decides which listener callback fires; only an expansion schedules the
		// follow-up shrink.
		if(BMA.BMA_BANNER_EXPANDED) {
			if(BMA.bmaListener!=null)
				BMA.bmaListener.onBannerExpanded();
			
			this.postDelayed(bannerShrink,5000);
		} else {
			if(BMA.bmaListener!=null)
				BMA.bmaListener.onBannerCollapsed();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	public void onAnimationCancel(Animation animation) {
		// Resets the animation to its starting state.
		animation.reset();
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		BMA.debug("Banner animation started");
	}
	
    public void onReceivedError(WebView view, int errorCod, String description, String failingUrl) {
		BMA.debug("Error in banner html: "+description);
	}
}
