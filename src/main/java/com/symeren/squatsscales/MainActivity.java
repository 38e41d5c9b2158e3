/*
 * Hosts the Unity player inside an Android activity and links it to a Bluetooth LE device whose
 * serial packets are checked before being handed on as text. onCreate checks external storage,
 * keeps the screen on, registers the screen-state receiver and the BleHelper, and then attaches
 * the Unity player to the content layout 500 ms later. The public String methods in the Unity
 * communication section return plain string codes. The listener installed by Connect stores the
 * newest packet and its arrival time in _recentData and _recentDataTime, which GetDeviceStatus and
 * PumpValues read back. One PopupOpen flag is shared by every dialog helper, so only one of their
 * dialogs is open at a time; adapter listeners clear the flag before forwarding to the caller's
 * callback.
 */
package com.symeren.squatsscales;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends UnityPlayerActivity {

    // ================================================================
    // Fields
    // ================================================================

    static final int ANDROID_BUILD_GINGERBREAD = 9;
    static final int ANDROID_BUILD_HONEYCOMB = 11;
    /**
     * Position of the "Exit the application" entry in the list that ShowCustomDialog builds;
     * OnSelectExit compares the chosen index against it.
     */
    private static final int OnSelectExit_IdExit = 0;
    /**
     * Value 6 is the platform's sensor-landscape orientation code, passed straight to
     * setRequestedOrientation.
     */
    static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    /**
     * Value 7 is the platform's sensor-portrait orientation code; onCreate requests it.
     */
    static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7;

    /**
     * Used as the tag prefix for the TLog.enter calls in the lifecycle methods.
     */
    final String ClassName = getClass().getSimpleName();


    /**
     * Self-reference for use inside anonymous listeners and runnables, where `this` means the
     * inner object.
     */
    MainActivity mActivity = this;
    /**
     * Set in onCreate and cleared in FinishActivity. It is weak, so this static field does not by
     * itself keep a finished activity reachable.
     */
    static WeakReference<MainActivity> mActivityStatic;
    /**
     * Created in onCreate on the activity's thread, so every runnable posted through it runs on
     * that thread's looper.
     */
    Handler mHandler;

    /**
     * Changed only by DoPauseWork and DoResumeWork, and only once mLayoutMain exists.
     */
    boolean statePaused = false;
    /**
     * Set true in onPause. Set false again by onStart, onRestart, onResume and DoResumeWork.
     */
    boolean mHintSnooze;
    /**
     * True from the moment a dialog helper shows a dialog until one of the adapter listeners
     * handles its first select or cancel callback.
     */
    boolean PopupOpen;

    /**
     * Wall-clock time of the last toast shown by NonRapidToast. It starts at 0, so the first error
     * always shows.
     */
    private long _prvErrorToastTick;
    /**
     * Guards OnClickExit so that FinishActivity is requested at most once.
     */
    private boolean mFinishing;

    private ScreenReceiver mReceiver;
    /**
     * Set by onResume when the keyguard blocks input; OnUserPresent then runs the resume work that
     * was deferred.
     */
    private boolean mRestricted;

    /**
     * Tracks whether the keep-screen-on window flag is set, so repeated acquire or release calls
     * do nothing.
     */
    boolean _Wake_Acquired;

    /**
     * The android.R.id.content FrameLayout that holds the Unity player. It stays null if onCreate
     * returned early on the storage check, which is why the pause and resume paths test it.
     */
    FrameLayout mLayoutMain;

    BleHelper mLe;
    /**
     * Time in milliseconds when the Unity player was first shown. Zero means not yet shown;
     * onCreate resets it.
     */
    long mUnityPlayerStartTime;

    // ================================================================
    // Utils
    // ================================================================

    boolean EnsureExternalStorage(boolean checkFreeSpace) {
        // If external storage is not mounted, the method shows a toast, finishes the activity and
        // returns false, so callers must stop their own setup at once.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toaster toaster = new Toaster(getApplicationContext(), null, "External storage is not ready.", false, false);
            toaster.DoShow();
            mActivity.finish();
            return false;
        }
        // onStart and onRestart pass false and get only the mount check; onCreate also requires
        // free space.
        if (!checkFreeSpace) return true;
        File file = Environment.getExternalStorageDirectory();
        // The threshold is 1024 * 1024 * 16 = 16,777,216 bytes (16 MiB); with 10 MiB free, the
        // activity finishes.
        if (file.getFreeSpace() < (long) 1024 * 1024 * 16) {
            Toaster toaster = new Toaster(getApplicationContext(), null, "Requires more external storage space.", false, false);
            toaster.DoShow();
            mActivity.finish();
            return false;
        }
        return true;
    }

    // ================================================================
    // Wake
    // ================================================================

    synchronized void Wake_Acquire() {
        // This "wake" is the window's FLAG_KEEP_SCREEN_ON, not a wake lock. The method is
        // synchronized and checks _Wake_Acquired, so the flag is added once per acquire/release
        // cycle.
        try {
            if (!_Wake_Acquired) {
                _Wake_Acquired = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
        }
    }

    synchronized void Wake_Release() {
        // Mirror of Wake_Acquire. It clears the flag only if this object had set it.
        try {
            if (_Wake_Acquired) {
                _Wake_Acquired = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
        }
    }

    // ================================================================
    // Callback - Receiver
    // ================================================================

    private ScreenReceiver.ScreenListener ScreenCb = new ScreenReceiver.ScreenListener() {
        @Override
        public void OnScreenOff() {
            // Turning the screen off runs the same pause path as onStop, which drops
            // keep-screen-on.
            DoPauseWork(true);
        }

        @Override
        public void OnScreenOn() {
        }

        @Override
        public void OnUserPresent() {
            // Acts only when onResume deferred the resume work because of the lock screen;
            // otherwise unlocking changes nothing here.
            if (mRestricted) {
                mRestricted = false;
                DoResumeWork(true);
            }
        }
    };

    // ================================================================
    // Pause/Resume
    // ================================================================

    void DoPauseWork(boolean fromScreen) {
        // Pause path, shared by onStop and screen-off. It marks the state paused, clears any
        // pending deferred resume, and lets the screen turn off.
        if (mLayoutMain != null) {
            if (!statePaused) {
                statePaused = true;
            }
        }
        mRestricted = false;
        Wake_Release();
    }

    void DoResumeWork(boolean fromScreen) {
        // Resume path, reached from onResume when the device is unlocked, or from OnUserPresent
        // after a locked resume. It re-acquires keep-screen-on.
        mRestricted = false;
        mHintSnooze = false;
        Wake_Acquire();
        if (mLayoutMain != null) {
            if (statePaused) {
                statePaused = false;
            }
        }
    }

    // ================================================================
    // Configuration
    // ================================================================

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Teardown is posted, so it runs on the handler thread after the current message. onDestroy
     * nulls mLe and mReceiver after releasing them, so when the system later calls onDestroy again
     * those steps are skipped.
     */
    void FinishActivity() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onDestroy();
                mActivityStatic = null;
                mActivity.finish();
            }
        });
    }

    // ================================================================
    // Activity
    // ================================================================

    void UnityPlayer_Configure(boolean on) {
        // With on=true, the first call creates the inherited player, adds it to the layout and
        // focuses it. Later calls only make a hidden player visible and resumed again. With
        // on=false, a visible player is hidden, paused and loses focus. mUnityPlayerVisible makes
        // repeated calls with the same argument do nothing.
        final String s = "UPlayer_Config(" + on + ") ";
        TLog.v(s + "{");

        if (on) {
            if (mUnityPlayer == null) {
                TLog.v(s + "allocating..");
                CreateUnityPlayer();
                mLayoutMain.addView(mUnityPlayer);
                mUnityPlayer.requestFocus();
                // Focus and resume are posted, so they reach the player after this method and the
                // view addition have finished.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUnityPlayer.windowFocusChanged(true);
                        mUnityPlayer.resume();
                    }
                });
                mUnityPlayerVisible = true;
                TLog.v(s + "allocate done");
            } else if (!mUnityPlayerVisible) {
                TLog.v(s + "configuring visibility..");
                mUnityPlayer.windowFocusChanged(true);
                mUnityPlayer.resume();
                mUnityPlayer.setVisibility(View.VISIBLE);
                mUnityPlayerVisible = true;
                TLog.v(s + "configure visibility done");
            }
            // Recorded only on the first show; later hide/show cycles keep the original time.
            if (mUnityPlayerStartTime == 0) {
                mUnityPlayerStartTime = System.currentTimeMillis();
            }
        } else {
            // Nothing is done when the player was never shown, so a false call before creation
            // does not touch a null player.
            if (mUnityPlayerVisible) {
                mUnityPlayer.setVisibility(View.INVISIBLE);
                mUnityPlayer.pause();
                mUnityPlayer.windowFocusChanged(false);
                mUnityPlayerVisible = false;
            }
        }
        TLog.v(s + "}");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityStatic = new WeakReference<MainActivity>(this);
        mUnityPlayerStartTime = 0;

        TLog.e("Activity.onCreate()");
        mHandler = new Handler();
        // On failure, finish has already been requested, and mReceiver, mLe and mLayoutMain stay
        // null; onDestroy checks the first two.
        if (!EnsureExternalStorage(true))
            return;
        Wake_Acquire();
        // Creates the app-specific external files and cache directories before anything uses them.
        mActivity.getExternalFilesDir(null).mkdirs();
        mActivity.getExternalCacheDir().mkdirs();

        mReceiver = new ScreenReceiver(this, ScreenCb);
        mReceiver.Register();

        mLe = new BleHelper();
        mLe.Init(mActivity, mHandler);

        mLayoutMain = findViewById(android.R.id.content);
        mLayoutMain.setBackgroundColor(Color.TRANSPARENT);

        // Code 7 locks the activity to portrait, either way up as the sensor decides.
        setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The Unity player is attached 500 ms after onCreate, not during it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UnityPlayer_Configure(true);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        // Releases keep-screen-on, disconnects all BLE links and unregisters the screen receiver
        // before the base class teardown. An exception is logged instead of thrown, and the
        // finally block keeps TLog.enter and TLog.leave paired.
        TLog.enter(ClassName + ".onDestroy");
        try {
            Wake_Release();
            if (mLe != null) {
                mLe.DisconnectAll();
                mLe = null;
            }
            if (mReceiver != null) {
                mReceiver.Unregister();
                mReceiver = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    @Override
    protected void onPause() {
        TLog.enter(ClassName + ".onPause");
        try {
            super.onPause();
            mHintSnooze = true;
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    @Override
    protected void onResume() {
        TLog.enter(ClassName + ".onResume");
        try {
            super.onResume();
            mHintSnooze = false;
            // When the keyguard restricts input, the resume work waits for OnUserPresent. A null
            // KeyguardManager counts as unlocked.
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.inKeyguardRestrictedInputMode()) {
                mRestricted = true;
            } else {
                mRestricted = false;
                DoResumeWork(true);
            }
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    @Override
    protected void onStart() {
        TLog.enter(ClassName + ".onStart");
        try {
            super.onStart();
            // Returning inside try still runs the finally block, so TLog.leave stays paired even
            // when storage is missing and the activity is finishing.
            if (!EnsureExternalStorage(false))
                return;
            mHintSnooze = false;
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    @Override
    protected void onStop() {
        TLog.enter(ClassName + ".onStop");
        try {
            super.onStop();
            // Stopping runs the shared pause path, so keep-screen-on is dropped whenever the
            // activity is not visible.
            DoPauseWork(true);
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    @Override
    protected void onRestart() {
        TLog.enter(ClassName + ".onRestart");
        try {
            super.onRestart();
            if (!EnsureExternalStorage(false))
                return;
            mHintSnooze = false;
            // The resume work is left to onResume, which always follows and defers it under the
            // lock screen until OnUserPresent.
        } catch (Exception e) {
            if (Config.logging) TLog.logException(e);
            ExceptionLogger.Log(mActivity, e);
        } finally {
            TLog.leave();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // ================================================================

    /// <summary>SimpleDialog 더블탭(2회이상 중복다이얼로그) 방지</summary>
    boolean TextDialog(int dialog_id, String title, String msg, String summary, int autoclose_seconds, TextDialog.OnSelectListener ev_Click, TextDialog.OnCancelListener ev_Cancel) {
        // Returns false without showing anything while another helper dialog is open. Otherwise it
        // records the caller's listeners and gives TextDialog the adapters, which reset PopupOpen
        // before forwarding.
        if (PopupOpen)
            return false;
        PopupOpen = true;
        mTextDialog_OnSelectReal = ev_Click;
        mTextDialog_OnCancelReal = ev_Cancel;
        // The cancel adapter is handed over only when the caller supplied a cancel listener.
        TextDialog.show(mActivity, mHandler, dialog_id, title, msg, summary, autoclose_seconds, mTextDialog_OnSelectAdapter, ev_Cancel != null ? mTextDialog_OnCancelAdapter : null);
        return true;
    }

    /// <summary>SimpleDialog 더블탭(2회이상 중복다이얼로그) 방지</summary>
    boolean TextDialog(int dialog_id, int msg_id, String title, String summary, int autoclose_seconds, TextDialog.OnSelectListener ev_Click, TextDialog.OnCancelListener ev_Cancel) {
        // Same as the String overload, but the message comes from the resource id msg_id.
        if (PopupOpen)
            return false;
        PopupOpen = true;
        mTextDialog_OnSelectReal = ev_Click;
        mTextDialog_OnCancelReal = ev_Cancel;
        TextDialog.show(mActivity, mHandler, dialog_id, msg_id, title, summary, autoclose_seconds, mTextDialog_OnSelectAdapter, ev_Cancel != null ? mTextDialog_OnCancelAdapter : null);
        return true;
    }

    /// <summary>간단한 메세지박스 대화상자 표시</summary>
    boolean MessageDialog(int dialog_id, String title, String summary, TextDialog.OnSelectListener ev_Click) {
        // Uses only the select adapter. The stored cancel listener is left as it is; the adapters
        // clear both fields on the next callback.
        if (PopupOpen)
            return false;
        PopupOpen = true;
        mTextDialog_OnSelectReal = ev_Click;
        TextDialog.showMessage(mActivity, mHandler, dialog_id, title, summary, mTextDialog_OnSelectAdapter);
        return true;
    }

    /// <summary>간단한 메세지박스 대화상자 표시</summary>
    boolean MessageDialog(int dialog_id, int msg_id, String summary, TextDialog.OnSelectListener ev_Click) {
        if (PopupOpen)
            return false;
        PopupOpen = true;
        mTextDialog_OnSelectReal = ev_Click;
        TextDialog.showMessage(mActivity, mHandler, dialog_id, msg_id, summary, mTextDialog_OnSelectAdapter);
        return true;
    }

    private TextDialog.OnSelectListener mTextDialog_OnSelectReal;
    /**
     * Ignores a callback when PopupOpen is already false, so a second tap or a late callback does
     * not reach the caller twice. Both stored listeners are cleared before the caller runs, so its
     * callback can open a new dialog.
     */
    private TextDialog.OnSelectListener mTextDialog_OnSelectAdapter = new TextDialog.OnSelectListener() {
        @Override
        public void onSelect(String selected) {
            try {
                if (!PopupOpen) {
                    return;
                }
                PopupOpen = false;
                TextDialog.OnSelectListener evClick = mTextDialog_OnSelectReal;
                mTextDialog_OnSelectReal = null;
                mTextDialog_OnCancelReal = null;
                if (evClick != null) {
                    evClick.onSelect(selected);
                }
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };

    private TextDialog.OnCancelListener mTextDialog_OnCancelReal;
    /**
     * Same single-shot rule as the select adapter, for dismissal. Exceptions from the caller's
     * code are logged, not thrown.
     */
    private TextDialog.OnCancelListener mTextDialog_OnCancelAdapter = new TextDialog.OnCancelListener() {
        @Override
        public void onCancel() {
            try {
                if (!PopupOpen) {
                    return;
                }
                PopupOpen = false;
                TextDialog.OnCancelListener evCancel = mTextDialog_OnCancelReal;
                mTextDialog_OnSelectReal = null;
                mTextDialog_OnCancelReal = null;
                if (evCancel != null) {
                    evCancel.onCancel();
                }
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };

    // ================================================================

    /// <summary>SimpleDialog 더블탭(2회이상 중복다이얼로그) 방지</summary>
    boolean YesNoDialogEx(int dialog_id, String title, String msg, String btn_yes, String btn_no, YesNoDialog.OnSelectListener ev_Click) {
        // Same guard and single-shot adapter pattern as TextDialog, with optional custom Yes and
        // No button labels.
        if (PopupOpen)
            return false;
        PopupOpen = true;
        mYesNoDialog_OnClickReal = ev_Click;
        YesNoDialog.showEx(mActivity, mHandler, dialog_id, title, msg, btn_yes, btn_no, mYesNoDialog_OnClickAdapter);
        return true;
    }

    /**
     * Passes null button labels to showEx.
     */
    boolean YesNoDialog(int dialog_id, String title, String msg, YesNoDialog.OnSelectListener ev_Click) {
        return YesNoDialogEx(dialog_id, title, msg, null, null, ev_Click);
    }

    boolean YesNoDialogEx(int dialog_id, int msg_id, String summary, String btn_yes, String btn_no, YesNoDialog.OnSelectListener ev_Click) {
        if (PopupOpen)
            return false;
        PopupOpen = true;
        mYesNoDialog_OnClickReal = ev_Click;
        // In this overload, summary is passed to showEx after the button labels, unlike the String
        // overload, where title and msg come first.
        YesNoDialog.showEx(mActivity, mHandler, dialog_id, msg_id, btn_yes, btn_no, summary, mYesNoDialog_OnClickAdapter);
        return true;
    }

    boolean YesNoDialog(int dialog_id, int msg_id, String summary, YesNoDialog.OnSelectListener ev_Click) {
        return YesNoDialogEx(dialog_id, msg_id, summary, null,null, ev_Click);
    }

    private YesNoDialog.OnSelectListener mYesNoDialog_OnClickReal;
    /**
     * Clears PopupOpen and the stored listener before forwarding, so a second callback from the
     * same dialog is dropped.
     */
    private YesNoDialog.OnSelectListener mYesNoDialog_OnClickAdapter = new YesNoDialog.OnSelectListener() {
        @Override
        public void onSelect(boolean yes) {
            try {
                if (!PopupOpen)
                    return;
                PopupOpen = false;
                YesNoDialog.OnSelectListener evClick = mYesNoDialog_OnClickReal;
                mYesNoDialog_OnClickReal = null;
                if (evClick != null) evClick.onSelect(yes);
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };

    // ================================================================

    /// <summary>SimpleDialog 더블탭(2회이상 중복다이얼로그) 방지</summary>
    boolean SelectDialog(String msg, ArrayList<String> items, int last_index, SelectDialog.OnSelectListener ev_Click, SelectDialog.OnCancelListener ev_Cancel) {
        // last_index is passed through to SelectDialog.show as the initial position; the same
        // PopupOpen guard applies.
        if (PopupOpen)
            return false;
        PopupOpen = true;
        mSelectDialog_OnClickSelectReal = ev_Click;
        mSelectDialog_OnClickCancelReal = ev_Cancel;
        SelectDialog.show(mActivity, mHandler, msg, items, last_index, mSelectDialog_OnClickSelectAdapter, ev_Cancel != null ? mSelectDialog_OnClickCancelAdapter : null);
        return true;
    }

    /**
     * Starts at index 0.
     */
    boolean SelectDialog(String msg, ArrayList<String> items, SelectDialog.OnSelectListener ev_Click, SelectDialog.OnCancelListener ev_Cancel) {
        return SelectDialog(msg, items, 0, ev_Click, ev_Cancel);
    }

    private SelectDialog.OnSelectListener mSelectDialog_OnClickSelectReal;
    /**
     * Forwards the chosen index and text once, after clearing the flag and both stored listeners.
     */
    private SelectDialog.OnSelectListener mSelectDialog_OnClickSelectAdapter = new SelectDialog.OnSelectListener() {
        @Override
        public void onSelect(int index, String selected) {
            try {
                if (!PopupOpen)
                    return;
                PopupOpen = false;
                SelectDialog.OnSelectListener evSelect = mSelectDialog_OnClickSelectReal;
                mSelectDialog_OnClickSelectReal = null;
                mSelectDialog_OnClickCancelReal = null;
                if (evSelect != null)
                    evSelect.onSelect(index, selected);
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };

    private SelectDialog.OnCancelListener mSelectDialog_OnClickCancelReal;
    /**
     * Same single-shot rule for dismissing the list.
     */
    private SelectDialog.OnCancelListener mSelectDialog_OnClickCancelAdapter = new SelectDialog.OnCancelListener() {
        @Override
        public void onCancel() {
            try {
                if (!PopupOpen)
                    return;
                PopupOpen = false;
                SelectDialog.OnCancelListener evCancel = mSelectDialog_OnClickCancelReal;
                mSelectDialog_OnClickSelectReal = null;
                mSelectDialog_OnClickCancelReal = null;
                if (evCancel != null)
                    evCancel.onCancel();
            } catch (Exception e) {
                ExceptionLogger.Log(mActivity, e);
            }
        }
    };
    /**
     * A listener that does nothing. Passing it as ev_Cancel still makes SelectDialog use the
     * cancel adapter, which resets PopupOpen when the list is dismissed.
     */
    SelectDialog.OnCancelListener SelectDialogOnCancelDummy = new SelectDialog.OnCancelListener() {
        @Override
        public void onCancel() {
        }
    };

    // ================================================================

    private YesNoDialog.OnSelectListener OnClickExit = new YesNoDialog.OnSelectListener() {
        @Override
        public void onSelect(boolean yes) {
            // mFinishing makes a repeated Yes do nothing once finishing has started.
            if (yes && !mFinishing) {
                mFinishing = true;
                mActivity.FinishActivity();
            }
        }
    };

    private SelectDialog.OnSelectListener OnSelectExit = new SelectDialog.OnSelectListener() {
        @Override
        public void onSelect(int index, String selected) {
            // Only entry 0 exits; any other index does nothing.
            if (index == OnSelectExit_IdExit) OnClickExit.onSelect(true);
        }
    };

    /**
     * Empty, but non-null, so SelectDialog receives the cancel adapter and PopupOpen is reset when
     * the list is dismissed.
     */
    private SelectDialog.OnCancelListener OnCancelExit = new SelectDialog.OnCancelListener() {
        @Override
        public void onCancel() {
        }
    };

    /**
     * Chooses whether request -1 asks before exiting. With false, the app exits at once.
     */
    private boolean Main_IntentOnBack = true;
    /**
     * Chooses a one-item list over a Yes/No prompt. Both flags start true, so the list is shown.
     */
    private boolean Intent_UseSelect = true;


    void ShowCustomDialog(int id) {
        TLog.i("CUSTOM-DLG : " + id);

        // Only id -1, the exit request, is handled; any other id is just logged.
        switch (id) {
            case -1: {
                if (Main_IntentOnBack) {
                    if (Intent_UseSelect) {
                        ArrayList<String> options = new ArrayList<>();
                        options.add("Exit the application");
                        mActivity.SelectDialog("Select...", options, 1, OnSelectExit, OnCancelExit);
                    } else {
                        // Here the alert icon id goes in the dialog_id slot and the platform alert
                        // title string id goes in the msg_id slot.
                        YesNoDialogEx(android.R.drawable.ic_dialog_alert, android.R.string.dialog_alert_title, "Exit?", "Exit", "Cancel", OnClickExit);
                    }
                } else {
                    // Skips confirmation and goes straight to the single guarded finish.
                    OnClickExit.onSelect(true);
                }
                return;
            }
        }
        TLog.v("Unknown Custom-Dialog: " + id);
    }

    // ================================================================

    @SuppressWarnings("unused")
    void App_Notify(boolean sound, long vibrate_milliseconds) {
        Context appCtx = mActivity.getApplicationContext();
        if (sound) {
            try {
                // 알림음 소리
                Uri alert = RingtoneManager.getActualDefaultRingtoneUri(appCtx, RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(appCtx, alert);
                r.play();
            } catch (Exception e) {
                TLog.logException(e);
            }
        }
        // A duration of zero or less skips vibration entirely.
        if (vibrate_milliseconds > 0) {
            try {
                // 바이브레이터 구동
                Vibrator vibe = (Vibrator) appCtx.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibe != null) vibe.vibrate(vibrate_milliseconds);
            } catch (Exception e) {
                TLog.logException(e);
            }
        }
    }

    // ================================================================
    // Unity Communications
    // ================================================================

    final ArrayList<String> Iop_CmdStack = new ArrayList<String>();

    /**
     * Takes the Iop_CmdStack monitor, empties the list and always returns "". The catch block
     * clears it again so the stack does not keep stale entries.
     */
    @SuppressWarnings("unused")
    public String OnUnityUpdate(int anything) {
        // 유니티에서 호출됨. 쌓여 있는 명령들을 비운다.
        synchronized (Iop_CmdStack) {
            try {
                Iop_CmdStack.clear();
            } catch (Exception e) {
                TLog.logException(e);
                Iop_CmdStack.clear();
            }
        }
        return "";
    }

    /**
     * FinishActivity posts its own runnable too, so teardown runs two handler messages after this
     * call. The result is always "".
     */
    @SuppressWarnings("unused")
    public String ExitApplication(final String anything) {
        // 유니티 측에서 MainActivity.finish() 호출함
        mHandler.post(new Runnable() {
            public void run() {
                FinishActivity();
            }
        });
        return "";
    }

    @SuppressWarnings("unused")
    public String GetDeviceList(String anything) {
        // The device list stays locked while it is read. Both return paths unlock it.
        mLe.LockDeviceList();
        HashMap<String, BluetoothDevice> devs = mLe.GetDeviceList();
        // A null or empty map yields "".
        if (devs == null || devs.size() == 0) {
            mLe.UnlockDeviceList();
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (BluetoothDevice dev : devs.values()) {
            String name = dev.getName();
            String addr = dev.getAddress();
            // Devices without a name or an address are skipped. Each remaining one becomes the
            // Base64 of its name bytes, then '@', then its address, and entries are joined with
            // commas, e.g. "<b64name>@<addr>,<b64name>@<addr>".
            if (name != null && addr != null) {
                if (sb.length() > 0) sb.append(',');
                sb.append(Base64.encodeToString(name.getBytes(), Base64.DEFAULT));
                sb.append('@');
                sb.append(addr);
            }
        }
        mLe.UnlockDeviceList();
        return sb.toString();
    }

    String mConnAddr;
    @SuppressWarnings("unused")
    public String Connect(String addr) {
        // Only one device is followed at a time. Any earlier link is dropped and the previous
        // packet state is cleared, so status starts at "Connected" rather than reusing old data.
        mLe.DisconnectAll();
        mConnAddr = addr;
        _recentData = null;
        _recentDataTime = 0;
        boolean r = mLe.Connect(mConnAddr, new BleHelper.Listener() {
            @Override
            public void OnConnect(BleHelper.BlueInfo info) {
            }

            @Override
            public void OnDisconnect(BleHelper.BlueInfo info) {
            }

            @Override
            public void OnSerialData(BleHelper.BlueInfo info, byte[] recv) {
                // Only the latest packet and its arrival time are kept; earlier packets are
                // overwritten, not queued.
                _recentData = recv;
                _recentDataTime = System.currentTimeMillis();
            }
        });
        // Reports whether BleHelper accepted the connect request: "1" or "0".
        return (r ? "1" : "0");
    }

    @SuppressWarnings("unused")
    public String Disconnect(String addr) {
        // The addr argument is ignored; the stored mConnAddr is used. "0" means nothing was
        // connected through Connect.
        if (mConnAddr == null) {
            return "0";
        }
        boolean r = mLe.Disconnect(mConnAddr);
        mConnAddr = null;
        _recentData = null;
        _recentDataTime = 0;
        return (r ? "1" : "0");
    }

    @SuppressWarnings("unused")
    public String GetDeviceStatus(String addr) {
        // Status ladder: no info gives "Disconnected"; connected with no packet yet gives
        // "Connected"; a packet within the last 2000 ms gives "Running", so a packet 2500 ms old
        // gives "Delay". Not connected but in progress gives "Connecting".
        BleHelper.BlueInfo info = mLe.GetInfo(mConnAddr);
        if (info == null) {
            return "Disconnected";
        }
        if (info.mConnected) {
            if (_recentData == null) return "Connected";
            if (System.currentTimeMillis() - _recentDataTime < 2000) return "Running";
            return "Delay";
        }
        if (info.mInProgress) return "Connecting";
        return "Disconnected";
    }

    private void NonRapidToast(String msg) {
        long now = System.currentTimeMillis();
        // Shows at most one toast per 3000 ms. Messages at t=0, 1000 and 3000 ms display the first
        // and third only.
        if (now - _prvErrorToastTick >= 3000) {
            _prvErrorToastTick = now;
            Toaster.Show(mActivity, mHandler, msg, false);
        }
    }

    /**
     * Sum of the field widths. It is computed the first time PumpValues gets a packet, and 0 means
     * not yet computed.
     */
    private int _numTotalChars;

    /**
     * Widths of the six fixed-width fields in a packet: 3+3+3+3+4+3 = 19 characters.
     */
    private static final int[] _numCharsForEachElem = new int[] {
            3, 3, 3, 3, 4, 3,
    };

    private byte[] _recentData;
    private long _recentDataTime;

    @SuppressWarnings("unused")
    @SuppressLint("DefaultLocale")
    public String PumpValues(String addr) {
        // Returns "" when there is no current connection, or no packet has arrived yet.
        if (mLe.GetInfo(mConnAddr) == null) {
            return "";
        }
        // 수신 스레드가 도중에 바꾸지 못하도록 현재 패킷을 잡아둔다
        byte[] data = _recentData;
        if (data == null) {
            return "";
        }
        // Runs only while the total is 0, so the 19 is summed once and reused.
        if (_numTotalChars == 0) {
            for (int i = 0; i < _numCharsForEachElem.length; i++) {
                _numTotalChars += _numCharsForEachElem[i];
            }
        }
        // A packet must be exactly 19 bytes; any other length is rejected with a throttled toast.
        if (data.length != _numTotalChars) {
            NonRapidToast(String.format("packet length invalid: %d", data.length));
            return "";
        }
        int chr_index = 0;
        // Each field may have leading spaces followed only by digits. For a 3-wide field, "  7"
        // passes, " 7 " fails on the trailing space (0x20), and "   " fails as all whitespace.
        for (int elem = 0; elem < _numCharsForEachElem.length; elem++) {
            int i, chr_count;
            boolean leading_space;

            chr_count = _numCharsForEachElem[elem];
            leading_space = true;
            // continue still runs the loop increments, so chr_index stays aligned with the field
            // boundaries while leading spaces are skipped.
            for (i = 0; i < chr_count; i++, chr_index++) {
                if (leading_space) {
                    leading_space = (data[chr_index] == ' ');
                    if (leading_space) {
                        continue;
                    }
                }

                // Bytes are signed, so values 0x80 and up are negative and fail the '0' test. The
                // & 0xff prints them as unsigned hex.
                if ((data[chr_index] < '0') || (data[chr_index] > '9')) {
                    NonRapidToast(
                            String.format(
                                    "elem[%d].chars[%d] invalid character: %02x",
                                    elem,
                                    i,
                                    data[chr_index] & 0xff));
                    return "";
                }

            }
            if (leading_space) {
                NonRapidToast(String.format("elem[%d].chars are all whitespace", elem));
                return "";
            }
        }
        // Only ASCII spaces and digits can reach here, so the 19 bytes convert to the same 19
        // characters that were validated.
        return new String(data);
    }

}
