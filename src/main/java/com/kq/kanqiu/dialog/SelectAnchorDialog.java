/*
 * Popup list of anchors, each shown with avatar and nickname and placed at a given screen point;
 * tapping a row passes that LiveUser to an AnchorSelectListener. create stores the list, position
 * and listener on a new instance. initViews builds the list, positions the popup and scales it in
 * from its top edge. Back, a background tap and dismiss all run animateClose, which scales the
 * popup out and removes the fragment when the animation ends.
 */
package com.kq.kanqiu.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.model.LiveUser;
import com.kq.kanqiu.util.DensityUtil;

import java.util.List;

public class SelectAnchorDialog extends BaseDialogFragment {
    List<LiveUser> anchors;
    AnchorSelectListener anchorSelectListener;
    View dialogLayout;
    ListView anchorList;
    /**
     * Top-left position of the popup as passed to setX and setY; the popup's top edge sits exactly
     * at anchorY.
     */
    float anchorY, anchorX;

    /**
     * Stores the values in plain fields on the new instance; they are read once, when the view is
     * built.
     */
    public static SelectAnchorDialog create(List<LiveUser> anchors, float x, float y, AnchorSelectListener listener) {
        SelectAnchorDialog dialog = new SelectAnchorDialog();
        dialog.anchors = anchors;
        dialog.anchorX = x;
        dialog.anchorY = y;
        dialog.anchorSelectListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed and sent through dismiss, so it gets the close animation.
                if(keyCode == KeyEvent.KEYCODE_BACK){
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
        View view = inflater.inflate(R.layout.dialog_fragment_select_anchor, null);
        initViews(view);
        return view;
    }

    public void initViews(View view){
        dialogLayout = view.findViewById(R.id.dialogLayout);
        anchorList = view.findViewById(R.id.lvAnchor);
        // One-pixel separators in the bg color between rows.
        anchorList.setDividerHeight(1);
        anchorList.setDivider(new ColorDrawable(getResources().getColor(R.color.bg)));
        anchorList.setAdapter(new AnchorAdapter2());
        anchorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (anchorSelectListener == null) {
                    return;
                }
                // getItem returns null, so the anchor comes from the list by position; selecting a
                // row does not close the dialog.
                anchorSelectListener.onAnchorSelected(anchors.get(position));
            }
        });
        view.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateClose();
            }
        });
        // A pivot 132dp across and 0 down makes the popup grow downward from a point on its top
        // edge; for example, with anchorX 300 and 132dp equal to 264 px, it grows from x = 564 at
        // y = anchorY.
        dialogLayout.setY(anchorY);
        dialogLayout.setX(anchorX);
        dialogLayout.setPivotX(DensityUtil.dp2px(getActivity(), 132.0F));
        dialogLayout.setPivotY(0);

        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(dialogLayout, "scaleX", 0.0f, 1.0f);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(dialogLayout, "scaleY", 0.0f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animatorScaleX).with(animatorScaleY);
        animatorSet.setDuration(250);
        animatorSet.start();
    }

    /**
     * Scales both axes from 1 to 0 over 250 ms; the fragment is removed only when the set ends.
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
                // dismissAllowingStateLoss avoids going back into the overridden dismiss, which
                // would start the animation again.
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
    }

    /**
     * Every dismiss call, such as the Back handler's, goes through the close animation.
     */
    @Override
    public void dismiss() {
        animateClose();
    }

    class AnchorAdapter2 extends BaseAdapter{

        @Override
        public int getCount() {
            if (anchors == null) {
                return 0;
            } else {
                return anchors.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_dialog_fragment_select_anchor, null);
            }
            SimpleDraweeView anchorImage = convertView.findViewById(R.id.ivAnchor);
            TextView anchorNameText = convertView.findViewById(R.id.tvAnchorName);
            // Rows are recycled, so the image and name are set on every bind; a null nickname
            // shows as empty text.
            LiveUser anchor = anchors.get(position);
            anchorImage.setImageURI(anchor.head_pic);
            anchorNameText.setText(anchor.nickname == null ? "" : anchor.nickname);
            return convertView;
        }
    }

    public interface AnchorSelectListener {
        public void onAnchorSelected(LiveUser anchor);
    }
}
