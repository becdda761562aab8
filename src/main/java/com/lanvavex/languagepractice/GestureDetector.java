/*
 * Turns the touch events of one view into gesture callbacks: taps, double taps, multi-finger taps,
 * horizontal swipes, multi-finger vertical swipes, two-finger pinch scaling and one-finger
 * vertical scrolling. The owner passes each event to onTouch, which keeps per-touch state from
 * ACTION_DOWN to ACTION_UP and calls the listener as gestures are recognized. Distances are
 * compared with the system touch slop. A single tap is reported at once as CLICK and, if no second
 * tap follows within the double-tap timeout, again later as SINGLE_CLICK through a posted
 * Runnable.
 */
package com.lanvavex.languagepractice;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class GestureDetector {
	/**
	 * Id of the pointer that went down first; its index can change as other pointers come and go,
	 * so it is looked up by id on each event.
	 */
	private int mFirstPointerId;
	private float mFirstX;
	private float mFirstY;
	private float mLastX;
	private float mLastY;
	private float mPrevX;
	private float mPrevY;
	/**
	 * Largest pointer count seen during the current touch, not the current count.
	 */
	private int mPointersNum;
	private boolean mScaling = false;
	/**
	 * Distance between two pointers: the value when the second pointer arrives until scaling
	 * starts, then the span at the previous event, so scaling deltas are incremental.
	 */
	private double mInitSpan;
	private float mInitXCenter;
	private float mInitYCenter;
	/**
	 * Cleared when a scaling touch loses its second pointer; the rest of that touch is ignored
	 * until the next ACTION_DOWN.
	 */
	private boolean mTouchIsValid = true;
	/**
	 * System touch slop in pixels; movement below it counts as a tap.
	 */
	final int gesture_threshold;
	private View mView = null;
	/**
	 * True between a first tap and either a second tap or the SINGLE_CLICK timeout.
	 */
	private boolean clicked = false;
	static final int DOUBLETAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
	private GestureListener mGestureListener = null;
	/**
	 * One instance is reset and reused for every callback, so a listener should read it during the
	 * call rather than keep it.
	 */
	private GestureInfo mGestureInfo = new GestureInfo();
	private Handler clickHandler = new Handler();
	 /**
	  * Runs when the double-tap timeout passes with no second tap, reporting the earlier tap as
	  * SINGLE_CLICK with null info.
	  */
	 private Runnable clickController = new Runnable(){
		   public void run(){
			   GestureDetector.this.clickHandler.removeCallbacks(this);
			   GestureDetector.this.clicked = false;
			   mGestureListener.onGesture(mView, GestureType.SINGLE_CLICK, null);
		    }
		 };
	
	/**
	 * Callback payload; only the fields set for the given gesture type are meaningful, the rest
	 * are zero after reset.
	 */
	public static class GestureInfo{
		private int pointersNum;
		private float x;
		private float y;
		private float dY;
		private float dX;
		private float dSpan;
		private boolean scalingStart;
		
		public GestureInfo reset(){
			pointersNum = 0;
			x=0;
			y=0;
			dY = 0;
			dX = 0;
			dSpan = 0;
			setScalingStart(false);
			return this;
		}
		
		public int getPointersNum() {
			return pointersNum;
		}

		public GestureInfo setPointersNum(int pointersNum) {
			this.pointersNum = pointersNum;
			return this;
		}

		public float getX() {
			return x;
		}

		public GestureInfo setX(float x) {
			this.x = x;
			return this;
		}

		public float getY() {
			return y;
		}

		public GestureInfo setY(float y) {
			this.y = y;
			return this;
		}

		public float getDeltaY() {
			return dY;
		}
		
		public float getDeltaX() {
			return dX;
		}
		
		public GestureInfo setDeltaY(float dY){
			this.dY = dY;
			return this;
		}
		
		public GestureInfo setDeltaX(float dX){
			this.dX = dX;
			return this;
		}

		public float getDeltaSpan() {
			return dSpan;
		}

		public GestureInfo setDeltaSpan(float dSpan) {
			this.dSpan = dSpan;
			return this;
		}

		public boolean isScalingStart() {
			return scalingStart;
		}

		public GestureInfo setScalingStart(boolean scalingStart) {
			this.scalingStart = scalingStart;
			return this;
		}
		
	}
	
	public static enum GestureType{CLICK,SINGLE_CLICK,DOUBLE_CLICK, MULTY_CLICK, LEFT_SWIPE, RIGHT_SWIPE, UP_SWIPE, DOWN_SWIPE, SCALING, SCROLLING};
	
	public static interface GestureListener{
		void onGesture(View v, GestureType gestureType, GestureInfo gestureInfo);
	}

	public void setGestureListener(GestureListener gl){
		mGestureListener = gl;
	}
	
	public GestureDetector(Context context) {
		ViewConfiguration vc  = ViewConfiguration.get(context);
		gesture_threshold = vc.getScaledTouchSlop();
	}

	public void onTouch(View v, MotionEvent event) {
		// Without a listener the event is dropped and no state is updated.
		if (mGestureListener == null)
			return;
		// A new touch starts fresh per-touch state; only the tap flag in clicked carries over, for
		// double-tap detection.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mFirstPointerId = event.getPointerId(0);
			mFirstX = event.getX();
			mFirstY = event.getY();
			mPrevX = mFirstX;
			mPrevY = mFirstY;
			mPointersNum = 1;
			mScaling = false;
			mTouchIsValid = true;
			mView = v;
		}

		if (mTouchIsValid) {
			
			// When another pointer joins, the larger count is kept; the second pointer's arrival
			// fixes the starting span and center.
			if (mPointersNum < event.getPointerCount()) {
				mPointersNum = event.getPointerCount();
				if (mPointersNum == 2) {
					mInitSpan = Math.sqrt(Math.pow(event.getX(0)
							- event.getX(1), 2)
							+ Math.pow(event.getY(0) - event.getY(1), 2));
					mInitXCenter = (event.getX(0) + event.getX(1)) / 2;
					mInitYCenter = (event.getY(0) + event.getY(1)) / 2;
				}
			}

			// Scaling starts only when the span changes by more than the slop and the center moves
			// less than half that change. Example: slop 8, span grows by 20, center drifts 5: 2*5
			// = 10 < 20 starts scaling; a drift of 12 reads as a two-finger drag instead.
			if (event.getPointerCount() == 2 && !mScaling) {
				double currentSpan = Math.sqrt(Math.pow(event.getX(0)
						- event.getX(1), 2)
						+ Math.pow(event.getY(0) - event.getY(1), 2));
				float currentXCenter = (event.getX(0) + event.getX(1)) / 2;
				float currentYCenter = (event.getY(0) + event.getY(1)) / 2;
				double centerMovement = Math.sqrt(Math.pow(currentXCenter
						- mInitXCenter, 2)
						+ Math.pow(currentYCenter - mInitYCenter, 2));
				double deltaSpan = Math.abs(currentSpan - mInitSpan);
				if (deltaSpan > gesture_threshold
						&& 2*centerMovement < deltaSpan) {
					mScaling = true;
					mGestureListener.onGesture(mView, GestureType.SCALING, mGestureInfo.reset().setScalingStart(true).setX(mInitXCenter).setY(mInitYCenter));
				}
			}

			// Scaling ends once the pointer count is not two, and the touch is invalidated so the
			// remaining pointer yields no tap, swipe or scroll.
			if (mScaling && event.getPointerCount() != 2) {
				mScaling = false;
				mTouchIsValid = false;
			} else if(mScaling) {
				double currentSpan = Math.sqrt(Math.pow(event.getX(0)
						- event.getX(1), 2)
						+ Math.pow(event.getY(0) - event.getY(1), 2));
				// Each event reports only the span change since the previous event.
				mGestureListener.onGesture(mView, GestureType.SCALING, mGestureInfo.reset().setDeltaSpan((float)(currentSpan - mInitSpan)));
				mInitSpan = currentSpan;
			}else{
				// Only the first pointer is tracked; once it is lifted the index is -1 and its
				// last known position is kept.
				int firstPointerIndex = event.findPointerIndex(mFirstPointerId);
				if(firstPointerIndex!=-1){
					mLastX = event.getX(firstPointerIndex);
					mLastY = event.getY(firstPointerIndex);
				}
				
				// Taps and swipes are judged from the first pointer's net movement when the last
				// pointer leaves.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					float deltaX = mLastX - mFirstX;
					float deltaY = mLastY - mFirstY;
					
					if (Math.abs(deltaX) < gesture_threshold && Math.abs(deltaY) < gesture_threshold) {
						// A tap with more than one finger cancels any pending single tap.
						if(mPointersNum>1){
							clicked = false;
							clickHandler.removeCallbacks(clickController);
							mGestureListener.onGesture(mView, GestureType.MULTY_CLICK, mGestureInfo.reset().setPointersNum(mPointersNum));
						}
						else
							if(!clicked){
								// First tap: CLICK now, SINGLE_CLICK later unless a second tap
								// within the timeout turns it into DOUBLE_CLICK.
								clicked = true;
								clickHandler.postDelayed(clickController, DOUBLETAP_TIMEOUT);
								 mGestureListener.onGesture(mView, GestureType.CLICK, mGestureInfo.reset().setX(event.getX()).setY(event.getY()));
								
							}
							else{
								clicked = false;
								clickHandler.removeCallbacks(clickController);
								 mGestureListener.onGesture(mView, GestureType.DOUBLE_CLICK, null);
							}
					}

					// Avoids division by zero in the direction ratios below; the tap check above
					// already used the real value.
					if (deltaY == 0.0)
						deltaY = (float) 0.1;
					
					// Horizontal swipe: at least the slop sideways and at least as much horizontal
					// as vertical movement, with any number of fingers.
					if (Math.abs(deltaX) >= gesture_threshold
							&& Math.abs(deltaX / deltaY) >= 1) {

						if (deltaX < 0){
							mGestureListener.onGesture(mView, GestureType.LEFT_SWIPE, mGestureInfo.reset().setPointersNum(mPointersNum).setX(event.getX()));
						}else{
							mGestureListener.onGesture(mView, GestureType.RIGHT_SWIPE, mGestureInfo.reset().setPointersNum(mPointersNum).setX(event.getX()));
						}
							
					}

					// Vertical swipes are reported only for multi-finger touches; one-finger
					// vertical movement becomes scrolling.
					if (Math.abs(deltaY) >= gesture_threshold
							&& Math.abs(deltaX / deltaY) < 1 && mPointersNum>1) {

						if (deltaY < 0){
							mGestureListener.onGesture(mView, GestureType.UP_SWIPE, mGestureInfo.reset().setPointersNum(mPointersNum));
						}else{
							mGestureListener.onGesture(mView, GestureType.DOWN_SWIPE, mGestureInfo.reset().setPointersNum(mPointersNum));
						}
							
					}

				}
				
				// Scrolling applies to touches that never had a second pointer. Deltas are
				// previous minus current, so moving the finger up gives a positive deltaY.
				if(mPointersNum==1){
					float deltaX = mPrevX - event.getX();
					float deltaY = mPrevY - event.getY();
					mPrevX = event.getX();
					mPrevY = event.getY();
					float fullDX = Math.abs(mFirstX - mPrevX);
					float fullDY = Math.abs(mFirstY - mPrevY);
					// Movement since touch-down must be mostly vertical. Example: down at
					// (100,100), now at (103,140): fullDX 3, fullDY 40, ratio above 1, so
					// scrolling is reported; zero horizontal movement counts as vertical.
					boolean condition =false;
					if(fullDX==0){
						condition = true;
						fullDX=(float)0.1;
					}

					if(fullDY/fullDX>1)
						condition = true;
					
					// ACTION_DOWN has zero delta, so it reports no scrolling.
					if(Math.abs(deltaY)>0.0f && condition)
						mGestureListener.onGesture(mView, GestureType.SCROLLING, mGestureInfo.reset().setDeltaY(deltaY).setDeltaX(deltaX));
				}
			}

		}

	}
}
