/*
 * Runs the fortune-wheel screen: releasing the start button spends a spin, asks the server for a
 * reward, then animates the current wheel so it stops on that reward's sector. A basic spin that
 * returns a type of 7 or more flips the screen to a bonus wheel that spins again, and the final
 * reward opens a result dialog whose command 7 resets to the basic wheel. The fields wheelView,
 * startRotation, targetRotation, reward and bonusMode carry state from requestSpin through
 * spinToReward, setWheelProgress and showResult. The spinning flag locks buttons and back
 * navigation for the whole sequence. Alongside this, the screen polls a video-ad cooldown and
 * switches between a video-ad panel and an offerwall link.
 */
package com.qualavik.mylittlepet.ui.petpark;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.common.ControlUtil;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.videoad.AdColonyVideoAdAdapter;
import com.qualavik.mylittlepet.videoad.VideoAdAdapter;

import org.json.JSONObject;

public class FortuneWheelActivity extends BaseActivity implements EventDispatcher.OnEventDispatchedListener, VideoAdAdapter.VideoAdAdapterListener {

    /**
     * Wheel currently being spun. resetBasicSpin points it at the basic wheel and startBonusSpin
     * at the bonus wheel, and spinToReward and setWheelProgress rotate whichever wheel it holds.
     */
    ImageView wheelView;
    View basicSpinLayer;
    View bonusSpinLayer;
    View basicWheel;
    View bonusWheel;
    /**
     * Pending 200 ms poll that re-runs refreshVideoAdState during a video-ad cooldown. It is null
     * when no poll is pending.
     */
    DelayedCommand refreshTimer;

    /**
     * Speed term for setWheelProgress, computed in spinToReward so that the wheel ends exactly
     * targetDeg past startRotation.
     */
    float targetRotation;
    /**
     * Wheel rotation at the start of a spin, reduced below 360 degrees with two decimals kept. For
     * example, 745.67 becomes 25.67.
     */
    float startRotation;
    int rewardIndex;
    /**
     * Reward object from the last server reply. Its type field drives the sector choice, the bonus
     * decision and the result dialog.
     */
    JSONObject reward;
    /**
     * True while the bonus wheel is in play. The bulb and particle loops repeat only while it
     * stays true.
     */
    boolean bonusMode;
    /**
     * True from the spin request until a failure or the result dialog. While set, it blocks back,
     * the start button, the offerwall button and video ads.
     */
    boolean spinning;
    /**
     * Gates the start-button blink loop, so blinking stops once the screen is paused.
     */
    boolean resumed;
    /**
     * True when no ad session is open, so closeVideoAd only closes a session that playVideoAd
     * started.
     */
    boolean videoAdReady;
    VideoAdAdapter videoAdAdapter;

