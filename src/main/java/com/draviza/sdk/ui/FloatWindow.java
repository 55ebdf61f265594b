/*
 * Shows a draggable floating button with a menu as an application window over the host activity,
 * built from the bbg_float_window layout and the links in SDKConfig. The constructor inflates the
 * layout into itself, adds itself to the WindowManager at the top left and wires the listeners,
 * then queues a hide, so the window stays invisible until show() is called. The small button drags
 * the window and, on a tap, opens the menu; the menu buttons open URLs from sdkConfig or the FAQ
 * activity. show() and hidden() post their visibility changes 300 ms later on the view's message
 * queue.
 */
package com.draviza.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draviza.sdk.bbg.R;
import com.draviza.sdk.model.SDKConfig;

public class FloatWindow extends RelativeLayout {
    private final String TAG = FloatWindow.class.getSimpleName();
    private Context mContext;
    private ImageView mFloatButton;
    private ImageView mBigFloatBtn;
    private View cancelBtn;
    private View customerServiceBtn;
    private View bhBtn;
    private View fansBtn;
    private View gameManualBtn;
    private SDKConfig sdkConfig;
    private RelativeLayout menuLayout;

    /**
     * Window the view is added to; the drag handler and remove() both go through it.
     */
    WindowManager windowManager;
    /**
     * Result of inflating with attachToRoot true, which is the root itself, so this is the same
     * view passed to updateViewLayout.
     */
    private View view;

    public FloatWindow(Context context, AttributeSet attrs, SDKConfig sdkConfig) {
        super(context, attrs);
        this.mContext = context;
        this.sdkConfig = sdkConfig;
        // With no config nothing is inflated or added to the window, and all view fields stay
        // null.
        if(sdkConfig == null){
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.bbg_float_window, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        menuLayout = view.findViewById(R.id.bbg_sdk_menu_layout);
        mFloatButton = view.findViewById(R.id.float_button);
        mBigFloatBtn = view.findViewById(R.id.big_float_button);
        cancelBtn = view.findViewById(R.id.cancel_button);
        customerServiceBtn = view.findViewById(R.id.custome_service_btn);
        fansBtn = view.findViewById(R.id.fb_fans_btn);
        bhBtn = view.findViewById(R.id.bh_url_btn);
        gameManualBtn = view.findViewById(R.id.game_strategy_btn);
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION ties the window to the activity's window token; FLAG_NOT_FOCUSABLE lets
        // key input go to the activity underneath.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        // Starts at the left edge, 150 px from the top.
        layoutParams.y = 150;
        windowManager.addView(this, layoutParams);

        mFloatButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Records the window position and the raw touch point at press time; every
                    // move is measured from these, not from the previous event.
                    case MotionEvent.ACTION_DOWN:
                        initialX = layoutParams.x;
                        initialY = layoutParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // moving turns true only when both axes changed since the previous move
                        // event.
                        if ((Math.abs(lastTouchX - event.getRawX()) > 0) && (Math.abs(lastTouchY - event.getRawY()) > 0)) { // 拖动的距离有变化才算真正拖动
                            moving = true;
                        } else {
                            moving = false;
                        }
                        // Example: a press at raw (100, 300) with the window at (0, 150), then a
                        // move to (160, 340), puts the window at (60, 190).
                        layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(view, layoutParams);
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Release always snaps back to the left edge and keeps y. If the window
                        // had been dragged right the event is consumed so no click follows;
                        // otherwise false lets the click listener open the menu, so a tap without
                        // a drag opens it.
                        if (layoutParams.x > 0) {
                            layoutParams.x = 0;
                            windowManager.updateViewLayout(view, layoutParams);
                            moving = false;
                            return true;
                        }
                        layoutParams.x = 0;
                        windowManager.updateViewLayout(view, layoutParams);
                        break;
                }
                return false;
            }
        });

        mBigFloatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the menu and brings back the small button; the big button keeps its
                // current visibility.
                dismiss();
            }
        });
        mFloatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the small button for the menu and the big button.
                mFloatButton.setVisibility(GONE);
                menuLayout.setVisibility(VISIBLE);
                mBigFloatBtn.setVisibility(VISIBLE);
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                menuLayout.setVisibility(GONE);
                mFloatButton.setVisibility(VISIBLE);
            }
        });
        fansBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openFacebook();
            }
        });
        bhBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openBh();
            }
        });
        customerServiceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the whole window first; after 300 ms the FAQ activity is started by class
                // name with the host's requested orientation, which needs mContext to be an
                // Activity.
                menuLayout.setVisibility(GONE);
                mFloatButton.setVisibility(GONE);
                mBigFloatBtn.setVisibility(GONE);
                setVisibility(GONE);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intentFaq = new Intent().setClassName(context, "com.draviza.sdk.faq.FaqActivity")
                                .putExtra("orientation", ((Activity) mContext).getRequestedOrientation());
                        context.startActivity(intentFaq);
                    }
                }, 300);

            }
        });
        gameManualBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openGameManual();
            }
        });
        // The queued hide runs after the window is added, so a new window starts invisible.
        hidden();

    }
    private void openGameManual(){
        Uri uri = Uri.parse(sdkConfig.getGameManualUrl());
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }


    public FloatWindow(Context context, SDKConfig sdkConfig) {
        this(context, null, sdkConfig);

    }

    /**
     * Drag state kept between the touch events of the listener in the constructor.
     */
    private boolean moving;
    private float lastTouchX;
    private float lastTouchY;
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Only valid after the constructor added the view, which it skips when the config is null.
     */
    public void remove() {
        windowManager.removeViewImmediate(this);
    }

    /**
     * After 300 ms hides the menu, both buttons and the window itself.
     */
    public void hidden() {
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBigFloatBtn.setVisibility(GONE);
                menuLayout.setVisibility(GONE);
                mFloatButton.setVisibility(GONE);
                FloatWindow.this.setVisibility(GONE);
            }
        }, 300);

    }

    protected void openFacebook() {
        String uri;
        // Uses the app link when that package is installed and enabled, and the web link when it
        // is disabled or missing.
        try {
            ApplicationInfo info
                    = mContext.getPackageManager()
                    .getApplicationInfo("com.facebook.katana", 0);
            boolean enabled = info.enabled;
            if (enabled) {
                uri = sdkConfig.getFbAppFansUrl();
            }else{
                uri = sdkConfig.getFbWebFansUrl();
            }
        } catch (PackageManager.NameNotFoundException e) {
            uri = sdkConfig.getFbWebFansUrl();
        }
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private void openBh() {
        Uri uri = Uri.parse(sdkConfig.getBhmtUrl());
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void dismiss() {
        menuLayout.setVisibility(GONE);
        mFloatButton.setVisibility(VISIBLE);
    }

    /**
     * After 300 ms shows the window with the small button and the menu closed; the big button
     * keeps its current visibility.
     */
    public void show() {
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                menuLayout.setVisibility(GONE);
                FloatWindow.this.setVisibility(VISIBLE);
                mFloatButton.setVisibility(VISIBLE);
            }
        }, 300);

    }
}
