/*
 * Runs a full-screen magnifier as a dialog window whose layout attributes carry a zoom origin
 * (zoomX, zoomY) and a magnificationFactor. onCreate builds the dialog and its attributes once;
 * each start command shifts the origin by the startX/startY extras, shows the dialog and puts the
 * service in the foreground. Touches go first to a ScaleGestureDetector, whose listener changes
 * the factor around the pinch focus, and then to a switch that pans the origin while no pinch is
 * running. Every change is pushed with Window.setAttributes, and an orientation change hides the
 * window and stops the service.
 */
package com.sec.android.magnifier;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class MagnifierService extends Service {

    private static boolean DEBUG = true;
    private static String TAG = MagnifierService.class.getSimpleName();
    private static boolean WHILE_PORTING = false;
    
    Context mContext = null;

    protected WindowManager mWindowManager;
    protected LayoutParams mMagnifierWindowAttributes;
    private Dialog mMagnifierDialog;
    View mMagnifierMainView = null;
    private Window mMagnifierWindow;

    /**
     * True between show() and hide(); it keeps both idempotent and makes onStartCommand ignore
     * repeated starts.
     */
    private boolean mMagnifierAttached = false;
    private boolean mWasScaled = false;
    /**
     * Static, so shared by every instance: the last pinch focus, where 0 means no focus has been
     * recorded yet (set in onScaleBegin, cleared in onScaleEnd and on up or cancel).
     */
    private static float mPrevFocusX = 0f;
    private static float mPrevFocusY = 0f;
    /**
     * Set while a pinch is in progress so that ACTION_MOVE does not also pan the origin during a
     * scale gesture.
     */
    private boolean mMotionScaleBegin = false;
    private ScaleGestureDetector mScaleDetector;
    private MagnifierScaleListener mScaleListener = new MagnifierScaleListener();

    int mStatusBarHeight = 0;
    DisplayMetrics mCurrentDisplayMetrics = new DisplayMetrics();
    int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;
    int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() ");
        mContext = this;
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The window and its attributes are built once here, so onStartCommand and the listeners
        // can use mMagnifierWindowAttributes and mMagnifierWindow without null checks.
        initMagnifierWindow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) Log.d(TAG, "onStartCommand() : "+this);

        // A second start while the window is showing changes nothing; a null intent, as a
        // restarted service may get, is ignored in the same way.
        if (!mMagnifierAttached && intent != null) {
            int windowWidth = mMagnifierWindowAttributes.width;
            int windowHeight = mMagnifierWindowAttributes.height;
            float magnificationFactor = mMagnifierWindowAttributes.magnificationFactor;

            // The extras are screen offsets, so dividing by the factor turns them into unmagnified
            // units; with zoomX 100, startX 300 and factor 2 the origin becomes 100 + 150 = 250.
            float willMoveX = mMagnifierWindowAttributes.zoomX + (intent.getIntExtra("startX", 0) / magnificationFactor);
            float willMoveY = mMagnifierWindowAttributes.zoomY + (intent.getIntExtra("startY", 0) / magnificationFactor);
            if(willMoveX < 0) {
                willMoveX = 0;
            }
            if(willMoveY < 0) {
                willMoveY = 0;
            }

            // The origin may go no further than width - width/factor, so the magnified view never
            // passes the screen edge; for width 1080 and factor 2 that limit is 540.
            if(willMoveX > ((windowWidth * magnificationFactor) - windowWidth) / magnificationFactor) {
                willMoveX = ((windowWidth * magnificationFactor) - windowWidth) / magnificationFactor;
            }
            if(willMoveY > ((windowHeight * magnificationFactor) - windowHeight) / magnificationFactor) {
                willMoveY = ((windowHeight * magnificationFactor) - windowHeight) / magnificationFactor;
            }
            // Adding 0.5 before the int cast rounds the non-negative value to the nearest pixel,
            // so 249.6 becomes 250.
            mMagnifierWindowAttributes.zoomX=(int)(willMoveX+0.5f);
            mMagnifierWindowAttributes.zoomY=(int)(willMoveY+0.5f);
            mMagnifierWindow.setAttributes(mMagnifierWindowAttributes);
            
            show();
            super.onStartCommand(intent, flags, startId);
        } else if (DEBUG) {
            Log.d(TAG, "onStartCommand() : duplicated start command! just ignore. (mAttached="+mMagnifierAttached+")");
        }

        // Not sticky: the system does not recreate the service after it is killed, so the
        // magnifier comes back only on an explicit start.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // hide() leaves the foreground and hides the dialog; dismiss() then releases the dialog
        // window, which is never shown again after destruction.
        hide();
        mMagnifierDialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mCurrentOrientation = newConfig.orientation;
        Log.d(TAG,"newConfig.orientation="+newConfig.orientation+
                " mLastOrientation="+mLastOrientation);
        // Only a real change of orientation closes the magnifier; other configuration changes keep
        // it open with its present attributes.
        if (mCurrentOrientation != mLastOrientation) {
            mWindowManager.getDefaultDisplay().getMetrics(mCurrentDisplayMetrics);
            Log.d(TAG, "getDisplayRect() : mCurrentDisplayMetrics="+mCurrentDisplayMetrics);
            // close() stops the service, so a new start command is needed to reopen the magnifier
            // under the new display size.
            close();
        }
    }

    private void initMagnifierWindow() {
        mMagnifierMainView = View.inflate(this, R.layout.main, null);

        mMagnifierDialog = new Dialog(mContext);
        mMagnifierWindow = mMagnifierDialog.getWindow();
        // Window features must be requested before any content is set, which is why this call
        // comes before setContentView.
        mMagnifierWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mMagnifierWindow.setBackgroundDrawableResource(android.R.color.transparent);
        mMagnifierDialog.setContentView(mMagnifierMainView);

        // The listener reads mMagnifierWindowAttributes and mScaleDetector only when an event
        // arrives, so it may be set up before both exist; the dialog is first visible in show(),
        // after the detector is made.
        mMagnifierMainView.setOnTouchListener(new OnTouchListener() {
            private float INVALID_POSITION = -10;
            private float mPreCenterX = INVALID_POSITION;
            private float mPreCenterY = INVALID_POSITION;
            // These origin fields are declared but not read by the handler below.
            private int mOriginZoomX = (int)INVALID_POSITION;
            private int mOriginZoomY = (int)INVALID_POSITION;
            private float[] mCenterPosition = new float[2];

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (DEBUG) Log.d(TAG, "onTouch() ev="+ev);

                // Every event is fed to the scale detector first, so its callbacks can set
                // mMotionScaleBegin before the switch decides whether to pan.
                mScaleDetector.onTouchEvent(ev);
                if (DEBUG) Log.d(TAG, "===============> " + ev.getAction());

                switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;

                // When a second finger lands, its centre with the first becomes the reference that
                // later moves are measured against.
                case MotionEvent.ACTION_POINTER_2_DOWN:  // 261
                    if (DEBUG) Log.d(TAG, "onTouch() ACTION_POINTER_2_DOWN");
                    calculateCenterPosition(mCenterPosition, ev);
                    mPreCenterX = mCenterPosition[0];
                    mPreCenterY = mCenterPosition[1];

                    if (DEBUG) Log.d(TAG, "onTouch() mPreCenterX="+mPreCenterX+"  mPreCenterY="+mPreCenterY);
                    break;

                // Lifting or cancelling ends any pinch, so the next gesture starts with no
                // reference centre and no stored focus.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(mMotionScaleBegin) {
                        mMotionScaleBegin = false;
                        mPreCenterX = INVALID_POSITION;
                        mPreCenterY = INVALID_POSITION;
                        mPrevFocusX = 0.f;
                        mPrevFocusY = 0.f;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (DEBUG) Log.d(TAG, "onTouch() ACTION_MOVE");
                    // calculateCenterPosition writes only when two or more pointers are down; with
                    // one pointer the array keeps its last value.
                    if(!mMotionScaleBegin) {
                        boolean isPositionChanged = false;
                        int windowWidth = mMagnifierWindowAttributes.width;
                        int windowHeight = mMagnifierWindowAttributes.height;
                        float magnificationFactor = mMagnifierWindowAttributes.magnificationFactor;

                        calculateCenterPosition(mCenterPosition, ev);
                        float currentCenterX = mCenterPosition[0];
                        float currentCenterY = mCenterPosition[1];

                        if (DEBUG) Log.d(TAG, "onTouch() mPreCenterX="+mPreCenterX+"  mPreCenterY="+mPreCenterY);
                        if (DEBUG) Log.d(TAG, "onTouch() currentCenterX="+currentCenterX+"  currentCenterY="+currentCenterY);

                        // The difference is previous minus current, so dragging the fingers left
                        // moves the origin right, and the content follows the fingers.
                        float diffX = mPreCenterX-currentCenterX;
                        float diffY = mPreCenterY-currentCenterY;

                        if((diffX != 0) || (diffY != 0)) {
                            isPositionChanged = true;
                        }

                        // The screen distance is divided by the factor before it is added; a 100
                        // px drag at factor 2 moves the origin 50 px.
                        float willMoveX = mMagnifierWindowAttributes.zoomX + (diffX/magnificationFactor);
                        float willMoveY = mMagnifierWindowAttributes.zoomY + (diffY/magnificationFactor);
                        if(willMoveX < 0) {
                            willMoveX = 0;
                        }
                        if(willMoveY < 0) {
                            willMoveY = 0;
                        }
                        if(willMoveX > ((windowWidth * magnificationFactor) - windowWidth) / magnificationFactor) {
                            willMoveX = ((windowWidth * magnificationFactor) - windowWidth) / magnificationFactor;
                        }
                        if(willMoveY > ((windowHeight * magnificationFactor) - windowHeight) / magnificationFactor) {
                            willMoveY = ((windowHeight * magnificationFactor) - windowHeight) / magnificationFactor;
                        }
                        Log.d(TAG, "onTouch() : diffX="+diffX+"   diffY="+diffY);
                        // The origin and the reference centre change only when the centre moved,
                        // which avoids needless setAttributes calls for events with no motion.
                        if (isPositionChanged) {
                            mMagnifierWindowAttributes.zoomX=(int)(willMoveX+0.5f);
                            mMagnifierWindowAttributes.zoomY=(int)(willMoveY+0.5f);
                            mMagnifierWindow.setAttributes(mMagnifierWindowAttributes);

                            mPreCenterX = currentCenterX;
                            mPreCenterY = currentCenterY;
                        }
                    }
                    break;
                }
                return true;    //consumed event
            }
        });

        mMagnifierWindowAttributes = createMagnifierWindowLayoutParams();
        // Applied at once so the dialog already has its final size, flags and zoom values before
        // show() first displays it.
        mMagnifierWindow.setAttributes(mMagnifierWindowAttributes);

        mMagnifierDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false lets every key go on to the dialog's own key handling.
                return false;
            }
        });
    }

    /**
     * Builds the layout parameters of the magnifier window from the display
     * size and the resources.
     *
     * @return A WindowManager.LayoutParams object to use for the magnifier
     *         window.
     */
    private LayoutParams createMagnifierWindowLayoutParams() {
        // Passed as the window type to the LayoutParams constructor below.
        int type = 2300;
        Resources res = mContext.getResources();
        // The window takes the whole screen but never takes focus, so key input stays with the app
        // underneath.
        WindowManager.LayoutParams magnifierParams = new WindowManager.LayoutParams(
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        mStatusBarHeight = res.getDimensionPixelSize(
                android.R.dimen.config_viewConfigurationHandwritingGestureLineMargin);
        mWindowManager.getDefaultDisplay().getMetrics(mCurrentDisplayMetrics);
        mLastOrientation = res.getConfiguration().orientation;
        Log.d(TAG, "createMagnifierWindowLayoutParams() : mCurrentDisplayMetrcs="+mCurrentDisplayMetrics);
        // Width and height equal the present display size, which is why an orientation change has
        // to close the window.
        magnifierParams.width = mCurrentDisplayMetrics.widthPixels;
        magnifierParams.height = mCurrentDisplayMetrics.heightPixels;
        magnifierParams.x = 0;
        magnifierParams.y = 0;
        
        Log.d(TAG, "createMagnifierWindowLayoutParams() : x=" + magnifierParams.x + ",  y=" + magnifierParams.y
                + ", width=" + magnifierParams.width + ", height=" + magnifierParams.height);

        // Defaults used when no resources are available; otherwise the resource values replace
        // them.
        magnifierParams.zoomX = 0;
        magnifierParams.zoomY = 0;
        magnifierParams.magnificationFactor = 2.0f;
        if (res != null) {
            magnifierParams.zoomX  = res.getDimensionPixelSize(R.dimen.magnifier_x_position);
            magnifierParams.zoomY  = res.getDimensionPixelSize(R.dimen.magnifier_y_position);
            int val = res.getInteger(R.integer.magnifier_default_magnification_factor);
            // the resource holds the factor in percent
            magnifierParams.magnificationFactor = val / 100f;
        }
        // With left and top gravity and x and y at 0, the window is fixed at the top-left corner
        // of the screen.
        magnifierParams.gravity = Gravity.LEFT | Gravity.TOP;
        magnifierParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        magnifierParams.setTitle(this.getClass().getName());

        return magnifierParams;
    }

    /**
     * Shows the magnifier dialog, creates the scale gesture detector and
     * moves the service to the foreground.
     */
    public void show() {
        if (DEBUG) Log.d(TAG, "show() : "+this);
        /* Make sure we're not added already. */
        if (!mMagnifierAttached) {
            mMagnifierAttached = true;
            mMagnifierDialog.show();
            // A new detector is made on each show, so no gesture state carries over from an
            // earlier showing.
            mScaleDetector = new ScaleGestureDetector(mContext, mScaleListener);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(mContext, TAG)
                    .setSmallIcon(android.R.drawable.ic_menu_zoom).build();
            // Id 1 with a Notification on its own channel and with an icon keeps the service in
            // the foreground while the magnifier is shown.
            startForeground(1, notification);
        }
    }

    /**
     * Hides the magnifier dialog and takes the service out of the foreground.
     */
    public void hide() {
        if (DEBUG) Log.d(TAG, "hide() : "+this);
        if (mMagnifierAttached) {
            mMagnifierAttached = false;
            mMagnifierDialog.hide();
            // true removes the foreground notification as well.
            stopForeground(true);
        }
    }

    private void close() {
        if (DEBUG) Log.d(TAG, "close()");
        hide();
        // Stopping the service leads to onDestroy, which calls hide() again; the flag check makes
        // that second call do nothing.
        stopSelf();
    }
    

    /**
     * Leaves the output untouched when fewer than two pointers are down, so callers must hold a
     * previous value in the array.
     */
    void calculateCenterPosition(float[] outCenterPosition, MotionEvent ev){
        if (outCenterPosition == null || ev == null) {
            return;
        }

        int pointerCount = ev.getPointerCount();
        if (pointerCount > 1) {
            float tmpCenter[] = new float[2];

            tmpCenter[0] = ev.getX(0);
            tmpCenter[1] = ev.getY(0);
            // Each pointer is folded in as the midpoint of the running centre and that pointer, so
            // later pointers count more: x values 0, 100 and 200 give 50 and then 125.
            for (int i = 1; i < pointerCount; i++) {
                float x = ev.getX(i);
                float y = ev.getY(i);
                // Both branches yield the same midpoint, a + (b - a) / 2, taken from the smaller
                // of the two coordinates.
                if (x >= tmpCenter[0]) {
                    tmpCenter[0] = tmpCenter[0] + ((x - tmpCenter[0]) / 2f);
                } else {
                    tmpCenter[0] = x + ((tmpCenter[0] - x) / 2f);
                }
                if (y >= tmpCenter[1]) {
                    tmpCenter[1] = tmpCenter[1] + ((y - tmpCenter[1]) / 2f);
                } else {
                    tmpCenter[1] = y + ((tmpCenter[1] - y) / 2f);
                }
            }
            outCenterPosition[0] = tmpCenter[0];
            outCenterPosition[1] = tmpCenter[1];
        }
    }
    
    private class MagnifierScaleListener extends SimpleOnScaleGestureListener {
        /**
         * The scale argument is used only when no detector is given; otherwise the detector's
         * factor for this event replaces it.
         */
        public boolean onScale(ScaleGestureDetector detector, float scale) {
            if(detector != null) {
                scale = detector.getScaleFactor();
            }

            boolean consumed = true;
            // A NaN or infinite factor is dropped yet still reported as consumed, so the
            // attributes never hold such a value.
            if(Float.isNaN(scale) || Float.isInfinite(scale)) {
                return true;
            }

            if (detector == null) {
                consumed = false;
            } else {
                int windowWidth = mMagnifierWindowAttributes.width;
                int windowHeight = mMagnifierWindowAttributes.height;
                float magnificationFactor = mMagnifierWindowAttributes.magnificationFactor;

                float currentFocusX = detector.getFocusX();
                float currentFocusY = detector.getFocusY();
                if (DEBUG) Log.d(TAG, "onScale() : currentFocusX="+currentFocusX+" currentFocusY = "+currentFocusY);

                // If onScaleBegin left no focus, the current one becomes the reference, making the
                // finger movement for this event zero.
                if(mPrevFocusX == 0) {
                    mPrevFocusX = currentFocusX;
                    mPrevFocusY = currentFocusY;
                }

                float tempFactor = magnificationFactor * scale;
                // The new factor is kept between 1.5 and 6; at factor 4 a scale of 2 gives 8,
                // which is clamped to 6.
                if(tempFactor < 1.5f) {
                    tempFactor = 1.5f;
                } else if(tempFactor > 6f) {
                    tempFactor = 6f;
                }
                if (DEBUG) Log.d(TAG, "onScale() : scale="+scale+" tempFactor="+tempFactor);

                float moveOffsetX = (tempFactor - magnificationFactor) * windowWidth;
                float moveOffsetY = (tempFactor - magnificationFactor) * windowHeight;

                // The content point under the focus in unmagnified units; zoomX 100, focus 400 and
                // factor 2 give 300.
                float currentFocusXzoom = mMagnifierWindowAttributes.zoomX + (currentFocusX / magnificationFactor);
                float currentFocusYzoom = mMagnifierWindowAttributes.zoomY + (currentFocusY / magnificationFactor);

                // Solving for the origin that keeps that point under the focus at the new factor:
                // with point 300, focus 400 and new factor 4 the origin is 300 - 100 = 200.
                float willMoveX = ((currentFocusXzoom * tempFactor) - currentFocusX) / tempFactor;
                float willMoveY = ((currentFocusYzoom * tempFactor) - currentFocusY) / tempFactor;

                float fingerMoveX = mPrevFocusX - currentFocusX;
                float fingerMoveY = mPrevFocusY - currentFocusY;

                // The focus drift since the last event is added as a pan, scaled down by the new
                // factor, so a pinch can also drag the view.
                willMoveX += (fingerMoveX / tempFactor);
                willMoveY += (fingerMoveY / tempFactor);

                if(willMoveX < 0) {
                    willMoveX = 0;
                }
                if(willMoveY < 0) {
                    willMoveY = 0;
                }
                // The same edge limit as panning but using the new factor: width 1080 at factor 4
                // allows at most 810.
                if(willMoveX > ((windowWidth * tempFactor) - windowWidth) / tempFactor) {
                    willMoveX = ((windowWidth * tempFactor) - windowWidth) / tempFactor;
                }
                if(willMoveY > ((windowHeight * tempFactor) - windowHeight) / tempFactor) {
                    willMoveY = ((windowHeight * tempFactor) - windowHeight) / tempFactor;
                }

                mMagnifierWindowAttributes.zoomX=(int)(willMoveX+0.5f);
                mMagnifierWindowAttributes.zoomY=(int)(willMoveY+0.5f);
                // Origin and factor are written in one setAttributes call, so the window never
                // shows a new factor with the old origin.
                mMagnifierWindowAttributes.magnificationFactor = tempFactor;
                mMagnifierWindow.setAttributes(mMagnifierWindowAttributes);

                // Storing this focus makes the next event's finger movement relative to this one.
                mPrevFocusX = currentFocusX;
                mPrevFocusY = currentFocusY;

                consumed = true;
            }

            return consumed;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Passing 0 as the scale is harmless because a non-null detector replaces it; for a
            // null detector the call returns false.
            return onScale(detector, 0f);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (DEBUG) Log.e(TAG, "onScaleBegin");
            if(detector != null) {
                mPrevFocusX = detector.getFocusX();
                mPrevFocusY = detector.getFocusY();
            }
            // Marks the pinch so ACTION_MOVE stops panning until the gesture ends.
            mMotionScaleBegin = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (DEBUG) Log.d(TAG, "onScaleEnd");
            // Clearing to 0 makes the next onScale take its focus afresh, and with
            // mMotionScaleBegin false one-finger panning resumes.
            mPrevFocusX = 0f;
            mPrevFocusY = 0f;
            mMotionScaleBegin = false;
        }
    }
    
    /**
     * Handles no message kinds; every message falls to the default case and does nothing.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (DEBUG) Log.d(TAG, "handleMessage() ");
            switch (msg.what) {
            default:
                break;
            }
        }
    };
}
