/*
 * Shows a lock view over a protected app or a settings screen and acts on the outcome. onCreate
 * reads the start mode, target package, shared data objects and miss count from the launching
 * intent. It loads settings from the default shared preferences, builds the TPXView and, when the
 * device is already blocked, shows a warning dialog. While the activity is in the foreground it
 * binds TPServices, which it uses to report success or cancellation for the target package.
 * unlock, wrong, ok and key carry out a match, a mismatch, a success report and a hand-off to
 * TPXKey. Leaving the foreground always finishes the activity.
 */
package com.brimevo.android.playtouch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class TPX extends Activity
{
  private TPXView mView;
  private Bitmap mBitmap;
  private Intent svcIntent;
  private Intent newIntent;
  private Intent retIntent;
  
  private ITPServices mITPSvc;
  
  private SharedPreferences mPref;
  private SharedPreferences.Editor mEdit;
  
  /**
   * These are the mismatch thresholds used by wrong. A block is imposed after MAX_RETRY misses
   * while unblocked, or after SEND_RETRY misses while already blocked.
   */
  private static final int MAX_RETRY      = 5;
  private static final int SEND_RETRY     = 3;
  
  /**
   * Start modes are read from TPX_START. Codes 0, 2 and 4 get the block dialog and the
   * TPX_PASSWORD flag handling in onCreate and onDestroy. Each odd code is treated like the code
   * below it in ok, unlock and the cancel paths, but it skips those two steps.
   */
  private static final int APP_TPX        = 0;
  private static final int APP_TPXKEY     = 1;
  private static final int ENV_TPX        = 2;
  private static final int ENV_TPXKEY     = 3;
  private static final int ENVQ_TPX       = 4;
  private static final int ENVQ_TPXKEY    = 5;
  
  /**
   * MAX_SEND caps the alert SMS per calendar day. WARNING_RETRY is the miss count that shows the
   * block warning.
   */
  private static final int MAX_SEND       = 10;
  private static final int WARNING_RETRY  = 3;
  
  /**
   * These are copied from the launching intent in onCreate. nRetry is also forwarded to TPXKey, so
   * the miss count survives that hand-off.
   */
  private int nStart = 0;
  private String strPackage;
  private int nRetry = 0;
  
  private TPFWDat mTPFWDat = new TPFWDat();
  private TPXCfg mTPXCfg = new TPXCfg();
  
  /**
   * These are defaults only. onCreate overwrites each one from preferences before the view is
   * built.
   */
  private boolean bSound = true;
  private String strSound = "";
  private boolean bVibrate = true;
  private boolean bCursor = true;
  private String strLockType = "0";
  private boolean bUse = true;
  private String strMode = "0";
  private boolean bObjView = true;
  private boolean bProtectedByTP = true;
  private String strGuard = "7";
  private String strDelay = "0";
  
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    retIntent = getIntent();
    strPackage = retIntent.getStringExtra("PackageName");
    
    nStart = retIntent.getIntExtra("TPX_START", 0);
    
    // mTPFWDat is handed to the view. Both objects are either cleared on exit or forwarded to
    // TPXEnv, TPXQuick or TPXKey.
    mTPFWDat = (TPFWDat)retIntent.getSerializableExtra("TPFW_DAT");
    mTPXCfg = (TPXCfg)retIntent.getSerializableExtra("TPX_CFG");
    
    nRetry  = retIntent.getIntExtra("TPX_RETRY", 0);
    
    mPref = PreferenceManager.getDefaultSharedPreferences(this);
    mEdit = mPref.edit();
    
    bSound    = mPref.getBoolean("TPFW_SOUND", true);
    strSound    = mPref.getString("TPFW_CONFIRMSOUND", getResources().getString(R.string.defaultsound));
    
    bVibrate   = mPref.getBoolean("TPFW_VIBRATE", true);
    
    bCursor   = mPref.getBoolean("TPFW_CURSOR", false);
    strLockType = mPref.getString("TPX_LOCKTYPE", "0");
        
    bUse    = mPref.getBoolean("TPX_USE", true);
    strMode = mPref.getString("TPX_MODE", "0");
    
    bObjView = mPref.getBoolean("TPX_OBJVIEW", true);
    
    bProtectedByTP = mPref.getBoolean("TPX_PROTECTEDBYTP", true);
    strGuard = mPref.getString("TPX_GUARD", "7");
    strDelay = mPref.getString("TPX_DELAY", "0");
    
    // Window features must be requested before setContentView. The translucent format lets the
    // window carry alpha.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    getWindow().setFormat(PixelFormat.TRANSLUCENT);
    
    mView = new TPXView(this, bSound, strSound, bVibrate, bCursor, strLockType, mTPFWDat, bObjView, bProtectedByTP, strGuard, strDelay);
    
    setContentView(mView);
    
    // Only the non-key start modes run the block check and the password flag step below.
    if(nStart == APP_TPX || nStart == ENV_TPX || nStart == ENVQ_TPX)
    {
      // When TPX_BLOCK is set, TPX_BLOCKMSG and TPX_CALLBTN choose one of three dialogs: call
      // button only, message only, or both. With both settings off, no dialog appears and the lock
      // view stays up.
      if(mPref.getBoolean("TPX_BLOCK", false) == true)
      {
        if(mPref.getBoolean("TPX_BLOCKMSG", true) == false && mPref.getBoolean("TPX_CALLBTN", false) == true)
        {
          new AlertDialog.Builder(this)
          .setTitle(getResources().getString(R.string.warning))
          .setMessage(getResources().getString(R.string.callbtn_msg02))
          .setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // Dials the TPX_DISPLAYNUM preference directly with ACTION_CALL. The activity is not
              // finished here, but the call screen pauses it, and onPause then finishes it.
              newIntent = new Intent(Intent.ACTION_CALL);
              
              newIntent.setData(Uri.parse("tel:" + mPref.getString("TPX_DISPLAYNUM", null)));
          
              startActivity(newIntent);
            }
          }).setNeutralButton(getResources().getString(R.string.input), new DialogInterface.OnClickListener()
          {
            // Input only dismisses the dialog, leaving the lock view up for entry.
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // 키보드 입력 버튼
            }
          }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // Cancel mirrors the HOME/BACK path in onKeyDown. It goes to the home screen on API
              // 8 and later, stops the target package and tells the service. It then clears the
              // shared data and finishes.
              if((nStart == APP_TPX || nStart == APP_TPXKEY) && strPackage != null)
              {
                if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
                {
                  Intent intent = new Intent(Intent.ACTION_MAIN);
                  intent.addCategory(Intent.CATEGORY_HOME);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  
                  startActivity(intent);
                }
                
                ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                am.restartPackage(strPackage);
                
                try
                {
                  if(mITPSvc != null)
                    mITPSvc.canceledTPService(strPackage, bVibrate);
                }
                catch(RemoteException e)
                {
                  e.printStackTrace();
                }
              }
              
              mTPFWDat.clear();
              mTPXCfg.clear();
              finish();
            }
          }).show();
        }
        else if(mPref.getBoolean("TPX_BLOCKMSG", true) == true && mPref.getBoolean("TPX_CALLBTN", false) == false)
        {
          // This variant quotes the display number but offers no call button.
          new AlertDialog.Builder(this)
          .setTitle(getResources().getString(R.string.warning))
          .setMessage(getResources().getString(R.string.callbtn_msg01) + "\n\"" + mPref.getString("TPX_DISPLAYNUM", null) + "\"")
          .setPositiveButton(getResources().getString(R.string.input), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // 키보드 입력 버튼
            }
          }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // Runs the same cancel sequence as the first dialog.
              if((nStart == APP_TPX || nStart == APP_TPXKEY) && strPackage != null)
              {
                if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
                {
                  Intent intent = new Intent(Intent.ACTION_MAIN);
                  intent.addCategory(Intent.CATEGORY_HOME);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  
                  startActivity(intent);
                }
                
                ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                am.restartPackage(strPackage);
                
                try
                {
                  if(mITPSvc != null)
                    mITPSvc.canceledTPService(strPackage, bVibrate);
                }
                catch(RemoteException e)
                {
                  e.printStackTrace();
                }
              }
              
              mTPFWDat.clear();
              mTPXCfg.clear();
              finish();
            }
          }).show();
        }
        else if(mPref.getBoolean("TPX_BLOCKMSG", true) == true && mPref.getBoolean("TPX_CALLBTN", false) == true)
        {
          // This variant combines the quoted display number with a call button.
          new AlertDialog.Builder(this)
          .setTitle(getResources().getString(R.string.warning))
          .setMessage(getResources().getString(R.string.callbtn_msg01) + "\n\"" + mPref.getString("TPX_DISPLAYNUM", null) + "\"")
          .setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // 대표번호 전화걸기 버튼
              newIntent = new Intent(Intent.ACTION_CALL);
              
              newIntent.setData(Uri.parse("tel:" + mPref.getString("TPX_DISPLAYNUM", null)));
              startActivity(newIntent);
            }
          }).setNeutralButton(getResources().getString(R.string.input), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // 키보드 입력 버튼
            }
          }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int whichButton)
            {
              // Runs the same cancel sequence as the first dialog.
              if((nStart == APP_TPX || nStart == APP_TPXKEY) && strPackage != null)
              {
                if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
                {
                  Intent intent = new Intent(Intent.ACTION_MAIN);
                  intent.addCategory(Intent.CATEGORY_HOME);
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  
                  startActivity(intent);
                }
                
                ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                am.restartPackage(strPackage);
                
                try
                {
                  if(mITPSvc != null)
                    mITPSvc.canceledTPService(strPackage, bVibrate);
                }
                catch(RemoteException e)
                {
                  e.printStackTrace();
                }
              }
              
              mTPFWDat.clear();
              mTPXCfg.clear();
              finish();
            }
          }).show();
        }
      }
      
      // TPX_PASSWORD is forced to true while one of these screens is open. onDestroy sets it back
      // to false when the activity finishes.
      if(!mPref.getBoolean("TPX_PASSWORD", true))
      {
        mEdit.putBoolean("TPX_PASSWORD", true);
        mEdit.commit();
      }
    }
  }
  
  @Override public void onDestroy()
  {
    super.onDestroy();
    // isFinishing is false when the activity is destroyed for a configuration change. Only a real
    // exit calls mView.finish and clears TPX_PASSWORD.
    if(isFinishing())
    {
      mView.finish();
      
      if(nStart == APP_TPX || nStart == ENV_TPX || nStart == ENVQ_TPX)
      {
        mEdit.putBoolean("TPX_PASSWORD", false);
        mEdit.commit();
      }
    }
  }
  
  @Override public void onResume()
  {
    super.onResume();
    
    // Binding depends on having a target package. With no package the service is never bound and
    // mITPSvc stays null, so every service call below is skipped.
    if(strPackage != null)
    {
      svcIntent = new Intent(this, TPServices.class);
      bindService(svcIntent, svcConn, Context.BIND_AUTO_CREATE);  
    }
  }
  
  @Override public void onPause()
  {
    super.onPause();
    
    if(strPackage != null)
    {
      // This uses the same null test as onResume, which keeps bind and unbind paired.
      // unbindService throws IllegalArgumentException for a connection that was never bound.
      unbindService(svcConn);
    }
    
    // Because every pause finishes the activity, the lock cannot be sent to the background and
    // resumed later. Each lock is a new activity instance.
    finish();
  }
  
  ServiceConnection svcConn = new ServiceConnection()
  {
    public void onServiceDisconnected(ComponentName name)
    {
      // This runs when the service process dies. Later calls skip the service until it reconnects.
      mITPSvc = null;
    }

    // mITPSvc stays null until this callback arrives, which happens asynchronously after
    // bindService, or for good when the bind fails; every call checks it first.
    public void onServiceConnected(ComponentName name, IBinder boundService)
    {
      mITPSvc = ITPServices.Stub.asInterface(boundService);
    }
  };
  
  public boolean ok()
  {
    // In the app modes, ok reports success for the target package, along with the sound setting,
    // and returns false. In every other mode it returns true without contacting the service.
    if(nStart == APP_TPX || nStart == APP_TPXKEY)
    {
      if(strPackage != null)
      {
        try
        {
          if(mITPSvc != null)
            mITPSvc.okTPService(strPackage, bSound);
        }
        catch(RemoteException e)
        {
          e.printStackTrace();
        }
      }
      return false;
    }
    return true;
  }
  
  @Override public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // HOME and BACK trigger the cancel sequence. Other keys go straight to the framework.
    if(event.getAction() == KeyEvent.ACTION_DOWN)
    {
      switch(keyCode)
      {
        case KeyEvent.KEYCODE_HOME:
        case KeyEvent.KEYCODE_BACK:
          
          // When the view refuses key input, false is returned without reaching super, so the key
          // is reported as unhandled.
          if(mView.enableKeyInput() == false)
            return false;
          
          if((nStart == APP_TPX || nStart == APP_TPXKEY) && strPackage != null)
          {
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
            {
              Intent intent = new Intent(Intent.ACTION_MAIN);
              intent.addCategory(Intent.CATEGORY_HOME);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              
              startActivity(intent);
            }
            
            // restartPackage stops the target package's processes before the service is told about
            // the cancel.
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            am.restartPackage(strPackage);
            
            try
            {
              if(mITPSvc != null)
                mITPSvc.canceledTPService(strPackage, bVibrate);
            }
            catch(RemoteException e)
            {
              e.printStackTrace();
            }
          }
          
          mTPFWDat.clear();
          mTPXCfg.clear();
          finish();
          break;
      }
    }
    // This also runs after finish for HOME and BACK, so BACK still gets its default handling.
    return super.onKeyDown(keyCode, event);
  }
  
  public void unlock()
  {
    // The app modes reset the block flag, the stored retry count and the daily SMS count, then
    // finish. The settings modes also set TPX_SETTING and open the matching settings screen,
    // passing the shared data along.
    if(nStart == APP_TPX || nStart == APP_TPXKEY)
    {
      mEdit.putBoolean("TPX_BLOCK", false);
      mEdit.putInt("TPX_RETRY", 0);
      mEdit.putInt("TPX_MAXSEND", 0);  // COUNT 횟수 초기화
      mEdit.commit();
      
      mTPFWDat.clear();
      mTPXCfg.clear();
      finish();
    }
    else if(nStart == ENV_TPX || nStart == ENV_TPXKEY)
    {
      newIntent = new Intent(this, TPXEnv.class);
      
      newIntent.putExtra("TPFW_DAT", mTPFWDat);
      newIntent.putExtra("TPX_CFG", mTPXCfg);
      
      startActivity(newIntent);
      
      mEdit.putBoolean("TPX_SETTING", true);
      mEdit.putBoolean("TPX_BLOCK", false);
      mEdit.putInt("TPX_RETRY", 0);
      mEdit.commit();
      
      finish();
    }
    else if(nStart == ENVQ_TPX || nStart == ENVQ_TPXKEY)
    {
      newIntent = new Intent(this, TPXQuick.class);
      
      newIntent.putExtra("TPFW_DAT", mTPFWDat);
      newIntent.putExtra("TPX_CFG", mTPXCfg);
      
      startActivity(newIntent);
      
      mEdit.putBoolean("TPX_SETTING", true);
      mEdit.putBoolean("TPX_BLOCK", false);
      mEdit.putInt("TPX_RETRY", 0);
      mEdit.commit();
      
      finish();
    }
    else
    {
      mEdit.putBoolean("TPX_SETTING", true);
      mEdit.putBoolean("TPX_BLOCK", false);
      mEdit.putInt("TPX_RETRY", 0);
      mEdit.commit();
      
      finish();
    }
  }
  
  public void wrong()
  {
    // nRetry counts misses for this lock session and starts from the value in the intent. Unless
    // TPX_ENBLOCK is on, nothing happens beyond the count.
    nRetry++;
    
    if(mPref.getBoolean("TPX_ENBLOCK", false))
    {
      // While unblocked, the 3rd miss warns and the 5th miss blocks. While already blocked, the
      // 3rd miss blocks again. The tests use ==, so unblocked misses 1, 2 and 4 have no visible
      // effect.
      if(mPref.getBoolean("TPX_BLOCK", false) == false && nRetry == WARNING_RETRY)
        Toast.makeText(this, (nRetry == WARNING_RETRY) ? getResources().getString(R.string.waring_block) : getResources().getString(R.string.mismatch), Toast.LENGTH_LONG).show();
      else if((mPref.getBoolean("TPX_BLOCK", false) == false && nRetry == MAX_RETRY) || (mPref.getBoolean("TPX_BLOCK", false) == true && nRetry == SEND_RETRY))
      {
        Toast.makeText(this, getResources().getString(R.string.send_blockmsg), Toast.LENGTH_LONG).show();
        
        // && binds tighter than ||. An SMS therefore goes out when the device is unblocked and
        // TPX_SENDTYPE is "0", or whenever it is already blocked.
        if(mPref.getBoolean("TPX_BLOCK", false) == false && mPref.getString("TPX_SENDTYPE", "1").equals("0") == true || mPref.getBoolean("TPX_BLOCK", false) == true)
        {
          Calendar calendar = Calendar.getInstance();

          int nYear = calendar.get(Calendar.YEAR);
          int nDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

          int nMaxSend = mPref.getInt("TPX_MAXSEND", 0);
          
          // Daily cap: on the stored day, each send raises TPX_MAXSEND until it reaches MAX_SEND.
          // For example, the 10th send today raises the count from 9 to 10, and later sends that
          // day are skipped. On a new day the SMS is sent, the date is stored and the count
          // restarts at 1.
          if(mPref.getInt("TPX_YEAR", 0) == nYear && mPref.getInt("TPX_DAYOFYEAR", 0) == nDayOfYear)
          {
            if(nMaxSend < MAX_SEND)
            {
              TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            
              SmsManager smsManager = SmsManager.getDefault();
            
              // The message body is the device's own line number, a space and the block message,
              // sent to TPX_SENDNUM.
              smsManager.sendTextMessage(mPref.getString("TPX_SENDNUM", null), null, telephonyMgr.getLine1Number() + " " + getResources().getString(R.string.send_blockmsg), null, null);
            
              mEdit.putInt("TPX_MAXSEND", ++nMaxSend);
              mEdit.commit();
            }
          }
          else
          {
            TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            SmsManager smsManager = SmsManager.getDefault();
          
            smsManager.sendTextMessage(mPref.getString("TPX_SENDNUM", null), null, telephonyMgr.getLine1Number() + " " + getResources().getString(R.string.send_blockmsg), null, null);
            
            mEdit.putInt("TPX_YEAR", nYear);
            mEdit.putInt("TPX_DAYOFYEAR", nDayOfYear);
            mEdit.putInt("TPX_MAXSEND", 1);
            
            mEdit.commit();
          }
        }
        
        // Runs the same stop-and-cancel sequence as the HOME/BACK path.
        if((nStart == APP_TPX || nStart == APP_TPXKEY) && strPackage != null)
        {
          if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
          {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            startActivity(intent);
          }
          
          ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
          am.restartPackage(strPackage);
          
          try
          {
            if(mITPSvc != null)
              mITPSvc.canceledTPService(strPackage, bVibrate);
          }
          catch(RemoteException e)
          {
            e.printStackTrace();
          }
        }
        
        // Storing TPX_BLOCK makes the next onCreate show the block dialog. It also switches the
        // next block threshold to SEND_RETRY.
        mEdit.putBoolean("TPX_BLOCK", true);
        mEdit.putInt("TPX_RETRY", 0);
        mEdit.commit();
        
        mTPFWDat.clear();
        mTPXCfg.clear();
        finish();
      }
    }
  }
  
  public void key()
  {
    // Every intent value is forwarded, including the current miss count, so TPXKey receives this
    // screen's state. This instance then finishes.
    newIntent = new Intent(this, TPXKey.class);
    
    newIntent.putExtra("PackageName", strPackage);
    newIntent.putExtra("TPX_START", nStart);
    newIntent.putExtra("TPFW_DAT", mTPFWDat);
    newIntent.putExtra("TPX_CFG", mTPXCfg);
    newIntent.putExtra("TPX_RETRY", nRetry);
    
    startActivity(newIntent);
    
    finish();
  }
  
  /**
   * Vibrates in a single fixed pulse of 100 ms.
   */
  public void vibrate()
  {
    ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(100);
  }
  
  /**
   * Reads user_tpds.png from app-private storage through its file descriptor. If the file is
   * missing or unreadable, the error is ignored and the previous mBitmap is returned, which is
   * null if nothing was ever loaded. null is also returned if closing the stream fails.
   */
  public Bitmap loadUserTPDS(int w, int h, String strImage, int nOrientation)
  {
    FileInputStream fis = null;
    try
    {
      fis = openFileInput("user_tpds.png");
      mBitmap = BitmapFactory.decodeFileDescriptor(fis.getFD());
    }
    catch(FileNotFoundException e){}
    catch(IOException e){}
    finally
    {
      // 어떤 경우에도 스트림을 닫고 읽은 이미지를 돌려준다
      try
      {
        if(fis != null)
          fis.close();
        return mBitmap;
      }
      catch(IOException e){ return null; }
    }
  }
}
