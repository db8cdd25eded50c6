/*
 * Shows a looping guide animation for one reader type. The constructor inflates one of four
 * layouts into the given container and binds the view fields from the activity. runAnimGuideMpos
 * then reads the screen size, builds that type's animators and starts a two-step chain: a magnetic
 * card sweeps across the screen and, when it ends, a chip card slides in. When the chip step ends,
 * autoReplayAnim clears all listeners and restarts the same chain, so it repeats until the
 * activity is finishing or clearAnimation removes the listeners.
 */
package com.galvevik.sdk.screen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvevik.sdk.R;
import com.galvevik.sdk.util.ConstantsPay;
import com.galvevik.sdk.util.Utils;

import java.lang.ref.WeakReference;

/**
 * Every binding is optional, so only views present in the inflated layout get bound and the rest
 * stay null; each reader type must therefore touch only its own views.
 */
public class AnimationHelper {

    private static final String TAG = "AnimationHelper";
    @BindView(R.id.despread_img_device)
    ImageView imgReader;
    @BindView(R.id.imgCardMagPr)
    ImageView imgPrCardMagentic;
    @BindView(R.id.imgCardChipPr)
    ImageView imgPrCardChip;
    @BindView(R.id.tvDesMagCardPr)
    TextView tvPrDesMagCard;
    @BindView(R.id.imgCardMagenticAr)
    ImageView imgArCardMagentic;
    @BindView(R.id.imgCardChipAr)
    ImageView imgArCardChip;
    @BindView(R.id.imgArrowDownAr)
    ImageView imgArArrowDown;
    @BindView(R.id.imgArrowRightAr)
    ImageView imgArArrowRight;
    @BindView(R.id.tvDesChipCardAr)
    TextView tvArDesChipCard;
    @BindView(R.id.tvDesMagenticCardAr)
    TextView tvArDesMagCard;
    @BindView(R.id.imgCardMagPrDspread)
    ImageView imgPrCardMagenticDspread;
    @BindView(R.id.imgCardChipPrDspread)
    ImageView imgPrCardChipDspread;
    @BindView(R.id.tvDesChipCardPrDspread)
    TextView tvPrDesChipCardDspread;
    @BindView(R.id.tvDesMagCardPrDspread)
    TextView tvPrDesMagCardDspread;
    @BindView(R.id.imgCardMagSp01)
    ImageView imgSp01Mag;
    @BindView(R.id.imgCardChipSp01)
    ImageView imgSp01Chip;
    @BindView(R.id.imgHandPosFloor1Pr)
    ImageView imgSp01;
    @BindView(R.id.imv_logo_custom_smartpos)
    ImageView imgSpLogoCustom;

    /**
     * Activity used for inflation, screen metrics and resources, and for the isFinishing check
     * that ends the replay loop.
     */
    private Activity context;
    /**
     * Root of the inflated guide layout; getViewById searches only inside it.
     */
    private View vAnimReader;
    /**
     * Set only by the Dspread setup: the horizontal pixel distance from the reader image's center
     * to the chip card.
     */
    private int distanceMove;
    /**
     * Chip card offset in pixels for the PR01, SP01 and Dspread setups; the AUDIO setup uses a
     * local value of its own and leaves this field unchanged.
     */
    private float distanceChipCard;
    /**
     * Screen size in pixels from initVariableAnimation; the swipe animators run from minus to plus
     * this size, so the card starts a full screen to one side of its layout position and ends a
     * full screen to the other.
     */
    private int widthScene;
    private int heightScene;
    /**
     * These animators are built once per run and reused on every replay, so their listeners must
     * be removed before each restart.
     */
    private ObjectAnimator animYMoveChipCard;
    private ObjectAnimator animXMoveChipCard;
    /**
     * Despite the X in its name, the SP01 setup stores a vertical animator here.
     */
    private ObjectAnimator animXMoveMagCard;
    /**
     * Holds the last replay task so that a new one replaces it.
     */
    private ReStartAnimation reStartAnimation;
    ConstantsPay.ReaderType readerType;

