/*
 * Draws one still frame for the alert. The TPDS image comes from user_tpds.png when TPFWDat names
 * an image and that file loads, otherwise from a built-in drawable; it is centered, with the logo
 * near the bottom-right. Positions start from a 480x800 reference layout and are divided by scale
 * factors taken from the display. surfaceCreated starts a thread whose run draws once through
 * Graphics and then sets bKeyInput, which TPXAlert checks before handling Back or Home.
 */
package com.brimevo.android.playtouch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TPXAlertView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	
	private final static int IMGRSRC_LOGO = 0;
	private final static int IMGRSRC_TPDS = 1;
	private final static int IMGRSRC_MAX = 2;

	
	private volatile Thread mThread;
	private Bitmap mBitmap[] = new Bitmap [IMGRSRC_MAX];
	private DisplayMetrics mMetrics = new DisplayMetrics ();
	private float fXScale = 1.0f, fYScale = 1.0f;
	private Point mPoint[] = new Point [IMGRSRC_MAX];
	private int nW = 480, nH = 800;
	private int nImgW = 0, nImgH = 0;
	private boolean bKeyInput = false;
	TPFWDat mTPFWDat = new TPFWDat ();
	private SurfaceHolder mHolder;
	private Graphics mG;
    TPXAlert mTPXAlert;


	public TPXAlertView (Context context, TPFWDat fwdat) {
		super (context);
		
		// The cast requires the view to be created by TPXAlert, on which it later calls
		// loadUserTPDS and exit.
		mTPXAlert = (TPXAlert) context;
		
		mTPFWDat = fwdat;
		
		mTPXAlert.getWindowManager().getDefaultDisplay().getMetrics (mMetrics);
		// These are reference units per pixel: a 720x1280 display gives fXScale 480/720 ≈ 0.667
		// and fYScale 800/1280 = 0.625. Dividing a reference size by them gives pixels, so 480 /
		// 0.667 comes back to 720.
		fXScale = (float) nW / mMetrics.widthPixels;
		fYScale = (float) nH / mMetrics.heightPixels;
		mHolder = getHolder ();
		// The surface is 38 reference units shorter than the screen. At fYScale 0.625 that is (800
		// - 38) / 0.625 = 1219.2, truncated to 1219 pixels.
		mHolder.setFixedSize ((int) (nW / fXScale), (int) ((nH - 38) / fYScale));
		mHolder.addCallback (this);
		mG = new Graphics (mHolder);
		
		Resources r = getResources ();
		mBitmap[IMGRSRC_LOGO] = BitmapFactory.decodeResource (r, R.drawable.sftc_logo_normal);
		if (mTPFWDat.getImage ().length () == 0) {
			mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource (r, R.drawable.tpds);
			nImgW = mBitmap[IMGRSRC_TPDS].getWidth ();
			nImgH = mBitmap[IMGRSRC_TPDS].getHeight ();
		} else {
			mBitmap[IMGRSRC_TPDS] = mTPXAlert.loadUserTPDS ((int) (nW / fXScale), (int) (nH / fYScale), mTPFWDat.getImage (), mTPFWDat.getOrientation ());
			// A null result from loadUserTPDS falls back to the same built-in drawable used when
			// no image is named.
			if (mBitmap[IMGRSRC_TPDS] != null) {
				nImgW = mBitmap[IMGRSRC_TPDS].getWidth ();
				nImgH = mBitmap[IMGRSRC_TPDS].getHeight ();
			} else {
	    		mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource (getResources (), R.drawable.tpds);
	    		nImgW = mBitmap[IMGRSRC_TPDS].getWidth ();
	    		nImgH = mBitmap[IMGRSRC_TPDS].getHeight ();
			}
		}
	}

	@Override
	public void surfaceCreated (SurfaceHolder holder) {
		mThread = new Thread (this);
		mThread.start ();
	}

	@Override
	public void surfaceChanged (SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed (SurfaceHolder holder) {
		mThread = null;
	}

	@Override
	public void run () {
		int nImgX = 0, nImgY = 0;
		// Centers the image. A 480-pixel-wide image on a 720-pixel screen gets nImgX = (720 - 480)
		// / 2 = 120, and an image larger than the screen gets a negative offset.
		if (nImgW != (int) (nW / fXScale) || nImgH != (int) (nH / fYScale)) {
			nImgX = ((int) (nW / fXScale) - nImgW) / 2;
			nImgY = ((int) (nH / fYScale) - nImgH) / 2;
		}

		// Logo position
		mPoint[IMGRSRC_LOGO] = new Point ((int) ((nW - 141) / fXScale), (int) ((nH - 114) / fYScale));
		// TPDS position
		mPoint[IMGRSRC_TPDS] = new Point (nImgX, (int) (nImgY - 38 / fYScale));
		
		// The TPDS point sits 38 / fYScale pixels above the centered spot (60.8 at 0.625),
		// matching the height cut from the surface. The logo sits 141 by 114 reference units in
		// from the bottom-right, which is (508, 1097) on 720x1280.
		mG.lock ();
		// A black rectangle is filled only when the image is smaller than the screen, and it spans
		// from the origin to the image's top-left corner.
		if (nImgW < (int) (nW / fXScale) || nImgH < (int) (nH / fYScale)) {
			mG.setColor (Color.rgb (0, 0, 0));
			mG.fillRect (new Rect (0, 0, mPoint[IMGRSRC_TPDS].x, mPoint[IMGRSRC_TPDS].y));
		}
		mG.drawBitmap (mBitmap[IMGRSRC_TPDS], mPoint[IMGRSRC_TPDS].x, mPoint[IMGRSRC_TPDS].y);
		mG.drawBitmap (mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);
		mG.unlock ();
		
		// This is set after the first frame is posted, and it enables Back and Home in TPXAlert.
		if (!bKeyInput) {
			bKeyInput = true;
		}
	}
	
	public boolean enableKeyInput () {
		return bKeyInput;
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		int nX = 0, nY = 0;
		nX = (int) event.getX (); nY = (int) event.getY ();
		int nAction = event.getAction ();
		
		switch (nAction) {
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_UP:
				mTPXAlert.exit ();
				break;

			case MotionEvent.ACTION_MOVE:
				break;
		}
		
		return true;
	}
	
	/**
	 * Recycled bitmaps can no longer be drawn. TPXAlert calls this from onDestroy.
	 */
	public void finish () {
		mBitmap[IMGRSRC_LOGO].recycle ();
		mBitmap[IMGRSRC_TPDS].recycle ();
	}
}
