/*
 * Shows the two round incoming-call buttons, reject and answer, inside a sliding-up panel and
 * animates them. onViewCreated inflates the button stub, then init fills two parallel lists
 * (buttons and their arrows, index 0 reject, index 1 answer) before showAnswerUi slides the
 * buttons in. When that slide-in set ends, a handler message starts the per-button bounce loops.
 * OnAnimatorChanged touch callbacks hide the untouched button, hand the touched one to the panel
 * as its drag view and drive its arrow, while panel callbacks turn a full expansion into reject or
 * answer. onDestroyView unregisters the observer and empties the button list.
 */
package com.mi.vtalk.business.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.OnAnimatorChanged;
import com.mi.vtalk.business.view.AnimatorObservable;
import com.mi.vtalk.business.view.ArrowImageView;
import com.mi.vtalk.business.view.CircleImageView;
import com.mi.vtalk.controller.MakeCallController;

import java.util.ArrayList;

@Deprecated
public class AnswerFragment extends Fragment implements OnAnimatorChanged, SlidingUpPanelLayout.PanelSlideListener {

    private static final String TAG = AnswerFragment.class.getSimpleName();

    private static final int MSG_START_OPERATE_BOUNCE_ANIMATION = 100;

    /**
     * Delivers the delayed bounce start on the looper of the thread that creates the fragment;
     * only one message code is handled and any other code is ignored.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_OPERATE_BOUNCE_ANIMATION:
                    playOperateBounceAnimator();
                    break;
            }
        }
    };

    private Context mContext;
    private View mRootView;
    private View mAnswerOperView;
    private SlidingUpPanelLayout mSlidingUpLayout;
    private RelativeLayout mOperateLayout;

    /**
     * Buttons in on-screen order; the arrow methods look up a button's index here and use the same
     * index into mArrowList, so the two lists must be filled in matching order.
     */
    private ArrayList<CircleImageView> mOperateList = new ArrayList<CircleImageView>();
    private ArrayList<ImageView> mArrowList = new ArrayList<ImageView>();

    private ArrowImageView mRejectArrow;
    private ArrowImageView mAnswerArrow;

    private CircleImageView mRejectImg;
    private CircleImageView mAnswerImg;

