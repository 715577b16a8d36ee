/*
 * Shows a small popup at an anchor point with two checkboxes that switch the welcome and gift chat
 * effects, stored as booleans in AppState.SharedPrefs that default to on. The caller sets the
 * anchor and the EffectsChangeListener before the view is built. initViews then loads the stored
 * flags into the boxes, wires them to write back and notify the listener, and scales the popup in
 * from its pivot. A background tap, Back and dismiss all run animateClose, which scales the popup
 * out and removes the fragment when that animation ends.
 */
package com.kq.kanqiu.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.kq.kanqiu.R;
import com.kq.kanqiu.util.AppState;
import com.kq.kanqiu.util.DensityUtil;

public class OpenEffectsDialog extends BaseDialogFragment {
    View dialogLayout;
    CheckBox getIntoCheckBox, giftIntoCheckBox;
    /**
     * Screen position passed to setX and setY, read once in initViews; anchorY is where the
     * popup's pivot sits vertically.
     */
    int anchorY, anchorX;

    /**
     * Must be called before the view is created, because initViews reads these only once; a later
     * call does not move a popup already shown.
     */
    public void setAnchor(int x, int y){
        this.anchorY = y;
        this.anchorX = x;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back goes through dismiss, once on key up, so it gets the same close animation as
                // a tap outside. Both key events are consumed here.
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if(event.getAction() == KeyEvent.ACTION_UP)
                        dismiss();
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_open_effects, null);
        initViews(view);
        return view;
    }

    public void initViews(View view){
        dialogLayout = view.findViewById(R.id.dialogLayout);
        getIntoCheckBox = view.findViewById(R.id.cbGetInto);
        giftIntoCheckBox = view.findViewById(R.id.cbGiftInto);

        // a checked box means the effect is switched off
        getIntoCheckBox.setChecked(!AppState.SharedPrefs.getInstance().getBoolean("SP_OPEN_WELCOME_CHAT", true));
        giftIntoCheckBox.setChecked(!AppState.SharedPrefs.getInstance().getBoolean("SP_OPEN_GIFT_CHAT", true));

        // Listeners are attached after the initial setChecked calls, so loading the stored state
        // neither writes it back nor calls the listener.
        getIntoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously; the stored and reported value is the inverse of the
                // box, so true means the welcome effect is on.
                AppState.SharedPrefs.getInstance().putBoolean("SP_OPEN_WELCOME_CHAT", !isChecked).commit();
                if(effectsListener != null){
                    effectsListener.onWelcomeChatChanged(!isChecked);
                }
            }
        });

        giftIntoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The gift effect uses the same inverse mapping: an unchecked box stores and
                // reports true.
                AppState.SharedPrefs.getInstance().putBoolean("SP_OPEN_GIFT_CHAT", !isChecked).commit();
                if(effectsListener != null){
                    effectsListener.onGiftChatChanged(!isChecked);
                }
            }
        });

        view.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateClose();
            }
        });

        // Y is lifted by 65dp and the pivot is set 8dp in and 65dp down, so the pivot lands at
        // (anchorX + 8dp, anchorY) and the scale grows from that point; for example, if dp2px
        // gives 130 for 65dp and anchorY is 500, the layout top sits at 370 and the pivot at 500.
        dialogLayout.setY(anchorY - DensityUtil.dp2px(getActivity(), 65.0F));
        dialogLayout.setX(anchorX);
        dialogLayout.setPivotX(DensityUtil.dp2px(getActivity(), 8.0F));
        dialogLayout.setPivotY(DensityUtil.dp2px(getActivity(), 65.0F));
        // Both axes scale from 0 to 1 together over 250 ms, so the popup grows out of the pivot.
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(dialogLayout, "scaleX", 0.0f, 1.0f);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(dialogLayout, "scaleY", 0.0f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorScaleX).with(animatorScaleY);
        animatorSet.setDuration(250);
        animatorSet.start();
    }

    /**
     * Reverses the opening scale over 250 ms; the fragment is removed only when the set ends, but
     * onDismissed is sent straight away, about 250 ms before that.
     */
    public void animateClose(){
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(dialogLayout, "scaleX", 1.0f, 0.0f);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(dialogLayout, "scaleY", 1.0f, 0.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorScaleX).with(animatorScaleY);
        animatorSet.setDuration(250);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // dismissAllowingStateLoss is used instead of the dismiss overridden here, so
                // finishing the close does not start the close animation again.
                dismissAllowingStateLoss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
        if(effectsListener != null){
            effectsListener.onDismissed();
        }
    }

    /**
     * Routes every dismiss call, including the Back key handler's, through the close animation
     * instead of removing the fragment at once.
     */
    @Override
    public void dismiss() {
        animateClose();
    }

    EffectsChangeListener effectsListener;

    public void setOnChangeEffectsListener(EffectsChangeListener listener){
        this.effectsListener = listener;
    }

    /**
     * isOpen is the effect's on state, the inverse of its checkbox.
     */
    public interface EffectsChangeListener{
        public void onDismissed();
        public void onWelcomeChatChanged(boolean isOpen);
        public void onGiftChatChanged(boolean isOpen);
    }
}
