/*
 * Lets a view inside a FrameLayout be dragged, resized, switched between full screen and a smaller
 * window, and raised above its siblings. Each touch or click handler changes the one shared
 * layout-params object and then calls refreshView, which applies it and brings the view to the
 * front. The screen size is kept in static fields, and a static map lets instances be looked up by
 * tag.
 */
package tk.dramefen.text2pic;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;

public class FloatWindow {
	private View view;
	FrameLayout.LayoutParams lp;
	public Runnable clickEvent;
	public Runnable closeEvent;
	public boolean resizeHeight=true;
	public boolean resizeWidth=true;
	public boolean resizeDisplay=true;
	public boolean canMove=true;
	public boolean isMaxSize=true;
	public static int scrWidth=720;
	public static int scrHeight=1280;
	public static HashMap<String,FloatWindow> map=new HashMap<String,FloatWindow>();
	/**
	 * Returns null for a tag never registered; addToTag replaces any earlier window stored under
	 * the same tag.
	 */
	public static FloatWindow getFromTag(String tag){
		FloatWindow res=null;
		if(map.containsKey(tag))res=map.get(tag);
		return res;
	}
	public void addToTag(String tag){
		map.put(tag, this);
	}
	public FloatWindow(View window,WindowManager wm){
		view=window;
		// The cast assumes the view's parent is a FrameLayout; handlers edit this object, and
		// edits show only once refreshView passes it back.
		lp=(FrameLayout.LayoutParams) view.getLayoutParams();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Static, so each new instance overwrites the screen size every instance uses.
		scrHeight = dm.heightPixels;
		scrWidth = dm.widthPixels;
	}
	public View getView() {
		return view;
	}
	public FrameLayout.LayoutParams getLayoutParams() {
		return lp;
	}
	/**
	 * setOnTouchListener replaces any earlier touch listener, so one view cannot be both the move
	 * handle and the resize handle.
	 */
	public void setMoveView(View v){
		v.setOnTouchListener(new MoveListener());
	}
	public void setResizeView(View v){
		v.setOnTouchListener(new ResizeListener());
	}
	public void setMaxSizeView(View v){
		v.setOnClickListener(new MaxSizeClickListener());
	}
	public void setActiviteView(View v){
		v.setOnTouchListener(new ActivateTouchListener());
	}
	class MaxSizeClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(isMaxSize){
				// On a 720x1280 screen this gives left 180, top 320, width 504 and height 640.
				lp.leftMargin=(int)(0.25*scrWidth);
				lp.topMargin=(int)(0.25*scrHeight);
				lp.height=(int)(0.5*scrHeight);
				lp.width=(int)(0.7*scrWidth);
				refreshView();
				isMaxSize=false;
				canMove=resizeHeight=resizeWidth=true;
			}
			else{
				lp.leftMargin=lp.topMargin=0;
				lp.height=lp.width=FrameLayout.LayoutParams.MATCH_PARENT;
				refreshView();
				isMaxSize=true;
				// While at full size the window cannot be dragged or resized.
				canMove=resizeHeight=resizeWidth=false;
			}
		}
		
	}
	public void refreshView(){
		view.setLayoutParams(lp);
		view.bringToFront();
	}
	class ActivateTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			refreshView();
			// Returning true consumes the touch, so the view's own click handling never sees it.
			return true;
		}
		
	}
	private class ResizeListener implements View.OnTouchListener{
		float lastX,lastY,X,Y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				lastX=event.getRawX();
				lastY=event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				X=event.getRawX();
				Y=event.getRawY();
				// Deltas are taken from the previous event, so dragging 30px right over several
				// moves adds 30 to the width in total.
				if(resizeWidth)lp.width+=(int)(X-lastX);
				if(resizeHeight)lp.height+=(int)(Y-lastY);
				// With resizeDisplay off, the new size is applied only on ACTION_UP.
				if(resizeDisplay)refreshView();
				lastX=X;
				lastY=Y;
				break;
			case MotionEvent.ACTION_UP:
				refreshView();
				break;
			}
			return true;
		}
		
	}
	private class MoveListener implements View.OnTouchListener{
		float startX,startY,lastX,lastY,X,Y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			
            case MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                lastX=startX;
                lastY=startY;
                break;
            case MotionEvent.ACTION_MOVE: 
            	X=event.getRawX();
            	Y=event.getRawY();
            	// lastX and lastY advance even when moving is off, so the tap check below still
            	// measures the finger's travel.
            	if(canMove){lp.leftMargin+=(int) (X-lastX);
                lp.topMargin+=(int) (Y-lastY);}
                refreshView();
                lastX=X;
                lastY=Y;
            	break;
            case MotionEvent.ACTION_UP:
            	// a short tap undoes the small drift and counts as a click
            	if(Math.abs(lastX-startX)<5&&Math.abs(lastY-startY)<5){
            	if(canMove){lp.leftMargin=(int) (lp.leftMargin+startX-lastX);
                lp.topMargin=(int) (lp.topMargin+startY-lastY);
                refreshView();}
                // The click fires even when canMove is false.
                click(v);
            	}
                break;
			}
	        return true;
		}
		public void click(View v){
	        if(clickEvent!=null){
	        	// Posting runs the callback after this touch event has been handled, not inside
	        	// it.
	        	v.post(clickEvent);
	        }
		}
	}
	private void hide(){
		
	}
}
