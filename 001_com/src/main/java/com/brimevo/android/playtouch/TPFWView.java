package com.brimevo.android.playtouch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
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

public class TPFWView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * nMode decides what Save, Home and Cancel do at the end of a pattern flow. MODE_TPFW is the
     * plain flow from the start screen, MODE_TPFWIMG follows a background picked through
     * changeImage and also saves that image, and MODE_TPFWENV follows a settings reset from
     * updateView.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_TPFW = 1;
    private static final int MODE_TPFWIMG = 2;
    private static final int MODE_TPFWENV = 3;
    private static final int MODE_TPX = 4;
    private static final int MODE_TPXKEY = 5;
    private static final int MODE_TPXENV = 6;

    /**
     * Screens of the state machine, kept in nState. The *_MSG states put a notice over the
     * background; most of them offer Cancel and OK, while the mismatch and save notices have no
     * buttons and are left by a TPFWTask one second later.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_IMAGE = 1;
    private static final int STATE_IMAGE_LOAD_ERROR_MSG = 2;
    private static final int STATE_IMAGE_LOAD_OK_MSG = 3;
    private static final int STATE_PASSWORD_NEW = 4;
    private static final int STATE_PASSWORD_NEW_MSG = 5;
    private static final int STATE_PASSWORD_NEW_HOME_MSG = 6;
    private static final int STATE_PASSWORD_CONFIRM = 7;
    private static final int STATE_PASSWORD_CONFIRM_HOME_MSG = 8;
    private static final int STATE_PASSWORD_CONFIRM_MISMATCH_MSG = 9;
    private static final int STATE_PASSWORD_CONFIRM_SAVE_MSG = 10;
    private static final int STATE_TRAIN = 11;
    private static final int STATE_TRAIN_RETRY = 12;
    private static final int STATE_TRAIN_MSG = 13;
    private static final int STATE_TRAIN_BACK_MSG = 14;
    private static final int STATE_TRAIN_RETRY_BACK_MSG = 15;
    private static final int STATE_RESET_OK_MSG = 16;

    /**
     * Indices into mBitmap and mPoint, with IMGRSRC_MAX sizing both arrays. An _ON image is drawn
     * over its plain button while that button is pressed, and an _UN image replaces the button
     * while it cannot act yet.
     */
    private static final int IMGRSRC_BACK = 0;
    private static final int IMGRSRC_BACK_KR = 1;
    private static final int IMGRSRC_BACK_KR_ON = 2;
    private static final int IMGRSRC_BACK_ON = 3;
    private static final int IMGRSRC_BACK_UN = 4;
    private static final int IMGRSRC_BG_NOTICE = 5;
    private static final int IMGRSRC_CANCEL = 6;
    private static final int IMGRSRC_CANCEL_ON = 7;
    private static final int IMGRSRC_HOME = 8;
    private static final int IMGRSRC_HOME_ON = 9;
    private static final int IMGRSRC_IMG = 10;
    private static final int IMGRSRC_IMG_ON = 11;
    private static final int IMGRSRC_KEY = 12;
    private static final int IMGRSRC_KEY_ON = 13;
    private static final int IMGRSRC_OK = 14;
    private static final int IMGRSRC_OK_ON = 15;
    private static final int IMGRSRC_OUTDOOR = 16;
    private static final int IMGRSRC_OUTDOOR_ON = 17;
    private static final int IMGRSRC_PRE = 18;
    private static final int IMGRSRC_PRE_ON = 19;
    private static final int IMGRSRC_PRE_UN = 20;
    private static final int IMGRSRC_SAVE = 21;
    private static final int IMGRSRC_SAVE_ON = 22;
    private static final int IMGRSRC_SAVE_UN = 23;
    private static final int IMGRSRC_SYSTEM = 24;
    private static final int IMGRSRC_SYSTEM_ON = 25;
    private static final int IMGRSRC_TOUCH = 26;
    private static final int IMGRSRC_TOUCH_ON = 27;
    private static final int IMGRSRC_TPDS = 28;
    private static final int IMGRSRC_FINALOUT = 29;
    private static final int IMGRSRC_FINALOUT_ON = 30;
    private static final int IMGRSRC_LOCK = 31;
    private static final int IMGRSRC_PROTECTED = 32;
    private static final int IMGRSRC_LOGO = 33;
    private static final int IMGRSRC_MAX = 34;

    /**
     * Button ids kept in nView and used to index mRect; VIEW_MAX sizes mRect and also means that
     * no button is pressed. Several ids share one rectangle (EXIT and BACK; PASSWORD and HOME;
     * SETTING, KEY and NEXT; SAVE and OK), so the current state decides which id a touch there
     * selects.
     */
    private static final int VIEW_EXIT = 0;
    private static final int VIEW_IMAGE = 1;
    private static final int VIEW_PASSWORD = 2;
    private static final int VIEW_TRAIN = 3;
    private static final int VIEW_SETTING = 4;
    private static final int VIEW_KEY = 5;
    private static final int VIEW_BACK = 6;
    private static final int VIEW_HOME = 7;
    private static final int VIEW_NEXT = 8;
    private static final int VIEW_SAVE = 9;
    private static final int VIEW_CANCEL = 10;
    private static final int VIEW_OK = 11;
    private static final int VIEW_MESSAGE = 12;
    private static final int VIEW_FINALOUT = 13;
    private static final int VIEW_MAX = 14;

    /**
     * Host activity, taken by casting the constructor's context. The view reads display metrics
     * from it and calls it for exit, gallery, setting, vibrate, toasts and background loading and
     * saving.
     */
    TPFW mTPFW;
    private SurfaceHolder mHolder;
    /**
     * Drawing wrapper over the holder; run brackets every frame with lock and unlock.
     */
    private Graphics mG;
    /**
     * The drawing thread. run loops only while this field still refers to its own thread, so
     * clearing or replacing it ends the loop; volatile so the drawing thread sees the UI thread's
     * write.
     */
    private volatile Thread mThread;
    private int nMode;
    /**
     * nOldMode holds the mode to return to when a flow is left through a Home notice's OK or
     * through the settings-only updateView.
     */
    private int nOldMode;

    /**
     * mBitmap holds the decoded images, mRect the button hit areas in surface pixels, and mPoint
     * the place each image is drawn; all three come from a 480 x 800 design layout.
     */
    private Bitmap mBitmap[];
    private Rect mRect[];
    private DisplayMetrics mMetrics;
    /**
     * Design size divided by display size, so a design coordinate c lands at c / scale surface
     * pixels. Example: on a 1080-pixel-wide display fXScale is 480 / 1080, about 0.444, so design
     * x 378 becomes about 850.
     */
    private float fXScale;
    private float fYScale;
    private Point mPoint[];
    /**
     * Design width and height of the layout; nH less 38 is the height actually given to the
     * surface.
     */
    private int nW;
    private int nH;
    /**
     * Size of the bitmap now in mBitmap[IMGRSRC_TPDS]; compared with the surface size to decide
     * whether the background is centered and whether black margins are painted.
     */
    private int nImgW;
    private int nImgH;
    /**
     * Last touch point shown by the cursor overlay, in surface pixels; -100 parks it off screen
     * between strokes. nOldX and nOldY hold the values of the last drawn frame, which run compares
     * to decide whether to redraw.
     */
    private int nX;
    private int nOldX;
    private int nY;
    private int nOldY;
    /**
     * bFinalOut is flipped by the final-out button and adds the lock overlay, badge and logo to
     * the drawing screens. bKeyInput becomes true once the drawing loop finishes a frame.
     */
    private boolean bFinalOut;
    private boolean bKeyInput;

    /**
     * mSoundPool and nSndId are used when strRingtone equals the defaultsound string; mSound is
     * used for any other non-empty value.
     */
    SoundPool mSoundPool;
    int nSndId;
    private MediaPlayer mSound;
    /**
     * bPlay arms one confirmation sound. It is set on entering confirmation or training, cleared
     * as soon as the SoundPool clip plays, and set again by TPFWTask after a training result.
     */
    boolean bPlay;
    /**
     * Holds the defaultsound resource string, which plays the bundled effect, an empty string for
     * no sound, or a path handed to MediaPlayer.setDataSource.
     */
    private String strRingtone;
    /**
     * The pending pause for the MediaPlayer clip, kept so updateView and finish can cancel it
     * before they release the player.
     */
    private TPFWSoundTask mSoundTask;
    private Timer mTimer = new Timer();	// runs every task of this view; finish() cancels it

    /**
     * Written by onTouchEvent and by TPFWTask on the timer thread and read by the drawing thread,
     * hence volatile. nOldState and nOldView are the values last drawn.
     */
    private volatile int nState;
    private int nOldState;
    private volatile int nView;
    private int nOldView;

    /**
     * bPassword: a first pattern has been accepted. bConfirm: the confirm stroke matched it, or a
     * stored pattern existed at construction. bTrain: the last training stroke matched. bResult:
     * the last scoring result.
     */
    private boolean bPassword;
    private boolean bConfirm;
    private boolean bTrain;
    private boolean bResult;
    /**
     * Number of strokes accepted on the current screen; with bMulti false, a second stroke after
     * an accepted one is rejected.
     */
    private int nInput;

    /**
     * Path and rotation of a picked background, held from changeImage until Save stores them in
     * MODE_TPFWIMG or a Home or Cancel action drops them.
     */
    private String strImage;
    private int nOrientation;

    /**
     * Percentage that sets the matching tolerance in confirm_clllst: a stroke may miss (100 -
     * nSensitivity) percent of the stored cells, rounded up.
     */
    private int nSensitivity;
    /**
     * Side of one grid cell in surface pixels; strokes are reduced to the cells they pass through.
     */
    private int nCellSize;
    /**
     * Size in cells of the smallest stroke extent accepted by make_clllst, and twice the proximity
     * margin used in confirm_clllst.
     */
    private int nButtonRatio;
    /**
     * Half of this ratio times nCellSize is how far the cursor box reaches past the touched cell.
     */
    private int nCursorRatio;
    boolean bSound;
    boolean bVibrate;
    boolean bCursor;
    /**
     * bMulti allows more strokes after one has been accepted; bTap lets a stroke smaller than
     * nButtonRatio cells be accepted.
     */
    boolean bMulti;
    boolean bTap;
    boolean bCellView;
    boolean bGestureView;
    boolean bDebug;
    boolean bTestMode;
    /**
     * Parsed as an integer in the constructor to pick the lock overlay; the string "11" skips that
     * overlay wherever it is positioned, drawn or recycled.
     */
    private String strGuard;

    /**
     * mTPFWDat is the stored pattern passed in by the host; mPntList holds the raw points of the
     * current stroke, mCllList the cells built from them, and mTEMPDat the first pattern, held
     * until the confirm stroke matches and Save copies it.
     */
    TPFWDat mTPFWDat;
    ArrayList<TPPoint> mPntList;
    ArrayList<TPCell> mCllList;
    TPFWDat mTEMPDat;

    /**
     * Takes the settings from the host: sound switch, ringtone choice, vibrate, cursor, a lock
     * type string turned into nButtonRatio, the stored pattern and the guard id. It then fixes the
     * surface size, decodes the bitmaps, builds the button rectangles and prepares the sound. A
     * non-empty stored pattern starts with bPassword and bConfirm set, so Password leads to the
     * replace notice and Training is open at once.
     */
    @SuppressWarnings("deprecation")
    public TPFWView(Context context, boolean sound, String confirm, boolean vibrate, boolean cursor, String locktype, TPFWDat dat, String guard) {
        super(context);
        // The context has to be a TPFW; any other context makes this cast throw
        // ClassCastException.
        mTPFW = (TPFW)context;

        nMode = MODE_TPFW;
        nOldMode = nMode;

        mBitmap = new Bitmap[IMGRSRC_MAX];
        mRect = new Rect[VIEW_MAX];
        mMetrics = new DisplayMetrics();
        fXScale = 1.0f;
        fYScale = 1.0f;
        mPoint = new Point[IMGRSRC_MAX];
        nW = 480;
        nH = 800;
        nImgW = 0;
        nImgH = 0;
        nX = -100;
        nOldX = nX;
        nY = -100;
        nOldY = nY;
        bFinalOut = false;
        bKeyInput = false;

        bPlay = false;
        strRingtone = "";
        mSoundTask = null;

        nState = STATE_NONE;
        nOldState = nState;
        nView = VIEW_MAX;
        nOldView = nView;

        bPassword = false;
        bConfirm = false;
        bTrain = false;
        bResult = false;
        nInput = 0;

        strImage = "";
        nOrientation = 0;

        // These defaults stand for the fields that no argument sets. Sound, ringtone, vibrate,
        // cursor, button ratio, pattern and guard are overwritten from the arguments below.
        nSensitivity = 80;
        nCellSize = 12;
        nButtonRatio = 3;
        nCursorRatio = 5;
        bSound = true;
        bVibrate = true;
        bCursor = false;
        bMulti = false;
        bTap = false;
        bCellView = false;
        bGestureView = false;
        bDebug = false;
        bTestMode = false;
        strGuard = "7";

        mTPFWDat = new TPFWDat();
        mPntList = new ArrayList<TPPoint>();
        mCllList = new ArrayList<TPCell>();
        mTEMPDat = new TPFWDat();

        bSound = sound;
        strRingtone = confirm;
        bVibrate = vibrate;
        bCursor = cursor;
        // Lock type "0" gives 7 cells, "1" gives 5 and "2" gives 3; any other string keeps the
        // default 3. Example: with nCellSize 12, type "0" means a stroke must span more than 84
        // pixels to be accepted.
        if (locktype.equals("0")) {
            nButtonRatio = 7;
        } else if (locktype.equals("1")) {
            nButtonRatio = 5;
        } else if (locktype.equals("2")) {
            nButtonRatio = 3;
        }
        // Replaces the empty TPFWDat made above; dat must not be null, because isEmpty is called
        // on it next.
        mTPFWDat = dat;
        strGuard = guard;
        if (!mTPFWDat.isEmpty()) {
            bPassword = true;
            bConfirm = true;
        }

        // Display metrics give the real pixel size, and the two scales map design coordinates onto
        // it. Example: a 1080 x 1920 display gives fXScale about 0.444 and fYScale about 0.417.
        mTPFW.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        fXScale = nW / (float)mMetrics.widthPixels;
        fYScale = nH / (float)mMetrics.heightPixels;
        mHolder = getHolder();
        // The surface takes the full display width and a height of 762 design pixels, which is 800
        // less 38. Example: on a 1920-pixel-tall display that is 762 / 0.417, about 1828 pixels.
        mHolder.setFixedSize((int)(nW / fXScale), (int)((nH - 38) / fYScale));
        mHolder.addCallback(this);
        mG = new Graphics(mHolder);

        Resources rsc = getResources();
        mBitmap[IMGRSRC_BACK] = BitmapFactory.decodeResource(rsc, R.drawable.back);
        mBitmap[IMGRSRC_BACK_KR] = BitmapFactory.decodeResource(rsc, R.drawable.back_kr);
        mBitmap[IMGRSRC_BACK_KR_ON] = BitmapFactory.decodeResource(rsc, R.drawable.back_kr_on);
        mBitmap[IMGRSRC_BACK_ON] = BitmapFactory.decodeResource(rsc, R.drawable.back_on);
        mBitmap[IMGRSRC_BACK_UN] = BitmapFactory.decodeResource(rsc, R.drawable.back_un);
        mBitmap[IMGRSRC_BG_NOTICE] = BitmapFactory.decodeResource(rsc, R.drawable.bg_notice);
        mBitmap[IMGRSRC_CANCEL] = BitmapFactory.decodeResource(rsc, R.drawable.cancel);
        mBitmap[IMGRSRC_CANCEL_ON] = BitmapFactory.decodeResource(rsc, R.drawable.cancel_on);
        mBitmap[IMGRSRC_HOME] = BitmapFactory.decodeResource(rsc, R.drawable.home);
        mBitmap[IMGRSRC_HOME_ON] = BitmapFactory.decodeResource(rsc, R.drawable.home_on);
        mBitmap[IMGRSRC_IMG] = BitmapFactory.decodeResource(rsc, R.drawable.img);
        mBitmap[IMGRSRC_IMG_ON] = BitmapFactory.decodeResource(rsc, R.drawable.img_on);
        mBitmap[IMGRSRC_KEY] = BitmapFactory.decodeResource(rsc, R.drawable.key);
        mBitmap[IMGRSRC_KEY_ON] = BitmapFactory.decodeResource(rsc, R.drawable.key_on);
        mBitmap[IMGRSRC_OK] = BitmapFactory.decodeResource(rsc, R.drawable.ok);
        mBitmap[IMGRSRC_OK_ON] = BitmapFactory.decodeResource(rsc, R.drawable.ok_on);
        mBitmap[IMGRSRC_OUTDOOR] = BitmapFactory.decodeResource(rsc, R.drawable.outdoor);
        mBitmap[IMGRSRC_OUTDOOR_ON] = BitmapFactory.decodeResource(rsc, R.drawable.outdoor_on);
        mBitmap[IMGRSRC_PRE] = BitmapFactory.decodeResource(rsc, R.drawable.pre);
        mBitmap[IMGRSRC_PRE_ON] = BitmapFactory.decodeResource(rsc, R.drawable.pre_on);
        mBitmap[IMGRSRC_PRE_UN] = BitmapFactory.decodeResource(rsc, R.drawable.pre_un);
        mBitmap[IMGRSRC_SAVE] = BitmapFactory.decodeResource(rsc, R.drawable.save);
        mBitmap[IMGRSRC_SAVE_ON] = BitmapFactory.decodeResource(rsc, R.drawable.save_on);
        mBitmap[IMGRSRC_SAVE_UN] = BitmapFactory.decodeResource(rsc, R.drawable.save_un);
        mBitmap[IMGRSRC_SYSTEM] = BitmapFactory.decodeResource(rsc, R.drawable.system);
        mBitmap[IMGRSRC_SYSTEM_ON] = BitmapFactory.decodeResource(rsc, R.drawable.system_on);
        mBitmap[IMGRSRC_TOUCH] = BitmapFactory.decodeResource(rsc, R.drawable.touch);
        mBitmap[IMGRSRC_TOUCH_ON] = BitmapFactory.decodeResource(rsc, R.drawable.touch_on);
        // Without a stored image the bundled picture is used. Otherwise the host loads the saved
        // image at full display size, and a null result falls back to the bundled picture, so
        // mBitmap[IMGRSRC_TPDS] is set on every path.
        if (mTPFWDat.getImage().length() == 0) {
            mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(rsc, R.drawable.tpds);
            nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
            nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
        } else {
            mBitmap[IMGRSRC_TPDS] = mTPFW.loadUserTPDS((int)(nW / fXScale), (int)(nH / fYScale), mTPFWDat.getImage(), mTPFWDat.getOrientation());
            if (mBitmap[IMGRSRC_TPDS] != null) {
                nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
            } else {
                mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(rsc, R.drawable.tpds);
                nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
            }
        }
        mBitmap[IMGRSRC_FINALOUT] = BitmapFactory.decodeResource(rsc, R.drawable.final_out);
        mBitmap[IMGRSRC_FINALOUT_ON] = BitmapFactory.decodeResource(rsc, R.drawable.final_out_on);
        // Integer.valueOf throws NumberFormatException for a non-numeric guard. The numbers 0 to
        // 10 pick one of the lock drawables; any other number leaves IMGRSRC_LOCK unset.
        switch (Integer.valueOf(strGuard)) {
        case 0:	// 001
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g001);
            break;
        case 1: // 011
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g011);
            break;
        case 2:	// 021
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g021);
            break;
        case 3: // 031
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g031);
            break;
        case 4:	// 051
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g051);
            break;
        case 5: // 061
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g061);
            break;
        case 6:	// 071
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g071);
            break;
        case 7: // 101
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g101);
            break;
        case 8:	// 111
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g111);
            break;
        case 9: // 121
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g121);
            break;
        case 10:	// 131
            mBitmap[IMGRSRC_LOCK] = BitmapFactory.decodeResource(rsc, R.drawable.g131);
            break;
        }
        mBitmap[IMGRSRC_PROTECTED] = BitmapFactory.decodeResource(rsc, R.drawable.protected_by_tp);
        mBitmap[IMGRSRC_LOGO] = BitmapFactory.decodeResource(rsc, R.drawable.sftc_logo_normal);

        // Hit rectangles in surface pixels, built from design coordinates with the same divisions
        // as the draw positions in run. Example: on a 1080-pixel-wide display, the exit button's x
        // range of 22 to 101 becomes about 49 to 227.
        mRect[VIEW_EXIT] = new Rect((int)(22 / fXScale), (int)(660 / fYScale), (int)(101 / fXScale), (int)(739 / fYScale));
        mRect[VIEW_IMAGE] = new Rect((int)(111 / fXScale), (int)(660 / fYScale), (int)(190 / fXScale), (int)(739 / fYScale));
        mRect[VIEW_PASSWORD] = new Rect((int)(200 / fXScale), (int)(660 / fYScale), (int)(279 / fXScale), (int)(739 / fYScale));
        mRect[VIEW_TRAIN] = new Rect((int)(289 / fXScale), (int)(660 / fYScale), (int)(368 / fXScale), (int)(739 / fYScale));
        mRect[VIEW_SETTING] = new Rect((int)(378 / fXScale), (int)(660 / fYScale), (int)(457 / fXScale), (int)(739 / fYScale));
        mRect[VIEW_KEY] = new Rect((int)(378 / fXScale), (int)(660 / fYScale), (int)(457 / fXScale), (int)(739 / fYScale));
        mRect[VIEW_BACK] = new Rect((int)(22 / fXScale), (int)(660 / fYScale), (int)(101 / fXScale), (int)(739 / fYScale));
        mRect[VIEW_HOME] = new Rect((int)(200 / fXScale), (int)(660 / fYScale), (int)(279 / fXScale), (int)(739 / fYScale));
        mRect[VIEW_NEXT] = new Rect((int)(378 / fXScale), (int)(660 / fYScale), (int)(457 / fXScale), (int)(739 / fYScale));
        mRect[VIEW_SAVE] = new Rect((int)(363 / fXScale), (int)(671 / fYScale), (int)(455 / fXScale), (int)(733 / fYScale));
        mRect[VIEW_CANCEL] = new Rect((int)(23 / fXScale), (int)(671 / fYScale), (int)(115 / fXScale), (int)(733 / fYScale));
        mRect[VIEW_OK] = new Rect((int)(363 / fXScale), (int)(671 / fYScale), (int)(455 / fXScale), (int)(733 / fYScale));
        mRect[VIEW_MESSAGE] = new Rect((int)(15 / fXScale), (int)(599 / fYScale), (int)(464 / fXScale), (int)(632 / fYScale));
        mRect[VIEW_FINALOUT] = new Rect((int)(378 / fXScale), (int)(2 / fYScale), (int)(457 / fXScale), (int)(81 / fYScale));
        // The defaultsound string selects a one-stream SoundPool with the bundled effect. Any
        // other non-empty string is treated as a file path and prepared synchronously in a
        // MediaPlayer. An empty string loads no sound.
        if (rsc.getString(R.string.defaultsound).equals(strRingtone)) {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            nSndId = mSoundPool.load(mTPFW, R.raw.effect, 1);
        } else if (!"".equals(strRingtone)) {
            try {
                mSound = new MediaPlayer();
                mSound.setDataSource(strRingtone);
                mSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mSound.setLooping(false);
                mSound.prepare();
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                // A sound that can't be played is dropped, as if none were chosen.
                mSound.release();
                strRingtone = "";
            }
        }
    }

    /**
     * Empty because the surface size was fixed in the constructor and run computes its layout once
     * at start.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * A new drawing thread starts every time the surface is created; storing it in mThread also
     * ends any earlier loop, because that loop checks this field against itself.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Does not wait for the thread; its loop sees the change at the next check, within about 100
     * ms when idle.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        mThread = null;
    }

    /**
     * Drawing loop. Positions are computed once from the scales and the current background size;
     * frames are then drawn for nState and nView until mThread no longer refers to this thread.
     */
    public void run() {
        Resources rsc = getResources();
        int nDX;
        int nDY;

        // offset that centers the background image on the screen
        nDX = 0;
        nDY = 0;
        // Example: a 1080 x 1920 surface with a 720 x 1280 image gives nDX = 180 and nDY = 320; an
        // image exactly the size of the surface keeps both at 0.
        if (nImgW != (int)(nW / fXScale) || nImgH != (int)(nH / fYScale)) {
            nDX = ((int)(nW / fXScale) - nImgW) / 2;
            nDY = ((int)(nH / fYScale) - nImgH) / 2;
        }

        // Draw positions reuse the design coordinates of the matching mRect entries, so every
        // button image lands on its hit area. In the start row the KEY image sits on the Password
        // area at x 200 and TOUCH on the Training area at x 289.
        mPoint[IMGRSRC_BACK] = new Point((int)(22 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_BACK_KR] = new Point(0, 0);
        mPoint[IMGRSRC_BACK_KR_ON] = new Point(0, 0);
        mPoint[IMGRSRC_BACK_ON] = new Point((int)(22 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_BACK_UN] = new Point((int)(22 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_BG_NOTICE] = new Point((int)(15 / fXScale), (int)(599 / fYScale));
        mPoint[IMGRSRC_CANCEL] = new Point((int)(23 / fXScale), (int)(671 / fYScale));
        mPoint[IMGRSRC_CANCEL_ON] = new Point((int)(23 / fXScale), (int)(671 / fYScale));
        mPoint[IMGRSRC_HOME] = new Point((int)(200 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_HOME_ON] = new Point((int)(200 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_IMG] = new Point((int)(111 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_IMG_ON] = new Point((int)(111 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_KEY] = new Point((int)(200 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_KEY_ON] = new Point((int)(200 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_OK] = new Point((int)(363 / fXScale), (int)(671 / fYScale));
        mPoint[IMGRSRC_OK_ON] = new Point((int)(363 / fXScale), (int)(671 / fYScale));
        mPoint[IMGRSRC_OUTDOOR] = new Point((int)(22 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_OUTDOOR_ON] = new Point((int)(22 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_PRE] = new Point((int)(378 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_PRE_ON] = new Point((int)(378 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_PRE_UN] = new Point((int)(378 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_SAVE] = new Point((int)(363 / fXScale), (int)(671 / fYScale));
        mPoint[IMGRSRC_SAVE_ON] = new Point((int)(363 / fXScale), (int)(671 / fYScale));
        mPoint[IMGRSRC_SAVE_UN] = new Point((int)(363 / fXScale), (int)(671 / fYScale));
        mPoint[IMGRSRC_SYSTEM] = new Point((int)(378 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_SYSTEM_ON] = new Point((int)(378 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_TOUCH] = new Point((int)(289 / fXScale), (int)(660 / fYScale));
        mPoint[IMGRSRC_TOUCH_ON] = new Point((int)(289 / fXScale), (int)(660 / fYScale));
        // The background and lock overlay are centered on the full display height and then raised
        // by 38 design pixels, the strip that the surface height leaves out.
        mPoint[IMGRSRC_TPDS] = new Point(nDX, (int)(nDY - 38 / fYScale));
        mPoint[IMGRSRC_FINALOUT] = new Point((int)(378 / fXScale), (int)(2 / fYScale));
        mPoint[IMGRSRC_FINALOUT_ON] = new Point((int)(378 / fXScale), (int)(2 / fYScale));
        // With guard "11" there is no lock bitmap, so no position is made for it either.
        if (!strGuard.equals("11")) {
            mPoint[IMGRSRC_LOCK] = new Point(0, (int)(nDY - 38 / fYScale));
        }
        mPoint[IMGRSRC_PROTECTED] = new Point((int)(70 / fXScale), (int)(703 / fYScale));
        mPoint[IMGRSRC_LOGO] = new Point((int)(339 / fXScale), (int)(671 / fYScale));

        Thread thisThread = Thread.currentThread();
        // Every pass draws one complete frame between lock and unlock and then idles until a drawn
        // value changes.
        while(mThread == thisThread) {
            mG.lock();

            // When the background is smaller than the surface in either dimension, the frame is
            // first cleared to black so that the centering margins do not keep stale pixels.
            if (nImgW < (int)(nW / fXScale) || nImgH < (int)(nH / fYScale)) {
                mG.setColor(Color.rgb(0x00, 0x00, 0x00));
                mG.fillRect(new Rect(0, 0, (int)(nW / fXScale), (int)((nH - 38) / fYScale)));
            }

            // The background goes down first for these states, so the notice, buttons and cursor
            // drawn later sit on top of it.
            switch (nState) {
            case STATE_NONE:
                mG.drawBitmap(mBitmap[IMGRSRC_TPDS], mPoint[IMGRSRC_TPDS].x, mPoint[IMGRSRC_TPDS].y);
                break;
            case STATE_IMAGE_LOAD_ERROR_MSG:
            case STATE_IMAGE_LOAD_OK_MSG:
            case STATE_PASSWORD_NEW:
            case STATE_PASSWORD_NEW_MSG:
            case STATE_PASSWORD_NEW_HOME_MSG:
            case STATE_PASSWORD_CONFIRM:
            case STATE_PASSWORD_CONFIRM_HOME_MSG:
            case STATE_PASSWORD_CONFIRM_MISMATCH_MSG:
            case STATE_PASSWORD_CONFIRM_SAVE_MSG:
            case STATE_TRAIN:
            case STATE_TRAIN_RETRY:
            case STATE_TRAIN_MSG:
            case STATE_TRAIN_BACK_MSG:
            case STATE_TRAIN_RETRY_BACK_MSG:
            case STATE_RESET_OK_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_TPDS], mPoint[IMGRSRC_TPDS].x, mPoint[IMGRSRC_TPDS].y);
                break;
            }
            // Per-state layer: the notice panel and text, the buttons the state offers, and then
            // the _ON image of the pressed button.
            switch (nState) {
            case STATE_NONE:
                mG.drawBitmap(mBitmap[IMGRSRC_OUTDOOR], mPoint[IMGRSRC_OUTDOOR].x, mPoint[IMGRSRC_OUTDOOR].y);
                mG.drawBitmap(mBitmap[IMGRSRC_IMG], mPoint[IMGRSRC_IMG].x, mPoint[IMGRSRC_IMG].y);
                mG.drawBitmap(mBitmap[IMGRSRC_KEY], mPoint[IMGRSRC_KEY].x, mPoint[IMGRSRC_KEY].y);
                mG.drawBitmap(mBitmap[IMGRSRC_TOUCH], mPoint[IMGRSRC_TOUCH].x, mPoint[IMGRSRC_TOUCH].y);
                mG.drawBitmap(mBitmap[IMGRSRC_SYSTEM], mPoint[IMGRSRC_SYSTEM].x, mPoint[IMGRSRC_SYSTEM].y);

                // Only the start-row ids can highlight here; a pressed id belonging to another
                // screen draws nothing.
                switch (nView) {
                case VIEW_EXIT:
                    mG.drawBitmap(mBitmap[IMGRSRC_OUTDOOR_ON], mPoint[IMGRSRC_OUTDOOR_ON].x, mPoint[IMGRSRC_OUTDOOR_ON].y);
                    break;
                case VIEW_IMAGE:
                    mG.drawBitmap(mBitmap[IMGRSRC_IMG_ON], mPoint[IMGRSRC_IMG_ON].x, mPoint[IMGRSRC_IMG_ON].y);
                    break;
                case VIEW_PASSWORD:
                    mG.drawBitmap(mBitmap[IMGRSRC_KEY_ON], mPoint[IMGRSRC_KEY_ON].x, mPoint[IMGRSRC_KEY_ON].y);
                    break;
                case VIEW_TRAIN:
                    mG.drawBitmap(mBitmap[IMGRSRC_TOUCH_ON], mPoint[IMGRSRC_TOUCH_ON].x, mPoint[IMGRSRC_TOUCH_ON].y);
                    break;
                case VIEW_SETTING:
                    mG.drawBitmap(mBitmap[IMGRSRC_SYSTEM_ON], mPoint[IMGRSRC_SYSTEM_ON].x, mPoint[IMGRSRC_SYSTEM_ON].y);
                    break;
                }
                break;
            case STATE_IMAGE_LOAD_OK_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                // Text is centered on the surface width, shifted right by 15 design pixels, with
                // its baseline at design y 627. Example: with a surface width of 1080, text 400
                // pixels wide and fXScale 0.444, (1080 - 400) / 2 + 33.75 = 373.75, so it is drawn
                // at 373.
                mG.drawString(rsc.getString(R.string.image_load_ok_msg), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.image_load_ok_msg))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                mG.drawBitmap(mBitmap[IMGRSRC_CANCEL], mPoint[IMGRSRC_CANCEL].x, mPoint[IMGRSRC_CANCEL].y);
                mG.drawBitmap(mBitmap[IMGRSRC_HOME], mPoint[IMGRSRC_HOME].x, mPoint[IMGRSRC_HOME].y);
                mG.drawBitmap(mBitmap[IMGRSRC_OK], mPoint[IMGRSRC_OK].x, mPoint[IMGRSRC_OK].y);

                switch (nView) {
                case VIEW_HOME:
                    mG.drawBitmap(mBitmap[IMGRSRC_HOME_ON], mPoint[IMGRSRC_HOME_ON].x, mPoint[IMGRSRC_HOME_ON].y);
                    break;
                case VIEW_CANCEL:
                    mG.drawBitmap(mBitmap[IMGRSRC_CANCEL_ON], mPoint[IMGRSRC_CANCEL_ON].x, mPoint[IMGRSRC_CANCEL_ON].y);
                    break;
                case VIEW_OK:
                    mG.drawBitmap(mBitmap[IMGRSRC_OK_ON], mPoint[IMGRSRC_OK_ON].x, mPoint[IMGRSRC_OK_ON].y);
                    break;
                }
                break;
            case STATE_PASSWORD_NEW:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.password_new), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.password_new))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                // Back and Next stay greyed until a first pattern has been accepted, and the
                // final-out button is offered only before that.
                if (bPassword) {
                    mG.drawBitmap(mBitmap[IMGRSRC_BACK], mPoint[IMGRSRC_BACK].x, mPoint[IMGRSRC_BACK].y);
                } else {
                    mG.drawBitmap(mBitmap[IMGRSRC_BACK_UN], mPoint[IMGRSRC_BACK_UN].x, mPoint[IMGRSRC_BACK_UN].y);
                }
                mG.drawBitmap(mBitmap[IMGRSRC_HOME], mPoint[IMGRSRC_HOME].x, mPoint[IMGRSRC_HOME].y);
                if (bPassword) {
                    mG.drawBitmap(mBitmap[IMGRSRC_PRE], mPoint[IMGRSRC_PRE].x, mPoint[IMGRSRC_PRE].y);
                } else {
                    mG.drawBitmap(mBitmap[IMGRSRC_PRE_UN], mPoint[IMGRSRC_PRE_UN].x, mPoint[IMGRSRC_PRE_UN].y);
                }
                if (!bPassword) {
                    mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT], mPoint[IMGRSRC_FINALOUT].x, mPoint[IMGRSRC_FINALOUT].y);
                }
                // The final-out layer: lock overlay, highlighted final-out button, badge and logo,
                // all drawn over the screen's own buttons.
                if (bFinalOut) {
                    if (!strGuard.equals("11")) {
                        mG.drawBitmap(mBitmap[IMGRSRC_LOCK], mPoint[IMGRSRC_LOCK].x, mPoint[IMGRSRC_LOCK].y);
                    }
                    mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT_ON], mPoint[IMGRSRC_FINALOUT_ON].x, mPoint[IMGRSRC_FINALOUT_ON].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);
                }

                // Back and Next highlight only while bPassword makes them active; Home highlights
                // whenever pressed.
                switch (nView) {
                case VIEW_BACK:
                    if (bPassword) {
                        mG.drawBitmap(mBitmap[IMGRSRC_BACK_ON], mPoint[IMGRSRC_BACK_ON].x, mPoint[IMGRSRC_BACK_ON].y);
                    }
                    break;
                case VIEW_HOME:
                    mG.drawBitmap(mBitmap[IMGRSRC_HOME_ON], mPoint[IMGRSRC_HOME_ON].x, mPoint[IMGRSRC_HOME_ON].y);
                    break;
                case VIEW_NEXT:
                    if (bPassword) {
                        mG.drawBitmap(mBitmap[IMGRSRC_PRE_ON], mPoint[IMGRSRC_PRE_ON].x, mPoint[IMGRSRC_PRE_ON].y);
                    }
                    break;
                }
                break;
            case STATE_PASSWORD_NEW_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.password_new_msg), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.password_new_msg))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                mG.drawBitmap(mBitmap[IMGRSRC_CANCEL], mPoint[IMGRSRC_CANCEL].x, mPoint[IMGRSRC_CANCEL].y);
                mG.drawBitmap(mBitmap[IMGRSRC_OK], mPoint[IMGRSRC_OK].x, mPoint[IMGRSRC_OK].y);

                switch (nView) {
                case VIEW_CANCEL:
                    mG.drawBitmap(mBitmap[IMGRSRC_CANCEL_ON], mPoint[IMGRSRC_CANCEL_ON].x, mPoint[IMGRSRC_CANCEL_ON].y);
                    break;
                case VIEW_OK:
                    mG.drawBitmap(mBitmap[IMGRSRC_OK_ON], mPoint[IMGRSRC_OK_ON].x, mPoint[IMGRSRC_OK_ON].y);
                    break;
                }
                break;
            case STATE_PASSWORD_NEW_HOME_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.password_new_home_msg), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.password_new_home_msg))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                mG.drawBitmap(mBitmap[IMGRSRC_CANCEL], mPoint[IMGRSRC_CANCEL].x, mPoint[IMGRSRC_CANCEL].y);
                mG.drawBitmap(mBitmap[IMGRSRC_OK], mPoint[IMGRSRC_OK].x, mPoint[IMGRSRC_OK].y);

                switch (nView) {
                case VIEW_CANCEL:
                    mG.drawBitmap(mBitmap[IMGRSRC_CANCEL_ON], mPoint[IMGRSRC_CANCEL_ON].x, mPoint[IMGRSRC_CANCEL_ON].y);
                    break;
                case VIEW_OK:
                    mG.drawBitmap(mBitmap[IMGRSRC_OK_ON], mPoint[IMGRSRC_OK_ON].x, mPoint[IMGRSRC_OK_ON].y);
                    break;
                }
                break;
            case STATE_PASSWORD_CONFIRM:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                // bConfirm, set when the confirm stroke matched, switches both the notice text and
                // the Save button to their ready forms.
                if (bConfirm) {
                    mG.drawString(rsc.getString(R.string.password_confirm_save), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.password_confirm_save))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                } else {
                    mG.drawString(rsc.getString(R.string.password_confirm), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.password_confirm))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                }
                mG.drawBitmap(mBitmap[IMGRSRC_BACK], mPoint[IMGRSRC_BACK].x, mPoint[IMGRSRC_BACK].y);
                mG.drawBitmap(mBitmap[IMGRSRC_HOME], mPoint[IMGRSRC_HOME].x, mPoint[IMGRSRC_HOME].y);
                if (bConfirm) {
                    mG.drawBitmap(mBitmap[IMGRSRC_SAVE], mPoint[IMGRSRC_SAVE].x, mPoint[IMGRSRC_SAVE].y);
                } else {
                    mG.drawBitmap(mBitmap[IMGRSRC_SAVE_UN], mPoint[IMGRSRC_SAVE_UN].x, mPoint[IMGRSRC_SAVE_UN].y);
                }
                if (!bConfirm) {
                    mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT], mPoint[IMGRSRC_FINALOUT].x, mPoint[IMGRSRC_FINALOUT].y);
                }
                if (bFinalOut) {
                    if (!strGuard.equals("11")) {
                        mG.drawBitmap(mBitmap[IMGRSRC_LOCK], mPoint[IMGRSRC_LOCK].x, mPoint[IMGRSRC_LOCK].y);
                    }
                    mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT_ON], mPoint[IMGRSRC_FINALOUT_ON].x, mPoint[IMGRSRC_FINALOUT_ON].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);
                }

                switch (nView) {
                case VIEW_BACK:
                    mG.drawBitmap(mBitmap[IMGRSRC_BACK_ON], mPoint[IMGRSRC_BACK_ON].x, mPoint[IMGRSRC_BACK_ON].y);
                    break;
                case VIEW_HOME:
                    mG.drawBitmap(mBitmap[IMGRSRC_HOME_ON], mPoint[IMGRSRC_HOME_ON].x, mPoint[IMGRSRC_HOME_ON].y);
                    break;
                case VIEW_SAVE:
                    if (bConfirm) {
                        mG.drawBitmap(mBitmap[IMGRSRC_SAVE_ON], mPoint[IMGRSRC_SAVE_ON].x, mPoint[IMGRSRC_SAVE_ON].y);
                    }
                    break;
                }
                break;
            case STATE_PASSWORD_CONFIRM_HOME_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.password_confirm_home_msg), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.password_confirm_home_msg))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                mG.drawBitmap(mBitmap[IMGRSRC_CANCEL], mPoint[IMGRSRC_CANCEL].x, mPoint[IMGRSRC_CANCEL].y);
                mG.drawBitmap(mBitmap[IMGRSRC_OK], mPoint[IMGRSRC_OK].x, mPoint[IMGRSRC_OK].y);

                switch (nView) {
                case VIEW_CANCEL:
                    mG.drawBitmap(mBitmap[IMGRSRC_CANCEL_ON], mPoint[IMGRSRC_CANCEL_ON].x, mPoint[IMGRSRC_CANCEL_ON].y);
                    break;
                case VIEW_OK:
                    mG.drawBitmap(mBitmap[IMGRSRC_OK_ON], mPoint[IMGRSRC_OK_ON].x, mPoint[IMGRSRC_OK_ON].y);
                    break;
                }
                break;
            // The mismatch and save notices offer no buttons; a TPFWTask scheduled together with
            // them replaces them one second later.
            case STATE_PASSWORD_CONFIRM_MISMATCH_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.password_confirm_mismatch_msg), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.password_confirm_mismatch_msg))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                if (bFinalOut) {
                    if (!strGuard.equals("11")) {
                        mG.drawBitmap(mBitmap[IMGRSRC_LOCK], mPoint[IMGRSRC_LOCK].x, mPoint[IMGRSRC_LOCK].y);
                    }
                    mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT_ON], mPoint[IMGRSRC_FINALOUT_ON].x, mPoint[IMGRSRC_FINALOUT_ON].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);
                }
                break;
            case STATE_PASSWORD_CONFIRM_SAVE_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.password_confirm_save_msg), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.password_confirm_save_msg))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                if (bFinalOut) {
                    if (!strGuard.equals("11")) {
                        mG.drawBitmap(mBitmap[IMGRSRC_LOCK], mPoint[IMGRSRC_LOCK].x, mPoint[IMGRSRC_LOCK].y);
                    }
                    mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT_ON], mPoint[IMGRSRC_FINALOUT_ON].x, mPoint[IMGRSRC_FINALOUT_ON].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);
                }
                break;
            case STATE_TRAIN:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.train), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.train))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                mG.drawBitmap(mBitmap[IMGRSRC_BACK], mPoint[IMGRSRC_BACK].x, mPoint[IMGRSRC_BACK].y);
                mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT], mPoint[IMGRSRC_FINALOUT].x, mPoint[IMGRSRC_FINALOUT].y);
                if (bFinalOut) {
                    if (!strGuard.equals("11")) {
                        mG.drawBitmap(mBitmap[IMGRSRC_LOCK], mPoint[IMGRSRC_LOCK].x, mPoint[IMGRSRC_LOCK].y);
                    }
                    mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT_ON], mPoint[IMGRSRC_FINALOUT_ON].x, mPoint[IMGRSRC_FINALOUT_ON].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);
                }

                switch (nView) {
                case VIEW_BACK:
                    mG.drawBitmap(mBitmap[IMGRSRC_BACK_ON], mPoint[IMGRSRC_BACK_ON].x, mPoint[IMGRSRC_BACK_ON].y);
                    break;
                }
                break;
            case STATE_TRAIN_RETRY:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                // bTrain selects the match or mismatch text for the last training stroke.
                if (bTrain) {
                    mG.drawString(rsc.getString(R.string.train_match), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.train_match))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                } else {
                    mG.drawString(rsc.getString(R.string.train_mismatch), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.train_mismatch))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                }
                mG.drawBitmap(mBitmap[IMGRSRC_BACK], mPoint[IMGRSRC_BACK].x, mPoint[IMGRSRC_BACK].y);
                mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT], mPoint[IMGRSRC_FINALOUT].x, mPoint[IMGRSRC_FINALOUT].y);
                if (bFinalOut) {
                    if (!strGuard.equals("11")) {
                        mG.drawBitmap(mBitmap[IMGRSRC_LOCK], mPoint[IMGRSRC_LOCK].x, mPoint[IMGRSRC_LOCK].y);
                    }
                    mG.drawBitmap(mBitmap[IMGRSRC_FINALOUT_ON], mPoint[IMGRSRC_FINALOUT_ON].x, mPoint[IMGRSRC_FINALOUT_ON].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_PROTECTED], mPoint[IMGRSRC_PROTECTED].x, mPoint[IMGRSRC_PROTECTED].y);
                    mG.drawBitmap(mBitmap[IMGRSRC_LOGO], mPoint[IMGRSRC_LOGO].x, mPoint[IMGRSRC_LOGO].y);
                }

                switch (nView) {
                case VIEW_BACK:
                    mG.drawBitmap(mBitmap[IMGRSRC_BACK_ON], mPoint[IMGRSRC_BACK_ON].x, mPoint[IMGRSRC_BACK_ON].y);
                    break;
                }
                break;
            case STATE_TRAIN_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.train_msg), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.train_msg))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                mG.drawBitmap(mBitmap[IMGRSRC_CANCEL], mPoint[IMGRSRC_CANCEL].x, mPoint[IMGRSRC_CANCEL].y);
                mG.drawBitmap(mBitmap[IMGRSRC_OK], mPoint[IMGRSRC_OK].x, mPoint[IMGRSRC_OK].y);

                switch (nView) {
                case VIEW_CANCEL:
                    mG.drawBitmap(mBitmap[IMGRSRC_CANCEL_ON], mPoint[IMGRSRC_CANCEL_ON].x, mPoint[IMGRSRC_CANCEL_ON].y);
                    break;
                case VIEW_OK:
                    mG.drawBitmap(mBitmap[IMGRSRC_OK_ON], mPoint[IMGRSRC_OK_ON].x, mPoint[IMGRSRC_OK_ON].y);
                    break;
                }
                break;
            // Both leave-training notices share one text; the notice that is current decides which
            // training state Cancel returns to.
            case STATE_TRAIN_BACK_MSG:
            case STATE_TRAIN_RETRY_BACK_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.train_back_msg), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.train_back_msg))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                mG.drawBitmap(mBitmap[IMGRSRC_CANCEL], mPoint[IMGRSRC_CANCEL].x, mPoint[IMGRSRC_CANCEL].y);
                mG.drawBitmap(mBitmap[IMGRSRC_OK], mPoint[IMGRSRC_OK].x, mPoint[IMGRSRC_OK].y);

                switch (nView) {
                case VIEW_CANCEL:
                    mG.drawBitmap(mBitmap[IMGRSRC_CANCEL_ON], mPoint[IMGRSRC_CANCEL_ON].x, mPoint[IMGRSRC_CANCEL_ON].y);
                    break;
                case VIEW_OK:
                    mG.drawBitmap(mBitmap[IMGRSRC_OK_ON], mPoint[IMGRSRC_OK_ON].x, mPoint[IMGRSRC_OK_ON].y);
                    break;
                }
                break;
            case STATE_RESET_OK_MSG:
                mG.drawBitmap(mBitmap[IMGRSRC_BG_NOTICE], mPoint[IMGRSRC_BG_NOTICE].x, mPoint[IMGRSRC_BG_NOTICE].y);
                mG.setColor(Color.rgb(0xff, 0xff, 0xff));
                mG.setTextSize((int)(24 / fYScale));
                mG.drawString(rsc.getString(R.string.reset_ok_msg), (int)(((int)(nW / fXScale) - mG.stringWidth(rsc.getString(R.string.reset_ok_msg))) / 2 + 15 / fXScale), (int)(627 / fYScale));
                mG.drawBitmap(mBitmap[IMGRSRC_CANCEL], mPoint[IMGRSRC_CANCEL].x, mPoint[IMGRSRC_CANCEL].y);
                mG.drawBitmap(mBitmap[IMGRSRC_OK], mPoint[IMGRSRC_OK].x, mPoint[IMGRSRC_OK].y);

                switch (nView) {
                case VIEW_CANCEL:
                    mG.drawBitmap(mBitmap[IMGRSRC_CANCEL_ON], mPoint[IMGRSRC_CANCEL_ON].x, mPoint[IMGRSRC_CANCEL_ON].y);
                    break;
                case VIEW_OK:
                    mG.drawBitmap(mBitmap[IMGRSRC_OK_ON], mPoint[IMGRSRC_OK_ON].x, mPoint[IMGRSRC_OK_ON].y);
                    break;
                }
                break;
            }

            // Cursor: a square around the cell under the touch, widened by nStroke on every side,
            // plus crosshair lines through the touch point. Example: nX = 100 and nCellSize 12
            // give column 8 and cell x 96 to 107; nStroke = 5 * 12 / 2 = 30, so the box runs from
            // 66 to 137.
            if (bCursor) {
                int nCol = nX / nCellSize;
                int nRow = nY / nCellSize;
                int nStroke = nCursorRatio * nCellSize / 2;
                Rect rectDst = new Rect(nCol * nCellSize, nRow * nCellSize, nCol * nCellSize + nCellSize - 1, nRow * nCellSize + nCellSize - 1);
                rectDst.inset(-nStroke, -nStroke);

                // Yellow 5-pixel lines are drawn first and the same lines in black at 3 pixels on
                // top, which leaves a yellow rim around every black line.
                mG.setColor(Color.rgb(0xff, 0xff, 0x00));
                mG.setPenWidth(5);
                mG.drawLine(rectDst.left, rectDst.top, rectDst.right, rectDst.top);
                mG.drawLine(rectDst.right, rectDst.top, rectDst.right, rectDst.bottom);
                mG.drawLine(rectDst.right, rectDst.bottom, rectDst.left, rectDst.bottom);
                mG.drawLine(rectDst.left, rectDst.bottom, rectDst.left, rectDst.top);
                mG.drawLine(nX, rectDst.bottom, nX, rectDst.top);
                mG.drawLine(rectDst.left, nY, rectDst.right, nY);

                mG.setColor(Color.rgb(0x00, 0x00, 0x00));
                mG.setPenWidth(3);
                mG.drawLine(rectDst.left, rectDst.top, rectDst.right, rectDst.top);
                mG.drawLine(rectDst.right, rectDst.top, rectDst.right, rectDst.bottom);
                mG.drawLine(rectDst.right, rectDst.bottom, rectDst.left, rectDst.bottom);
                mG.drawLine(rectDst.left, rectDst.bottom, rectDst.left, rectDst.top);
                mG.drawLine(nX, rectDst.bottom, nX, rectDst.top);
                mG.drawLine(rectDst.left, nY, rectDst.right, nY);
            }

            mG.unlock();

            // The first finished frame turns key input on; enableKeyInput reports this flag.
            if (!bKeyInput) {
                bKeyInput = true;
            }

            // Waits in 100 ms steps while nothing drawn has changed and this thread is still
            // current. The wait applies only with bCursor set; with the cursor off the loop goes
            // straight on to the next frame.
            while (nOldState == nState && nOldView == nView && bCursor && nOldX == nX && nOldY == nY && mThread == thisThread) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            // Remember what this frame showed, for the next comparison.
            nOldState = nState;
            nOldView = nView;
            nOldX = nX;
            nOldY = nY;
        }
    }

    /**
     * True once the drawing loop has finished a frame since construction or since
     * setEnableKeyInput(false).
     */
    public boolean enableKeyInput() {
        return bKeyInput;
    }

    public void setEnableKeyInput(boolean enable) {
        bKeyInput = enable;
    }

    public int getState() {
        return nState;
    }

    /**
     * Drives the state machine from touch events and returns true for every event, so the rest of
     * the gesture keeps coming here. Down presses a button or starts a stroke, move adds points
     * and drops a press the finger has slid off, and up runs the held button's action or scores
     * the stroke.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int nEventX = (int)(event.getX());
        int nEventY = (int)(event.getY());

        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            switch (nState) {
            // On the start row a press only records which button is under the finger; the action
            // waits for the release.
            case STATE_NONE:
                if (mRect[VIEW_EXIT].contains(nEventX, nEventY)) {
                    nView = VIEW_EXIT;
                } else if (mRect[VIEW_IMAGE].contains(nEventX, nEventY)) {
                    nView = VIEW_IMAGE;
                } else if (mRect[VIEW_PASSWORD].contains(nEventX, nEventY)) {
                    nView = VIEW_PASSWORD;
                } else if (mRect[VIEW_TRAIN].contains(nEventX, nEventY)) {
                    nView = VIEW_TRAIN;
                } else if (mRect[VIEW_SETTING].contains(nEventX, nEventY)) {
                    nView = VIEW_SETTING;
                }
                break;
            case STATE_IMAGE_LOAD_OK_MSG:
                if (mRect[VIEW_CANCEL].contains(nEventX, nEventY)) {
                    nView = VIEW_CANCEL;
                } else if (mRect[VIEW_HOME].contains(nEventX, nEventY)) {
                    nView = VIEW_HOME;
                } else if (mRect[VIEW_OK].contains(nEventX, nEventY)) {
                    nView = VIEW_OK;
                }
                break;
            // Every press on the drawing screens adds a point, even one on a button; the release
            // handler throws the points away when the press ends on that button.
            case STATE_PASSWORD_NEW:
                mPntList.add(new TPPoint(nEventX, nEventY));

                if (mRect[VIEW_BACK].contains(nEventX, nEventY)) {
                    nView = VIEW_BACK;
                } else if (mRect[VIEW_HOME].contains(nEventX, nEventY)) {
                    nView = VIEW_HOME;
                } else if (mRect[VIEW_NEXT].contains(nEventX, nEventY)) {
                    nView = VIEW_NEXT;
                } else if (mRect[VIEW_FINALOUT].contains(nEventX, nEventY)) {
                    nView = VIEW_FINALOUT;
                } else {
                    nX = nEventX;
                    nY = nEventY;
                }
                break;
            case STATE_PASSWORD_CONFIRM:
                mPntList.add(new TPPoint(nEventX, nEventY));

                if (mRect[VIEW_BACK].contains(nEventX, nEventY)) {
                    nView = VIEW_BACK;
                } else if (mRect[VIEW_HOME].contains(nEventX, nEventY)) {
                    nView = VIEW_HOME;
                } else if (mRect[VIEW_SAVE].contains(nEventX, nEventY)) {
                    nView = VIEW_SAVE;
                } else if (mRect[VIEW_FINALOUT].contains(nEventX, nEventY)) {
                    nView = VIEW_FINALOUT;
                } else {
                    nX = nEventX;
                    nY = nEventY;
                }
                break;
            case STATE_PASSWORD_NEW_HOME_MSG:
            case STATE_PASSWORD_NEW_MSG:
            case STATE_PASSWORD_CONFIRM_HOME_MSG:
                if (mRect[VIEW_CANCEL].contains(nEventX, nEventY)) {
                    nView = VIEW_CANCEL;
                } else if (mRect[VIEW_OK].contains(nEventX, nEventY)) {
                    nView = VIEW_OK;
                }
                break;
            // Training offers only Back and final-out, so any other press begins a stroke.
            case STATE_TRAIN:
                mPntList.add(new TPPoint(nEventX, nEventY));

                if (mRect[VIEW_BACK].contains(nEventX, nEventY)) {
                    nView = VIEW_BACK;
                } else if (mRect[VIEW_FINALOUT].contains(nEventX, nEventY)) {
                    nView = VIEW_FINALOUT;
                } else {
                    nX = nEventX;
                    nY = nEventY;
                }
                break;
            case STATE_TRAIN_RETRY:
                mPntList.add(new TPPoint(nEventX, nEventY));

                if (mRect[VIEW_BACK].contains(nEventX, nEventY)) {
                    nView = VIEW_BACK;
                } else if (mRect[VIEW_FINALOUT].contains(nEventX, nEventY)) {
                    nView = VIEW_FINALOUT;
                } else {
                    nX = nEventX;
                    nY = nEventY;
                }
                break;
            case STATE_TRAIN_MSG:
                if (mRect[VIEW_CANCEL].contains(nEventX, nEventY)) {
                    nView = VIEW_CANCEL;
                } else if (mRect[VIEW_OK].contains(nEventX, nEventY)) {
                    nView = VIEW_OK;
                }
                break;
            case STATE_TRAIN_BACK_MSG:
            case STATE_TRAIN_RETRY_BACK_MSG:
            case STATE_RESET_OK_MSG:
                if (mRect[VIEW_CANCEL].contains(nEventX, nEventY)) {
                    nView = VIEW_CANCEL;
                } else if (mRect[VIEW_OK].contains(nEventX, nEventY)) {
                    nView = VIEW_OK;
                }
                break;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            switch (nState) {
            case STATE_NONE:
                // Sliding off the pressed button cancels it: nView returns to VIEW_MAX and the
                // release acts on nothing.
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                break;
            case STATE_IMAGE_LOAD_OK_MSG:
            case STATE_PASSWORD_NEW_HOME_MSG:
            case STATE_PASSWORD_NEW_MSG:
            case STATE_PASSWORD_CONFIRM_HOME_MSG:
            case STATE_TRAIN_MSG:
            case STATE_TRAIN_BACK_MSG:
            case STATE_TRAIN_RETRY_BACK_MSG:
            case STATE_RESET_OK_MSG:
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                break;
            case STATE_PASSWORD_NEW:
                // In the drawing states a move extends the stroke and the cursor even while a
                // button is held, because the check that follows may still drop that press.
                mPntList.add(new TPPoint(nEventX, nEventY));

                nX = nEventX;
                nY = nEventY;

                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                break;
            case STATE_PASSWORD_CONFIRM:
                mPntList.add(new TPPoint(nEventX, nEventY));

                nX = nEventX;
                nY = nEventY;

                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                break;
            case STATE_TRAIN:
            case STATE_TRAIN_RETRY:
                mPntList.add(new TPPoint(nEventX, nEventY));

                nX = nEventX;
                nY = nEventY;

                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                break;
            }
            break;
        case MotionEvent.ACTION_UP:
            Resources rsc = getResources();

            switch (nState) {
            case STATE_NONE:
                // The same slide-off check at release covers a release outside the button with no
                // move in between.
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                switch (nView) {
                // Exit, Image and Setting leave this view through the host after resetting to the
                // start state. Image also switches to MODE_TPFWIMG and Setting to MODE_TPFWENV, so
                // a later Save knows which flow it ends.
                case VIEW_EXIT:
                    nOldMode = nMode;
                    nMode = MODE_TPFW;
                    nState = STATE_NONE;
                    nView = VIEW_MAX;

                    mTPFW.exit();
                    break;
                case VIEW_IMAGE:	// IMAGE
                    nOldMode = nMode;
                    nMode = MODE_TPFWIMG;
                    nState = STATE_NONE;
                    nView = VIEW_MAX;

                    mTPFW.gallery();
                    break;
                case VIEW_PASSWORD:	// PASSWORD
                    // A new pattern is recorded when bPassword and bConfirm are not both set;
                    // otherwise a notice asks before the stored pattern is replaced.
                    if (!bPassword || !bConfirm) {
                        nState = STATE_PASSWORD_NEW;
                        nView = VIEW_MAX;
                        bPassword = false;
                        bConfirm = false;
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();

                        mTPFW.viewPasswordToast();
                    } else {
                        nState = STATE_PASSWORD_NEW_MSG;
                        nView = VIEW_MAX;
                        bResult = false;
                    }
                    break;
                case VIEW_TRAIN:	// TRAIN
                    // Training needs both flags set; without them a notice offers to create a
                    // pattern. bPlay is armed so the first matching stroke can play the sound.
                    if (!bPassword || !bConfirm) {
                        nState = STATE_TRAIN_MSG;
                        nView = VIEW_MAX;
                        bResult = false;
                    } else {
                        nState = STATE_TRAIN;
                        nView = VIEW_MAX;
                        bResult = false;
                        nInput = 0;
                        mPntList.clear();
                        mCllList.clear();
                        bPlay = true;

                        mTPFW.viewTrainToast();
                    }
                    break;
                case VIEW_SETTING:	// SETTING
                    nOldMode = nMode;
                    nMode = MODE_TPFWENV;
                    nState = STATE_NONE;
                    nView = VIEW_MAX;

                    mTPFW.setting();
                    break;
                }
                break;
            // The picked image is shown with Cancel, Home and OK.
            case STATE_IMAGE_LOAD_OK_MSG:
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                switch (nView) {
                case VIEW_HOME:	// HOME
                    // Home drops the picked image: the stored background is reloaded, falling back
                    // to the bundled one, it is re-centered, and the view returns to the start
                    // state in MODE_TPFW.
                    if (mTPFWDat.getImage().length() == 0) {
                        mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                        nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                        nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                    } else {
                        mBitmap[IMGRSRC_TPDS] = mTPFW.loadUserTPDS((int)(nW / fXScale), (int)(nH / fYScale), mTPFWDat.getImage(), mTPFWDat.getOrientation());
                        if (mBitmap[IMGRSRC_TPDS] != null) {
                            nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                            nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                        } else {
                            mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                            nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                            nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                        }
                    }
                    if (nImgW == (int)(nW / fXScale) && nImgH == (int)(nH / fYScale)) {
                        mPoint[IMGRSRC_TPDS] = new Point(0, 0);
                    } else {
                        // Centering offset in surface pixels, shifted up by 38 like the initial
                        // placement.
                        mPoint[IMGRSRC_TPDS] =
                            new Point((int)((nW / fXScale - nImgW) / 2),
                                      (int)((nH / fYScale - nImgH) / 2 - 38 / fYScale));
                    }
                    strImage = "";
                    nOrientation = 0;
                    nMode = MODE_TPFW;
                    nState = STATE_NONE;
                    nView = VIEW_MAX;
                    bResult = false;
                    break;
                // Cancel reloads the stored background the same way, but reopens the gallery and
                // keeps MODE_TPFWIMG for the next pick.
                case VIEW_CANCEL:	// CANCEL
                    if (mTPFWDat.getImage().length() == 0) {
                        mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                        nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                        nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                    } else {
                        mBitmap[IMGRSRC_TPDS] = mTPFW.loadUserTPDS((int)(nW / fXScale), (int)(nH / fYScale), mTPFWDat.getImage(), mTPFWDat.getOrientation());
                        if (mBitmap[IMGRSRC_TPDS] != null) {
                            nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                            nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                        } else {
                            mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                            nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                            nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                        }
                    }
                    if (nImgW == (int)(nW / fXScale) && nImgH == (int)(nH / fYScale)) {
                        mPoint[IMGRSRC_TPDS] = new Point(0, 0);
                    } else {
                        mPoint[IMGRSRC_TPDS] =
                            new Point((int)((nW / fXScale - nImgW) / 2),
                                      (int)((nH / fYScale - nImgH) / 2 - 38 / fYScale));
                    }
                    strImage = "";
                    nOrientation = 0;
                    nState = STATE_NONE;
                    nView = VIEW_MAX;
                    bResult = false;

                    mTPFW.gallery();
                    break;
                // OK starts recording a pattern over the picked image; the mode stays
                // MODE_TPFWIMG, so Save later stores the image too.
                case VIEW_OK:	// OK
                    nState = STATE_PASSWORD_NEW;
                    nView = VIEW_MAX;
                    bPassword = false;
                    bConfirm = false;
                    bTrain = false;
                    bResult = false;
                    nInput = 0;
                    mTEMPDat.clear();
                    mPntList.clear();
                    mCllList.clear();
                    break;
                }
                break;
            case STATE_PASSWORD_NEW:
                // A release still on the pressed button discards the stroke; that button's action
                // runs in the switch below.
                if (nView != VIEW_MAX && mRect[nView].contains(nEventX, nEventY)) {
                    nX = -100;
                    nY = -100;
                    mPntList.clear();
                    mCllList.clear();
                } else if (!bMulti && nInput == 1) {
                    nX = -100;
                    nY = -100;
                    mPntList.clear();
                    mCllList.clear();
                    if (bVibrate) {
                        mTPFW.vibrate();
                    }
                } else {
                    // make_clllst fills mCllList and reports whether the stroke spans more than
                    // nButtonRatio cells. A smaller stroke is rejected, and the first pattern
                    // cleared with it, unless bTap is set.
                    bResult = make_clllst(mCllList);
                    if (!bTap && !bResult) {
                        nX = -100;
                        nY = -100;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        if (bVibrate) {
                            mTPFW.vibrate();
                        }
                    } else {
                        nX = -100;
                        nY = -100;
                        nView = VIEW_MAX;
                        bPassword = true;
                        nInput++;
                        // ArrayList.clone gives a new list holding the same TPCell objects, so
                        // clearing mCllList just below leaves the copy in mTEMPDat intact.
                        mTEMPDat.clone((ArrayList <TPCell>)mCllList.clone());
                        mTEMPDat.setTap(false);
                        mPntList.clear();
                        mCllList.clear();
                    }
                }
                // Button actions run while nView still names a button; an accepted stroke has
                // reset it to VIEW_MAX, which matches no case here.
                switch (nView) {
                // Back acts only once a pattern exists, matching its greyed image, and starts the
                // first entry over.
                case VIEW_BACK:	// BACK KEY
                    if (bPassword) {
                        nState = STATE_PASSWORD_NEW;
                        nView = VIEW_MAX;
                        bPassword = false;
                        bConfirm = false;
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                    }
                    break;
                case VIEW_HOME:	// HOME
                    nState = STATE_PASSWORD_NEW_HOME_MSG;
                    nView = VIEW_MAX;
                    bResult = false;
                    break;
                // Next moves to confirmation once a first pattern is held in mTEMPDat, arming
                // bPlay for the match sound.
                case VIEW_NEXT:	// NEXT
                    if (bPassword) {
                        nState = STATE_PASSWORD_CONFIRM;
                        nView = VIEW_MAX;
                        bConfirm = false;
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mPntList.clear();
                        mCllList.clear();
                        bPlay = true;
                    }
                    break;
                case VIEW_FINALOUT:	// toggles the final-out overlay
                    // Either way the pattern entered so far is discarded and entry restarts; only
                    // the overlay flag differs.
                    if (bFinalOut) {
                        nState = STATE_PASSWORD_NEW;
                        nView = VIEW_MAX;
                        bPassword = false;
                        bConfirm = false;
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        bFinalOut = false;
                    } else {
                        nState = STATE_PASSWORD_NEW;
                        bPassword = false;
                        bConfirm = false;
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        bFinalOut = true;
                    }
                    break;
                }
                break;
            case STATE_PASSWORD_CONFIRM:
                // Confirmation handles presses on buttons and the single-stroke limit exactly as
                // first entry does; only the scoring differs.
                if (nView != VIEW_MAX && mRect[nView].contains(nEventX, nEventY)) {
                    nX = -100;
                    nY = -100;
                    mPntList.clear();
                    mCllList.clear();
                } else if (!bMulti && nInput == 1) {
                    nX = -100;
                    nY = -100;
                    mPntList.clear();
                    mCllList.clear();
                    if (bVibrate) {
                        mTPFW.vibrate();
                    }
                } else {
                    // The size check from make_clllst is replaced at once by the comparison of
                    // mCllList with the first pattern in mTEMPDat.
                    bResult = make_clllst(mCllList);
                    nX = -100;
                    nY = -100;
                    bResult = confirm_clllst(mTEMPDat);
                    // On a mismatch the first pattern is cleared too; nView stays VIEW_MAX, which
                    // sends the switch below to the mismatch notice.
                    if (!bResult) {
                        nView = VIEW_MAX;
                        bConfirm = false;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        if (bVibrate) {
                            mTPFW.vibrate();
                        }
                    } else {
                        nView = VIEW_MAX;
                        bConfirm = true;
                        nInput++;
                        mPntList.clear();
                        mCllList.clear();
                        // The sound plays only in normal ringer mode and only while bPlay is
                        // armed.
                        if (bSound && bPlay) {
                            AudioManager am = (AudioManager)mTPFW.getSystemService(Context.AUDIO_SERVICE);

                            switch (am.getRingerMode()) {
                            case AudioManager.RINGER_MODE_NORMAL:
                                if (rsc.getString(R.string.defaultsound).equals(strRingtone)) {
                                    mSoundPool.play(nSndId, 1, 1, 0, 0, 1);
                                    bPlay = false;
                                } else if (!"".equals(strRingtone)) {
                                    mSound.start();
                                    // set timer
                                    // The MediaPlayer clip is paused after its own length by
                                    // TPFWSoundTask, which also clears bPlay. The SoundPool clip
                                    // clears bPlay at once.
                                    mTimer.schedule((mSoundTask = new TPFWSoundTask()), mSound.getDuration());
                                }
                                break;
                            }
                        }
                    }
                }
                switch (nView) {
                // Back drops both patterns and returns to first entry; bPlay is cleared so no
                // sound stays armed.
                case VIEW_BACK:	// BACK KEY
                    nState = STATE_PASSWORD_NEW;
                    nView = VIEW_MAX;
                    bPassword = false;
                    bConfirm = false;
                    bTrain = false;
                    bResult = false;
                    nInput = 0;
                    mTEMPDat.clear();
                    mPntList.clear();
                    mCllList.clear();
                    bPlay = false;
                    break;
                case VIEW_HOME:	// HOME
                    nState = STATE_PASSWORD_CONFIRM_HOME_MSG;
                    nView = VIEW_MAX;
                    bResult = false;
                    break;
                case VIEW_SAVE:	// SAVE
                    // Save copies the held pattern into mTPFWDat, the object the host passed in,
                    // so the host's pattern changes in place. MODE_TPFWIMG also stores the image
                    // path and orientation and hands the background bitmap to saveUserTPDS; the
                    // other two modes only copy the pattern.
                    if (bConfirm) {
                        switch (nMode) {
                        case MODE_TPFW:
                            // clone again copies the list, so the mTEMPDat.clear below does not
                            // empty the saved pattern.
                            mTPFWDat.clone((ArrayList <TPCell>)mTEMPDat.get().clone());
                            mTPFWDat.setTap(mTEMPDat.getTap());
                            nState = STATE_PASSWORD_CONFIRM_SAVE_MSG;
                            nView = VIEW_MAX;
                            bResult = false;
                            nInput = 0;
                            mTEMPDat.clear();
                            mPntList.clear();
                            mCllList.clear();
                            break;
                        case MODE_TPFWIMG:
                            mTPFWDat.clone((ArrayList <TPCell>)mTEMPDat.get().clone());
                            mTPFWDat.setImage(strImage);
                            mTPFWDat.setOrientation(nOrientation);
                            nOrientation = 0;
                            mTPFWDat.setTap(mTEMPDat.getTap());

                            mTPFW.saveUserTPDS(mBitmap[IMGRSRC_TPDS]);

                            nState = STATE_PASSWORD_CONFIRM_SAVE_MSG;
                            nView = VIEW_MAX;
                            bResult = false;
                            nInput = 0;
                            mTEMPDat.clear();
                            mPntList.clear();
                            mCllList.clear();
                            break;
                        case MODE_TPFWENV:
                            mTPFWDat.clone((ArrayList <TPCell>)mTEMPDat.get().clone());
                            mTPFWDat.setTap(mTEMPDat.getTap());
                            nState = STATE_PASSWORD_CONFIRM_SAVE_MSG;
                            nView = VIEW_MAX;
                            bResult = false;
                            nInput = 0;
                            mTEMPDat.clear();
                            mPntList.clear();
                            mCllList.clear();
                            break;
                        }
                        // After the save notice, a TPFWTask returns the view to the start state
                        // one second later.
                        mTimer.schedule(new TPFWTask(), 1000);
                    }
                    break;
                case VIEW_FINALOUT:	// toggles the final-out overlay
                    // Toggling final-out restarts the confirm entry but keeps the first pattern in
                    // mTEMPDat.
                    if (bFinalOut) {
                        nState = STATE_PASSWORD_CONFIRM;
                        nView = VIEW_MAX;
                        bConfirm = false;
                        bResult = false;
                        nInput = 0;
                        mPntList.clear();
                        mCllList.clear();
                        bFinalOut = false;
                    } else {
                        nState = STATE_PASSWORD_CONFIRM;
                        bConfirm = false;
                        bResult = false;
                        nInput = 0;
                        mPntList.clear();
                        mCllList.clear();
                        bFinalOut = true;
                    }
                    break;
                // A stroke that did not match confirms nothing: the mismatch notice shows for one
                // second and TPFWTask then restarts first entry. A match leaves the state
                // unchanged with Save enabled.
                case VIEW_MAX:
                    if (!bConfirm) {
                        nState = STATE_PASSWORD_CONFIRM_MISMATCH_MSG;
                        nView = VIEW_MAX;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        mTimer.schedule(new TPFWTask(), 1000);
                    }
                    break;
                }
                break;
            case STATE_PASSWORD_NEW_HOME_MSG:
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                switch (nView) {
                case VIEW_CANCEL:	// CANCEL
                    nState = STATE_PASSWORD_NEW;
                    nView = VIEW_MAX;
                    bResult = false;
                    break;
                case VIEW_OK:	// OK
                    // OK leaves the flow and restores nOldMode. bPassword and bConfirm are forced
                    // false when nothing is stored; otherwise they keep whatever the flow left
                    // them at.
                    switch (nMode) {
                    case MODE_TPFW:
                        nMode = nOldMode;
                        nState = STATE_NONE;
                        nView = VIEW_MAX;
                        if (mTPFWDat.isEmpty()) {
                            bPassword = false;
                            bConfirm = false;
                        }
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        break;
                    case MODE_TPFWIMG:
                        // In image mode the picked background is dropped and the stored one is
                        // reloaded and re-centered.
                        if (mTPFWDat.getImage().length() == 0) {
                            mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                            nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                            nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                        } else {
                            mBitmap[IMGRSRC_TPDS] = mTPFW.loadUserTPDS((int)(nW / fXScale), (int)(nH / fYScale), mTPFWDat.getImage(), mTPFWDat.getOrientation());
                            if (mBitmap[IMGRSRC_TPDS] != null) {
                                nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                                nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                            } else {
                                mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                                nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                                nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                            }
                        }
                        if (nImgW == (int)(nW / fXScale) && nImgH == (int)(nH / fYScale)) {
                            mPoint[IMGRSRC_TPDS] = new Point(0, 0);
                        } else {
                            mPoint[IMGRSRC_TPDS] =
                                new Point((int)((nW / fXScale - nImgW) / 2),
                                          (int)((nH / fYScale - nImgH) / 2 - 38 / fYScale));
                        }
                        strImage = "";
                        nOrientation = 0;
                        nMode = nOldMode;
                        nState = STATE_NONE;
                        nView = VIEW_MAX;
                        if (mTPFWDat.isEmpty()) {
                            bPassword = false;
                            bConfirm = false;
                        }
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        break;
                    case MODE_TPFWENV:
                        nMode = nOldMode;
                        nState = STATE_NONE;
                        nView = VIEW_MAX;
                        if (mTPFWDat.isEmpty()) {
                            bPassword = false;
                            bConfirm = false;
                        }
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        break;
                    }

                    break;
                }
                break;
            case STATE_PASSWORD_NEW_MSG:
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                switch (nView) {
                case VIEW_CANCEL:	// CANCEL
                    // Cancel keeps the stored pattern and returns to start; in image mode the
                    // picked background is first replaced by the stored one and nOldMode restored.
                    switch (nMode) {
                    case MODE_TPFW:
                        nState = STATE_NONE;
                        nView = VIEW_MAX;
                        bResult = false;
                        break;
                    case MODE_TPFWIMG:
                        if (mTPFWDat.getImage().length() == 0) {
                            mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                            nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                            nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                        } else {
                            mBitmap[IMGRSRC_TPDS] = mTPFW.loadUserTPDS((int)(nW / fXScale), (int)(nH / fYScale), mTPFWDat.getImage(), mTPFWDat.getOrientation());
                            if (mBitmap[IMGRSRC_TPDS] != null) {
                                nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                                nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                            } else {
                                mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                                nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                                nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                            }
                        }
                        if (nImgW == (int)(nW / fXScale) && nImgH == (int)(nH / fYScale)) {
                            mPoint[IMGRSRC_TPDS] = new Point(0, 0);
                        } else {
                            mPoint[IMGRSRC_TPDS] =
                                new Point((int)((nW / fXScale - nImgW) / 2),
                                          (int)((nH / fYScale - nImgH) / 2 - 38 / fYScale));
                        }
                        strImage = "";
                        nOrientation = 0;
                        nMode = nOldMode;
                        nState = STATE_NONE;
                        nView = VIEW_MAX;
                        bResult = false;
                        break;
                    case MODE_TPFWENV:
                        nState = STATE_NONE;
                        nView = VIEW_MAX;
                        bResult = false;
                        break;
                    }
                    break;
                // OK clears the flags and starts recording a replacement; the stored pattern stays
                // in mTPFWDat until Save.
                case VIEW_OK:	// OK
                    nState = STATE_PASSWORD_NEW;
                    nView = VIEW_MAX;
                    bPassword = false;
                    bConfirm = false;
                    bTrain = false;
                    bResult = false;
                    nInput = 0;
                    mTEMPDat.clear();
                    mPntList.clear();
                    mCllList.clear();

                    mTPFW.viewPasswordToast();
                    break;
                }
                break;
            // Mirrors the new-pattern Home notice, except that Cancel returns to confirmation and
            // OK also clears bPlay.
            case STATE_PASSWORD_CONFIRM_HOME_MSG:
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                switch (nView) {
                case VIEW_CANCEL:	// CANCEL
                    nState = STATE_PASSWORD_CONFIRM;
                    nView = VIEW_MAX;
                    bResult = false;
                    break;
                case VIEW_OK:	// OK
                    switch (nMode) {
                    case MODE_TPFW:
                        nMode = nOldMode;
                        nState = STATE_NONE;
                        nView = VIEW_MAX;
                        if (mTPFWDat.isEmpty()) {
                            bPassword = false;
                            bConfirm = false;
                        }
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        bPlay = false;
                        break;
                    case MODE_TPFWIMG:
                        if (mTPFWDat.getImage().length() == 0) {
                            mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                            nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                            nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                        } else {
                            mBitmap[IMGRSRC_TPDS] = mTPFW.loadUserTPDS((int)(nW / fXScale), (int)(nH / fYScale), mTPFWDat.getImage(), mTPFWDat.getOrientation());
                            if (mBitmap[IMGRSRC_TPDS] != null) {
                                nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                                nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                            } else {
                                mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
                                nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
                                nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
                            }
                        }
                        if (nImgW == (int)(nW / fXScale) && nImgH == (int)(nH / fYScale)) {
                            mPoint[IMGRSRC_TPDS] = new Point(0, 0);
                        } else {
                            mPoint[IMGRSRC_TPDS] =
                                new Point((int)((nW / fXScale - nImgW) / 2),
                                          (int)((nH / fYScale - nImgH) / 2 - 38 / fYScale));
                        }
                        strImage = "";
                        nOrientation = 0;
                        nMode = nOldMode;
                        nState = STATE_NONE;
                        nView = VIEW_MAX;
                        if (mTPFWDat.isEmpty()) {
                            bPassword = false;
                            bConfirm = false;
                        }
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        bPlay = false;
                        break;
                    case MODE_TPFWENV:
                        nMode = nOldMode;
                        nState = STATE_NONE;
                        nView = VIEW_MAX;
                        if (mTPFWDat.isEmpty()) {
                            bPassword = false;
                            bConfirm = false;
                        }
                        bTrain = false;
                        bResult = false;
                        nInput = 0;
                        mTEMPDat.clear();
                        mPntList.clear();
                        mCllList.clear();
                        bPlay = false;
                        break;
                    }
                    break;
                }
                break;
            case STATE_TRAIN:
            case STATE_TRAIN_RETRY:
                // Training scores against the stored pattern; neither the size check nor the
                // bMulti limit applies here.
                if (nView != VIEW_MAX && mRect[nView].contains(nEventX, nEventY)) {
                    nX = -100;
                    nY = -100;
                    mPntList.clear();
                    mCllList.clear();
                } else {
                    bResult = make_clllst(mCllList);
                    nX = -100;
                    nY = -100;
                    bResult = confirm_clllst(mTPFWDat);
                    if (!bResult) {
                        nView = VIEW_MAX;
                        bTrain = false;
                        mPntList.clear();
                        mCllList.clear();
                        if (bVibrate) {
                            mTPFW.vibrate();
                        }
                    } else {
                        nView = VIEW_MAX;
                        bTrain = true;
                        nInput++;
                        mPntList.clear();
                        mCllList.clear();
                        if (bSound && bPlay) {
                            AudioManager am = (AudioManager)mTPFW.getSystemService(Context.AUDIO_SERVICE);

                            switch (am.getRingerMode()) {
                            case AudioManager.RINGER_MODE_NORMAL:
                                if (rsc.getString(R.string.defaultsound).equals(strRingtone)) {
                                    mSoundPool.play(nSndId, 1, 1, 0, 0, 1);
                                    bPlay = false;
                                } else if (!"".equals(strRingtone)) {
                                    mSound.start();
                                    // set timer
                                    mTimer.schedule((mSoundTask = new TPFWSoundTask()), mSound.getDuration());
                                }
                                break;
                            }
                        }
                    }
                }
                switch (nView) {
                case VIEW_BACK:	// BACK KEY
                    // Back asks first; the notice chosen remembers whether training was in its
                    // first or retry state.
                    nState = nState == STATE_TRAIN ? STATE_TRAIN_BACK_MSG : STATE_TRAIN_RETRY_BACK_MSG;
                    nView = VIEW_MAX;
                    bTrain = false;
                    bResult = false;
                    nInput = 0;
                    mPntList.clear();
                    mCllList.clear();
                    break;
                case VIEW_FINALOUT:	// toggles the final-out overlay
                    if (bFinalOut) {
                        // The final-out toggle keeps the current training state and clears only
                        // the last result.
                        nState = nState == STATE_TRAIN ? STATE_TRAIN : STATE_TRAIN_RETRY;
                        nView = VIEW_MAX;
                        bTrain = false;
                        bResult = false;
                        mPntList.clear();
                        mCllList.clear();
                        bFinalOut = false;
                    } else {
                        nState = nState == STATE_TRAIN ? STATE_TRAIN : STATE_TRAIN_RETRY;
                        bTrain = false;
                        bResult = false;
                        mPntList.clear();
                        mCllList.clear();
                        bFinalOut = true;
                    }
                    break;
                // A scored stroke shows the match or mismatch text in STATE_TRAIN_RETRY; TPFWTask
                // returns to STATE_TRAIN after one second and re-arms bPlay.
                case VIEW_MAX:
                    nState = STATE_TRAIN_RETRY;
                    nView = VIEW_MAX;
                    bResult = false;
                    nInput = 0;
                    mPntList.clear();
                    mCllList.clear();
                    mTimer.schedule(new TPFWTask(), 1000);
                    break;
                }
                break;
            case STATE_TRAIN_BACK_MSG:
            case STATE_TRAIN_RETRY_BACK_MSG:
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                switch (nView) {
                case VIEW_CANCEL:
                    // Cancel resumes the training state that matches the notice; OK leaves
                    // training for the start screen.
                    nState = nState == STATE_TRAIN_BACK_MSG ? STATE_TRAIN : STATE_TRAIN_RETRY;
                    nView = VIEW_MAX;
                    bTrain = false;
                    bResult = false;
                    nInput = 0;
                    mPntList.clear();
                    mCllList.clear();
                    break;
                case VIEW_OK:
                    nState = STATE_NONE;
                    nView = VIEW_MAX;
                    bTrain = false;
                    bResult = false;
                    nInput = 0;
                    mPntList.clear();
                    mCllList.clear();
                    bPlay = false;
                    break;
                }
                break;
            case STATE_TRAIN_MSG:
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                // Without a confirmed pattern, OK here goes straight to recording one.
                switch (nView) {
                case VIEW_CANCEL:	// CANCEL
                    nState = STATE_NONE;
                    nView = VIEW_MAX;
                    bResult = false;
                    break;
                case VIEW_OK:	// OK
                    nState = STATE_PASSWORD_NEW;
                    nView = VIEW_MAX;
                    bPassword = false;
                    bConfirm = false;
                    bTrain = false;
                    bResult = false;
                    nInput = 0;
                    mTEMPDat.clear();
                    mPntList.clear();
                    mCllList.clear();
                    break;
                }
                break;
            case STATE_RESET_OK_MSG:
                if (nView != VIEW_MAX && !mRect[nView].contains(nEventX, nEventY)) {
                    nView = VIEW_MAX;
                }
                // After a settings reset, OK starts recording a new pattern and Cancel returns to
                // start.
                switch (nView) {
                case VIEW_CANCEL:	// CANCEL
                    nState = STATE_NONE;
                    nView = VIEW_MAX;
                    bResult = false;
                    break;
                case VIEW_OK:	// OK
                    nState = STATE_PASSWORD_NEW;
                    nView = VIEW_MAX;
                    bPassword = false;
                    bConfirm = false;
                    bTrain = false;
                    bResult = false;
                    nInput = 0;
                    mTEMPDat.clear();
                    mPntList.clear();
                    mCllList.clear();
                    break;
                }
                break;
            }
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Takes a picked image file and its rotation in degrees, scales it to cover the surface,
     * rotates and center-crops it into mBitmap[IMGRSRC_TPDS], then shows the image notice in
     * MODE_TPFWIMG. The path and orientation are kept for Save.
     */
    public void changeImage(String image, int orientation) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the image size, without pixels, to choose the scale before the full decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, opts);
        float fScaleW = 1.0f;
        // After a quarter turn the image's height lies across the width, so the dimensions swap in
        // both ratios.
        if (orientation == 90 || orientation == 270) {
            fScaleW = (nW / fXScale) / opts.outHeight;
        } else {
            fScaleW = (nW / fXScale) / opts.outWidth;
        }
        float fScaleH = 1.0f;
        if (orientation == 90 || orientation == 270) {
            fScaleH = (nH / fYScale) / opts.outWidth;
        } else {
            fScaleH = (nH / fYScale) / opts.outHeight;
        }
        // The larger ratio makes the scaled image cover both dimensions. Example: a 1080 x 1920
        // surface and a 3000 x 4000 photo at 0 degrees give fScaleW 0.36 and fScaleH 0.48, so
        // fScale 0.48 yields 1440 x 1920, and the crop below starts at x = (1440 - 1080) / 2 =
        // 180.
        float fScale = fScaleW < fScaleH ? fScaleH : fScaleW;
        // With fScale at 1 or more, the file is decoded at its own size without rotation, and
        // mPoint centers it over black margins.
        if (fScale < 1.0) {
            Matrix mtx = new Matrix();
            mtx.postScale(fScale, fScale);
            mtx.postRotate(orientation);
            Bitmap bmpDecoded = BitmapFactory.decodeFile(image);
            // The matrix scales first and then rotates; the true flag turns on filtering for the
            // scaled pixels.
            Bitmap bmpRotated = Bitmap.createBitmap(bmpDecoded, 0, 0, opts.outWidth, opts.outHeight, mtx, true);
            // The full-size decode is recycled at once, since only the scaled copy is kept.
            bmpDecoded.recycle();
            int nCropX = 0;
            int nCropY = 0;
            if (bmpRotated.getWidth() != (int)(nW / fXScale) || bmpRotated.getHeight() != (int)(nH / fYScale)) {
                nCropX = (bmpRotated.getWidth() - (int)(nW / fXScale)) / 2;
                nCropY = (bmpRotated.getHeight() - (int)(nH / fYScale)) / 2;
            }
            // Cuts a surface-sized window out of the middle of the rotated image.
            mBitmap[IMGRSRC_TPDS] = Bitmap.createBitmap(bmpRotated, nCropX, nCropY, (int)(nW / fXScale), (int)(nH / fYScale));
            bmpRotated.recycle();
        } else {
            mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeFile(image);
        }
        nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
        nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
        if (nImgW == (int)(nW / fXScale) && nImgH == (int)(nH / fYScale)) {
            mPoint[IMGRSRC_TPDS] = new Point(0, 0);
        } else {
            mPoint[IMGRSRC_TPDS] =
                new Point((int)((nW / fXScale - nImgW) / 2),
                          (int)((nH / fYScale - nImgH) / 2 - 38 / fYScale));
        }
        // Kept until Save stores them or a Home or Cancel action clears them.
        strImage = image;
        nOrientation = orientation;
        nMode = MODE_TPFWIMG;
        nState = STATE_IMAGE_LOAD_OK_MSG;
        nView = VIEW_MAX;
        bResult = false;
    }

    /**
     * Applies new settings together with a replaced stored pattern. It stops and frees the current
     * sound, takes the new values, puts the bundled background back, prepares the new sound and
     * shows the reset notice in MODE_TPFWENV with all pattern flags cleared.
     */
    public void updateView(boolean sound, String confirm, boolean vibrate, boolean cursor, String locktype, TPFWDat dat, String guard) {
        // The pending pause is cancelled first, so the timer does not reach a player that is
        // released a few lines below.
        if (mSoundTask != null) {
            mSoundTask.cancel();
            mSoundTask = null;
        }
        // strRingtone still holds the old choice here, which tells which player to release.
        if (getResources().getString(R.string.defaultsound).equals(strRingtone)) {
            mSoundPool.stop(nSndId);
            mSoundPool.release();
        } else if (!"".equals(strRingtone)) {
            mSound.stop();
            mSound.release();
        }
        bSound = sound;
        strRingtone = confirm;
        bVibrate = vibrate;
        bCursor = cursor;
        if (locktype.equals("0")) {
            nButtonRatio = 7;
        } else if (locktype.equals("1")) {
            nButtonRatio = 5;
        } else if (locktype.equals("2")) {
            nButtonRatio = 3;
        }
        mTPFWDat = dat;
        strGuard = guard;
        // The bundled background replaces any user image, whatever dat holds.
        mBitmap[IMGRSRC_TPDS] = BitmapFactory.decodeResource(getResources(), R.drawable.tpds);
        nImgW = mBitmap[IMGRSRC_TPDS].getWidth();
        nImgH = mBitmap[IMGRSRC_TPDS].getHeight();
        Resources rsc = getResources();
        if (rsc.getString(R.string.defaultsound).equals(strRingtone)) {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            nSndId = mSoundPool.load(mTPFW, R.raw.effect, 1);
        } else if (!"".equals(strRingtone)) {
            try {
                mSound = new MediaPlayer();
                mSound.setDataSource(strRingtone);
                mSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mSound.prepare();
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                mSound.release();
                strRingtone = "";
            }
        }
        // All pattern flags are cleared even when dat is not empty, so Password records anew and
        // Training first asks for a pattern.
        nMode = MODE_TPFWENV;
        nState = STATE_RESET_OK_MSG;
        nView = VIEW_MAX;
        bPassword = false;
        bConfirm = false;
        bTrain = false;
        bResult = false;
        nInput = 0;
    }

    /**
     * Applies new settings only: the stored pattern and background stay, the sound is rebuilt, and
     * the view returns to start in nOldMode.
     */
    public void updateView(boolean sound, String confirm, boolean vibrate, boolean cursor, String locktype, String guard) {
        if (mSoundTask != null) {
            mSoundTask.cancel();
            mSoundTask = null;
        }
        if (getResources().getString(R.string.defaultsound).equals(strRingtone)) {
            mSoundPool.stop(nSndId);
            mSoundPool.release();
        } else if (!"".equals(strRingtone)) {
            mSound.stop();
            mSound.release();
        }
        bSound = sound;
        strRingtone = confirm;
        bVibrate = vibrate;
        bCursor = cursor;
        if (locktype.equals("0")) {
            nButtonRatio = 7;
        } else if (locktype.equals("1")) {
            nButtonRatio = 5;
        } else if (locktype.equals("2")) {
            nButtonRatio = 3;
        }
        strGuard = guard;
        Resources rsc = getResources();
        if (rsc.getString(R.string.defaultsound).equals(strRingtone)) {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            nSndId = mSoundPool.load(mTPFW, R.raw.effect, 1);
        } else if (!"".equals(strRingtone)) {
            try {
                mSound = new MediaPlayer();
                mSound.setDataSource(strRingtone);
                mSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mSound.prepare();
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                mSound.release();
                strRingtone = "";
            }
        }
        nMode = nOldMode;
        nState = STATE_NONE;
        nView = VIEW_MAX;
        bResult = false;
    }

    /**
     * Releases what the view owns: it cancels the pending pause and the timer, stops and releases
     * the player chosen by strRingtone, and recycles the bitmaps. A recycled bitmap cannot be
     * drawn again, so the drawing loop has to have stopped before this runs.
     */
    public void finish() {
        if (mSoundTask != null) {
            mSoundTask.cancel();
            mSoundTask = null;
        }
        // Timer.cancel drops any scheduled TPFWTask, and a later schedule call on this timer
        // throws IllegalStateException.
        mTimer.cancel();
        if (getResources().getString(R.string.defaultsound).equals(strRingtone)) {
            mSoundPool.stop(nSndId);
            mSoundPool.release();
        } else if (!"".equals(strRingtone)) {
            mSound.stop();
            mSound.release();
        }
        mBitmap[IMGRSRC_BACK].recycle();
        mBitmap[IMGRSRC_BACK_KR].recycle();
        mBitmap[IMGRSRC_BACK_KR_ON].recycle();
        mBitmap[IMGRSRC_BACK_ON].recycle();
        mBitmap[IMGRSRC_BACK_UN].recycle();
        mBitmap[IMGRSRC_BG_NOTICE].recycle();
        mBitmap[IMGRSRC_CANCEL].recycle();
        mBitmap[IMGRSRC_CANCEL_ON].recycle();
        mBitmap[IMGRSRC_HOME].recycle();
        mBitmap[IMGRSRC_HOME_ON].recycle();
        mBitmap[IMGRSRC_IMG].recycle();
        mBitmap[IMGRSRC_IMG_ON].recycle();
        mBitmap[IMGRSRC_KEY].recycle();
        mBitmap[IMGRSRC_KEY_ON].recycle();
        mBitmap[IMGRSRC_OK].recycle();
        mBitmap[IMGRSRC_OK_ON].recycle();
        mBitmap[IMGRSRC_OUTDOOR].recycle();
        mBitmap[IMGRSRC_OUTDOOR_ON].recycle();
        mBitmap[IMGRSRC_PRE].recycle();
        mBitmap[IMGRSRC_PRE_ON].recycle();
        mBitmap[IMGRSRC_PRE_UN].recycle();
        mBitmap[IMGRSRC_SAVE].recycle();
        mBitmap[IMGRSRC_SAVE_ON].recycle();
        mBitmap[IMGRSRC_SAVE_UN].recycle();
        mBitmap[IMGRSRC_SYSTEM].recycle();
        mBitmap[IMGRSRC_SYSTEM_ON].recycle();
        mBitmap[IMGRSRC_TOUCH].recycle();
        mBitmap[IMGRSRC_TOUCH_ON].recycle();
        mBitmap[IMGRSRC_TPDS].recycle();
        mBitmap[IMGRSRC_FINALOUT].recycle();
        mBitmap[IMGRSRC_FINALOUT_ON].recycle();
        // No lock bitmap was loaded for guard "11".
        if (!strGuard.equals("11")) {
            mBitmap[IMGRSRC_LOCK].recycle();
        }
        mBitmap[IMGRSRC_PROTECTED].recycle();
        mBitmap[IMGRSRC_LOGO].recycle();
    }

    /**
     * Turns mPntList into a path of grid cells appended to clllist and returns whether the
     * stroke's bounding box spans more than nButtonRatio cells in width or height. Repeated points
     * in one cell add nothing. A jump to a cell that is not one of the eight neighbours of the
     * previous cell adds a missed TPCell, with column and row -1, whose rectangle stretches
     * between the two cells, followed by the new cell carrying that same stretched rectangle.
     */
    private boolean make_clllst(ArrayList<TPCell> clllist) {
        TPCell prev = null;
        // Columns needed to cover the surface width, rounded up. Example: a width of 1078 with
        // 12-pixel cells gives 89 + 1 = 90 columns.
        int nColCnt = ((int)(nW / fXScale) / nCellSize) + (((int)(nW / fXScale) % nCellSize) != 0 ? 1 : 0);

        int nCol;
        int nRow;
        int nPrevNum;
        int nCurrNum;
        int nSX;
        int nSY;
        int nEX;
        int nEY;
        // The bounding box starts inverted, at the far corner and at 0, so the first cell sets it.
        int rcSX = (int)(nW / fXScale) - 1;
        int rcSY = (int)(nH / fYScale) - 1;
        int rcEX = 0;
        int rcEY = 0;
        // Threshold in pixels. Example: nButtonRatio 3 and nCellSize 12 give 36.
        int nBtnW = nButtonRatio * nCellSize;

        // No points yields no cells and a rejected stroke.
        if (mPntList.isEmpty()) {
            return false;
        }

        for (int idx = 0; idx < mPntList.size(); idx++) {
            // Integer division finds the cell. Example: the point (100, 250) with 12-pixel cells
            // is column 8, row 20, with a rectangle from x 96 to 107 and y 240 to 251.
            nCol = mPntList.get(idx).getX() / nCellSize;
            nRow = mPntList.get(idx).getY() / nCellSize;

            nSX = nCol * nCellSize;
            nSY = nRow * nCellSize;
            nEX = nCellSize + nSX - 1;
            nEY = nCellSize + nSY - 1;

            if (clllist.isEmpty()) {	// First cell
                prev = new TPCell(false, nCol, nRow, nSX, nSY, nEX, nEY);
                clllist.add(prev);
            } else {	// Second cell~
                // Cells are numbered row by row, so the eight neighbours of cell n are n plus or
                // minus 1, nColCnt, nColCnt - 1 and nColCnt + 1.
                nCurrNum = (nRow * nColCnt) + nCol;
                nPrevNum = (prev.getRow() * nColCnt) + prev.getCol();
                if (nPrevNum != nCurrNum) {	// skip duplicate cell
                    if (nPrevNum != (nCurrNum - nColCnt) &&	// up
                            nPrevNum != (nCurrNum - nColCnt - 1) &&	// up - left
                            nPrevNum != (nCurrNum - nColCnt + 1) &&	// up - right
                            nPrevNum != (nCurrNum - 1) &&	// left
                            nPrevNum != (nCurrNum + 1) &&	// right
                            nPrevNum != (nCurrNum + nColCnt) &&	// down
                            nPrevNum != (nCurrNum + nColCnt - 1) &&	// down - left
                            nPrevNum != (nCurrNum + nColCnt + 1)) {	// down - right
                        // not adjacent: stretch the cell back to the previous one and insert a missed cell
                        if ((nCol == prev.getCol() && nRow < prev.getRow()) || (nCol < prev.getCol() && nRow == prev.getRow())) {	// up, left
                            // The missed rectangle joins the two cells: for an up or left jump it
                            // keeps the new cell's start and takes the previous cell's end.
                            // Example: in one row, previous column 10 (x 120 to 131) and new
                            // column 5 (x 60 to 71) give x 60 to 131.
                            nEX = prev.getEx();
                            nEY = prev.getEy();
                        } else if ((nCol == prev.getCol() && nRow > prev.getRow()) || (nCol > prev.getCol() && nRow == prev.getRow())) {	// down, right
                            nSX = prev.getSx();
                            nSY = prev.getSy();
                        } else if (nCol < prev.getCol() && nRow < prev.getRow()) {	// up - left
                            nEX = prev.getEx();
                            nEY = prev.getSy();
                        } else if (nCol > prev.getCol() && nRow < prev.getRow()) {	// up - right
                            nSX = prev.getSx();
                            nEY = prev.getEy();
                        } else if (nCol > prev.getCol() && nRow > prev.getRow()) {	// down - right
                            nSX = prev.getSx();
                            nSY = prev.getEy();
                        } else if (nCol < prev.getCol() && nRow > prev.getRow()) {	// down - left
                            nSY = prev.getSy();
                            nEX = prev.getEx();
                        }
                        // Both the missed cell and the new cell take the stretched rectangle; prev
                        // becomes the new cell, so the next point is tested against it.
                        clllist.add(new TPCell(true, -1, -1, nSX, nSY, nEX, nEY));
                        prev = new TPCell(false, nCol, nRow, nSX, nSY, nEX, nEY);
                        clllist.add(prev);
                    } else {
                        prev = new TPCell(false, nCol, nRow, nSX, nSY, nEX, nEY);
                        clllist.add(prev);
                    }
                }
            }
            // Grow the bounding box by this cell's rectangle, stretched or not.
            if (rcSX > nSX) {
                rcSX = nSX;
            }
            if (rcSY > nSY) {
                rcSY = nSY;
            }
            if (rcEX < nEX) {
                rcEX = nEX;
            }
            if (rcEY < nEY) {
                rcEY = nEY;
            }
        }

        // Example: a stroke from (100, 250) to (150, 250) has a box from x 96 to 155, a width of
        // 59, which is more than 36, so it is accepted.
        return (rcEX - rcSX) > nBtnW || (rcEY - rcSY) > nBtnW;
    }

    /**
     * Scores mCllList (dst) against a stored list (src) by walking both with indices. A pair
     * matches when the cells are the same, or when one rectangle widened by w on every side
     * overlaps the other; after a match src advances, or dst when src is at its end. A miss
     * advances only dst and adds to nBreakCnt, and a run of misses beyond the tolerance counts as
     * one mismatch. The stroke passes when mismatches, cell counts, match count and bounding-box
     * size all stay within the tolerance set by nSensitivity.
     */
    private boolean confirm_clllst(TPFWDat tpdat) {
        boolean bSkp;
        TPCell dstCll = null;
        TPCell srcCll = null;
        int nDstIdx;
        int nSrcIdx;
        int nBreakCnt;
        int w;
        int nMismatchCnt;
        int nMatchCnt;
        int nMatchCntMsdCll;
        int nMatchBndLmt;
        int nDstW;
        int nDstH;
        int nSrcW;
        int nSrcH;
        Rect rectDst;
        Rect rectSrc;
        Rect rectTmp;

        // An empty stored pattern or an empty stroke never matches.
        if (tpdat.isEmpty() || mCllList.isEmpty()) {
            return false;
        }

        bSkp = false;
        nDstIdx = 0;
        dstCll = mCllList.get(nDstIdx);
        nSrcIdx = 0;
        srcCll = tpdat.get(nSrcIdx);
        nBreakCnt = 0;
        // Proximity margin, half a button width. Example: 3 * 12 / 2 = 18 pixels.
        w = nButtonRatio * nCellSize / 2;
        nMismatchCnt = 0;
        nMatchCnt = 0;
        nMatchCntMsdCll = 0;
        nMatchBndLmt = 0;
        nDstW = 0;
        nDstH = 0;
        nSrcW = 0;
        nSrcH = 0;
        rectDst = new Rect();
        rectSrc = new Rect();
        // Tap data allows no tolerance at all.
        if (tpdat.getTap() == true) {	// Always Tap data
            nMatchBndLmt = 0;
        } else {
            // Tolerance is (100 - nSensitivity) percent of the stored cells, rounded up. Example:
            // 23 cells at sensitivity 80 give 460, which is 4 with remainder 60, rounded up to 5.
            nMatchBndLmt = tpdat.size() * (100 - nSensitivity);
            nMatchBndLmt = (nMatchBndLmt / 100) + ((nMatchBndLmt % 100) > 0 ? 1 : 0);
        }
        while(true) {
            nBreakCnt = 0;
            // Runs while the misses stay within the tolerance and either list still has cells
            // ahead.
            while((nBreakCnt <= nMatchBndLmt) && (nDstIdx + 1 < mCllList.size() || nSrcIdx + 1 < tpdat.size())) {
                // Both bounding boxes grow over every cell visited; union with the empty starting
                // Rect simply takes the first cell's rectangle.
                rectDst.union(dstCll.getSx(), dstCll.getSy(), dstCll.getEx(), dstCll.getEy());
                rectSrc.union(srcCll.getSx(), srcCll.getSy(), srcCll.getEx(), srcCll.getEy());
                // A missed stroke cell has no column or row, so it can match only by overlap.
                if ((dstCll.getMissed() && srcCll.getMissed()) ||
                        (dstCll.getMissed() && !srcCll.getMissed())) {	// Dst - missed
                    rectTmp = new Rect(dstCll.getSx(), dstCll.getSy(), dstCll.getEx(), dstCll.getEy());
                    rectTmp.inset(-w, -w);
                    if (rectTmp.intersect(srcCll.getSx(), srcCll.getSy(), srcCll.getEx(), srcCll.getEy())) {
                        // bSkp is set when the current src cell has already been counted against
                        // an earlier dst cell, so a further match with it adds nothing.
                        if (!bSkp) {
                            nMatchCnt++;
                        }
                        if (!bSkp) {
                            // Matches that involve a missed stroke cell are also counted
                            // separately; a stroke whose every match is of that kind fails at the
                            // end.
                            nMatchCntMsdCll++;
                        }
                        bSkp = false;
                        nBreakCnt = 0;
                        if ((nSrcIdx + 1 < tpdat.size())) {
                            srcCll = tpdat.get(++nSrcIdx);
                        } else if ((nDstIdx + 1 < mCllList.size())) {
                            bSkp = true;
                            dstCll = mCllList.get(++nDstIdx);
                        }
                    } else {
                        // On a miss only the stroke advances, so extra stroke cells are skipped
                        // until the tolerance runs out.
                        nBreakCnt++;
                        if ((nDstIdx + 1 < mCllList.size())) {
                            dstCll = mCllList.get(++nDstIdx);
                        }
                    }
                } else if (!dstCll.getMissed() && srcCll.getMissed()) {	// Src - missed
                    // A missed stored cell is tested with a widened rectangle, then the next
                    // stored cell is tried against the same stroke cell, which bridges the gap in
                    // the stored path.
                    rectTmp = new Rect(srcCll.getSx(), srcCll.getSy(), srcCll.getEx(), srcCll.getEy());
                    rectTmp.inset(-w, -w);
                    if (rectTmp.intersect(dstCll.getSx(), dstCll.getSy(), dstCll.getEx(), dstCll.getEy())) {
                        if (!bSkp) {
                            nMatchCnt++;
                        }
                        bSkp = true;
                        nBreakCnt = 0;
                    }
                    if ((nSrcIdx + 1 < tpdat.size())) {
                        srcCll = tpdat.get(++nSrcIdx);
                        rectTmp.set(srcCll.getSx(), srcCll.getSy(), srcCll.getEx(), srcCll.getEy());
                        rectTmp.inset(-w, -w);
                        if (rectTmp.intersect(dstCll.getSx(), dstCll.getSy(), dstCll.getEx(), dstCll.getEy())) {
                            nMatchCnt++;
                            bSkp = false;
                            nBreakCnt = 0;
                            if ((nSrcIdx + 1 < tpdat.size())) {
                                srcCll = tpdat.get(++nSrcIdx);
                            } else if ((nDstIdx + 1 < mCllList.size())) {
                                bSkp = true;
                                dstCll = mCllList.get(++nDstIdx);
                            }
                        } else {
                            nBreakCnt++;
                            if ((nDstIdx + 1 < mCllList.size())) {
                                dstCll = mCllList.get(++nDstIdx);
                            }
                        }
                    } else {
                        nBreakCnt++;
                        if ((nDstIdx + 1 < mCllList.size())) {
                            dstCll = mCllList.get(++nDstIdx);
                        }
                    }
                } else {	// Normal
                    // Same column and row is an exact hit; otherwise a cell within w pixels still
                    // counts.
                    if (dstCll.getCol() == srcCll.getCol() && dstCll.getRow() == srcCll.getRow()) {
                        if (!bSkp) {
                            nMatchCnt++;
                        }
                        bSkp = false;
                        nBreakCnt = 0;
                        if ((nSrcIdx + 1 < tpdat.size())) {
                            srcCll = tpdat.get(++nSrcIdx);
                        } else if ((nDstIdx + 1 < mCllList.size())) {
                            bSkp = true;
                            dstCll = mCllList.get(++nDstIdx);
                        }
                    } else {
                        rectTmp = new Rect(dstCll.getSx(), dstCll.getSy(), dstCll.getEx(), dstCll.getEy());
                        rectTmp.inset(-w, -w);
                        if (rectTmp.intersect(srcCll.getSx(), srcCll.getSy(), srcCll.getEx(), srcCll.getEy())) {
                            if (!bSkp) {
                                nMatchCnt++;
                            }
                            bSkp = false;
                            nBreakCnt = 0;
                            if ((nSrcIdx + 1 < tpdat.size())) {
                                srcCll = tpdat.get(++nSrcIdx);
                            } else if ((nDstIdx + 1 < mCllList.size())) {
                                bSkp = true;
                                dstCll = mCllList.get(++nDstIdx);
                            }
                        } else {
                            nBreakCnt++;
                            if ((nDstIdx + 1 < mCllList.size())) {
                                dstCll = mCllList.get(++nDstIdx);
                            }
                        }
                    }
                }
            }
            // Too many misses in a row record one mismatch. The score fails if nothing has matched
            // yet, if mismatches exceed the tolerance, or if the stored list is at its end;
            // otherwise the walk resumes from the current positions with nBreakCnt reset.
            if (nBreakCnt > nMatchBndLmt) {	// Cell dev over
                nMismatchCnt++;
                if (nMatchCnt == 0 || nMismatchCnt > nMatchBndLmt || (nSrcIdx + 1 >= tpdat.size())) {
                    return false;
                }
            }

            // Stop once both indices are on their last cells.
            if ((nDstIdx + 1 >= mCllList.size()) && (nSrcIdx + 1 >= tpdat.size())) {
                break;
            }
        }
        // Example: 23 stored cells and a tolerance of 5 need a stroke of 13 to 33 cells and 18 to
        // 28 matches.
        if (mCllList.size() < tpdat.size() - (nMatchBndLmt * 2) ||
                mCllList.size() > tpdat.size() + (nMatchBndLmt * 2) ||
                nMatchCnt < tpdat.size() - nMatchBndLmt || nMatchCnt > tpdat.size() + nMatchBndLmt ||
                nMatchCnt == nMatchCntMsdCll) {
            return false;
        }

        nDstW = rectDst.width();
        nDstH = rectDst.height();
        nSrcW = rectSrc.width();
        nSrcH = rectSrc.height();
        // The two bounding boxes may differ by at most the tolerance times w in width and in
        // height. Example: 5 * 18 = 90 pixels.
        if (Math.abs(nDstW - nSrcW) > (nMatchBndLmt * w) || Math.abs(nDstH - nSrcH) > (nMatchBndLmt * w)) {
            return false;
        }

        return true;
    }

    /**
     * Runs on mTimer's thread, not the UI thread, once the clip's duration has passed.
     */
    private class TPFWSoundTask extends TimerTask {
        public void run() {
            mSound.pause();
            bPlay = false;
        }
    }

    /**
     * Delayed step scheduled one second after a notice or a training result. It reads nState when
     * it runs, so if the user has meanwhile moved to a state not listed below, it changes nothing.
     */
    private class TPFWTask extends TimerTask {
        public void run() {
            switch (nState) {
            case STATE_PASSWORD_CONFIRM_MISMATCH_MSG:
                // A confirm mismatch restarts first entry with every pattern flag and list
                // cleared.
                nState = STATE_PASSWORD_NEW;
                nView = VIEW_MAX;
                bPassword = false;
                bConfirm = false;
                bTrain = false;
                bResult = false;
                mTEMPDat.clear();
                mPntList.clear();
                mCllList.clear();
                break;
            case STATE_PASSWORD_CONFIRM_SAVE_MSG:
                // After the save notice the view returns to the start state.
                nState = STATE_NONE;
                nView = VIEW_MAX;
                break;
            case STATE_TRAIN:
            case STATE_TRAIN_RETRY:
                // Both training states end in a fresh attempt with the sound re-armed.
                nState = STATE_TRAIN;
                nView = VIEW_MAX;
                bPlay = true;
                break;
            }
        }
    }

}
