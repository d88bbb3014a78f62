/*
 * Draws a vertically scrollable list of text rows into a rectangle on a canvas owned by a host
 * view. The host forwards touch events and redraws whenever onInvalidate fires. Rows live in
 * allItems, with the visible ones mirrored in visibleItems, which drive drawing, hit-testing and
 * maxScroll. A drag moves scrollOffset directly; a release after a drag starts a Scroller fling
 * that a 15 ms Timer advances on a background thread. configure must run before touch handling,
 * because it creates the scroller, and setBounds must run before draw.
 */
package com.belsarix.barcodegeneratorapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScrollListView {
	/**
	 * onInvalidate asks the host to redraw; onItemClicked passes the id of the tapped item.
	 */
	public interface ScrollListener {
		void onInvalidate();
		void onItemClicked(int id);
	}

	/**
	 * Runs on the Timer's own thread, not the UI thread.
	 */
	class ScrollTimerTask extends TimerTask {

		@Override
		public void run() {
			advanceScroll();
		}
	}
	
	protected Rect 						bounds = new Rect();
	protected RectF 					selectionRect = new RectF(); 
	protected int 						downX = 0;
	protected int 						downY = 0;
	protected boolean 					pressed = false;
	protected boolean 					longPressed = false;
	protected VelocityTracker 			velocityTracker = null;
	/**
	 * Held weakly, so the list does not keep its host alive.
	 */
	protected WeakReference<ScrollListener> 	listener = null;
	protected boolean 					isMoving = false;
	protected int 						touchSlop = 20;
	/**
	 * Offset when the drag began; the new offset is startScroll + downY - y.
	 */
	protected int 						startScroll = 0;
	protected float 					maxFling = 10.0f;
	protected int 						velocity = 0;
	protected int 						activePointerId = 0;
	protected Scroller 					scroller = null;
	/**
	 * Pixels scrolled from the top, kept between 0 and maxScroll by setScrollOffset.
	 */
	protected int 						scrollOffset = 0;
	protected int 						maxScroll = 0;
	protected int 						itemHeight = 0;
	protected float 					strokeWidth = 1.0f;
	protected Paint 					paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint 				textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected Rect 						itemRect = new Rect();
	protected Rect 						textBounds = new Rect();
	protected boolean 					compact = false;
	private Timer 						scrollTimer = null;
	private ArrayList<ListItem> 		allItems = new ArrayList<ListItem>();
	/**
	 * The visible items of allItems, in the same order; every index used for drawing, highlight
	 * and clicks refers to this list.
	 */
	private ArrayList<ListItem> 		visibleItems = new ArrayList<ListItem>();
	private int 						clickedIndex = -1;
	/**
	 * Index into visibleItems of the row drawn as pressed, or -1 for none.
	 */
	private int 						highlightedIndex = -1;
	protected float 					density = 1.f;
	private int maxItemHeight = 24;
	
	public ScrollListView(ScrollListener listener_) {
		listener = null;
		if(listener_ != null) {
			listener = new WeakReference<ScrollListener>(listener_);
		}
	}
	

	/**
	 * When the pointer driving the drag lifts, the other pointer takes over. downX, downY and
	 * startScroll are reset to its position so the offset does not jump.
	 */
	private void handlePointerUp(MotionEvent event) {
		int pointerIndex = event.getActionIndex();
	    int pointerId = event.getPointerId(pointerIndex);
	    if (pointerId == activePointerId) {              
	      int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	      downX = (int)event.getX(newPointerIndex);
	      downY = (int)event.getY(newPointerIndex);
	      startScroll = scrollOffset;
	      activePointerId = event.getPointerId(newPointerIndex);
	      if(velocityTracker != null)
	    	  velocityTracker.clear();
	    }		
	}
	

	/**
	 * With 10 rows of 40 px in 300 px bounds: 400 - 300 = 100, plus 300 / 5 = 160. With 5 rows
	 * (200 px) the result is 0.
	 */
	private void updateMaxScroll() {
		maxScroll = visibleItems.size() * itemHeight;
		maxScroll -= bounds.height();
		// Extra room below the last item only when the list is taller than the bounds
		if (maxScroll < 0) maxScroll = 0;
		else maxScroll += bounds.height() / 5;
	}

	/**
	 * Any running timer is cancelled first, so at most one fling timer exists; the daemon timer
	 * starts at once and repeats every 15 ms.
	 */
	private void startScrollTimer() {
		stopScrollTimer();
		scrollTimer = new Timer(true);
		ScrollTimerTask task = new ScrollTimerTask();
		scrollTimer.schedule(task, 0, 15);
	}
	
	private void stopScrollTimer() {
		if(scrollTimer == null) return;
		scrollTimer.cancel();
		scrollTimer.purge();
		scrollTimer = null;
	}

	/**
	 * Scales by 160/72 and the display density: with density 2, 17 becomes about 75.5.
	 */
	protected float dpToPx(float dp) {
		return dp * 160.f/ 72.f * density;
	}


	public ListItem getVisibleItem(int index) {
		if(index < 0) return null;
		try {
			if(index >= visibleItems.size()) return null;
			return visibleItems.get(index);
		} catch(Throwable t) { }
		return null;
	}
	
	public void clear() {
		try {
			allItems.clear();
			maxScroll = scrollOffset = 0;
			clickedIndex = -1;
			visibleItems.clear();
		} catch(Throwable t) { }
	}
	
	/**
	 * Converts y to list coordinates, then picks the first row whose bottom reaches it. With
	 * itemHeight 40, top 100 and offset 30, y 150 becomes 80, which is row 1. A y exactly on a
	 * boundary selects the upper row.
	 */
	protected void clickAt(int x, int y) {
		if(!bounds.contains(x, y)) return;
		y += scrollOffset - bounds.top;
		int p = 0;
		int n = visibleItems.size();
		int h = bounds.height();
		for(int i = 0; i < n; i++) {
			if(p + itemHeight >= y) {
				clickItem(i);
				break;
			}
			p += itemHeight;
			if(p > scrollOffset + h) return;
		}
	}
	
	/**
	 * Every item carrying the id is changed, so duplicate ids toggle together; visibleItems and
	 * maxScroll are then rebuilt.
	 */
	public void setItemVisible(int id, boolean visible) {
		try {
			int n = allItems.size();
			for(int i = 0; i < n; i++) {
				ListItem item = allItems.get(i);
				if(item == null) continue;
				if(item.id == id) {
					item.visible = visible;
				}
			}
			refreshVisibleItems();
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Row height is sized from dpToPx(17) and clamped between dpToPx(10) and dpToPx(23).
	 */
	public void configure(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		touchSlop = (int)dpToPx(3);
		maxFling = (int)dpToPx(1000);
		itemHeight = (int)dpToPx(17);
		maxItemHeight = (int)dpToPx(23);
		if(itemHeight > maxItemHeight) itemHeight = maxItemHeight;
		int t = (int)dpToPx(10);
		if(itemHeight < t) itemHeight = t;
		scroller = new Scroller(context);
		textPaint.setColor(0xFFDDDFDE);
	}
	
	/**
	 * Clipping to the bounds hides rows that are partly scrolled out.
	 */
	public void draw(Canvas canvas) {
		try {
			int restoreCount = canvas.save();
			canvas.clipRect(bounds);
			drawBackground(canvas);
			drawItems(canvas);
			canvas.restoreToCount(restoreCount);
		} catch(Throwable t) {}
	}	
	
	/**
	 * offset is relative to bounds.top. The baseline centres the text bounds in the row: with
	 * itemHeight 40 and text 14 px tall, the baseline falls 27 px below the row top.
	 */
	protected void drawItem(Canvas canvas, int index, int offset) {
		try {
			itemRect.left = bounds.left;
			itemRect.right = bounds.right;
			itemRect.top = bounds.top + offset;
			itemRect.bottom = itemRect.top + itemHeight;
			if(index == highlightedIndex) {
				paint.setColor(0xFFF3B848);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				float rr = itemHeight / 4;
				selectionRect.set(itemRect);
				canvas.drawRoundRect(selectionRect, rr, rr, paint);
			}
			int d = itemHeight / 2;
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);	
			ListItem item = visibleItems.get(index);
			String caption = item.text;
			textPaint.setColor(0xFFDDDFDE);
			textPaint.getTextBounds(caption, 0, caption.length(), textBounds);
			canvas.drawText(caption, itemRect.left + d, itemRect.top  + itemHeight - (itemHeight - textBounds.height()) / 2, textPaint);
			
		} catch(Throwable t) { }
	}
	
	/**
	 * Fills only the area the rows occupy (updateItemRect), using textPaint; drawItem resets its
	 * colour afterwards.
	 */
	protected void drawBackground(Canvas canvas) {
		try {
			textPaint.setColor(0xD1000000);
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			updateItemRect();
			float rr = itemHeight / 4;
			selectionRect.set(itemRect);
			canvas.drawRoundRect(selectionRect, rr, rr, textPaint);
		} catch(Throwable t) { }
	}
	
	/**
	 * In compact mode rows grow to maxItemHeight and strokes are halved. Text size is 14/30 of the
	 * row height, so 60 px rows get 28 px text.
	 */
	public void setBounds(Rect bounds_) {
		bounds.set(bounds_);
		if(compact) {
			if(maxItemHeight > itemHeight) {
				itemHeight = maxItemHeight;
			}
		}
		textPaint.setTextSize(itemHeight * 14 / 30);
		strokeWidth = itemHeight / 40.f;
		if(compact) {
			strokeWidth = strokeWidth / 2.f;
		}
		if(strokeWidth < 1) strokeWidth = 1;
		updateMaxScroll();
	}
	
	/**
	 * New items are visible at once and appended to both lists; null text is ignored.
	 */
	public void addItem(String item, int id) {
		if(item == null) return;
		try {
			ListItem listItem = new ListItem();
			listItem.text = item;
			listItem.id = id;
			listItem.visible = true;
			allItems.add(listItem);
			visibleItems.add(listItem);
			updateMaxScroll();
		} catch(Throwable t) { }
	}
	
	/**
	 * A press starts only inside the row area. Vertical travel beyond touchSlop turns it into a
	 * drag. Sideways travel of at least one row height without dragging sets longPressed, which
	 * blocks the click on release.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if(velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();	
		}
		velocityTracker.addMovement(event);
		final int action = event.getActionMasked();
		final int x = (int)event.getX();
		// Moves follow the pointer that drives the drag, which changes with the fingers.
		final int y = (int)event.getY(Math.max(0, event.findPointerIndex(activePointerId)));
		
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			isMoving = false;
			pressed = false;
			longPressed = false;
			highlightedIndex = -1;
			updateItemRect();
			if(itemRect.contains(x, y)) {
				pressed = true;
				downX = x;
				downY = y;
				activePointerId = event.getPointerId(event.getActionIndex());
				startScroll = scrollOffset;
				highlightAt(downX, downY);
				if(listener != null) {
					listener.get().onInvalidate();
				}
			}
			break;
			
	    case MotionEvent.ACTION_MOVE: {
	    	if(!pressed) return false;
	    	int dy = y - downY;
	    	if(dy < 0) dy = -dy;
	    	if(dy > touchSlop) {
	    		isMoving = true;
				highlightedIndex = -1;
				if(listener != null) {
					listener.get().onInvalidate();
				}
	    	}
	    	if(isMoving) {    		
		    	// Velocity is in px per second, capped at maxFling. It is negated because moving
		    	// the finger up must increase the offset.
		    	velocityTracker.computeCurrentVelocity(1000, maxFling);
		        velocity = (int)velocityTracker.getYVelocity(activePointerId);
		        velocity = -velocity;
		        setScrollOffset(startScroll + downY - y);
	    	} else {
	    		int dx = x - downX;
		    	if(dx < 0) dx = -dx;
		    	if(dx >= itemHeight) {
		    		longPressed = true;
		    	}
	    	}
		} break;
		case MotionEvent.ACTION_CANCEL: {
    		highlightedIndex = -1;
			if(listener != null) {
    			listener.get().onInvalidate();
    		}
			// The highlight is cleared and redrawn even when no press was active.
			if(!pressed) return false;
			pressed = false;
	    	isMoving = false;
	    	longPressed = false;
	    	if(velocityTracker != null) {
	    		velocityTracker.recycle();
		        velocityTracker = null;
	        }
		} return true;
	    case MotionEvent.ACTION_UP:
	    	if(!pressed){
	    		highlightedIndex = -1;
	    		if(listener != null) {
	    			listener.get().onInvalidate();
	    		}
	    		return false;
	    	}
	        boolean performClick = false;
	    	if(isMoving){
		    	setScrollOffset(startScroll + downY - y);
		        startFling();
		    } else {
		    	// The timer is tested before stopFling clears it, so a tap during a fling only
		    	// stops the fling.
		    	performClick = this.scrollTimer == null && !longPressed;
		        stopFling();
		    }
	    	isMoving = false;
	    	if(velocityTracker != null) {
	    		velocityTracker.recycle();
		        velocityTracker = null;
	        }
	    	if(performClick) {
	    		clickAt(downX, downY);
	    	}
	    	
	    	longPressed = false;
        	if(listener != null) {
    			listener.get().onInvalidate();
    		}
		return true;
		// Pointer changes matter only during a drag; before that, the first finger's position is
		// kept.
		case MotionEvent.ACTION_POINTER_UP: {
	    	if(!pressed) return false; 
	    	if(!isMoving) return false;
	    	handlePointerUp(event);
		} break;
	    case MotionEvent.ACTION_POINTER_DOWN: {
	    	if(!pressed) return false; 
	    	if(!isMoving) return false;
	    	int pointerIndex = event.getActionIndex();
	      	downX = (int)event.getX(pointerIndex);
	      	downY = (int)event.getY(pointerIndex);
	      	startScroll = scrollOffset;
	      	activePointerId = event.getPointerId(pointerIndex);
		} break;
		}
		// Returning true while pressed keeps the rest of the gesture coming to this list.
		if(pressed) return true;
		return false;
		
	}
	
	public int getVisibleItemCount() {
		return visibleItems.size();
	}

	/**
	 * Synchronized because the timer thread also calls this. The host is notified only when the
	 * clamped value actually changes.
	 */
	public synchronized void setScrollOffset(int scrollOffset_) {
		int os = scrollOffset;
		scrollOffset = scrollOffset_;
		if (scrollOffset < 0) scrollOffset = 0;
		if (scrollOffset > maxScroll) scrollOffset = maxScroll;
		if(os == scrollOffset) return;
		if(listener != null) {
			listener.get().onInvalidate();
		}
	}
	
	/**
	 * Uses the same row search as clickAt, but only records the index.
	 */
	protected void highlightAt(int x, int y) {
		highlightedIndex = -1;
		if(!bounds.contains(x, y)) return;
		y += scrollOffset - bounds.top;
		int p = 0;
		int n = visibleItems.size();
		int h = bounds.height();
		for(int i = 0; i < n; i++) {
			if(p + itemHeight >= y) {
				highlightedIndex = i;
				break;
			}
			p += itemHeight;
			if(p > scrollOffset + h) return;
		}
	}

	/**
	 * Starts from the bounds and shortens the rect to the rows' total height when they fill less
	 * than the bounds.
	 */
	protected void updateItemRect() {
		itemRect.left = bounds.left;
		itemRect.right = bounds.right;
		itemRect.top = bounds.top;
		itemRect.bottom = bounds.bottom;
		int n = getVisibleItemCount();
		n = n * itemHeight;
		if(itemRect.height() > n) {
			itemRect.bottom = itemRect.top + n;
		}
	}

	/**
	 * Does nothing without a live listener. An index outside visibleItems still triggers a redraw,
	 * but no click.
	 */
	public void clickItem(int index) {
		try {
			ScrollListener listener_ = listener.get();
			if(listener_ == null) {
				return;
			}
			clickedIndex = index;
			listener_.onInvalidate();
			ListItem item = getVisibleItem(clickedIndex);
			if(item == null) return;
			highlightedIndex = -1;
			listener_.onItemClicked(item.id);
		} catch(Throwable t) { }
	}

	/**
	 * Rows whose bottom is above the offset are skipped, and the loop stops after the first row
	 * past the bottom edge. With 40 px rows and offset 90, drawing starts at row 2 at -10.
	 */
	protected void drawItems(Canvas canvas) {
		int p = 0;
		int n = visibleItems.size();
		textPaint.setTypeface(Typeface.DEFAULT);
		int h = bounds.height();
		for(int i = 0; i < n; i++) {
			if(p + itemHeight >= scrollOffset) {
				drawItem(canvas, i, p - scrollOffset);
			}
			p += itemHeight;
			if(p > scrollOffset + h) return;
		}
	}

	public boolean containsPoint(int x, int y) {
		if(bounds == null) return false; 
		updateItemRect();
		if(itemRect.contains(x, y)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs on the timer thread and stops the timer once the scroller has finished. The methods that
	 * change the offset, the scroller or the timer hold the list's lock, since the UI thread changes
	 * them too.
	 */
	protected synchronized void advanceScroll() {
		// The scroller may finish between ticks, for example after forceFinished; the timer is
		// then stopped.
		if(scroller.isFinished()){
        	stopFling();
        	return;
        }
        
        // computeScrollOffset returns false once the fling has ended, so the final position is
        // applied before the timer stops.
        boolean result = scroller.computeScrollOffset();
        setScrollOffset(scroller.getCurrY());
        if(!result) stopFling();
	}
	
	/**
	 * Rebuilds visibleItems from allItems in order, skipping null entries, and recomputes
	 * maxScroll.
	 */
	public void refreshVisibleItems() {
		try {
			int n = allItems.size();
			visibleItems.clear();
			for(int i = 0; i < n; i++) {
				ListItem item = allItems.get(i);
				if(item == null) continue;
				if(item.visible) {
					visibleItems.add(item);
				}
			}
			updateMaxScroll();
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	protected synchronized void startFling() {
		// Flings only vertically from the current offset, limited to 0..maxScroll; the timer then
		// applies each step.
		scroller.fling(0, scrollOffset, 0, velocity, 0, 0, 0, maxScroll);
        startScrollTimer();
	}

	protected synchronized void stopFling() {
	    stopScrollTimer();
        if(!scroller.isFinished())
            scroller.forceFinished(true);
	}
	
	/**
	 * id is what onItemClicked reports; text is drawn as the caption and must not be null.
	 */
	protected class ListItem {
		protected String text = "";
		protected int id = 0;
		protected boolean visible = true;
	}

}
