/*
 * Draws one static preview frame of the object-view screen: the background image, an optional
 * guard lock image, an optional protected-by badge and a logo. Positions are written for a 480x800
 * layout and divided by fXScale and fYScale to get real pixels. The constructor decodes every
 * bitmap up front. surfaceCreated starts a thread whose run draws once through Graphics and then
 * sets bKeyInput; TPXEnvLayout checks that flag before calling finish, which recycles the bitmaps.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TPXEnvLayoutView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	private SurfaceHolder mHolder;
	private Graphics mG;
	private volatile Thread mThread;
	private Bitmap[] mBitmap = new Bitmap[IMGRSRC_MAX];
	private DisplayMetrics mMetrics = new DisplayMetrics();
	/**
	 * Design size divided by real display size, so dividing a design coordinate by it gives
	 * pixels; 480 over a 960-pixel-wide display gives 0.5, and design x 339 becomes 678.
	 */
	private float fXScale = 1.0f;
	private float fYScale = 1.0f;
	private Point[] mPoint = new Point[IMGRSRC_MAX];
	private int nW = 480;
	private int nH = 800;
	private int nImgW = 0;
	private int nImgH = 0;
	
	private static final int IMGRSRC_PROTECTED = 0;
	private static final int IMGRSRC_LOGO = 1;
	private static final int IMGRSRC_TPDS = 2;
	private static final int IMGRSRC_LOCK = 3;
	private static final int IMGRSRC_MAX = 4;

	private int nX = -100;
	private int nOldX = nX;
	private int nY = -100;
	private int nOldY = nY;
	
	/**
	 * Set once the first frame is drawn; until then the owning activity ignores Back and Home.
	 */
	private boolean bKeyInput = false;
	private boolean bObjView = true;
	private boolean bProtectedByTP = true;
	private String strGuard = "7";
	
	TPFWDat mTPFWDat = new TPFWDat();
	
	TPXEnvLayout mTPXEnvLayout;
	
	public TPXEnvLayoutView(Context cxt, TPFWDat fwdat, boolean objview, boolean pbtp, String guard)
	{
		super(cxt);
		mTPXEnvLayout = (TPXEnvLayout)cxt;
		mTPFWDat = fwdat;
		bObjView = objview;
		bProtectedByTP = pbtp;
		strGuard = guard;
		
		mTPXEnvLayout.getWindowManager().
		getDefaultDisplay().getMetrics(mMetrics);	
		
		fXScale = (float)nW / mMetrics.widthPixels;
		fYScale = (float)nH / mMetrics.heightPixels;
		
		mHolder = getHolder();
		// On a 960x1280 display the scales are 0.5 and 0.625, giving a 960 by (int)(762 / 0.625) =
		// 1219 surface.
		mHolder.setFixedSize((int)(nW / fXScale), (int)((nH - 38) / fYScale));//Status bar관련한 높이 보정
		mHolder.addCallback(TPXEnvLayoutView.this);
		
		mG = new Graphics(mHolder);

		Resources r = getResources();
		mBitmap[IMGRSRC_PROTECTED] = BitmapFactory.decodeResource(r, R.drawable.protected_by_tp);
		mBitmap[IMGRSRC_LOGO] = BitmapFactory.decodeResource(r, R.drawable.sftc_logo_normal);
		// An empty image name uses the bundled tpds drawable; otherwise the user file is tried,
		// and the bundled drawable is used if that returns null. nImgW and nImgH record the chosen
		// image's size for centering.
		if(mTPFWDat.getImage().length() == 0){
			mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(r, R.drawable.tpds);
			nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
			nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
		}
		else{
			mBitmap[IMGRSRC_TPDS] = mTPXEnvLayout.loadUserTPDS((int)(nW / fXScale), (int)(nH / fYScale), mTPFWDat.getImage(), mTPFWDat.getOrientation());
			if(mBitmap[IMGRSRC_TPDS] != null){
				nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
				nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
			}
			else
			{
				mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
				nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
				nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
			}
		}

		// Guard indexes 0 to 10 each pick a lock drawable; for "11" none is loaded, and run and
		// finish skip the lock image for that value.
		switch(Integer.valueOf(strGuard))
		{
		case 0:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g001);
			break;
		case 1:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g011);
			break;
		case 2:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g021);
			break;
		case 3:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g031);
			break;
		case 4:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g051);
			break;
		case 5:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g061);
			break;
		case 6:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g071);
			break;
		case 7:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g101);
			break;
		case 8:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g111);
			break;
		case 9:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g121);
			break;
		case 10:
			mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r, R.drawable.g131);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		mThread = new Thread(this);
		mThread.start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		mThread = null;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		
	}
	
	@Override
	public void run() {
		
		int x = 0;
		int y = 0;
	
		// An image whose size differs from the surface is centered; a 480-wide image on a 960-wide
		// surface gives x = (960 - 480) / 2 = 240.
		if(nImgW != (int)(nW / fXScale) || nImgH != (int)(nH / fYScale)){
			x = ((int)(nW / fXScale) - nImgW) / 2;
			y = ((int)(nH / fYScale) - nImgH) / 2;
		}
		
		if(bObjView && bProtectedByTP)
			mPoint[IMGRSRC_PROTECTED] = new Point((int)(70 / fXScale), (int)(703 / fYScale));
		mPoint[IMGRSRC_LOGO] = new Point((int)(339 / fXScale), (int)(671 / fYScale));
		// 38 / fYScale is evaluated before the subtraction, so the image is raised by 38 design
		// pixels; with y = 100 and a scale of 0.625 this gives (int)(100 - 60.8) = 39.
		mPoint[IMGRSRC_TPDS] = new Point(x, (int)(y - 38 / fYScale));
		if(bObjView && !strGuard.equals("11"))
			mPoint[IMGRSRC_LOCK] = new Point(0, (int)(y - 38 / fYScale));

			// One locked canvas pass paints the layers in order (background, lock, badge, logo),
			// so each later layer sits on top of the earlier ones.
			mG.lock();
			if(nImgW < (int)(nW / fXScale) || nImgH < (int)(nH / fYScale)){
				mG.setColor( Color.rgb(0, 0, 0) );
				mG.fillRect(new Rect(0, 0, mPoint[IMGRSRC_TPDS].x, mPoint[IMGRSRC_TPDS].y));
			}
			mG.drawBitmap(mBitmap[IMGRSRC_TPDS], mPoint[IMGRSRC_TPDS].x, mPoint[IMGRSRC_TPDS].y);
			
			if(bObjView && !strGuard.equals("11"))
				mG.drawBitmap(mBitmap[IMGRSRC_LOCK], mPoint[IMGRSRC_LOCK].x, mPoint[IMGRSRC_LOCK].y);
			if(bObjView && bProtectedByTP)
				mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y);
			mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);		
			mG.unlock();

			if(!bKeyInput) bKeyInput = true;
	}
	
	public boolean enableKeyInput()
	{
		return bKeyInput;
	}
	
	/**
	 * Recycled bitmaps can no longer be drawn, so this should run only after the frame is done,
	 * which TPXEnvLayout ensures by checking enableKeyInput first.
	 */
	public void finish()
	{
		mBitmap[IMGRSRC_PROTECTED].recycle();
		mBitmap[IMGRSRC_LOGO].recycle();
		mBitmap[IMGRSRC_TPDS].recycle();
		if(bObjView && !strGuard.equals("11")) 
			mBitmap[IMGRSRC_LOCK].recycle();
	}
}
