/*
 * A Scroller that passes each new final Y given to setFinalY to an optional listener right after
 * storing it, so another object can follow scroll targets set in code.
 */
package com.lanvavex.languagepractice;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class L2UScroller extends Scroller {
	private L2UScrollerListener listener;
	
	public L2UScroller(Context context) {
		super(context);
	}

	public L2UScroller(Context context, Interpolator interpolator) {
    	super(context, interpolator);
    }
	
	public void setL2UScrollerListener(L2UScrollerListener listener) {
		this.listener = listener;
	}
	
    public void setFinalY(int newY){
    	super.setFinalY(newY);
    	if(listener != null){
    		listener.onScrollChanged(newY);
    	}
    	
    }

	public static interface L2UScrollerListener{
		void onScrollChanged(int scrollY);
	}
}
