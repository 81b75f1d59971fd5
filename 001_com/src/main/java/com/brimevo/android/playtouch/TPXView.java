package com.brimevo.android.playtouch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TPXView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private static final int MODE_NONE = 0; 	// None mode
	private static final int MODE_TPFW = 1; 	// Train TPFW mode
	private static final int MODE_TPFWIMG = 2;	// Test TPFW with TPFilterService Image mode
	private static final int MODE_TPFWENV = 3;     // Env Test TPFW mode
	private static final int MODE_TPX = 4;      // Train TPX mode
	private static final int MODE_TPXKEY = 5;   // Test mode
	private static final int MODE_TPXENV = 6;   // Test mode
	private int	nMode = MODE_TPX;
	private int	nOldMode = nMode;

	private static final int STATE_CONFIRM			= 0;	// Confirm state
	private static final int STATE_CONFIRM_RETRY	= 1;	// Confirm retry state
	private static final int STATE_CONFIRM_KEY		= 2;	// Confirm using key state
	private static final int STATE_CONFIRM_OK		= 3;	// User confirm ok state
	private static final int STATE_CONFIRM_FINISH	= 4;	// Confirm finish state
	private volatile int nState = STATE_CONFIRM;							// State
	private int	nOldState = nState;

	private static final int VIEW_LOGO		= 0;		// Logo view
	private static final int VIEW_MESSAGE	= 1;		// Message view
	private static final int VIEW_MAX		= 2;		// Num of view's amount
	private volatile int nView = VIEW_MAX;					// View
	private int nOldView = nView;

	private static final int IMGRSRC_BG_NOTICE		= 0;	// Background image resource of notice
	private static final int IMGRSRC_PROTECTED  	= 1;	// Custody powered by TouchPrint image resource
	private static final int IMGRSRC_LOGO			= 2;	// Logo image resource
	private static final int IMGRSRC_LOGO_ON		= 3;	// Pressed logo image resource
	private static final int IMGRSRC_TPDS			= 4;	// TPDS image resource
	private static final int IMGRSRC_LOCK			= 5;	// Lock image resource
	private static final int IMGRSRC_MAX			= 6;	// Num of image resource's amount

	// Resource
	private volatile Thread mThread;
	private SurfaceHolder mHolder;	// Display device
	private Bitmap[] mBitmap = new Bitmap[IMGRSRC_MAX];	// Image resource
	private Rect [] mRect = new Rect[VIEW_MAX];

	// Graphic
	private DisplayMetrics mMetrics = new DisplayMetrics(); // Landsacpe mode supported
	private float fXScale = 1.0f;
	private float fYScale = 1.0f;

	private Point [] mPoint = new Point[IMGRSRC_MAX]; // Logical display size
	private Graphics mG;	// Save rect and drawing function. As a sole arbiter for resource to prevent to be changed in a task
	private int nW = 480;	// Logical display size base screen resource supported
	private int nH = 800;	// Logical display size base screen resource supported

	private float fScaleX = 1.0f;
	private float fScaleY = 1.0f;

	private int nImgW = 0;
	private int nImgH = 0;
	
	private int	nX = -100;				// Input x
	private int	nOldX = nX;
	private int	nY = -100;				// Input y
	private int	nOldY = nY;

	private boolean bKeyInput = false;

	boolean bPlay = true;

	// Sound
	private String strRingtone = "";
	private int nDuration = 0;
	private TPFWSoundTask mSoundTask = null;

	SoundPool mSoundPool;
	int nSndId;
	private MediaPlayer mSound;

	private boolean bPassword = true;


	private boolean bConfirm = false;
	private boolean bTrain = false;
	private boolean bResult = false;

	private int	nInput = 0;
	private TPXTask mTimerTask = null;
	private Timer mTimer = new Timer();	// runs every task of this view; finish() cancels it
	private boolean bLogo = false;

	// TPFW
	TPX	mTPX;
	private int nSensitivity = 80; 

	// TPFWDat
	private int nCellSize = 12;
	private int nButtonRatio = 3;
	private int nCursorRatio = 5;
	private boolean bSound = true;
	private boolean bVibrate = true;
	private boolean bCursor = false;
	private boolean bMulti = false;
	private boolean bTap = false;
	private boolean bCellView = false;
	private boolean bGestureView = false;
	private boolean bDebug = false;	
	private boolean bTestMode=false;
	private boolean bObjView = true;
	private boolean bProtectedByTP = true;
	private String  strGuard = "7";
	private String  strDelay = "0";

	TPFWDat mTPFWDat = new TPFWDat();

	// TPFWBin
	ArrayList<TPPoint> mPntList = new ArrayList<TPPoint>();

	// MovingAverage
	ArrayList<TPCell>	mCllList = new ArrayList<TPCell>();

	public TPXView(Context context, boolean sound, String confirm, boolean vibrate,
					 boolean cursor, String locktype, TPFWDat fwdat, boolean objview, boolean pbtp, String guard, String delay) {
		super(context);

		// The context must be a TPX, or this cast throws ClassCastException.
		mTPX = (TPX) context;

		bSound = sound;
		strRingtone = confirm;
		
		bVibrate = vibrate;
		bCursor = cursor;
		// Any other lock type keeps the default ratio of 3.
		if (locktype.equals("0")) {
			nButtonRatio = 7;
		}else if(locktype.equals("1")) {
			nButtonRatio = 5;
		}else if(locktype.equals("2")) {
			nButtonRatio = 3;
		}
		
		mTPFWDat = fwdat;
		bObjView = objview;
		bProtectedByTP =pbtp;
		strGuard = guard;
		strDelay = delay;

		mTPX.getWindowManager().getDefaultDisplay().getMetrics (mMetrics);
		
		// TouchArea update		
		fXScale = (float) nW / mMetrics.widthPixels;
		fYScale = (float) nH / mMetrics.heightPixels;

		mHolder = getHolder();
		// The surface size must be fixed before the callback is added and Graphics wraps the
		// holder. The height leaves out 38 logical pixels.
		mHolder.setFixedSize((int)(nW / fXScale), (int)((nH - 38) / fYScale));
		mHolder.addCallback(this);
		mG = new Graphics(mHolder);

		Resources r = getResources();
		mBitmap[IMGRSRC_BG_NOTICE] = BitmapFactory.decodeResource(r, R.drawable.bg_notice);
		mBitmap[IMGRSRC_PROTECTED] = BitmapFactory.decodeResource(r, R.drawable.protected_by_tp);
		mBitmap[IMGRSRC_LOGO] = BitmapFactory.decodeResource(r, R.drawable.sftc_logo_normal);
		mBitmap[IMGRSRC_LOGO_ON] = BitmapFactory.decodeResource(r, R.drawable.sftc_logo_highlight);
		if(mTPFWDat.getImage().length()==0)
		{
			mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(r, R.drawable.tpds);
			nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
			nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
		}
		else
		{
			// Load background TPDS image set by the user
			mBitmap[IMGRSRC_TPDS] = mTPX.loadUserTPDS((int)(nW / fXScale), (int)(nH / fYScale), 
					   mTPFWDat.getImage(), mTPFWDat.getOrientation());

			// If background TPDS image set by the user do not load correctly, load the default TPDS image
			if(mBitmap[IMGRSRC_TPDS] != null)
			{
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
		if(bObjView)
		{
			// strGuard must be a decimal integer, or Integer.valueOf throws NumberFormatException.
			// Values outside 0..10, such as "11", leave the lock image null.
			switch(Integer.valueOf(strGuard))
			{
				case 0:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g001);
					break;
				case 1:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g011);
					break;
				case 2:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g021);
					break;
				case 3:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g031);
					break;
				case 4:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g051);
					break;
				case 5:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g061);
					break;
				case 6:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g071);
					break;
				case 7:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g101);
					break;
				case 8:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g111);
					break;
				case 9:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g121);
					break;
				case 10:
					mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(r,R.drawable.g131);
					break;
			}
		}
		
		// Hit areas are given in logical 480x800 coordinates and converted to pixels, matching the
		// raw pixel coordinates of touch events.
		mRect[VIEW_LOGO] = new Rect((int)(339 / fXScale), (int)(686 / fYScale),
							       (int)(403 / fXScale), (int)(737 / fYScale));
		mRect[VIEW_MESSAGE] = new Rect((int)(15 / fXScale), (int)(599 / fYScale),
							       (int)(464 / fXScale), (int)(632 / fYScale));
		
		// The default-sound string selects the bundled effect through SoundPool. Any other
		// non-empty value is treated as a media path. An empty string means no sound.
		if(getResources().getString(R.string.defaultsound).equals(strRingtone)) {
			mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			nSndId = mSoundPool.load(mTPX, R.raw.effect, 1);
		} else if(!"".equals(strRingtone)) {
			// Sound
			try {
				mSound = new MediaPlayer();
				mSound.setDataSource(strRingtone);
				mSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mSound.setLooping(false);
				mSound.prepare();
				nDuration = mSound.getDuration();
			} catch(IllegalArgumentException | IllegalStateException | IOException e) {
				// A sound that can't be played is dropped, as if none were chosen.
				mSound.release();
				strRingtone = "";
			}
		}
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		mThread = new Thread(this);
		mThread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mThread = null;		
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	public void run() {
		Resources r = getResources();
		int x = 0, y = 0;

		// Setup resource coordination
		if(nImgW != (int)(nW / fXScale) || nImgH != (int)(nH / fYScale)) {
			x = ((int)(nW / fXScale)-nImgW)/2;
			y = ((int)(nH / fYScale)-nImgH)/2;
		}

		mPoint[IMGRSRC_BG_NOTICE] = new Point(x, (int)(y - 38 / fYScale)); // Notice background image
		if(bObjView && bProtectedByTP){
			mPoint[IMGRSRC_PROTECTED] = new Point((int)(70 / fXScale), (int)(703 / fYScale)); // TouchPrint logo image
		}
		mPoint[IMGRSRC_LOGO] = new Point((int)(339 / fXScale), (int)(671 / fYScale)); // Logo image
		mPoint[IMGRSRC_LOGO_ON] = new Point((int)(339 / fXScale), (int)(671 / fYScale)); // Logo on image
		mPoint[IMGRSRC_TPDS] = new Point(x, (int)(y - 38 / fYScale)); // TPDS image
		// Guard "11" has no lock image; the switch covers only 0..10. Every use of IMGRSRC_LOCK is
		// skipped under the same condition.
		if(bObjView && !strGuard.equals("11")){
			mPoint[IMGRSRC_LOCK] = new Point(0, (int)(y - 38 / fYScale)); 
		}

		// Start task
		Thread	thisThread = Thread.currentThread ();
		while(mThread == thisThread)
		{
			mG.lock(); // Prevent sharing base on sole resource

			// Background
			if(nImgW < (int)(nW/fXScale) || nImgH < (int)(nH/fYScale))
			{
				mG.setColor(Color.rgb(0, 0, 0));
				mG.fillRect(new Rect(0, 0, mPoint[IMGRSRC_TPDS].x, mPoint[IMGRSRC_TPDS].y));
			}

			switch(nState)
			{
				case STATE_CONFIRM:
				case STATE_CONFIRM_RETRY:
					mG.drawBitmap(mBitmap[IMGRSRC_TPDS], mPoint[IMGRSRC_TPDS].x, mPoint[IMGRSRC_TPDS].y);
					if(bObjView && !strGuard.equals("11")){
						mG.drawBitmap(mBitmap[IMGRSRC_LOCK], mPoint[IMGRSRC_LOCK].x, mPoint[IMGRSRC_LOCK].y);
					}
					break;
					
				case STATE_CONFIRM_FINISH:
				case STATE_CONFIRM_OK:
					mG.drawBitmap(mBitmap[IMGRSRC_TPDS], mPoint[IMGRSRC_TPDS].x, mPoint[IMGRSRC_TPDS].y);
					if(bObjView && !strGuard.equals("11")){
						mG.drawBitmap(mBitmap[IMGRSRC_LOCK], mPoint[IMGRSRC_LOCK].x, mPoint[IMGRSRC_LOCK].y);
					}
					break;
			}

			// Draw resource
			switch(nState)
			{
			case STATE_CONFIRM:
				if(bObjView && bProtectedByTP){
					mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y);
				}
				mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);										  

				switch(nView)
				{
				case VIEW_LOGO:		
					mG.drawBitmap(mBitmap[IMGRSRC_LOGO_ON], mPoint[IMGRSRC_LOGO_ON].x, mPoint[IMGRSRC_LOGO_ON].y);
					break;

				case VIEW_MESSAGE:					
					break;
				}
				break;

			case STATE_CONFIRM_KEY:
				break;

			case STATE_CONFIRM_RETRY:
				
				// The text message is drawn only when vibration is off, because with vibration on
				// the failure is signalled by vibrating.
				if(!bVibrate)
				{
					mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);							
					mG.setColor(Color.rgb(255, 255, 255));
					mG.setTextSize((int)(24 / fYScale));
					mG.drawString(r.getString(R.string.mismatch), 
								(int)(((int)(nW / fXScale)-mG.stringWidth(r.getString(R.string.mismatch)))/2+15/fXScale),
								(int)(627 / fYScale));
				}
				
				if(bObjView && bProtectedByTP){
					mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y); 
				}
				mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);

				switch(nView)
				{
				case VIEW_LOGO:
					mG.drawBitmap(mBitmap[IMGRSRC_LOGO_ON], mPoint[IMGRSRC_LOGO_ON].x, mPoint[IMGRSRC_LOGO_ON].y);
					break;

				case VIEW_MESSAGE:					
					break;
				}
				break;

			case STATE_CONFIRM_FINISH:
			case STATE_CONFIRM_OK:
				
				if(bObjView && bProtectedByTP){
					mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y);
				}
				mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);
				break;
			}

			mG.unlock(); // Remove occupying resource 

			// Key input is allowed once the first frame has been drawn.
			if(!bKeyInput) {
				bKeyInput = true;
			}

			// Change state and frame
			// The frequency is the speed of root circle
			// It would be save when comparing nOldState and nState
			while(nOldState == nState && nOldView == nView && mThread == thisThread){
				try {
					Thread.sleep(50); // Draw speed
				} catch(Exception e) {}
			}

			nOldState = nState;
			nOldView = nView;
			nOldX = nX;
			nOldY = nY;
		} // while(...
	}

	/**
	 * True once the render thread has drawn at least one frame.
	 */
	public boolean enableKeyInput() {
		return bKeyInput;
	}

	// Check for pressed Touch area
	public boolean onTouchEvent(MotionEvent event) {
	
		int	_x = (int)event.getX();
		int	_y = (int)event.getY();
		int action = event.getAction();

		if(action == MotionEvent.ACTION_DOWN) { 
			switch(nState)
			{
				case STATE_CONFIRM:
				case STATE_CONFIRM_RETRY:
	
					mPntList.add(new TPPoint(_x, _y));
					if(mRect[VIEW_LOGO].contains(_x, _y)){
						nView = VIEW_LOGO;
						bLogo = false;
						mTimerTask = new TPXTask();
						// Holding inside the logo area for one second lets TPXTask set bLogo.
						// Lifting the finger after that calls mTPX.key(); lifting earlier only
						// resets the state.
						mTimer.schedule(mTimerTask, 1000); // 1s later
					}
					else {
						nX = _x;
						nY = _y;
					}
					break;

			}

		} else if(action == MotionEvent.ACTION_MOVE) {

			switch(nState)
			{
				case STATE_CONFIRM:
				case STATE_CONFIRM_RETRY:

					mPntList.add(new TPPoint(_x, _y));
					nX = _x;
					nY = _y;

					// View transition
					if(nView!=VIEW_MAX && !mRect[nView].contains(_x, _y)){
						if(mTimerTask != null) {
							bLogo = false;
							mTimerTask.cancel();
							mTimerTask = null;
						}
						nView = VIEW_MAX;
					}
					break;

			}
		} else if(action == MotionEvent.ACTION_UP) {

			switch(nState)
			{
				case STATE_CONFIRM:
				case STATE_CONFIRM_RETRY:
					// View transition
					// When view go out of the touch area in view message, then stop confirming
					if(nView==VIEW_MAX || !(mRect[nView].contains(_x, _y))) {
						bResult = make_clllst(mCllList);
						nX = -100;
						nY = -100;
						// User password set
						bResult = confirm_clllst(mTPFWDat);
						if(!bResult) { // Check for confirmation fail
							nView = VIEW_MAX;
							bConfirm = false;
							mPntList.clear();
							mCllList.clear();
							if(bVibrate){
								mTPX.vibrate();
							}
						}
						else { // Check for confirmation success
							// User password confirmation result
							nView = VIEW_MAX; 
							bConfirm = true;
							nInput++;
							mPntList.clear();
							mCllList.clear();
							
							// Sound plays at most once per view, since bPlay is never set back to
							// true. It also plays only when the ringer is in normal mode.
							if(bPlay && mTPX.ok()) {
								if(bSound){		
									AudioManager am = (AudioManager) mTPX.getSystemService(Context.AUDIO_SERVICE);										
									switch (am.getRingerMode()) {
										case AudioManager.RINGER_MODE_NORMAL:													
											if(getResources().getString(R.string.defaultsound).equals(strRingtone)) {
												mSoundPool.play(nSndId, 1, 1, 0, 0, 1);
												bPlay = false;
											} else if(!"".equals(strRingtone)) {
												mSound.start();
												bPlay = false;
												mSoundTask = new TPFWSoundTask();
												// Pauses the media player after its full duration.
												mTimer.schedule(mSoundTask, nDuration);
											}
											break;										
									}
								}
							}
						}
					} else {
						nX = -100;
						nY = -100;
						mPntList.clear();
						mCllList.clear();
					}
	
					// Action click logo bitmap
					switch(nView)
					{
					case VIEW_LOGO:
						if(bLogo) {
							nOldMode = nMode;
							nMode = MODE_TPX;
							nState = STATE_CONFIRM;
							nView = VIEW_MAX;

							if(mTimerTask != null) {
								bLogo = false;
								mTimerTask.cancel();
								mTimerTask = null;
							}
							mTPX.key();
						}
						else {							
							nState = STATE_CONFIRM;
							nView = VIEW_MAX;
							bConfirm = false;
							bResult = false;

							if(mTimerTask != null) {
								bLogo = false;
								mTimerTask.cancel();
								mTimerTask = null;
							}

							mPntList.clear();
							mCllList.clear();
						}
						break;	    	  

					case VIEW_MAX:
						// User password confirm result
						if(bConfirm) {
							if(bObjView){
								// Swaps the lock image for the variant used once confirmation
								// succeeds. Guard values outside 0..10 keep the current image.
								switch(Integer.valueOf(strGuard))
								{
									case 0:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g002);
										break;
									case 1:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g012);
										break;
									case 2:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g022);
										break;
									case 3:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g032);
										break;
									case 4:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g052);
										break;
									case 5:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g062);
										break;
									case 6:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g072);
										break;
									case 7:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g102);
										break;
									case 8:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g112);
										break;
									case 9:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g122);
										break;
									case 10:
										mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(getResources(), R.drawable.g132);
										break;
								}
							}
							
							nState = STATE_CONFIRM_OK;
							nView = VIEW_MAX; // 2				
							bConfirm = true;
							bResult = false;

							if(mTimerTask != null) {
								bLogo = false;
								mTimerTask.cancel();
								mTimerTask = null;
							}

							mPntList.clear();
							mCllList.clear();
							
							// When a custom sound was played and it lasts longer than the delay
							// plus 100 ms, the next step waits for the sound to end. Otherwise it
							// waits for delay + 100 ms. strDelay must parse as an int.
							if(!bPlay && !"".equals(strRingtone) && nDuration > Integer.parseInt(strDelay)+100) {
								if(bObjView && !strGuard.equals("11")){
									// TPXTask runs while nState is STATE_CONFIRM_OK, so it calls
									// mTPX.unlock() once the wait is over.
									mTimer.schedule(new TPXTask(), nDuration);
								} else {
									// With no lock image shown, nothing needs to animate, so unlock()
									// is called right away.
									mTPX.unlock();
								}
							} else {
								if(bObjView && !strGuard.equals("11")){
									mTimer.schedule(new TPXTask(), Integer.parseInt(strDelay)+100);
								} else {
									mTPX.unlock();

								}
							}
						} else {
							// A failed pattern resets nInput and moves to the retry state, which
							// redraws the mismatch feedback.
							nState = STATE_CONFIRM_RETRY;					
							nView = VIEW_MAX;
							bResult = false;
							nInput = 0;
							if(mTimerTask != null) {
								bLogo = false;
								mTimerTask.cancel();
								mTimerTask = null;
							}
							mPntList.clear();
							mCllList.clear();
							mTPX.wrong();
						}
						break;

	
					}
					break;

			}

		}

		return true;
	}

	/**
	 * Releases the player chosen by the same test as in the constructor. The lock bitmap is
	 * recycled only when it was loaded.
	 */
	public void finish() {		
		if(mSoundTask != null) {
			mSoundTask.cancel();
			mSoundTask = null;
		}
		mTimer.cancel();

		// Release and finalizing
		if(getResources().getString(R.string.defaultsound).equals(strRingtone)) {
			mSoundPool.stop(nSndId);
			mSoundPool.release();
		} else if(!"".equals(strRingtone)) {
			mSound.stop();
			mSound.release();
		}
		mBitmap[IMGRSRC_BG_NOTICE].recycle();
		mBitmap[IMGRSRC_PROTECTED].recycle();
		mBitmap[IMGRSRC_LOGO].recycle();
		mBitmap[IMGRSRC_LOGO_ON].recycle();
		mBitmap[IMGRSRC_TPDS].recycle();
		if(bObjView && !strGuard.equals("11")){
			mBitmap[IMGRSRC_LOCK].recycle();
		}
	}

	// Convert point list into cell list
	private boolean make_clllst(ArrayList<TPCell> clllist) {

		int sx=0, sy=0;		// Start x/y of 1 cell
		int ex=0, ey=0;		// End x/y of 1 cell
		int col=0, row=0;	// Col/Row of 1 cell
		int colcnt = 0;
		int rc_sx = (int)(nW/fXScale)-1, rc_sy = (int)(nH/fYScale)-1, 
			rc_ex = 0, rc_ey = 0;
		// For lock type "2": 3*12 = 36, so the stroke must span more than 36 px in x or y.
		int btn_w = nButtonRatio*nCellSize;
		TPCell prev = null;

		// Number of columns, rounded up: width 720 / 12 = 60; width 721 gives 61.
		colcnt = (int)(nW/fXScale)/nCellSize+(((int)(nW/fXScale)%nCellSize!=0)?1:0);

		if(!mPntList.isEmpty()) {
			// Trace the entries input by the user
			for(int i=0; i<mPntList.size(); i++) {

				// Calculate the col/row for extracting the coordinates corresponding to the center value of current cell by using the coordinates entered by the user
				col = (int)(mPntList.get(i).getX()/nCellSize);
				row = (int)(mPntList.get(i).getY()/nCellSize);

				// Set the coordinates of the current cell
				sx = col*nCellSize;
				sy = row*nCellSize;
				ex = sx+nCellSize-1;
				ey = sy+nCellSize-1;

				// The first point only creates a cell. It never creates a missed cell, because
				// there is no previous cell to compare with.
				if(clllist.isEmpty()) {
					// Set the first cell information to list
					prev = new TPCell(false, col, row, sx, sy, ex, ey);
					clllist.add(prev);
				} else {
					// Cells are numbered row by row, so the eight neighbours are ±1, ±colcnt and
					// ±colcnt±1.
					int ncurrcellnum = row*colcnt+col; // Current cell number
					int nprevcellnum = prev.getRow()*colcnt+prev.getCol(); // Previous cell number

					// Check if the current cell is adjacent to the previous cell
					// If the current cell is not adjacent to the previous cell, missed cell exists between two cells

					if (nprevcellnum != ncurrcellnum)
					{
						if(nprevcellnum != ncurrcellnum-colcnt && nprevcellnum != ncurrcellnum-colcnt-1 &&
							nprevcellnum != ncurrcellnum-colcnt+1 && nprevcellnum != ncurrcellnum-1 &&
							nprevcellnum != ncurrcellnum+1 && nprevcellnum != ncurrcellnum+colcnt &&
							nprevcellnum != ncurrcellnum+colcnt-1 && nprevcellnum != ncurrcellnum+colcnt+1)
						{ // Missed cell
							// If the previous and current cell is not continuous, the additional missed cell information is saved.
							
							// Set the missed cell information according to moving vector
							if((col == prev.getCol() && row < prev.getRow()) || 
							   (col < prev.getCol() && row == prev.getRow())){
								ex = prev.getEx();
								ey = prev.getEy();
							}
							else if((col == prev.getCol() && row > prev.getRow()) || 
									(col > prev.getCol() && row == prev.getRow())){
								sx = prev.getSx();
								sy = prev.getSy();
							}
							else if(col < prev.getCol() && row < prev.getRow()){
								ex = prev.getEx();
								ey = prev.getSy();
							}
							else if(col > prev.getCol() && row < prev.getRow()){
								sx = prev.getSx();
								ey = prev.getEy();
							}
							else if(col > prev.getCol() && row > prev.getRow()){
								sx = prev.getSx();
								sy = prev.getEy();
							}
							else if(col < prev.getCol() && row > prev.getRow()){
								sy = prev.getSy();
								ex = prev.getEx();
							}							

							// Add missed cell information to list according to moving vector
							clllist.add(new TPCell(true, -1, -1, sx, sy, ex, ey)); 

							// Save the information of current cell to list
							prev = new TPCell(false, col, row, sx, sy, ex, ey);
							clllist.add(prev);
						} else {
							// If the previous and current cell is continuous, the continuous cells information is saved.
							
							// Save current cell information to list
							prev = new TPCell(false, col, row, sx, sy, ex, ey);
							clllist.add(prev);
						}
					}
				}

				if(rc_sx > sx) {
					rc_sx = sx;
				}
				if(rc_sy > sy) {
					rc_sy = sy;
				}
				if(rc_ex < ex) {
					rc_ex = ex;
				}
				if(rc_ey < ey) {
					rc_ey = ey;
				}
			}
		
			return ((rc_ex-rc_sx) > btn_w || (rc_ey-rc_sy) > btn_w);
		}
		else{
			return false;
		}	
	}

	// Compare the standard list with the list that the user typed
	private boolean confirm_clllst(TPFWDat dat) {
		
		if(dat.isEmpty() || mCllList.isEmpty()) // If there is not info on cell list, return false.(irregular case)
		{
			return false;
		}

		int dstidx = 0, srcidx = 0;		
		boolean match_skp = false;

		int mismatch_cnt = 0;
		int match_cnt = 0;
		int match_cnt_missed_cell = 0;
		int break_cnt = 0;
		int match_margin = 0;
		int w;

		TPCell dstcll = mCllList.get(dstidx);
		TPCell srccll = dat.get(srcidx);
		// This is half a button width. With ratio 3 and cell size 12, w = 18, so inset(-w, -w)
		// grows a box by 18 px on each side.
		w = nButtonRatio*nCellSize/2;

		Rect rcdst = new Rect();
		Rect rcsrc = new Rect();
		Rect rect;

		if(!dat.getTap()){ // Drawing mode
			// The margin is the template size times (100 - nSensitivity) percent, rounded up. For
			// 40 cells at 80: 40*20 = 800, so 8. For 41 cells: 820, so 9. In tap mode it stays 0.
			match_margin = dat.size()*(100-nSensitivity);
			match_margin = match_margin/100+(((match_margin%100)>0)?1:0);
		}

		// Both indices only move forward, and each stops at its list's last element. The loop ends
		// when both are there.
		while(dstidx+1 < mCllList.size() || srcidx+1 < dat.size()){
			// break_cnt counts consecutive failed comparisons. It resets to 0 on every match.
			break_cnt = 0;
			while(break_cnt <= match_margin && (dstidx+1 < mCllList.size() || srcidx+1 < dat.size())){
				// These unions grow the bounding boxes of every cell visited on each side. The
				// final size check compares the two boxes.
				rcdst.union(dstcll.getSx(), dstcll.getSy(), dstcll.getEx(), dstcll.getEy());
				rcsrc.union(srccll.getSx(), srccll.getSy(), srccll.getEx(), srccll.getEy());

				if((dstcll.getMissed() && srccll.getMissed()) ||
					(dstcll.getMissed() && !srccll.getMissed())){
					rect = new Rect(dstcll.getSx(), dstcll.getSy(), dstcll.getEx(), dstcll.getEy());
					rect.inset(-w, -w); 

					if(rect.intersect(srccll.getSx(), srccll.getSy(), srccll.getEx(), srccll.getEy())){
						// match_skp is set when the template is already at its last cell and only
						// the user index moves. The next match is then not counted again, so
						// trailing user cells on the last template cell do not inflate match_cnt.
						if(!match_skp)
							match_cnt++;
						if(!match_skp)
							match_cnt_missed_cell++;
						match_skp = false;
						break_cnt = 0;

						if(srcidx+1 < dat.size()){
							srccll = dat.get(++srcidx);
						}
						else if(dstidx+1 < mCllList.size()){
							match_skp = true;
							dstcll = mCllList.get(++dstidx);
						}
					}
					else{
						break_cnt++;
						if(dstidx+1 < mCllList.size()){
							dstcll = mCllList.get(++dstidx);
						}
					}

					continue;
				}
				else if(!dstcll.getMissed() && srccll.getMissed()){
					rect = new Rect(srccll.getSx(), srccll.getSy(), srccll.getEx(), srccll.getEy());
					rect.inset(-w, -w);

					if(rect.intersect(dstcll.getSx(), dstcll.getSy(), dstcll.getEx(), dstcll.getEy())){
						if(!match_skp)
							match_cnt++;
						match_skp = true;
						break_cnt = 0;
					}

					if(srcidx+1 < dat.size()){
						srccll = dat.get(++srcidx);
						// Android's Rect.intersect shrinks the rect in place when it returns true,
						// so the rect is reset from the next template cell before it is tested
						// again.
						rect.set(srccll.getSx(), srccll.getSy(), srccll.getEx(), srccll.getEy());
						rect.inset(-w, -w);

						if(rect.intersect(dstcll.getSx(), dstcll.getSy(), dstcll.getEx(), dstcll.getEy())){
							match_cnt++;	
							match_skp = false;	
							break_cnt = 0;
							if(srcidx+1 < dat.size()){
								srccll = dat.get(++srcidx);
							}
							else if(dstidx+1 < mCllList.size()){
								match_skp = true;
								dstcll = mCllList.get(++dstidx);
							}
						}
						else{
							break_cnt++;
							if(dstidx+1 < mCllList.size()){
								dstcll = mCllList.get(++dstidx);
							}
						}
					}
					else{
						break_cnt++;
						if(dstidx+1 < mCllList.size()){
							dstcll = mCllList.get(++dstidx);
						}
					}
					continue;
				}

				if(dstcll.getCol() == srccll.getCol() && dstcll.getRow() == srccll.getRow()) {
					if(!match_skp)
						match_cnt++;
						
					match_skp = false;
					break_cnt = 0;					

					if(srcidx+1 < dat.size()){
						srccll = dat.get(++srcidx); // Check the next entry from the input list
					}	
					else if(dstidx+1 < mCllList.size()){
						match_skp = true;
						dstcll = mCllList.get(++dstidx); // Check the missed cell from the input list
					}
				}
				else {
					rect = new Rect(dstcll.getSx(), dstcll.getSy(), dstcll.getEx(), dstcll.getEy());
					rect.inset(-w, -w);

					if(rect.intersect(srccll.getSx(), srccll.getSy(), srccll.getEx(), srccll.getEy())) {
						if(!match_skp)
							match_cnt++;

						match_skp = false;
						break_cnt = 0;
						if(srcidx+1 < dat.size()){
							srccll = dat.get(++srcidx); // Input all cells fit gold cell
						}
						else if(dstidx+1 < mCllList.size()){
							match_skp = true;
							dstcll = mCllList.get(++dstidx); // Check the missed cell from the input list
						}
					} 
					else{
						break_cnt++;
						if(dstidx+1 < mCllList.size()){
							dstcll = mCllList.get(++dstidx);
					}
					}
				}
			}

			// More than match_margin failures in a row counts as one mismatch. The check fails at
			// once if nothing has matched yet, if mismatches exceed the margin, or if the template
			// is already used up.
			if(break_cnt > match_margin){
				mismatch_cnt++;
				if(match_cnt == 0 || mismatch_cnt > match_margin || srcidx+1 >= dat.size()){ 
					return false;
				}	
			}

			if(dstidx+1 >= mCllList.size() && srcidx+1 >= dat.size()){ // If every entry is checked, then break
				break;
			}						
		}
		
		// Example with 40 template cells and margin 8: the user list must have 24 to 56 cells and
		// match_cnt must be 32 to 48. Not every match may come from missed cells. Box width and
		// height may each differ by at most 8*18 = 144 px.
		return (mCllList.size() < dat.size()-match_margin*2 || 
		        mCllList.size() > dat.size()+match_margin*2 || 
		        match_cnt < dat.size()-match_margin || 
		        match_cnt > dat.size()+match_margin || 
		        match_cnt==match_cnt_missed_cell)?false:
				(Math.abs(rcdst.width()-rcsrc.width()) <= match_margin*w && 
				Math.abs(rcdst.height()-rcsrc.height()) <= match_margin*w);
	}	

	private class TPFWSoundTask extends TimerTask {
		public void run() {
			// A little time to over for sound to be complete
			mSound.pause();			
		}
	};

	/**
	 * Timer callback: during confirmation it either marks a completed logo hold or resets the
	 * view. In the OK and finish states it hands over to mTPX.unlock().
	 */
	private class TPXTask extends TimerTask {
		public void run() {	
			switch(nState)
			{
			case STATE_CONFIRM:
			case STATE_CONFIRM_RETRY:
				switch(nView)
				{
				case VIEW_LOGO:
					bLogo = true;
					break;

				case VIEW_MAX:
					nState = STATE_CONFIRM;
					nView = VIEW_MAX;
					break;
				}
				break;

			case STATE_CONFIRM_OK:
				mTPX.unlock();
				break;

			case STATE_CONFIRM_FINISH:
				mTPX.unlock();
				break;

			}
		}
	}

}
