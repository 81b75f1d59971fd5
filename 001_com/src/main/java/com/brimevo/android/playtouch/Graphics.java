/*
 * Wraps a SurfaceHolder so callers can draw with one shared anti-aliased Paint. lock must come
 * before any draw call, and unlock posts the frame. Each draw method does nothing while the canvas
 * is null, which is the case before the first lock or when lockCanvas returns null. Colour, width,
 * text size and style stay on the shared Paint between calls.
 */
package com.brimevo.android.playtouch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public class Graphics {
	private SurfaceHolder mHolder;
	private Canvas mCanvas;
	
	private Paint mPaint;
	
	public Graphics(SurfaceHolder _holder){
		mHolder=_holder;
		mPaint=new Paint();
		mPaint.setAntiAlias(true);
	}
	
	public void lock(){
		// May return null, for example while the surface is not ready; the draw methods check for
		// this.
		mCanvas=mHolder.lockCanvas();
	}
	
	public void unlock(){
		if(mCanvas!=null){
			mHolder.unlockCanvasAndPost(mCanvas);
		}
	}
	
	//apply to all draw method
	public void setColor(int _c){		mPaint.setColor(_c);			}
	public void setPenWidth(int _n){	mPaint.setStrokeWidth(_n);		}
	
	//text method
	public void setTextSize(int _n){	mPaint.setTextSize(_n);			}
	/**
	 * measureText returns a float, and the cast truncates it, so a width of 41.8 becomes 41.
	 */
	public int stringWidth(String _s){	return (int)(mPaint.measureText(_s));	}
	
	//simple method
	public void fillRect(Rect _rect){
		// The FILL style stays on the shared Paint afterwards, so later drawString and drawLine
		// calls also use it.
		mPaint.setStyle(Paint.Style.FILL);
		if(mCanvas!=null){
			mCanvas.drawRect(_rect, mPaint);
		}
	}
	
	public void drawBitmap(Bitmap _bmp,int _x,int _y){
		if(_bmp.isRecycled())return;
		if(mCanvas!=null){
			// A null Paint is passed, so setColor and setPenWidth have no effect on bitmaps.
			mCanvas.drawBitmap(_bmp, _x, _y, null);
		}
	}
	
	public void drawString(String _s,int _x,int _y){
		if(mCanvas!=null){
			mCanvas.drawText(_s, _x, _y, mPaint);
		}
	}
	
	public void drawLine(int _sx,int _sy,int _ex,int _ey){
		if(mCanvas!=null){
			mCanvas.drawLine(_sx, _sy, _ex, _ey, mPaint);
		}
	}
}
