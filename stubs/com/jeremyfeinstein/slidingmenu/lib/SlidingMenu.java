/*
 * Small working replacement of a sliding-menu view, written from this app's calls (MainActivity):
 * a FrameLayout that holds the activity's content with a left menu and a right (secondary) menu
 * beside it. Showing a menu makes it visible over the content, leaving `behind offset` pixels of
 * the content uncovered on the other side; no animation. A tap on that uncovered strip closes
 * the menu; with sliding enabled, a horizontal swipe starting at the screen edge opens a menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** attachToActivity style: the activity's content view (android.R.id.content's child) slides. */
    public static final int SLIDING_CONTENT = 1;

    /** Touch mode: a swipe opens a menu only when it starts at the edge of the screen. */
    public static final int TOUCHMODE_MARGIN = 0;

    /** Mode: a menu on the left and a secondary menu on the right. */
    public static final int LEFT_RIGHT = 2;

    /** Fired when a menu opens. */
    public interface OnOpenListener {
        void onOpen();
    }

    private View mContent;
    private View mMenu;
    private View mSecondaryMenu;

    private int mMode = LEFT_RIGHT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private float mFadeDegree;
    private boolean mSlidingEnabled = true;

    private OnOpenListener mSecondaryOpenListener;

    // touch tracking
    private final int mTouchSlop;
    private final int mEdgeSize;
    private float mDownX;
    private float mDownY;
    private boolean mTapOutsideMenu;
    private int mEdgeSwipe; // 0 none, 1 from left edge, 2 from right edge

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mEdgeSize = (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
        setWillNotDraw(false);
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /** The width of content left uncovered beside an open menu. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        applyMenuMargins();
    }

    /** How much the uncovered content is darkened while a menu is open, 0..1. */
    public void setFadeDegree(float degree) {
        mFadeDegree = Math.max(0f, Math.min(1f, degree));
        invalidate();
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /**
     * Moves the activity's content view into this layout and puts this layout in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached");
        }
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildCount() > 0 ? contentParent.getChildAt(0) : null;
        if (content != null) {
            contentParent.removeView(content);
            setContent(content);
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, this, false));
    }

    public void setMenu(View view) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = view;
        addMenuView(view, Gravity.LEFT);
    }

    public void setSecondaryMenu(int layoutResId) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutResId, this, false));
    }

    public void setSecondaryMenu(View view) {
        if (mSecondaryMenu != null) {
            removeView(mSecondaryMenu);
        }
        mSecondaryMenu = view;
        addMenuView(view, Gravity.RIGHT);
    }

    public View getMenu() {
        return mMenu;
    }

    public View getSecondaryMenu() {
        return mSecondaryMenu;
    }

    /** The listener fires each time the right (secondary) menu goes from hidden to shown. */
    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        mSecondaryOpenListener = listener;
    }

    /** Closes whichever menu is open; with none open, opens the left menu. */
    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Shows the left menu and hides the right one. */
    public void showMenu() {
        if (mMenu == null) {
            return;
        }
        if (mSecondaryMenu != null) {
            mSecondaryMenu.setVisibility(View.GONE);
        }
        mMenu.setVisibility(View.VISIBLE);
        mMenu.bringToFront();
        invalidate();
    }

    /** Shows the right menu and hides the left one. */
    public void showSecondaryMenu() {
        if (mSecondaryMenu == null) {
            return;
        }
        boolean wasShowing = isSecondaryMenuShowing();
        if (mMenu != null) {
            mMenu.setVisibility(View.GONE);
        }
        mSecondaryMenu.setVisibility(View.VISIBLE);
        mSecondaryMenu.bringToFront();
        invalidate();
        if (!wasShowing && mSecondaryOpenListener != null) {
            mSecondaryOpenListener.onOpen();
        }
    }

    /** Hides both menus. */
    public void showContent() {
        if (mMenu != null) {
            mMenu.setVisibility(View.GONE);
        }
        if (mSecondaryMenu != null) {
            mSecondaryMenu.setVisibility(View.GONE);
        }
        invalidate();
    }

    /** True while either menu is shown. */
    public boolean isMenuShowing() {
        return isShown(mMenu) || isShown(mSecondaryMenu);
    }

    public boolean isSecondaryMenuShowing() {
        return isShown(mSecondaryMenu);
    }

    // ---------------------------------------------------------------- internals

    private static boolean isShown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private View openMenu() {
        if (isShown(mSecondaryMenu)) {
            return mSecondaryMenu;
        }
        if (isShown(mMenu)) {
            return mMenu;
        }
        return null;
    }

    private void addMenuView(View view, int gravity) {
        if (view.getBackground() == null) {
            view.setBackgroundColor(themeBackgroundColor());
        }
        // A menu swallows touches so that taps on its empty parts do not reach the content below.
        view.setClickable(true);
        view.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
        addView(view, lp);
        applyMenuMargins();
    }

    private void applyMenuMargins() {
        if (mMenu != null && mMenu.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMenu.getLayoutParams();
            lp.leftMargin = 0;
            lp.rightMargin = mBehindOffset;
            mMenu.setLayoutParams(lp);
        }
        if (mSecondaryMenu != null && mSecondaryMenu.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSecondaryMenu.getLayoutParams();
            lp.leftMargin = mBehindOffset;
            lp.rightMargin = 0;
            mSecondaryMenu.setLayoutParams(lp);
        }
    }

    private int themeBackgroundColor() {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        View open = openMenu();
        if (child == mContent && open != null) {
            // darken the uncovered content strip
            if (mFadeDegree > 0f) {
                int alpha = (int) (mFadeDegree * 255);
                canvas.drawColor(Color.argb(alpha, 0, 0, 0));
            }
        } else if (child == open && mShadowDrawable != null && mShadowWidth > 0) {
            // a shadow along the inner edge of the open menu
            if (open == mMenu) {
                mShadowDrawable.setBounds(open.getRight(), open.getTop(),
                        open.getRight() + mShadowWidth, open.getBottom());
            } else {
                mShadowDrawable.setBounds(open.getLeft() - mShadowWidth, open.getTop(),
                        open.getLeft(), open.getBottom());
            }
            mShadowDrawable.draw(canvas);
        }
        return more;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTapOutsideMenu = false;
                mEdgeSwipe = 0;
                View open = openMenu();
                if (open != null) {
                    if (!insideView(open, ev.getX(), ev.getY())) {
                        // touch on the uncovered content: closes the menu, content gets nothing
                        mTapOutsideMenu = true;
                        return true;
                    }
                } else if (mSlidingEnabled && mTouchModeAbove == TOUCHMODE_MARGIN) {
                    if (mMenu != null && ev.getX() <= mEdgeSize) {
                        mEdgeSwipe = 1;
                    } else if (mSecondaryMenu != null && mMode == LEFT_RIGHT
                            && ev.getX() >= getWidth() - mEdgeSize) {
                        mEdgeSwipe = 2;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mEdgeSwipe != 0) {
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return mTapOutsideMenu || mEdgeSwipe != 0;
            case MotionEvent.ACTION_MOVE:
                if (mEdgeSwipe != 0) {
                    float dx = ev.getX() - mDownX;
                    if (mEdgeSwipe == 1 && dx > mTouchSlop) {
                        mEdgeSwipe = 0;
                        showMenu();
                    } else if (mEdgeSwipe == 2 && -dx > mTouchSlop) {
                        mEdgeSwipe = 0;
                        showSecondaryMenu();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTapOutsideMenu) {
                    mTapOutsideMenu = false;
                    showContent();
                }
                mEdgeSwipe = 0;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mTapOutsideMenu = false;
                mEdgeSwipe = 0;
                return true;
            default:
                return true;
        }
    }

    private static boolean insideView(View v, float x, float y) {
        return x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom();
    }
}
