/*
 * Bottom-anchored gift panel for one room, showing a grid of gifts fetched from the server, the
 * user's coin balance and a quantity stepper. Tapping a cell selects a gift, minus and plus change
 * the count (never below 1), and send posts the user, the gift, the room number and the count.
 * Network calls register with this dialog's CompositeDisposable through NetDisposableInterface.
 * Dismissing clears that container, so late responses don't reach the closed panel. Login expiry
 * is passed on to the owning activity when that activity implements NetDisposableInterface.
 */
package com.kq.kanqiu.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.model.GiftInfo;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.NetDisposableInterface;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.util.AppState.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;

/**
 * 礼物面板：礼物列表、看球币余额、赠送数量，赠送走 HttpApi.sendGift。由 GiftDialogBuilder 创建并显示。
 */
public class GiftDialog extends Dialog implements NetDisposableInterface {
    /**
     * The host activity, used to open the login screen and to handle login expiry; the Dialog
     * itself runs on context.
     */
    Activity activity;
    String roomNum;
    boolean fullscreen;
    OnGiftClickListener onGiftClickListener;
    OnGiftDismissListener onGiftDismissListener;

    CompositeDisposable compositeDisposable = new CompositeDisposable();
    List<GiftInfo> gifts = new ArrayList<>();
    GiftInfo selectedGift;
    /**
     * The quantity to send, starting at 1; minus stops at 1 and plus has no upper limit here.
     */
    int count = 1;

    GridView giftGrid;
    TextView ticketText, countText;

    public GiftDialog(Context context, Activity activity, String roomNum, boolean fullscreen,
                      OnGiftClickListener onGiftClickListener, OnGiftDismissListener onGiftDismissListener) {
        super(context);
        this.activity = activity;
        this.roomNum = roomNum;
        this.fullscreen = fullscreen;
        this.onGiftClickListener = onGiftClickListener;
        this.onGiftDismissListener = onGiftDismissListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gift);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        giftGrid = findViewById(R.id.gvGift);
        ticketText = findViewById(R.id.tvTicket);
        countText = findViewById(R.id.tvCount);
        // Full-screen mode is wider, so the grid uses 8 columns instead of 4.
        giftGrid.setNumColumns(fullscreen ? 8 : 4);
        giftGrid.setAdapter(new GiftAdapter());
        giftGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid is redrawn so the highlight moves to this gift, which GiftAdapter finds
                // by comparing references.
                selectedGift = gifts.get(position);
                ((BaseAdapter) giftGrid.getAdapter()).notifyDataSetChanged();
            }
        });
        findViewById(R.id.tvMinus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps count at 1 or above.
                if (count > 1) {
                    count--;
                }
                countText.setText("" + count);
            }
        });
        findViewById(R.id.tvPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count++;
                countText.setText("" + count);
            }
        });
        findViewById(R.id.tvSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGift(v);
            }
        });
        // Dialog keeps only one dismiss listener, so a later setOnDismissListener call would
        // replace this one.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Disposes any gift-list or send request still in flight.
                compositeDisposable.clear();
                if (onGiftDismissListener != null) {
                    onGiftDismissListener.onDismiss();
                }
            }
        });

        // Shows the initial count and balance before the gift list arrives.
        countText.setText("" + count);
        showTicket();
        loadGifts();
    }

    public void showTicket() {
        UserInfo user = UserManager.getUser();
        // The balance comes from the cached user rather than the server, and it is shown again
        // after each successful send.
        ticketText.setText(user == null ? "登录后赠送礼物" : "看球币：" + user.ticket);
    }

    public void loadGifts() {
        // The first character of GIFT_LIST is dropped before the path is appended to the base
        // address.
        String url = UrlConfig.getBaseIP() + UrlConfig.GIFT_LIST.substring(1);
        HttpManage.request(HttpManage.createApi().getGiftList(url), this, true, new HttpManage.ResultListener<List<GiftInfo>>() {
            @Override
            public void success(List<GiftInfo> list) {
                // The old list is cleared even when the result is null, which leaves the grid
                // empty.
                gifts.clear();
                if (list != null) {
                    gifts.addAll(list);
                }
                ((BaseAdapter) giftGrid.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void error(int code, String msg) {
            }
        });
    }

    /**
     * 未登录时先交给 OnGiftClickListener（返回 true 时关闭面板），再提示登录。
     */
    public void sendGift(View v) {
        if (!UserManager.isLogin()) {
            // With no listener the panel always closes, and a listener returning false keeps it
            // open; either way the login prompt follows.
            if (onGiftClickListener == null || onGiftClickListener.onClick(v)) {
                dismiss();
            }
            UserManager.needLogin(activity);
            return;
        }
        if (selectedGift == null) {
            showToast("请选择礼物");
            return;
        }
        // Takes a snapshot of the gift and count at tap time, so taps made during the request
        // don't change what success deducts.
        final GiftInfo gift = selectedGift;
        final int num = count;
        HttpManage.request(HttpManage.createApi().sendGift(UserManager.getUser().uuid, gift.id, roomNum, "" + num, null, null),
                this, true, new HttpManage.ResultListener<Map<String, String>>() {
                    @Override
                    public void success(Map<String, String> data) {
                        UserInfo user = UserManager.getUser();
                        if (user != null) {
                            // A balance returned by the server wins; otherwise the cost is
                            // subtracted locally, for example price 10 and count 3 take a balance
                            // of 100 down to 70.
                            if (data != null && data.get("ticket") != null) {
                                user.ticket = Integer.parseInt(data.get("ticket"));
                            } else {
                                user.ticket -= gift.price * num;
                            }
                            // Persists the changed balance in UserManager.
                            UserManager.save();
                        }
                        showTicket();
                        showToast("赠送成功");
                    }

                    @Override
                    public void error(int code, String msg) {
                    }
                });
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    @Override
    public void showLoginExpires() {
        if (activity instanceof NetDisposableInterface) {
            ((NetDisposableInterface) activity).showLoginExpires();
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads gifts and selectedGift straight from the dialog, so notifyDataSetChanged must follow
     * any change to either.
     */
    class GiftAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return gifts.size();
        }

        @Override
        public Object getItem(int position) {
            return gifts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_gift, parent, false);
            }
            GiftInfo gift = gifts.get(position);
            ((SimpleDraweeView) convertView.findViewById(R.id.ivGift)).setImageURI(gift.img);
            ((TextView) convertView.findViewById(R.id.tvGiftName)).setText(gift.title == null ? "" : gift.title);
            ((TextView) convertView.findViewById(R.id.tvPrice)).setText(gift.price + "看球币");
            // Recycled cells keep their old background, so it is set every time, and 0 removes the
            // highlight.
            convertView.setBackgroundResource(gift == selectedGift ? R.drawable.shape_room_gift_selected : 0);
            return convertView;
        }
    }

    public interface OnGiftClickListener {
        boolean onClick(View view);
    }

    public interface OnGiftDismissListener {
        void onDismiss();
    }
}
