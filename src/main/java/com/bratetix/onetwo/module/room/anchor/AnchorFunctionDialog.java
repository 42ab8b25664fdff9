/*
 * Bottom sheet built from the dialog_anchorfunction layout through BaseDialog's hooks. The hooks
 * find the rows and icons, apply stored flags, and attach the dialog itself as click handler for
 * every row in afterShow. onClick turns each tap into one FunctionListener callback. The admin,
 * camera, game and PK rows close the sheet after reporting. The beauty, beauty-option, light,
 * mirror, animate, gift-music and pay-mode rows keep it open, so the caller can push the new state
 * back through the matching setter while the sheet is still visible.
 */
package com.bratetix.onetwo.module.room.anchor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseDialog;

/**
 * Bottom sheet of live-room controls for the anchor. It only reports clicks to FunctionListener
 * and never flips its own flags; the caller sets the new state back through the setters. Setters
 * may be called before the views exist: the flag is stored and applied to the icon once views
 * are bound.
 */
public class AnchorFunctionDialog extends BaseDialog {
    private LinearLayout parentLayout;
    private LinearLayout adminLayout;
    private LinearLayout cameraLayout;
    private LinearLayout beautyLayout;
    private LinearLayout beautyOptionLayout;
    private LinearLayout mirrorLayout;
    private LinearLayout payModeLayout;
    private LinearLayout gameLayout;
    private LinearLayout pkLayout;
    private LinearLayout lightLayout;
    private LinearLayout giftMusicLayout;
    private LinearLayout animateLayout;

    private ImageView gameIcon;
    private ImageView beautyIcon;
    private ImageView mirrorIcon;
    private ImageView payModeIcon;
    private ImageView lightIcon;
    private ImageView giftMusicIcon;
    private ImageView animateIcon;

    /**
     * Defaults used when no setter runs before binding: beauty, gift music and animate start on;
     * light, mirror and pay mode start off, with light enabled.
     */
    private boolean beautyOn = true;
    private boolean lightOn = false;
    /**
     * When true, the light row is disabled and shows the disabled drawable, whatever lightOn
     * holds.
     */
    private boolean lightDisabled = false;
    private boolean giftMusicOn = true;
    private boolean animateOn = true;
    private boolean mirrorOn = false;
    private boolean payModeOn = false;
    /**
     * May be null; every click branch checks it, and the rows that dismiss still dismiss without
     * it.
     */
    private FunctionListener listener;

    public AnchorFunctionDialog(@NonNull Context context) {
        super(context);
    }

