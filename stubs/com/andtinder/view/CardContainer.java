/*
 * Small working replacement of a card-deck view, written from this app's calls
 * (SearchResultsFragment and its fragment_search_results layout): a ViewGroup showing the top
 * card of a CardStackAdapter, with the next card beneath it. The top card is the adapter's last
 * item; each dismissed card uncovers the item before it. Dragging the top card to the right past
 * a threshold (or flinging it right) is a like, to the left a dislike; dislike() dismisses the
 * top card as a dislike from code. The card's OnCardDimissedListener hears onLike/onDislike, and
 * isLastItem after the last card is gone. A tap on the card goes to its OnClickListener. No
 * animation: a dismissed card disappears at once.
 */
package com.andtinder.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.andtinder.model.CardModel;
import com.andtinder.model.Orientations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * Keeps a count of dismissed cards rather than removing items, so the top index is the adapter's
 * count minus one minus that count. It rebuilds its at most two child views on each adapter data
 * change, orientation change or dismissal, and hands the old views back to the adapter as convert
 * views. A move that starts on the top card is taken over by onInterceptTouchEvent once it is
 * mostly horizontal and longer than the touch slop. onTouchEvent then drags and rotates that card,
 * and on release compares the offset and horizontal speed with the threshold and fling speed. A
 * dismissal advances the count and rebuilds the views before it calls the card's listener, so the
 * listener already sees the next card as current.
 */
public class CardContainer extends ViewGroup {

    private static final float MAX_TILT_DEGREES = 4f;
    private static final float DRAG_ROTATION_DEGREES = 15f;

    private CardStackAdapter mAdapter;
    /** How many cards have left the top of the current adapter's stack. */
    private int mDismissed;
    private View mTopView;
    private CardModel mTopModel;
    private final List<View> mRecycled = new ArrayList<View>();

