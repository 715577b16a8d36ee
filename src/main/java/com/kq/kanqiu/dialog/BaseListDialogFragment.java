/*
 * Option picker built on the full-screen transparent dialog: a ListView in the layout gets an
 * adapter that asks ListDialogCallback for the count, text and selected state of each option. In
 * portrait mode the list spans the width at the bottom; in full-screen mode it takes a third of
 * the screen width on the right, at full height. Tapping an option calls onClick and then closes,
 * tapping the background only closes, and every close ends in callback.onDismiss.
 */
package com.kq.kanqiu.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kq.kanqiu.R;

/**
 * 选项列表对话框：竖屏时从底部弹出，全屏时在右侧弹出。选项由 ListDialogCallback 提供，
 * 点击选项后回调并关闭
 */
public class BaseListDialogFragment extends BaseDialogFragment {
    /**
     * Kept only in a field, so both this and fullScreen must be set before the dialog creates its
     * view.
     */
    ListDialogCallback callback;
    boolean fullScreen;

    public void setCallback(ListDialogCallback callback) {
        this.callback = callback;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_base_list, container, false);
        ListView listView = view.findViewById(R.id.lvDialogList);
        // The cast requires the list to sit directly in a FrameLayout in dialog_base_list.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listView.getLayoutParams();
        if (fullScreen) {
            // For example, a screen 1080 pixels wide gives a panel 360 pixels wide.
            params.width = getResources().getDisplayMetrics().widthPixels / 3;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.RIGHT;
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
        }
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // With no callback the list is empty rather than crashing.
                return callback == null ? 0 : callback.getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return callback.getItemText(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are recycled, and the cast below requires the row layout's root to be a
                    // TextView.
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_base_list, parent, false);
                }
                TextView textView = (TextView) convertView;
                textView.setText(callback.getItemText(position));
                // The selected state lets the row's drawables mark the current option.
                textView.setSelected(callback.isSelected(position));
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                callback.onClick(position);
                // Allowing state loss means a tap after the activity saved its state still closes
                // the dialog instead of throwing.
                dismissAllowingStateLoss();
            }
        });
        // viewBg is the area around the list, so a tap outside the options closes without
        // choosing.
        view.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for option taps, background taps and back presses alike.
        if (callback != null) {
            callback.onDismiss();
        }
    }

    public interface ListDialogCallback {
        int getItemCount();

        CharSequence getItemText(int position);

        void onClick(int position);

        boolean isSelected(int position);

        void onDismiss();
    }
}