    /**
     * With a null root nothing can be attached, so the true flag in the Dspread branch has no
     * effect and every branch returns a detached view for addView to place in the container.
     */
    public AnimationHelper(Activity context, ConstantsPay.ReaderType readerType, LinearLayout linearLayoutImgDevice) {
        this.readerType = readerType;
        Utils.LOGD(TAG, "AnimationHelper: -->" + readerType);
        if (readerType == ConstantsPay.ReaderType.AUDIO) {
            vAnimReader = context.getLayoutInflater().inflate(R.layout.v_anim_ar_guide, null, false);
        } else if (readerType == ConstantsPay.ReaderType.PR01) {
            vAnimReader = context.getLayoutInflater().inflate(R.layout.v_anim_pr_guide, null, false);
        } else if (readerType == ConstantsPay.ReaderType.SP01) {
            vAnimReader = context.getLayoutInflater().inflate(R.layout.v_anim_sp01_guide, null, false);
        } else {
            vAnimReader = context.getLayoutInflater().inflate(R.layout.v_anim_despread_guide, null, true);
        }
        // The view is added before binding because ButterKnife.bind with an activity searches the
        // activity's window views, so the guide views are found only once they sit inside that
        // window.
        linearLayoutImgDevice.addView(vAnimReader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ButterKnife.bind(this, context);
        this.context = context;
    }

    /**
     * Looks up a view inside the inflated guide only; returns null when the id is absent, and also
     * when the lookup throws, since the exception is only printed.
     */
    public View getViewById(int id) {
        View v = null;
        try {
            v = vAnimReader.findViewById(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * initVariableAnimation must run first because the swipe animators use widthScene and
     * heightScene, and each init method must run before its start method, which starts the
     * animators that init built.
     */
    public void runAnimGuideMpos() {
        initVariableAnimation();
        if (readerType == ConstantsPay.ReaderType.AUDIO) {
            initObjAnimAR();
            startAnimationAr();
        } else if (readerType == ConstantsPay.ReaderType.PR01) {
            initObjAnimPr01();
            startAnimationPr();
        } else if (readerType == ConstantsPay.ReaderType.SP01) {
            initObjAnimSp01();
            startAnimationSp01();
        } else {
            initObjAnimDspread();
            startAnimationDspread();
        }
    }

    /**
     * Duration in milliseconds for the AUDIO and PR01 magnetic swipes; the Dspread swipe uses 3000
     * directly and SP01 uses 4000.
     */
    int timeAnimAction = 3000;

    /**
     * Has an effect only for SP01. It scales the two card images, the hand image and the custom
     * logo equally on both axes, so 0.5 halves their drawn size around each view's pivot.
     */
    public void scaleImage(float scaleSize) {
        if (readerType == ConstantsPay.ReaderType.SP01) {
            imgSp01Mag.setScaleX(scaleSize);
            imgSp01Mag.setScaleY(scaleSize);
            imgSp01Chip.setScaleX(scaleSize);
            imgSp01Chip.setScaleY(scaleSize);
            imgSp01.setScaleX(scaleSize);
            imgSp01.setScaleY(scaleSize);
            imgSpLogoCustom.setScaleX(scaleSize);
            imgSpLogoCustom.setScaleY(scaleSize);
        }
    }

    /**
     * Does nothing when the logo view was not bound; exceptions from setting the resource are
     * printed and swallowed.
     */
    public void setLogoCustom(int mIdResLogoCustom) {
        try {
            if (imgSpLogoCustom != null) {
                imgSpLogoCustom.setImageResource(mIdResLogoCustom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Matches runAnimGuideMpos for AUDIO and PR01. For SP01 and the other types it only makes the
     * two card images visible and builds no animators, so no loop starts.
     */
    public void showImageGuideMpos() {
        initVariableAnimation();
        if (readerType == ConstantsPay.ReaderType.AUDIO) {
            initObjAnimAR();
            startAnimationAr();
        } else if (readerType == ConstantsPay.ReaderType.PR01) {
            initObjAnimPr01();
            startAnimationPr();
        } else if (readerType == ConstantsPay.ReaderType.SP01) {
            imgSp01Chip.setVisibility(View.VISIBLE);
            imgSp01Mag.setVisibility(View.VISIBLE);
        } else {
            imgPrCardMagenticDspread.setVisibility(View.VISIBLE);
            imgPrCardChipDspread.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the default display's full pixel size; it is refreshed only when runAnimGuideMpos or
     * showImageGuideMpos runs, not on replays.
     */
    private void initVariableAnimation() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        widthScene = displayMetrics.widthPixels;
        heightScene = displayMetrics.heightPixels;
    }

    /**
     * The chip card drops by 80dp converted to pixels (160px at density 2.0) over 1200 ms. With a
     * single value, the animator takes its start value from the view's current translation.
     */
    private void initObjAnimAR() {
        animXMoveMagCard = ObjectAnimator.ofFloat(imgArCardMagentic, View.TRANSLATION_X, -widthScene, widthScene);
        animXMoveMagCard.setDuration(timeAnimAction);
        float distanceChipCard = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics());
        animYMoveChipCard = ObjectAnimator.ofFloat(imgArCardChip, View.TRANSLATION_Y, distanceChipCard);
        animYMoveChipCard.setDuration(1200);
    }

    /**
     * The negative dp converts to negative pixels (-240px at density 3.0), so the PR01 chip card
     * rises over 800 ms.
     */
    private void initObjAnimPr01() {
        distanceChipCard = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -80, context.getResources().getDisplayMetrics());
        Utils.LOGD(TAG, "initObjAnimPr01: -->>" + context.getResources().getDisplayMetrics() + " --distanceChipCard=" + distanceChipCard + " imgPrCardChip.getHeight()=" + imgPrCardChip.getHeight());
        animXMoveMagCard = ObjectAnimator.ofFloat(imgPrCardMagentic, View.TRANSLATION_X, -widthScene, widthScene);
        animXMoveMagCard.setDuration(timeAnimAction);
        animYMoveChipCard = ObjectAnimator.ofFloat(imgPrCardChip, View.TRANSLATION_Y, distanceChipCard);
        animYMoveChipCard.setDuration(800);
    }

    /**
     * Computes the chip card's left edge minus the reader image's horizontal center, with the half
     * width truncated by integer division. For example, chip x 600, reader x 100 and width 300
     * give 600 - 250 = 350, so the chip moves 350px left until its left edge reaches the reader's
     * center. getX and getWidth read zero before layout, so the distance is meaningful only after
     * the views are laid out.
     */
    private void initObjAnimDspread() {
        distanceMove = (int) (imgPrCardChipDspread.getX() - (imgReader.getX() + imgReader.getWidth() / 2));
        distanceChipCard = -distanceMove;
        Utils.LOGD(TAG, "initVariableAnimation: " + imgPrCardChipDspread.getX() + "-->" + imgReader.getX() + "-->" + imgReader.getWidth());
        Utils.LOGD(TAG, "initVariableAnimation: distanceChipCard=" + distanceChipCard + " distanceMove=" + distanceMove + " imgPrCardChipDspread.getWidth()=" + imgPrCardChipDspread.getWidth());
        animXMoveMagCard = ObjectAnimator.ofFloat(imgPrCardMagenticDspread, View.TRANSLATION_X, -widthScene, widthScene);
        animXMoveMagCard.setDuration(3000);
        animXMoveChipCard = ObjectAnimator.ofFloat(imgPrCardChipDspread, View.TRANSLATION_X, distanceChipCard);
        animXMoveChipCard.setDuration(2000);
    }

    /**
     * Vertical variant: the magnetic card sweeps from a full screen height above its layout
     * position to a full height below over 4000 ms, and the chip card rises 80dp in 1000 ms.
     */
    private void initObjAnimSp01() {
        distanceChipCard = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -80, context.getResources().getDisplayMetrics());
        Utils.LOGD(TAG, "initObjAnimPr01: -->>" + context.getResources().getDisplayMetrics() + " --distanceChipCard=" + distanceChipCard + " imgPrCardChip.getHeight()=" + imgSp01Chip.getHeight());
        animXMoveMagCard = ObjectAnimator.ofFloat(imgSp01Mag, View.TRANSLATION_Y, -heightScene, heightScene);
        animXMoveMagCard.setDuration(4000);
        animYMoveChipCard = ObjectAnimator.ofFloat(imgSp01Chip, View.TRANSLATION_Y, distanceChipCard);
        animYMoveChipCard.setDuration(1000);
    }

    /**
     * Chains the two steps. The swipe's end callback reveals the chip card, attaches the chip
     * listener and starts it; the chip's end callback hides the card and triggers the replay. A
     * fresh listener is added on every run, which is why the replay clears all listeners first;
     * otherwise they would pile up and fire several times.
     */
    private void startAnimationAr() {
        imgArCardMagentic.setVisibility(View.VISIBLE);
        animXMoveMagCard.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                imgArCardChip.setVisibility(View.VISIBLE);
                animYMoveChipCard.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imgArCardChip.setVisibility(View.INVISIBLE);
                        autoReplayAnim();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animYMoveChipCard.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animXMoveMagCard.start();
    }

    /**
     * Same chain as the AUDIO version, on the PR01 views, except that the chip card ends GONE and
     * so also gives up its layout space.
     */
    private void startAnimationPr() {
        imgPrCardMagentic.setVisibility(View.VISIBLE);
        animXMoveMagCard.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                imgPrCardChip.setVisibility(View.VISIBLE);
                animYMoveChipCard.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imgPrCardChip.setVisibility(View.GONE);
                        autoReplayAnim();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animYMoveChipCard.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animXMoveMagCard.start();
    }

    /**
     * Same chain with a horizontal chip slide. The chip description text is shown with the chip
     * and stays visible through replays, because nothing here hides it again.
     */
    private void startAnimationDspread() {
        imgPrCardMagenticDspread.setVisibility(View.VISIBLE);
        animXMoveMagCard.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tvPrDesChipCardDspread.setVisibility(View.VISIBLE);
                imgPrCardChipDspread.setVisibility(View.VISIBLE);
                animXMoveChipCard.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imgPrCardChipDspread.setVisibility(View.INVISIBLE);
                        autoReplayAnim();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animXMoveChipCard.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animXMoveMagCard.start();
    }

    /**
     * Same chain on the SP01 views; the swipe is vertical even though it uses animXMoveMagCard,
     * and the chip card ends GONE.
     */
    private void startAnimationSp01() {
        imgSp01Mag.setVisibility(View.VISIBLE);
        animXMoveMagCard.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                imgSp01Chip.setVisibility(View.VISIBLE);
                animYMoveChipCard.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        imgSp01Chip.setVisibility(View.GONE);
                        autoReplayAnim();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animYMoveChipCard.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animXMoveMagCard.start();
    }

    /**
     * Called from the chip animator's end callback, so the restart happens inside that callback.
     * Cancelling the previous task only marks it, because it was never executed.
     */
    private void autoReplayAnim() {
        if (reStartAnimation != null) {
            reStartAnimation.cancel(true);
            reStartAnimation = null;
        }
        reStartAnimation = new ReStartAnimation(this);
        // runs synchronously on the calling thread
        reStartAnimation.doInBackground();
    }

    /**
     * A null context or a finishing activity stops the replay loop.
     */
    private boolean isFinishing() {
        return context == null || context.isFinishing();
    }

    /**
     * Removes listeners but does not cancel running animators. The current step still finishes,
     * but its end callback no longer starts the next step, so the loop stops after it; each start
     * method adds listeners again.
     */
    public void clearAnimation() {
        if (animYMoveChipCard != null)
            animYMoveChipCard.removeAllListeners();
        if (animXMoveChipCard != null)
            animXMoveChipCard.removeAllListeners();
        if (animXMoveMagCard != null)
            animXMoveMagCard.removeAllListeners();
    }

    /**
     * Holds the helper through a WeakReference so that the task itself does not keep the helper
     * and its activity reachable.
     */
    private static class ReStartAnimation extends AsyncTask<String, String, String> {
        WeakReference<AnimationHelper> weakReference;

        ReStartAnimation(AnimationHelper helper) {
            this.weakReference = new WeakReference<>(helper);
        }

        /**
         * Restarts the chain with the animators built earlier and calls no init method, so
         * durations, distances and screen size stay as first computed. Clearing first leaves
         * exactly one listener per chain step. Always returns null.
         */
        @Override
        protected String doInBackground(String... params) {
            if (weakReference != null && !weakReference.get().isFinishing()) {
                weakReference.get().clearAnimation();
                if (weakReference.get().readerType == ConstantsPay.ReaderType.AUDIO) {
                    weakReference.get().startAnimationAr();
                } else if (weakReference.get().readerType == ConstantsPay.ReaderType.PR01) {
                    weakReference.get().startAnimationPr();
                } else if (weakReference.get().readerType == ConstantsPay.ReaderType.SP01) {
                    weakReference.get().startAnimationSp01();
                } else {
                    weakReference.get().startAnimationDspread();
                }
            }
            return null;
        }
    }

}