    private int mGravity = Gravity.CENTER;
    private Orientations.Orientation mOrientation = Orientations.Orientation.Ordered;
    private final Random mRandom = new Random();
    private final Map<CardModel, Float> mTilts = new WeakHashMap<CardModel, Float>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshViews();
        }

        @Override
        public void onInvalidated() {
            refreshViews();
        }
    };

    // touch tracking
    private final int mTouchSlop;
    private final float mFlingVelocity;
    private float mDownX;
    private float mDownY;
    private boolean mTracking;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;
    private final Rect mTmpContainer = new Rect();
    private final Rect mTmpChild = new Rect();

    public CardContainer(Context context) {
        this(context, null);
    }

    public CardContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mFlingVelocity = 800 * context.getResources().getDisplayMetrics().density;
        setClipChildren(false);
    }

    /** Shows this adapter's stack from its last item down; the dismissal count starts again. */
    public void setAdapter(CardStackAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mDismissed = 0;
        // views built by the old adapter are not handed to the new one
        removeAllViewsInLayout();
        mRecycled.clear();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        refreshViews();
    }

    public CardStackAdapter getAdapter() {
        return mAdapter;
    }

    /** Ordered: cards lie straight; Disordered: each card is tilted by a small random angle. */
    public void setOrientation(Orientations.Orientation orientation) {
        mOrientation = orientation == null ? Orientations.Orientation.Ordered : orientation;
        refreshViews();
    }

    /** Where the cards sit inside this view, as android.view.Gravity flags. */
    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    /** Top padding of the deck, in pixels. */
    public void setPattingTop(int paddingTop) {
        setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), getPaddingBottom());
    }

    /** The card on top of the deck, or null when the deck is empty or no adapter is set. */
    public CardModel getCurrentCard() {
        int top = topIndex();
        return top >= 0 ? mAdapter.getCardModel(top) : null;
    }

    /** Dismisses the top card as a dislike; does nothing on an empty deck. */
    public void dislike() {
        dismissTop(false);
    }

    // ---------------------------------------------------------------- stack

    private int topIndex() {
        if (mAdapter == null) {
            return -1;
        }
        int top = mAdapter.getCount() - 1 - mDismissed;
        return top >= 0 ? top : -1;
    }

    private void dismissTop(boolean liked) {
        int top = topIndex();
        if (top < 0) {
            return;
        }
        CardModel model = mAdapter.getCardModel(top);
        boolean wasLast = top == 0;
        mDismissed++;
        refreshViews();

        CardModel.OnCardDimissedListener listener = model.getOnCardDimissedListener();
        if (listener != null) {
            if (liked) {
                listener.onLike(model);
            } else {
                listener.onDislike(model);
            }
            if (wasLast) {
                listener.isLastItem();
            }
        }
    }

    private void refreshViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            resetDrag(child);
            mRecycled.add(child);
        }
        removeAllViewsInLayout();
        mTopView = null;
        mTopModel = null;
        mTracking = false;
        mDragging = false;

        int top = topIndex();
        if (top >= 0) {
            if (top - 1 >= 0) {
                addCard(top - 1); // the next card, drawn beneath
            }
            mTopView = addCard(top);
            mTopModel = mAdapter.getCardModel(top);
        }
        requestLayout();
        invalidate();
    }

    private View addCard(int position) {
        View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
        View card = mAdapter.getView(position, convert, this);
        if (card.getParent() instanceof ViewGroup) {
            ((ViewGroup) card.getParent()).removeView(card);
        }
        LayoutParams lp = card.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        card.setRotation(tiltFor(mAdapter.getCardModel(position)));
        addViewInLayout(card, -1, lp, true);
        return card;
    }

    private float tiltFor(CardModel model) {
        if (mOrientation != Orientations.Orientation.Disordered) {
            return 0f;
        }
        Float tilt = mTilts.get(model);
        if (tilt == null) {
            tilt = (mRandom.nextFloat() * 2f - 1f) * MAX_TILT_DEGREES;
            mTilts.put(model, tilt);
        }
        return tilt;
    }

    // ---------------------------------------------------------------- layout

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxW = 0;
        int maxH = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxW = Math.max(maxW, child.getMeasuredWidth());
            maxH = Math.max(maxH, child.getMeasuredHeight());
        }
        maxW = Math.max(maxW + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        maxH = Math.max(maxH + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(maxW, widthMeasureSpec), resolveSize(maxH, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mTmpContainer.set(getPaddingLeft(), getPaddingTop(),
                (r - l) - getPaddingRight(), (b - t) - getPaddingBottom());
        int gravity = mGravity;
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.CENTER_HORIZONTAL;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.CENTER_VERTICAL;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(),
                    mTmpContainer, mTmpChild);
            child.layout(mTmpChild.left, mTmpChild.top, mTmpChild.right, mTmpChild.bottom);
        }
    }

    // ---------------------------------------------------------------- touch

    private boolean onTopCard(float x, float y) {
        return mTopView != null && x >= mTopView.getLeft() && x < mTopView.getRight()
                && y >= mTopView.getTop() && y < mTopView.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mTopView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTracking = onTopCard(ev.getX(), ev.getY());
                mDragging = false;
                startVelocity(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                if (mTracking) {
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mDragging = true;
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTopView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!onTopCard(ev.getX(), ev.getY())) {
                    return false;
                }
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTracking = true;
                mDragging = false;
                startVelocity(ev);
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!mTracking) {
                    return false;
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (!mDragging && Math.abs(dx) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    mTopView.setTranslationX(dx);
                    mTopView.setTranslationY(dy);
                    float width = Math.max(1, getWidth());
                    mTopView.setRotation(tiltFor(mTopModel) + DRAG_ROTATION_DEGREES * dx / width);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!mTracking) {
                    return false;
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                float dx = ev.getX() - mDownX;
                float vx = 0f;
                if (mVelocityTracker != null) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    vx = mVelocityTracker.getXVelocity();
                }
                boolean wasDragging = mDragging;
                endTouch();
                if (wasDragging) {
                    float threshold = Math.max(getWidth() / 4f, 3f * mTouchSlop);
                    boolean flungRight = vx > mFlingVelocity && dx > 2 * mTouchSlop;
                    boolean flungLeft = vx < -mFlingVelocity && dx < -2 * mTouchSlop;
                    if (dx > threshold || flungRight) {
                        dismissTop(true);
                    } else if (dx < -threshold || flungLeft) {
                        dismissTop(false);
                    } else if (mTopView != null) {
                        resetDrag(mTopView);
                        mTopView.setRotation(tiltFor(mTopModel));
                    }
                } else if (mTopModel != null) {
                    CardModel.OnClickListener l = mTopModel.getOnClickListener();
                    if (l != null) {
                        l.OnClickListener(mTopModel);
                    }
                    performClick();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                if (mTopView != null) {
                    resetDrag(mTopView);
                    mTopView.setRotation(tiltFor(mTopModel));
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void startVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endTouch() {
        mTracking = false;
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private static void resetDrag(View v) {
        v.setTranslationX(0f);
        v.setTranslationY(0f);
    }
}