    public AnchorFunctionDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected AnchorFunctionDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_anchorfunction);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Pay mode is re-applied from the stored flag after creation; the other icons get their
        // stored flags in bindViews.
        setPayModeOn(payModeOn);
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        parentLayout = findViewById(R.id.parentLL);
        adminLayout = findViewById(R.id.adminLL);
        cameraLayout = findViewById(R.id.cameraLL);
        beautyLayout = findViewById(R.id.beautyLL);
        beautyOptionLayout = findViewById(R.id.beautyopLL);
        mirrorLayout = findViewById(R.id.mirrorLL);
        payModeLayout = findViewById(R.id.paymodeLL);
        gameLayout = findViewById(R.id.gameLL);
        pkLayout = findViewById(R.id.pkLL);

        lightLayout = findViewById(R.id.lightLL);
        giftMusicLayout = findViewById(R.id.giftmusicLL);
        animateLayout = findViewById(R.id.animateLL);

        gameIcon = findViewById(R.id.iv_game);
        beautyIcon = findViewById(R.id.iv_beauty);
        mirrorIcon = findViewById(R.id.iv_mirror);
        payModeIcon = findViewById(R.id.iv_paymode);
        lightIcon = findViewById(R.id.iv_light);
        giftMusicIcon = findViewById(R.id.iv_giftmusic);
        animateIcon = findViewById(R.id.iv_animate);

        // Pushes flags that setters stored before the views existed onto the freshly found icons;
        // pay mode is left to onAfterCreate.
        setBeautyOn(beautyOn);
        setLightState(lightOn, lightDisabled);
        setGiftMusicOn(giftMusicOn);
        setMirrorOn(mirrorOn);
        setAnimateOn(animateOn);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        applyLayout(1.0F, 0.0F, Gravity.BOTTOM);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);

        // The dialog itself handles every row's click, so any new row must be registered here and
        // given a case in onClick.
        parentLayout.setOnClickListener(this);
        adminLayout.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        beautyLayout.setOnClickListener(this);
        lightLayout.setOnClickListener(this);
        giftMusicLayout.setOnClickListener(this);
        animateLayout.setOnClickListener(this);
        beautyOptionLayout.setOnClickListener(this);
        mirrorLayout.setOnClickListener(this);
        payModeLayout.setOnClickListener(this);
        gameLayout.setOnClickListener(this);
        pkLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // BaseDialog's own click handling runs before the row is dispatched.
        super.onClick(v);
        switch (v.getId()) {
            // The parentLL layout only closes the sheet and reports nothing to the listener.
            case R.id.parentLL:
                dismiss();
                break;
            // Rows that hand off to another flow notify first, then dismiss.
            case R.id.adminLL:
                if (listener != null) {
                    listener.onAdminClick();
                }
                dismiss();
                break;
            case R.id.cameraLL:
                if (listener != null) {
                    listener.onCameraClick();
                }
                dismiss();
                break;
            // Toggle rows leave the sheet open and never change beautyOn here; the listener must
            // call setBeautyOn for the icon to change.
            case R.id.beautyLL:
                if (listener != null) {
                    listener.onBeautyClick();
                }
                break;
            case R.id.beautyopLL:
                if (listener != null) {
                    listener.onBeautyOptionClick();
                }
                break;
            // If setLightState disabled lightLayout, a disabled view does not perform clicks, so
            // this branch is not reached.
            case R.id.lightLL:
                if (listener != null) {
                    listener.onLightClick();
                }
                break;
            case R.id.mirrorLL:
                if (listener != null) {
                    listener.onMirrorClick();
                }
                break;
            case R.id.animateLL:
                if (listener != null) {
                    listener.onAnimateClick();
                }
                break;
            case R.id.giftmusicLL:
                if (listener != null) {
                    listener.onGiftMusicClick();
                }
                break;
            case R.id.gameLL:
                if (listener != null) {
                    listener.onGameClick();
                }
                dismiss();
                break;
            case R.id.pkLL:
                if (listener != null) {
                    listener.onPkClick();
                }
                dismiss();
                break;
            // Like the other toggles, pay mode waits for the caller to call setPayModeOn with the
            // new value.
            case R.id.paymodeLL:
                if (listener != null) {
                    listener.onPayModeClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the flag first so bindViews can apply it later; the icon updates at once only when
     * views are already bound.
     */
    public void setBeautyOn(boolean beautyOn) {
        this.beautyOn = beautyOn;
        if (beautyIcon != null) {
            beautyIcon.setImageResource(this.beautyOn ? R.drawable.function_beauty_on : R.drawable.function_beauty_off);
        }
    }

    /**
     * The disabled flag wins over lightOn. For example, (true, true) shows function_light_disable
     * and disables the row, while (true, false) enables the row and shows function_light_on.
     */
    public void setLightState(boolean lightOn, boolean disabled) {
        this.lightOn = lightOn;
        this.lightDisabled = disabled;

        // The bound check uses beautyIcon, which bindViews assigns in the same pass as lightLayout
        // and lightIcon.
        if (beautyIcon != null) {
            if (!lightDisabled) {
                lightLayout.setEnabled(true);
                lightIcon.setImageResource(this.lightOn ? R.drawable.function_light_on : R.drawable.function_light_off);
            } else {
                lightLayout.setEnabled(false);
                lightIcon.setImageResource(R.drawable.function_light_disable);
            }
        }
    }

    /**
     * Gift music toggle: the stored flag is applied to giftMusicIcon when it is bound, otherwise
     * later by bindViews.
     */
    public void setGiftMusicOn(boolean giftMusicOn) {
        this.giftMusicOn = giftMusicOn;
        if (giftMusicIcon != null) {
            giftMusicIcon.setImageResource(this.giftMusicOn ? R.drawable.function_music_on : R.drawable.function_music_off);
        }
    }

    /**
     * Mirror toggle: the flag is stored, and the on or off drawable is shown once mirrorIcon
     * exists.
     */
    public void setMirrorOn(boolean mirrorOn) {
        this.mirrorOn = mirrorOn;
        if (mirrorIcon != null) {
            mirrorIcon.setImageResource(this.mirrorOn ? R.drawable.function_mirror_on : R.drawable.function_mirror_off);
        }
    }

    /**
     * Called from onAfterCreate with the stored flag, so a value set before creation reaches the
     * icon there.
     */
    public void setPayModeOn(boolean payModeOn) {
        this.payModeOn = payModeOn;
        if (payModeIcon != null) {
            payModeIcon.setImageResource(this.payModeOn ? R.drawable.function_paymode_on : R.drawable.function_paymode_off);
        }
    }

    /**
     * Off uses the function_animate_no drawable rather than an _off one.
     */
    public void setAnimateOn(boolean animateOn) {
        this.animateOn = animateOn;
        if (animateIcon != null) {
            animateIcon.setImageResource(this.animateOn ? R.drawable.function_animate_on : R.drawable.function_animate_no);
        }
    }

    /**
     * Can be set or replaced at any time; each click reads the current listener.
     */
    public void setListener(FunctionListener listener) {
        this.listener = listener;
    }

    /**
     * One callback per row except parentLL, delivered from onClick on the UI thread; none carries
     * a value, so the receiver holds the real state.
     */
    public interface FunctionListener {
        void onCameraClick();

        void onAdminClick();

        void onBeautyClick();

        void onLightClick();

        void onGiftMusicClick();

        void onAnimateClick();

        void onBeautyOptionClick();

        void onMirrorClick();

        void onPayModeClick();

        void onGameClick();

        void onPkClick();
    }
}