    /**
     * spinToReward spaces sectors at 360/(2*6) = 30 degrees. Indexes 0 to 5 land at 0 to 150
     * degrees, or 180 degrees further round.
     */
    final int basicRewardCount = 6;
    /**
     * Constant acceleration term in setWheelProgress. It is negative, so the wheel slows over the
     * spin.
     */
    final float deceleration = -10.0f;
    /**
     * Six whole turns, 2160 degrees, added to every spin so the wheel travels several turns before
     * landing.
     */
    final float fullSpinDegrees = 360.0f * 6.0f;
	/**
	 * Stretches the spin to 6000 ms and scales the progress value in setWheelProgress.
	 */
	final float spinScale = 6.0f;
	final long defaultDuration = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fortune_wheel);
        initViews();

        initVideoAd();

        // Paired with the unregistrations in onDestroy.
        EventDispatcher.getInstance().registerObserver(25, this);
        EventDispatcher.getInstance().registerObserver(82, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registrations in onCreate so the dispatcher stops calling back into this
        // destroyed activity.
        EventDispatcher.getInstance().unregisterObserver(25, this);
        EventDispatcher.getInstance().unregisterObserver(82, this);

        closeVideoAd();
    }

    void initVideoAd() {
        videoAdAdapter = new AdColonyVideoAdAdapter("YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
        videoAdAdapter.init(this, null);
        // No ad session is open yet. playVideoAd clears this flag when it starts one.
        videoAdReady = true;
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Restarts the blink that onPause stopped, unless a spin is under way.
        if (!spinning) {
            setStartBlink(true);
        }
        if (videoAdAdapter != null) {
            videoAdAdapter.onResume();
        }
        // Restarts the cooldown display and the poll that onPause cancelled.
        refreshVideoAdState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing this ends the blink loop at its next callback.
        resumed = false;
        if (videoAdAdapter != null) {
            videoAdAdapter.onPause();
        }
        setStartBlink(false);
        cancelRefresh();
    }
    @Override
    protected String getScreenName() {
        return "가차";
    }

    void setArrowAnimation(boolean show) {
        // The arrow drawable is cast to AnimationDrawable. Any throwable is caught and the arrow
        // stays static.
        try {
            if (show) {
                findViewById(R.id.iv_anim_arrow).setVisibility(View.VISIBLE);
                ((AnimationDrawable) ((ImageView) findViewById(R.id.iv_anim_arrow)).getDrawable()).start();
            } else {
                findViewById(R.id.iv_anim_arrow).setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
        }
    }

    void setStartBlink(boolean enable) {
        View v = findViewById(R.id.btn_start);
        if (enable) {
            // Each blink cycle re-arms itself when it ends, so the button keeps pulsing until the
            // screen pauses or a spin starts.
            ControlUtil.blinkView(v, 500, 0.8f, new ControlUtil.OnViewAnimationEnd() {
                @Override
                public void onViewAnimationEnd() {
                    if (resumed && !spinning) {
                        setStartBlink(true);
                    }
                }
            });
        } else {
            // Restores full opacity in case the blink left the button dimmed.
            v.clearAnimation();
            v.setAlpha(1.0f);
        }
    }

    void initViews() {
        ControlUtil.setTextView(this, R.id.tv_desc, String.format(getString(R.string.spin_ui_desc), Integer.valueOf(3)));
        ((TextView)findViewById(R.id.tv_spin_desc)).setText(Html.fromHtml(getString(R.string.spin_ui_pet_spin_desc).replace("\n", "<BR/>")));

        View containerView = findViewById(R.id.layer_spin_container);
        int iWidth = DisplayUtil.getDisplayWidth(false);
        // Height keeps a 360:421 ratio to the display width. For example, a 1080 px width gives
        // 1080*421/360 = 1263 px.
        int iHeight = iWidth * 421 / 360;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iWidth, iHeight);
        lp.gravity = Gravity.CENTER;
        containerView.setLayoutParams(lp);
        // Scale that makes artwork laid out for a 360 dp width fill the screen. On a 1080 px
        // display at density 3 it is 1.0; on a 1440 px display at the same density it is 1.33.
        float sc = ((float)iWidth) / DisplayUtil.PixelFromDP(360.0f);
        View bg = containerView.findViewById(R.id.layer_spin_bg);
        bg.setScaleX(sc);
        bg.setScaleY(sc);
        // The gift box layer gets the same size and scale so it overlays the wheel area.
        View giftBox = findViewById(R.id.iv_gift_box);
        ((View)giftBox.getParent()).setLayoutParams(new FrameLayout.LayoutParams(iWidth, iHeight));
        giftBox.setScaleX(sc);
        giftBox.setScaleY(sc);

        findViewById(R.id.btn_show_offerwall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOfferwall();
            }
        });

        setArrowAnimation(true);

        basicSpinLayer = findViewById(R.id.layer_basic_spin);
        basicWheel = basicSpinLayer.findViewById(R.id.iv_wheel);
        // A random starting angle, so the wheels do not always rest in the same position.
        basicWheel.setRotation(Constants.getRandomInt(360));
        bonusSpinLayer = findViewById(R.id.layer_bonus_spin);
        bonusWheel = bonusSpinLayer.findViewById(R.id.iv_bonus_wheel);
        bonusWheel.setRotation(Constants.getRandomInt(360));
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });
        // The spin fires on release rather than on click. consumed remembers whether this button
        // holds the current gesture.
        findViewById(R.id.btn_start).setOnTouchListener(new View.OnTouchListener() {
            boolean consumed;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN only claims the gesture. ACTION_UP falls through to the spin
                // handling below, ACTION_CANCEL releases the gesture without spinning. Other
                // actions just report whether the gesture is held.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        consumed = true;
                        return consumed;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        consumed = false;
                        return consumed;
                    default:
                        return consumed;
                }

                // Release of the touch starts the spin
                if (!spinning) {
                    // With no spins left, the alert offers the offerwall instead of calling the
                    // server.
                    if (MyProfile.getProfile().getSpin() <= 0) {
                        String msg = getString(R.string.spin_alert_no_spin);
                        AlertUtil.showAlertConfirm(FortuneWheelActivity.this, msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openOfferwall();
                            }
                        }, null);
                    } else {
                        // The UI is locked before the request, so another release cannot start a
                        // second spin while this one is pending.
                        setSpinning(true);
                        requestSpin();
                    }
                    // The gesture is finished either way. A release while spinning keeps returning
                    // the held state.
                    consumed = false;
                }
                return consumed;
            }
        });

        findViewById(R.id.btn_play_petspin_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playVideoAd();
            }
        });

        refreshVideoAdState();
        updateSpinPoint();

        // Sets wheelView and startRotation, which spinToReward needs before the first spin.
        resetBasicSpin();

        PetControl petControl = (PetControl)findViewById(R.id.pet_control);
        // The pet is a fixed decoration at 60 dp by 40 dp that the user cannot drag or touch.
        petControl.setCanMove(false);
        petControl.setTouchable(false);
        int x = DisplayUtil.PixelFromDP(60), y = DisplayUtil.PixelFromDP(40);
        petControl.moveObjPosition(new Point(x,y), true);
        petControl.setResInfo("pet", "1014");
    }

    void openOfferwall() {
        Intent intent = new Intent(FortuneWheelActivity.this, OfferwallActivity.class);
        startActivity(intent);
    }

    void resetBasicSpin() {
        // Returns to the basic wheel. Clearing bonusMode also ends the bulb and particle loops at
        // their next cycle.
        bonusMode = false;
        wheelView = (ImageView)findViewById(R.id.iv_wheel);
        // The float modulo keeps any digits past hundredths, unlike the int cast in spinToReward.
        startRotation = wheelView.getRotation() * 100 % 36000 / 100.0f;
        basicSpinLayer.setVisibility(View.VISIBLE);
        bonusSpinLayer.setVisibility(View.INVISIBLE);
        // Undoes the alpha and Y rotation that updateFlip left on the basic wheel.
        basicWheel.setAlpha(1.0f);
        basicWheel.setRotationY(0);
        findViewById(R.id.iv_bonus_light).setVisibility(View.GONE);
        basicSpinLayer.findViewById(R.id.view_basic_spin_border).setVisibility(View.VISIBLE);
        basicSpinLayer.findViewById(R.id.view_basic_spin_border).setAlpha(1.0f);
        basicSpinLayer.findViewById(R.id.iv_basic_arrow).setVisibility(View.VISIBLE);
        basicSpinLayer.findViewById(R.id.iv_basic_arrow).setAlpha(1.0f);
        basicSpinLayer.findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
        basicSpinLayer.findViewById(R.id.btn_start).setAlpha(1.0f);
        findViewById(R.id.layer_gift_box).setVisibility(View.INVISIBLE);
    }

    void showGiftBox() {
        findViewById(R.id.layer_gift_box).setVisibility(View.VISIBLE);
        // Stopping before starting replays the gift animation from its first frame.
        try {
            ((AnimationDrawable) ((ImageView)findViewById(R.id.iv_gift_box)).getDrawable()).stop();
            ((AnimationDrawable) ((ImageView)findViewById(R.id.iv_gift_box)).getDrawable()).start();
        } catch (Throwable e) {
        }

        // The result opens 2000 ms after the box appears, independently of the fade-out below.
        DelayedCommand showResultCommand = new DelayedCommand(2000);
        showResultCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                showResult();
            }
        });
        showResultCommand.execute();

        // When the fade ends, the layer is hidden so the next spin starts without it.
        ControlUtil.fadeOutView(findViewById(R.id.iv_gift_box), 500, 1500, new ControlUtil.OnViewAnimationEnd() {
            @Override
            public void onViewAnimationEnd() {
                findViewById(R.id.iv_gift_box).clearAnimation();
                findViewById(R.id.layer_gift_box).setVisibility(View.INVISIBLE);
            }
        });
    }

    void startBonusSpin() {
        bonusMode = true;
        wheelView = (ImageView)findViewById(R.id.iv_bonus_wheel);
        startRotation = wheelView.getRotation() * 100 % 36000 / 100.0f;

        // Both layers stay visible during the crossfade. The basic layer is hidden once its start
        // button has faded out.
        basicSpinLayer.setVisibility(View.VISIBLE);
        bonusSpinLayer.setVisibility(View.VISIBLE);
        ControlUtil.fadeInView(bonusSpinLayer.findViewById(R.id.view_bonus_spin_border), 1000);
        ControlUtil.fadeOutAndHideView(basicSpinLayer.findViewById(R.id.view_basic_spin_border), 1000, 0);
        ControlUtil.fadeInView(bonusSpinLayer.findViewById(R.id.iv_bonus_arrow), 1000);
        ControlUtil.fadeOutAndHideView(basicSpinLayer.findViewById(R.id.iv_basic_arrow), 1000, 0);
        View lightView = findViewById(R.id.iv_bonus_light);
        lightView.setVisibility(View.VISIBLE);
        ControlUtil.fadeInView(lightView, 1000);
        ControlUtil.fadeInView(bonusSpinLayer.findViewById(R.id.btn_bonus_start), 1000);
        ControlUtil.fadeOutView(basicSpinLayer.findViewById(R.id.btn_start), 1000, new ControlUtil.OnViewAnimationEnd() {
            @Override
            public void onViewAnimationEnd() {
                basicSpinLayer.clearAnimation();
                basicSpinLayer.setVisibility(View.INVISIBLE);

                // After a further 1000 ms the bonus wheel spins. bonusMode is already true, so
                // getRewardIndex returns type minus 7; for example, type 9 lands on index 2.
                DelayedCommand command = new DelayedCommand(1000);
                command.setOnCommandResult(new Command.OnCommandCompletedListener() {
                    @Override
                    public void onCommandCompleted(Command command) {
                        int index = getRewardIndex();
                        spinToReward(index);
                    }
                });
                command.execute();
            }
        });

        blinkBulbs();
        flipWheels();
        animateParticles();

        SoundManager.getInstance().playSound(null, "[fanfare.ogg]", 0);
    }

    void blinkBulbs() {
        View bulbsView = bonusSpinLayer.findViewById(R.id.layer_ball_bulbs);
        // Bulb i fades in after 90*i ms, so bulbs 1 to 11 light in sequence over about a second.
        // Only bulb 11 starts the next round, and only while bonusMode holds and the activity is
        // alive.
        for (int i = 1; i <= 11; i++) {
            final View bulb = bulbsView.findViewWithTag("bulb_" + i);
            if (i == 11) {
                ControlUtil.fadeInView(bulb, 90, 90*i, new ControlUtil.OnViewAnimationEnd() {
                    @Override
                    public void onViewAnimationEnd() {
                        if (bonusMode && !isActivityDestroyed) {
                            blinkBulbs();
                        }
                    }
                });
            } else {
                ControlUtil.fadeInView(bulb, 90,  90 * i);
            }
        }
    }

    void animateParticles() {
        // Stops the loop once the bonus ends or the screen is destroyed.
        if (!bonusMode || isActivityDestroyed) return;
        View view = bonusSpinLayer.findViewById(R.id.layer_particles);
        // The four corner particles start 100 ms apart. The last one's end callback repeats the
        // burst.
        ControlUtil.moveAndHideView(true, view.findViewById(R.id.iv_particle_left_top), 1.f, 1.f, 0, 1000);
        ControlUtil.moveAndHideView(true, view.findViewById(R.id.iv_particle_right_top), -1.f, 1.f, 100, 1000);
        ControlUtil.moveAndHideView(true, view.findViewById(R.id.iv_particle_left_bottom), 1.f, -1.f, 200, 1000);
        ControlUtil.moveAndHideView(true, view.findViewById(R.id.iv_particle_right_bottom), -1.f, -1.f, 300, 1000, new ControlUtil.OnViewAnimationEnd() {
            @Override
            public void onViewAnimationEnd() {
                animateParticles();
            }
        });
    }

    void flipWheels() {
        float scale = getResources().getDisplayMetrics().density;
        // A large camera distance, scaled by density, limits perspective distortion during the
        // Y-axis flip.
        basicWheel.setCameraDistance(3840f * scale);
        bonusWheel.setCameraDistance(3840f * scale);
        ObjectAnimator anim = new ObjectAnimator();
        // The keyframes dip to -0.1 first, a small backward tilt, then sweep from 0 to 1 over 1000
        // ms.
        anim.setFloatValues(0.0f, -0.1f, 0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float)valueAnimator.getAnimatedValue();
                updateFlip(value);
            }
        });
        anim.setDuration(defaultDuration);
        anim.setTarget(basicWheel);
        anim.start();
    }

    void updateFlip(float p) {
        float prevAlpha;
        float nextAlpha;
        // The wheels swap at p = 0.5, where both are edge-on (basic at 90 degrees, bonus at -90).
        // For example, p = 0.3 gives the basic wheel alpha 0.7, and p = 0.8 gives the bonus wheel
        // alpha 0.8.
        if (p < 0.5f) {
            prevAlpha = 1.0f - p;
            nextAlpha = 0.0f;
        } else {
            prevAlpha = 0.0f;
            nextAlpha = p;
        }
        basicWheel.setAlpha(prevAlpha);
        bonusWheel.setAlpha(nextAlpha);
        // The basic wheel turns from 0 to 180 degrees while the bonus wheel turns from -180 to 0,
        // ending face-on.
        basicWheel.setRotationY(180.0f * p);
        bonusWheel.setRotationY(180.0f * p -180);
    }

    void requestSpin() {
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("GetSpinReward"));
        // The request carries the user data serial. Its completion is dropped if the activity is
        // gone.
        MyProfile.getInstance().addUserDataSerial(command, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST, false);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                if (isActivityDestroyed) return;
                AlertUtil.hideProgress(FortuneWheelActivity.this);
                onSpinReward((JSONCommand) command);
            }
        });
        command.execute();
    }

    void onSpinReward(JSONCommand command) {
        // On failure the UI is unlocked so the user can retry; the wheel never moved.
        if (command.getErrorCode() != 0) {
            setSpinning(false);
            AlertUtil.showAlertOK(FortuneWheelActivity.this, command.getErrorMsg());
        } else {
            JSONObject body = command.getBody();
            // reward is stored before spinning because later callbacks reread it. setLoginData
            // refreshes the profile so updateSpinPoint shows the new spin count.
            reward = JSONUtil.getJsonObject(body, "reward");
            MyProfile.getInstance().setLoginData(body, false);
            updateSpinPoint();
            int index = getRewardIndex();
            spinToReward(index);
        }
    }

    int getRewardIndex() {
        // The one-based JSON type (default 1) becomes zero-based: 0 to 5 are basic sectors, 6 and
        // above are bonus rewards. On the basic wheel any bonus type lands on sector 5. On the
        // bonus wheel, type 9 gives 9-1-6 = 2.
        int type = JSONUtil.getJsonInt(reward, "type", 1) - 1;
        int index;
        if (type < basicRewardCount) {
            index = type;
        } else if (!bonusMode) {
            index = basicRewardCount-1;
        } else {
            index = type - basicRewardCount;
        }
        return  index;
    }

    void spinToReward(int index) {
        wheelView.clearAnimation();
        rewardIndex = index;
        // The wheel keeps its accumulated rotation between spins, so it is normalised again here.
        // The int cast drops digits past hundredths.
        startRotation = ((int)(wheelView.getRotation()*100) % 36000) / 100.0f;
        float rewardAngle = index * 360.0f / (basicRewardCount<<1);

        // Adds an extra overshoot of 1 to 9 steps of 3 degrees (3 to 27 degrees), so the resting
        // point varies slightly.
        int backCount = Constants.getRandomInt(20) - 5;
        if (backCount < 1) backCount = 1;
        else if (backCount > 9) backCount = 9;
        float backAngle = backCount * 3;
        float targetDeg = rewardAngle + fullSpinDegrees - startRotation + backAngle;
        // Half the time, 180 degrees is added so the wheel stops on the opposite slot.
        int frontSide = Constants.getRandomInt(2);
        if (frontSide == 0) {
            targetDeg += 180;
        }
        // Initial speed so that the decelerating wheel covers targetDeg within the spin time
        targetRotation = targetDeg / spinScale - (deceleration * 3);

        // Since targetRotation = targetDeg/6 + 30, setWheelProgress at p = 1 gives startRotation +
        // 6*targetRotation - 180 = startRotation + targetDeg. For example, start 100, index 2 and
        // backCount 3 give targetDeg = 60 + 2160 - 100 + 9 = 2129 and targetRotation ≈ 384.83. The
        // wheel ends at 2229, which is 69 degrees after removing six turns.
        ObjectAnimator anim = new ObjectAnimator();
        // Runs for 6000 ms, with progress going from 0 to 1 through a decelerating curve.
        anim.setDuration((long)(defaultDuration * spinScale));
        anim.setFloatValues(0.0f, 1.0f);
        anim.setTarget(wheelView);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float)valueAnimator.getAnimatedValue();
                setWheelProgress(value);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A basic-wheel landing on a bonus type skips the gift and goes straight to
                // showResult, which opens the bonus wheel. Bonus results and plain basic rewards
                // show the gift box first.
                int type = JSONUtil.getJsonInt(reward, "type", 1) - 1;
                if (bonusMode || type < basicRewardCount) {
                    waitForGift();
                } else {
                    showResult();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        anim.start();

        SoundManager.getInstance().playSound(null, "[wheel_6.ogg]", 0);
    }

    void waitForGift() {
        // Progress shows for 2000 ms while the gift sound plays, then the gift box appears.
        AlertUtil.showProgress(this);
        DelayedCommand command = new DelayedCommand(2000);
        command.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                AlertUtil.hideProgress(FortuneWheelActivity.this);
                showGiftBox();
            }
        });
        command.execute();
        SoundManager.getInstance().playSound(null, "[gift_open.ogg]", 0);
    }

    void setWheelProgress(float p) {
        // Rotation = start + 6*targetRotation*p - 180*p*p, a constant-deceleration curve over the
        // interpolated progress p. At p = 0 it equals startRotation.
        float d = deceleration * p * spinScale;
        float ad = targetRotation * p * spinScale;
        float rotation = startRotation + ad + d * p * spinScale / 2.0f;
        wheelView.setRotation(rotation);
    }

    void showResult() {
        int type = JSONUtil.getJsonInt(reward, "type", 1) - 1;
        if (!bonusMode && type >= basicRewardCount) {
            startBonusSpin();
        } else {
            // Only this branch clears spinning, so the UI stays locked through the whole bonus
            // round.
            setSpinning(false);
            SpinResultDialog dlg = new SpinResultDialog(this, popupController, new UICommandIntf() {
                @Override
                public void onUICommand(int command, Object data, int param1, int param2) {
                    // Only command 7 from the dialog restores the basic wheel; other commands
                    // leave the screen as it is.
                    if (command == 7) {
                        resetBasicSpin();
                    }
                }
            }, reward);
            dlg.show();
        }
    }

    void setSpinning(boolean spinning) {
        this.spinning = spinning;
        findViewById(R.id.btn_start).setEnabled(!spinning);
        findViewById(R.id.btn_show_offerwall).setEnabled(!spinning);
        setArrowAnimation(!spinning);
        setStartBlink(!spinning);
    }

    void handleBack() {
        // Back and close are both ignored mid-spin, so the reward sequence cannot be abandoned.
        if (spinning) return;
        super.onBackPressed();
    }

    void updateSpinPoint() {
        ControlUtil.setTextView(this, R.id.tv_spin_point, TextUtil.getCommaNumber(MyProfile.getProfile().getSpin()));
    }

    void playVideoAd() {
        // No ads start during a spin, and any earlier session is closed before a new one.
        if (spinning) return;
        closeVideoAd();

        AlertUtil.showProgress(this);
        // Marks a session as open so that closeVideoAd will close it later.
        videoAdReady = false;
        videoAdAdapter.start(this, this);
    }

    void closeVideoAd() {
        if (!videoAdReady) {
            videoAdAdapter.close();
            videoAdReady = true;
        }
    }

    @Override
    public void onVideoAdResult(boolean success, boolean noADP) {
        if (isActivityDestroyed) return;

        AlertUtil.hideProgress(this);

        if (!success) {
            // noADP picks the no-video message over the generic server error.
            AlertUtil.showAlertOK(this, noADP ? getString(R.string.mycookie_alert_no_video_ad) : getString(R.string.json_err_server_error));
        }
    }

    void refreshVideoAdState() {
        if (isActivityDestroyed) return;

        // Read as two slash-separated parts. For example, 2/5 shows the video panel with 2/5. A
        // null value, a value with no slash, or a second part of 0 shows the offerwall instead.
        String s = MyProfile.getProfile().getSProc();
        String[] items = (s!=null) ? s.split("\\/") : null;
        int adpIndex = (items==null || items.length<=1) ? 0 : Integer.valueOf(items[1]);
        boolean hasADP = adpIndex > 0;

        if (hasADP) {
            findViewById(R.id.layer_video_ad).setVisibility(View.VISIBLE);
            findViewById(R.id.layer_offerwall).setVisibility(View.GONE);

            ControlUtil.setTextView(this, R.id.tv_petspin_video_progress, items[0] + "/" + items[1]);
            long currentTime = System.currentTimeMillis();
            // A result of 0 counts as ready; any other value is treated as the cooldown end time
            // in milliseconds.
            long endTime = MyProfile.getUserActionData().getVideoAdCoolTime(currentTime);
            if (endTime == 0) {
                ControlUtil.setTextView(this, R.id.tv_play_petspin_video, getString(R.string.spin_ui_play_video));
                findViewById(R.id.btn_play_petspin_video).setEnabled(true);
            } else {
                // For example, 125400 ms left gives 125 s, shown as 2 min 5 s. Under a minute,
                // only the seconds-only format is used.
                int leftSeconds = (int) ((endTime - currentTime) / 1000);
                int min = leftSeconds / 60;
                int sec = leftSeconds - min * 60;
                String cooltime = (min == 0) ?
                        String.format(getString(R.string.mycookie_ui_petspin_video_cooltime_2), sec) :
                        String.format(getString(R.string.mycookie_ui_petspin_video_cooltime), min, sec);
                ((TextView) findViewById(R.id.tv_play_petspin_video)).setText(cooltime);
                findViewById(R.id.btn_play_petspin_video).setEnabled(false);

                // Polls every 200 ms until the cooldown ends or onPause cancels it.
                scheduleRefresh();
            }
        } else {
            findViewById(R.id.layer_video_ad).setVisibility(View.GONE);
            findViewById(R.id.layer_offerwall).setVisibility(View.VISIBLE);
        }

    }

    void scheduleRefresh() {
        // Cancelling first keeps at most one poll pending.
        cancelRefresh();
        refreshTimer = new DelayedCommand(200);
        refreshTimer.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command command) {
                refreshVideoAdState();
            }
        });
        refreshTimer.execute();
    }

    void cancelRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onEventDispatched(int eventId, Object param) {
        switch (eventId) {
            case 25:
                refreshVideoAdState();
                updateSpinPoint();
                break;
            case 82:
                requestAllUserData(true, MyProfile.FLAG_USER_EXCEPT_NOTICE_LIST);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The ad adapter gets the first claim on results. If it handles one, the base class never
        // sees it.
        if (videoAdAdapter != null && videoAdAdapter.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
