/*
 * A TextView whose vertical position is driven by a Scroller given through setScroller, which must
 * be set before the scrolling methods run. It can keep one character offset at a fixed screen
 * height while the layout changes: setScalingData records the offset and where its line sits on
 * screen, scrollOnScaling flags a re-scroll, and the next onPreDraw moves the scroller so that
 * line returns there. restoreLayout and updateScroll instead place a line's top at a fraction of
 * the view height.
 */
package com.lanvavex.languagepractice;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.Scroller;
import android.widget.TextView;

public class L2UTextView extends TextView{
	private Scroller scroller;
	private boolean isScaling = false;
	private boolean isRestoring = false;
	private int scalingOffset;
	private int scalingScreenCenter;
	private int pivotOffset;
	private float pivotPsn;
	
	public L2UTextView(Context context) {
		super(context);
	}

	public L2UTextView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public L2UTextView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}
	
	public void scrollOnScaling(){
		isScaling = true;
	}
	
	public void restoreLayout(int pivotOffset, float pivotPsn){
		this.pivotOffset = pivotOffset;
		this.pivotPsn = pivotPsn;
		isRestoring = true;
	}
	
	public void setScalingData(int offset){
		scalingOffset = offset;		
		Layout layout = getLayout();
		if(layout!=null){
			int scroll = scroller.getCurrY();
			int line = layout.getLineForOffset(scalingOffset);
			int top = layout.getLineTop(line);
			int bottom = layout.getLineBottom(line);			
			int h = getHeight();
			// If the offset's line is off screen, the line at mid-screen becomes the anchor.
			// Example: scroll 300, height 800 shows 300..1100; a line ending at 200 is replaced by
			// the line at 700.
			if (bottom < scroll || top > scroll + h){
				line = layout.getLineForVertical(h/2 + scroll);
				scalingOffset = (layout.getLineStart(line) + layout.getLineEnd(line))/2;
			}
			adjustScalingScreenCenter(layout, line, scroll);
		}
		else{
			scalingScreenCenter = getHeight()/2;
		}
	}
	
	private void adjustScalingScreenCenter(Layout layout, int line, int scroll){
		scalingScreenCenter = (layout.getLineBottom(line)+layout.getLineTop(line))/2 - scroll;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		if (scroller != null && scroller.getCurrY() != 0){
			Layout layout = getLayout();
			if (layout != null){
				int line = layout.getLineForOffset(scalingOffset);
				int h = getHeight();
	        	int H = layout.getHeight();
	        	// Content shorter than the view cannot scroll, so the position returns to the top.
	        	if(H < h){	        		
	        		scroller.setFinalY(0);
	        		adjustScalingScreenCenter(layout, line, 0);
	        	}
			}	
		}
		super.onDraw(canvas);
	}
	
	
	@Override
	public boolean onPreDraw() {
		if(isScaling){
			isScaling = false;
			scroller.setFinalY(calculateScroll());			
		}
		if(isRestoring){
			isRestoring = false;
			restoreScroll();
		}
		return super.onPreDraw();
	}

	private void restoreScroll(){
		Layout layout = getLayout();
		if(layout!=null){
			int layoutY = layout.getLineTop(layout.getLineForOffset(pivotOffset));
			int screenY = (int)(pivotPsn*getHeight());
			int scroll = layoutY - screenY;
			int h = getHeight();
			int H = layout.getHeight();
			// Clamped to [0, H - h]; the zero check runs last, so content shorter than the view
			// ends at 0.
			if(scroll + h > H)
				scroll = H - h;
			if(scroll<0)
				scroll = 0;
			scroller.setFinalY(scroll);
		}
	}
	
	private int calculateScroll(){
		int scroll = scroller.getCurrY();
		Layout layout = getLayout();
		if (layout != null){
			int line = layout.getLineForOffset(scalingOffset);
			int top = layout.getLineTop(line);
			int bottom = layout.getLineBottom(line);
			int h = getHeight();
			int H = layout.getHeight();
			scroll = top + (bottom - top)/2 - scalingScreenCenter;
			if (bottom > scroll + h){
				scroll = bottom - h;
				adjustScalingScreenCenter(layout, line, scroll);
			}				
			if (top < scroll){
				scroll = top;
				adjustScalingScreenCenter(layout, line, scroll);
			}
			if (H < scroll + h){
				scroll = H - h;
				adjustScalingScreenCenter(layout, line, scroll);
			}
			if (scroll < 0){
				scroll = 0;
				adjustScalingScreenCenter(layout, line, scroll);
			}
		}

		return scroll;
	}
	
	public void setScroller(Scroller scroller) {
		this.scroller = scroller;
		super.setScroller(scroller);
	}

	public Scroller getScroller(){
		return this.scroller;
	}
	
	/**
	 * Adds the rounded delta to the current position, clamped to the scrollable range.
	 */
	public void scrollTextView(float dY){
		Layout layout = getLayout();
		if (layout != null){				
			int deltaY = Math.round(dY);
			float maxY = layout.getHeight() - getHeight();
			int newY = scroller.getCurrY() + deltaY;
			if (newY > maxY){
				newY = (int) maxY;
			}
			
			if (newY < 0){
				newY = 0;
			}
			
			scroller.setFinalY(newY);
			awakenScrollBars();
			invalidate();			
		}
	}
	
	public void updateScroll(int textOffset, float relativePosition){
		Layout layout = getLayout();
		if(layout!=null){
			int layoutY = layout.getLineTop(layout.getLineForOffset(textOffset));
			int screenY = (int)(relativePosition * getHeight());
			int scroll = layoutY - screenY;
			int h = getHeight();
			int H = layout.getHeight();
			if(scroll + h > H)
				scroll = H - h;
			if(scroll<0)
				scroll = 0;
			scroller.setFinalY(scroll);
			invalidate();
		}
	}
	
}
