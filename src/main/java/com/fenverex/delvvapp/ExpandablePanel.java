/*
 * A LinearLayout that shows a content child clipped to a collapsed height and, when a handle child
 * is clicked, animates it to its full measured height and back. The constructor reads the handle
 * and content ids, the collapsed height and the duration from XML attributes. onFinishInflate
 * resolves those ids to children, collapses the content and attaches the click toggler, so code
 * that touches the content must run after inflation. onMeasure records the content's natural
 * height on each pass, and the toggler uses it as the expand target. After each animation a
 * delayed task either fades the collapsed text with a gradient shader or clears it, and a listener
 * is told of every toggle.
 */
package com.fenverex.delvvapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandablePanel extends LinearLayout {
	
	/**
	 * mExpanded flips as soon as a click starts the animation; mReallyExpanded is copied from it
	 * only when the delayed post-animation task runs.
	 */
	private boolean mExpanded = false;
	private boolean mReallyExpanded = false;
	/**
	 * Height in pixels the content is held at while collapsed; it is also the threshold below
	 * which the handle is hidden.
	 */
	private int mCollapsedHeight = 0;
	/**
	 * Natural height of the content, refreshed on every measure pass.
	 */
	private int mContentHeight = 0;
	private int mAnimationDuration = 0;
	private View mHandle;
	private View mContent;
	/*Panel Header resource id*/
	private final int mHandleId;
	/*Panel Content resource id*/
	private final int mContentId;
	/**
	 * Starts as a no-op listener so the toggler can call it without a null check; passing null to
	 * setOnExpandListener would make the next click throw.
	 */
	private OnExpandListener mListener = new DefaultOnExpandListener();

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Styleable indices: 0 = handle, 1 = content, 2 = collapsedHeight, 3 = animationDuration
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.ExpandablePanel, 0, 0);
    		// getDimension converts the attribute's units to pixels; when the attributes are
    		// absent the defaults are 10 px and 500 ms.
    		mCollapsedHeight = (int)a.getDimension(R.styleable.ExpandablePanel_collapsedHeight, 10.0f);
    		mAnimationDuration = a.getInteger(R.styleable.ExpandablePanel_animationDuration, 500);
    		int handleId = a.getResourceId(R.styleable.ExpandablePanel_handle, 0);
		// A resource id of 0 means the attribute was absent, so both handle and content must be
		// given in XML.
		if (handleId == 0) {
			throw new IllegalArgumentException("The handle attribute is required and must refer " + "to a valid child.");
		}
		int contentId = a.getResourceId(R.styleable.ExpandablePanel_content, 0);
		if (contentId == 0) {
			throw new IllegalArgumentException("The content attribute is required and must refer " + "to a valid child.");
		}
		mHandleId = handleId;
    		mContentId = contentId;
    		// Returns the TypedArray to the shared pool, so it must not be read after this.
    		a.recycle();
    	}
    
    	/*Constructor*/
    	public ExpandablePanel(Context context) {
        	this(context, null);
    	}
    
    	// Sets the listener notified when the panel expands or collapses.
    	public void setOnExpandListener(OnExpandListener listener) {
	        mListener = listener;
	}
    
    	// Method for knowing whether the ExpandablePanel has been expanded or not.
    	public boolean isExpanded() {
        	return mExpanded;
    	}
    	
    	/*Set height to collapsed view for panel*/
    	public void setCollapsedHeight(int collapsedHeight) 
    	{
    		Log.d("ExpandablePanel", "Setting to collapsed state");
    		mCollapsedHeight = collapsedHeight;
    		
    		// mContent is assigned only in onFinishInflate, so calling this before inflation
    		// finishes throws.
    		ViewGroup.LayoutParams layoutParams = mContent.getLayoutParams();
    		layoutParams.height = mCollapsedHeight;
    		mContent.setLayoutParams(layoutParams);
    		
    		ImageView mIndicatorImage = (ImageView) findViewById(R.id.id_image);
    	}
    	
    	/*Set the animation duration the user wants on ExpandablePanel.*/
	public void setAnimationDuration(int animationDuration) 
	{
	        mAnimationDuration = animationDuration;
	}
	
	/*(non-Javadoc)
         * @see android.widget.LinearLayout#onFinishInflate()
	 */
	@Override
    	protected void onFinishInflate() 
    	{
        	super.onFinishInflate();
        	
        	// findViewById searches the whole subtree, so the handle and content need not be
        	// direct children.
        	mHandle = findViewById(mHandleId);
		if (mHandle == null) 
		{
		    throw new IllegalArgumentException("The handle attribute is must refer to an" + " existing child.");
		}

		mContent = findViewById(mContentId);
		if (mContent == null) 
		{
		    throw new IllegalArgumentException("The content attribute must refer to an " + "existing child.");
		}

		// The content starts collapsed, matching mExpanded starting false.
		ViewGroup.LayoutParams layoutParams = mContent.getLayoutParams();
		layoutParams.height = mCollapsedHeight;
		mContent.setLayoutParams(layoutParams);

		mHandle.setOnClickListener(new PanelToggler());
    	}
    	
    	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        	// Measuring with an UNSPECIFIED height lets the content report its full height
        	// whatever its layout-param height is; content needing 600 px while held at 120 px
        	// gives mContentHeight 600.
        	mContent.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        	mContentHeight = mContent.getMeasuredHeight();
        	
		// Content that already fits within the collapsed height has nothing to expand, so the
		// handle is hidden. For example, 80 px of content with a collapsed height of 120 hides the
		// handle, and exactly 120 keeps it visible.
		if (mContentHeight < mCollapsedHeight) 
		{
		    mHandle.setVisibility(View.GONE);  
		} 
		else 
		{
			mHandle.setVisibility(View.VISIBLE);
		}
		
		// The parent pass then lays the content out at its layout-param height, which is the value
		// the animation changes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/*Class for executing animation when ExpandablePanel is opened or closed.*/
	private class ExpandAnimation extends Animation 
	{
		private final int mStartHeight;
		private final int mDeltaHeight;
		public ExpandAnimation(int startHeight, int endHeight) 
		{
			Log.d("ExpandAnimation", "Animating from " + startHeight + " to " + endHeight);
			mStartHeight = startHeight;
			// Storing the signed difference lets one class handle both directions: collapsing from
			// 600 to 120 gives -480.
			mDeltaHeight = endHeight - startHeight;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) 
		{
			final ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			// Height grows linearly with interpolated time; halfway through a 120 to 600 expansion
			// it is 120 + 480 * 0.5 = 360 px.
			lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
			int width = mContent.getWidth();
			// Setting the params on each frame requests a relayout, so the content really resizes
			// rather than only being drawn transformed.
			mContent.setLayoutParams(lp);
		}

		@Override
		public boolean willChangeBounds() 
		{
			// Tells the animation system that the view's bounds change during the animation.
			return true;
		}
	}

	/**
	 * Toggles the panel between expanded and collapsed when the handle is clicked.
	 */
	private class PanelToggler implements OnClickListener 
	{
		/*(non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) 
		{
			Log.d("PanelToggler", "Expand/collapse click detected");
			Animation a = null;
			// Both targets use the heights from the last measure pass, and the listener is called
			// as the animation starts, not when it ends.
			if (mExpanded) 
			{
				Log.d("PanelToggler", "Collapsing...");
				a = new ExpandAnimation(mContentHeight, mCollapsedHeight);
				int width = mContent.getWidth();
				mListener.onCollapse(mHandle, mContent);
			} 
			else 
			{
				Log.d("PanelToggler", "Expanding...");
				a = new ExpandAnimation(mCollapsedHeight, mContentHeight);
				// The fade shader is cleared before expanding so all the text shows during the
				// animation; the cast requires the content view to be a TextView.
				Log.d("PanelToggler", "Setting shader to null");
				((TextView) mContent).getPaint().setShader(null);
				mListener.onExpand(mHandle, mContent);
			}
			a.setDuration(mAnimationDuration);
			mContent.startAnimation(a);
			// The state flips at once, so a click during the animation starts the opposite
			// animation from the new state.
			mExpanded = !mExpanded;
			final Handler handler = new Handler();
			// Runs 100 ms after the animation's nominal end and reads mExpanded at that moment, so
			// after rapid clicks the shader matches the last click.
			handler.postDelayed(new Runnable() 
			{
				public void run() 
				{
				    	Log.d("ExpandablePanel", "handler activated");
					mReallyExpanded = mExpanded;
					if( mReallyExpanded )
					{
						Log.d("ExpandablePanel", "Setting shader to null");
						((TextView) mContent).getPaint().setShader(null);
					}
					else
					{
						Log.d("ExpandablePanel", "Setting shader on");
						/*adding shader to fade text*/
						int width = mContent.getWidth();
						// A vertical gradient at the horizontal centre, running from transparent
						// at y 400 to black at y 280 and clamped, so text is opaque above 280 px
						// and invisible below 400 px.
						Shader textShader = new LinearGradient(width/2, 400f, width/2, 280f,
						        		Color.TRANSPARENT, Color.BLACK,
						        		Shader.TileMode.CLAMP);
						    
						((TextView) mContent).getPaint().setShader(textShader);
						// Redraws so the new shader takes effect.
						mContent.invalidate();
					}
				}
		    	}, mAnimationDuration + 100);
		}
	}

	/**
	 * No-op listener used until one is set.
	 */
	private class DefaultOnExpandListener implements OnExpandListener 
	{
		public void onCollapse(View handle, View content) 
		{        
		}
		
		public void onExpand(View handle, View content) 
		{        
		}
	}

	/**
	 * Simple Listener so you can change the handle text and image when the user expands and collapses.
	 */
	public interface OnExpandListener 
	{
		public abstract void onCollapse(View handle, View content);
		public abstract void onExpand(View handle, View content);
	}
}