    /**
     * The running slide-in set, kept so stopOperateBounceAnimator can end it; null when none has
     * been started or after it is ended there.
     */
    private AnimatorSet mOperateAnimatorSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_answer, container, false);
        // Registers for pause, resume and touch callbacks; onDestroyView removes this registration
        // again.
        AnimatorObservable.createInstacne().registerListener(this);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSlidingUpLayout = (SlidingUpPanelLayout) mRootView.findViewById(R.id.sliding_layout);
        // Dragging starts out disabled; setSlidingView later passes the touched button with
        // dragging enabled.
        mSlidingUpLayout.setSlidingEnabled(false);
        mSlidingUpLayout.setOverlayed(false);

        mSlidingUpLayout.setPanelSlideListener(this);

        // The button views live in a ViewStub, so they exist only after this inflate, and every
        // findViewById below depends on it.
        mAnswerOperView = ((ViewStub) mRootView.findViewById(R.id.call_operate_stub)).inflate();
        mOperateLayout = (RelativeLayout) mAnswerOperView.findViewById(R.id.operate_layout);
        mRejectImg = (CircleImageView) mAnswerOperView.findViewById(R.id.normal_answer_reject_img);
        mAnswerImg = (CircleImageView) mAnswerOperView.findViewById(R.id.normal_answer_answer_img);
        mRejectArrow = (ArrowImageView) mAnswerOperView.findViewById(R.id.normal_answer_drop_img);
        mAnswerArrow = (ArrowImageView) mAnswerOperView.findViewById(R.id.normal_answer_arrow);
        init();
    }

    /**
     * Order matters: showTextButton fills the lists first, because playOperateTranslateInAnimator
     * inside showAnswerUi(true) builds one animator per list entry and would animate nothing on
     * empty lists.
     */
    void init() {
        showTextButton(false);
        showAnswerUi(true);
    }

    @Override
    public void onDestroyView() {
        if (mRootView != null) {
            mRootView = null;
        }
        super.onDestroyView();
        AnimatorObservable.createInstacne().unRegisterListener(this);
        mOperateList.clear();
    }

    private void hideOperateItems() {
        if (mAnswerOperView != null) {
            // Animations are stopped before hiding, since the slide-in listener sets each button
            // VISIBLE when its animation starts.
            stopOperateBounceAnimator();
            mOperateLayout.setVisibility(View.GONE);
            mRejectImg.setVisibility(View.INVISIBLE);
            mAnswerImg.setVisibility(View.INVISIBLE);

            mRejectArrow.setVisibility(View.INVISIBLE);
            mAnswerArrow.setVisibility(View.INVISIBLE);
        }
    }

    public void stopOperateBounceAnimator() {
        for (CircleImageView imageView : mOperateList) {
            imageView.releaseBounceAnimatorSet();
        }
        if (mOperateAnimatorSet != null) {
            mOperateAnimatorSet.end();
            mOperateAnimatorSet = null;
        }
    }

    /**
     * true resets the panel to its collapsed height and slides the buttons in; false expands the
     * panel, hides the buttons and empties both lists, so showTextButton must run again before the
     * buttons can be animated back.
     */
    public void showAnswerUi(boolean animation) {
        if (animation) {
            mSlidingUpLayout.setPanelHeight(getResources().getDimensionPixelSize(
                    R.dimen.talk_normal_voip_sliding_layout_panel_height));
            mSlidingUpLayout.collapsePanelManual();

            mOperateLayout.setVisibility(View.VISIBLE);
            playOperateTranslateInAnimator();
        } else {
            mSlidingUpLayout.setSlidingUpLayoutPaddingTop(0);
            mSlidingUpLayout.expandPanelManual();
            hideOperateItems();
            mOperateList.clear();
            mArrowList.clear();
        }
    }

    public void showTextButton(boolean flag) {
        // Fills each list only when it is empty, so repeated calls keep one entry per view.
        if (mOperateList.size() == 0) {
            mOperateList.add(mRejectImg);
            mOperateList.add(mAnswerImg);
        }

        if (mArrowList.size() == 0) {
            mArrowList.add(mRejectArrow);
            mArrowList.add(mAnswerArrow);
        }
    }

    public void onReject() {
        MakeCallController.cancelCall(true);
    }

    public void onAnswer() {

    }

    private void playArrowAnimator(View releaseView) {
        if (releaseView != null) {
            // View does not override equals, so indexOf matches the exact view instance; -1 means
            // the view is not one of the buttons, and nothing plays.
            int position = mOperateList.indexOf(releaseView);
            if (position != -1) {
                ArrowImageView arrowImg = (ArrowImageView) mArrowList.get(position);
                if (arrowImg != null) {
                    arrowImg.playArrowTranslateAnimator();
                }
            }
        }
    }

    public void cancelArrowAnimator(View releasedView) {
        if (releasedView != null) {
            int position = mOperateList.indexOf(releasedView);
            if (position != -1) {
                ArrowImageView arrowImg = (ArrowImageView) mArrowList.get(position);
                if (arrowImg != null) {
                    arrowImg.cancelArrowTranslateAnimator();
                }
            }
        }
    }

    /**
     * Each button starts 328 px below its place and overshoots back to 0 in 500 ms. Start delays
     * are 200 ms plus 100 ms per index, so reject starts at 200 ms and answer at 300 ms, and the
     * set ends at about 800 ms.
     */
    public void playOperateTranslateInAnimator() {
        mOperateAnimatorSet = new AnimatorSet();
        ObjectAnimator[] transateYList = new ObjectAnimator[mOperateList.size()];
        for (int i = 0; i < mOperateList.size(); i++) {
            final CircleImageView view = mOperateList.get(i);
            transateYList[i] = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 328, 0);
            transateYList[i].setDuration(500);
            transateYList[i].setInterpolator(new OvershootInterpolator());

            transateYList[i].addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Showing the view when its own animation begins, rather than when the
                    // animator is built, keeps it from appearing in its final place during the
                    // start delay.
                    view.setVisibility(View.VISIBLE);
                }
            });
            transateYList[i].setStartDelay(i * 100 + 200);
        }
        mOperateAnimatorSet.playTogether(transateYList);
        mOperateAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing any pending message first keeps a single bounce start queued; the
                // bounce begins 300 ms after the slide-in ends, about 1100 ms after it started.
                mHandler.removeMessages(MSG_START_OPERATE_BOUNCE_ANIMATION);
                mHandler.sendEmptyMessageDelayed(MSG_START_OPERATE_BOUNCE_ANIMATION, 300);
            }
        });
        mOperateAnimatorSet.start();
    }

    public void playOperateBounceAnimator() {
        for (int i = 0; i < mOperateList.size(); i++) {
            CircleImageView view = mOperateList.get(i);
            int position = 0;
            position = mOperateList.indexOf(view);
            // With exactly two buttons the bounce position equals the list index (0, 1); any other
            // count shifts it by one, so three buttons would get 1, 2, 3.
            if (mOperateList.size() != 2) {
                position = position + 1;
            }
            AnimatorSet bounceAnimatorSet = view.getBounceAnimatorSet(position);
            // Skipping sets that are already started keeps a resume or a repeated message from
            // restarting a bounce midway.
            if (bounceAnimatorSet != null && !bounceAnimatorSet.isStarted()) {
                bounceAnimatorSet.start();
            }
        }
    }

    public void pauseOperateBounceAnimator() {
        for (int i = 0; i < mOperateList.size(); i++) {
            CircleImageView view = mOperateList.get(i);
            int position = 0;
            position = mOperateList.indexOf(view);
            if (mOperateList.size() != 2) {
                position = position + 1;
            }
            AnimatorSet animatorSet = view.getBounceAnimatorSet(position);
            // A cancelled set no longer reports started, so onAnimatorResume can start it again
            // through playOperateBounceAnimator.
            if (animatorSet != null && (animatorSet.isStarted() || animatorSet.isRunning())) {
                animatorSet.cancel();
            }
        }
    }

    @Override
    public void onAnimatorPause() {
        pauseOperateBounceAnimator();
    }

    @Override
    public void onAnimatorResume() {
        playOperateBounceAnimator();
    }

    @Override
    public void onViewTouchDown(View releaseView, boolean playAnimator) {
        if (mOperateList != null) {
            // A clone of the list, minus the touched index, is hidden, so the touched button stays
            // visible and the original list keeps both entries for later index lookups.
            int position = mOperateList.indexOf(releaseView);
            if (position != -1) {
                @SuppressWarnings("unchecked")
                ArrayList<CircleImageView> tmpList = (ArrayList<CircleImageView>) mOperateList.clone();
                tmpList.remove(position);
                for (int i = 0; i < tmpList.size(); i++) {
                    tmpList.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
        setSlidingView(releaseView, true);
        if (playAnimator) {
            playArrowAnimator(releaseView);
        }
    }

    @Override
    public void onViewTouchUp(View releaseView) {
        // Undoes onViewTouchDown: every button becomes visible again and the panel's drag view is
        // cleared.
        if (mOperateList != null) {
            for (int i = 0; i < mOperateList.size(); i++) {
                mOperateList.get(i).setVisibility(View.VISIBLE);
            }
        }
        setSlidingView(null, false);
        cancelArrowAnimator(releaseView);
    }

    @Override
    public void onViewMove(View releaseView) {
        // Any movement stops the arrow hint that touch-down may have started.
        cancelArrowAnimator(releaseView);
    }

    void setSlidingView(View v, boolean canSliding) {
        mSlidingUpLayout.setTouchDragView(v, canSliding);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    @Override
    public void onPanelCollapsed(View releaseView) {
        // Collapsing back is handled as letting go of the button.
        onViewTouchUp(releaseView);
    }

    @Override
    public void onPanelExpanded(View releaseView) {
        // Identity checks route a full expansion to the action of the button that was dragged; any
        // other view triggers nothing.
        if (releaseView == mRejectImg) {
            onReject();
        } else if (releaseView == mAnswerImg) {
            onAnswer();
        }
    }

    @Override
    public void onPanelViewExpandReleased(View releaseView) {
        // Hidden while the panel is released expanded; onPanelViewCollapsedReleased shows it
        // again.
        mOperateLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPanelViewCollapsedReleased(View releaseView) {
        if (mOperateLayout != null) {
            if (mOperateLayout.getVisibility() == View.GONE) {
                mOperateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

}
