/*
 * Works as a small touch-state machine. ACTION_DOWN picks the row and starts a VelocityTracker.
 * ACTION_MOVE decides once whether the gesture is a sideways swipe and then drags the row.
 * ACTION_UP or ACTION_CANCEL settles the outcome and clears the state through reset. The gesture
 * state lives in fields from DOWN until UP or CANCEL, and a non-null mVelocityTracker marks a
 * gesture in progress. The paused flag changes only if the listener from makeScrollListener is
 * installed on the same list.
 */
package com.lanrinex;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a ListView row sideways. A drag past half the list width, or a sideways
 * fling, reports the row to DismissCallbacks.onDismiss; the row is always put back, and removing
 * it is left to the callback. Events are passed on to the ListView (return false) until a
 * sideways drag starts, so taps, long presses and vertical scrolls work as before.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private ListView mListView;
    private DismissCallbacks mCallbacks;
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;

    private boolean mPaused;
    private boolean mSwiping;
    private float mDownX;
    private float mDownY;
    private int mDownPosition;
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Raised eightfold so that only a fast flick counts as a fling; for example, a platform
        // minimum of 50 px/s becomes 400 px/s.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * Swiping is paused while the list is being scrolled by touch.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only touch scrolling pauses, so swiping is allowed again once the finger lifts,
                // even while the list is still flinging.
                mPaused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                // The row under the finger, if the callbacks allow it to be swiped
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    // getChildAt takes an index among the visible children, so the adapter
                    // position is offset by the first visible one; for example, position 12 with
                    // 10 first visible is child 2.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownPosition = position;
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    // The tracker is created only for a row that qualified; otherwise it stays
                    // null, and MOVE, UP and CANCEL ignore the gesture.
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                // False even on a hit, so the ListView still gets the DOWN it needs for taps, long
                // presses and scrolling.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                // The swipe starts once horizontal travel passes the slop and vertical travel
                // stays under half of it. For example, with slop 16 and deltaX 30, a deltaY of 14
                // starts it but 16 does not. Once mSwiping is set, this test is skipped.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // The list must not scroll, click or long-press for this gesture any more
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // A copy of the current event, turned into a CANCEL, makes the list drop its
                    // pressed state and pending long press; the copy is recycled because it was
                    // obtained.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    // The offset is the raw distance since DOWN, so the row follows the finger to
                    // either side.
                    mDownView.setTranslationX(deltaX);
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                // Saved before reset clears mSwiping. UP is consumed only for a swipe, so a plain
                // tap still reaches the list as a click.
                boolean swiped = mSwiping;
                boolean dismiss = false;
                if (mSwiping) {
                    float deltaX = event.getRawX() - mDownX;
                    mVelocityTracker.addMovement(event);
                    // Units of 1000 give pixels per second, the same units as the fling limits.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                    // Integer halving; for example, a 1080 px wide list needs more than 540 px of
                    // travel.
                    if (Math.abs(deltaX) > mListView.getWidth() / 2) {
                        dismiss = true;
                    } else if (absVelocityX >= mMinFlingVelocity && absVelocityX <= mMaxFlingVelocity
                            && absVelocityY < absVelocityX) {
                        // A fling counts only in the direction of the drag
                        dismiss = (velocityX < 0) == (deltaX < 0);
                    }
                    mDownView.setTranslationX(0);
                }
                // Copied before reset sets mDownPosition to INVALID_POSITION.
                int position = mDownPosition;
                reset();
                if (dismiss) {
                    mCallbacks.onDismiss(mListView, new int[] { position });
                }
                return swiped;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                // A cancelled gesture puts the row back and never dismisses.
                mDownView.setTranslationX(0);
                reset();
                break;
            }
        }
        // Anything not handled above returns false, so the ListView processes it normally.
        return false;
    }

    /**
     * Called only after the null checks in onTouch. The tracker goes back to the pool on recycle,
     * so the field is nulled and must not be used again.
     */
    private void reset() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }
}
