/*
 * Keeps one in-memory message list for a live room's chat and renders it through ChatAdapter.
 * Messages arrive by three paths: the history request in initData, broadcasts from ImService
 * handled by MessageReceiver, and locally sent messages posted on EventBus. History and broadcasts
 * pass through isShown, and broadcast chat from the current user is dropped because its local copy
 * was already added. The receiver and EventBus are registered in onCreate and released in
 * onDestroy, and the room is rejoined on every onStart, so roomNum and liveRoom must be set before
 * the fragment is created.
 */
package com.kq.kanqiu.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.LiveDetailsActivity;
import com.kq.kanqiu.base.BaseFragmnet;
import com.kq.kanqiu.dialog.OpenEffectsDialog;
import com.kq.kanqiu.model.EvenbusMessage;
import com.kq.kanqiu.model.ImConfig;
import com.kq.kanqiu.model.LiveDetailsData;
import com.kq.kanqiu.model.im.ImMessage;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.service.im.ImService;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;
import com.kq.kanqiu.util.TimeUtil;
import com.kq.kanqiu.view.Video.NEMediaController;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 直播间聊天页：历史消息、本房间的IM推送、自己发送的消息，按特效设置显示欢迎和礼物消息；
 * 底部输入栏、排行榜及特效设置入口。
 */
public class LiveChatFragment extends BaseFragmnet {
    ListView chatList;
    View rankingLayout;
    TextView rankingText, inputText, effectsText;

    /**
     * Room id used for joining, the history request, filtering and the ranking fragment; it must
     * be set before onStart and initData run.
     */
    String roomNum;
    /**
     * Uuid that marks the anchor in the list; when it is null, ChatAdapter falls back to
     * liveDetailsData.room_info.uuid.
     */
    String anchorUuid;
    boolean liveRoom;
    LiveDetailsData liveDetailsData;
    /**
     * Shared by all three message paths and the adapter; addMessage trims it to the newest 1000
     * entries.
     */
    List<ImMessage> messages = new ArrayList<>();
    MessageReceiver messageReceiver;

    public void setRoomNum(String roomNum) {
        this.roomNum = roomNum;
    }

    public void setAnchorUuid(String anchorUuid) {
        this.anchorUuid = anchorUuid;
        // Redraws the rows so the anchor badge follows the new uuid.
        refresh();
    }

    public void setLiveRoom(boolean liveRoom) {
        this.liveRoom = liveRoom;
    }

    public void setLiveDetailsData(LiveDetailsData liveDetailsData) {
        this.liveDetailsData = liveDetailsData;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_live_chat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        messageReceiver = new MessageReceiver();
        // Registered here rather than in onStart, so broadcasts keep arriving while the fragment
        // is stopped; onDestroy undoes both registrations.
        getActivity().registerReceiver(messageReceiver, new IntentFilter(ImService.ACTION_MESSAGE));
    }

    @Override
    public void onStart() {
        super.onStart();
        joinRoom();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(messageReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void initView(View view) {
        chatList = view.findViewById(R.id.lvChat);
        rankingLayout = view.findViewById(R.id.flRanking);
        rankingText = view.findViewById(R.id.tvRanking);
        inputText = view.findViewById(R.id.tvInput);
        effectsText = view.findViewById(R.id.tvEffects);
        // liveRoom is read only here, so setLiveRoom must be called before the view is built to
        // show or hide the tool bar.
        view.findViewById(R.id.llTools).setVisibility(liveRoom ? View.VISIBLE : View.GONE);
        chatList.setAdapter(new ChatAdapter());
    }

    @Override
    public void initData() {
        loadHistory();
    }

    @Override
    public void initListener() {
        // The input tap is forwarded to the host, which must be a LiveDetailsActivity or the cast
        // fails.
        inputText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LiveDetailsActivity) getActivity()).sendComment("发表有趣言论");
            }
        });
        rankingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchRanking();
            }
        });
        effectsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEffectsDialog(v);
            }
        });
    }

    public void joinRoom() {
        // A user with a uuid joins with their IM id; everyone else joins with "0".
        if (UserManager.getUser() != null && UserManager.getUser().uuid != null) {
            ImService.joinRoom(getActivity(), UserManager.getUser().im_id, roomNum);
        } else {
            ImService.joinRoom(getActivity(), "0", roomNum);
        }
    }

    public void loadHistory() {
        HttpManage.request(HttpManage.createApi().getChatHistorical(roomNum), this, false, new HttpManage.ResultListener<ImConfig>() {
            @Override
            public void success(ImConfig imConfig) {
                if (imConfig == null || imConfig.history == null) {
                    return;
                }
                // Only messages that pass isShown are kept. They go in front of the list, so
                // pushes that arrived while the request was pending stay after them.
                List<ImMessage> history = new ArrayList<>();
                for (ImMessage message : imConfig.history) {
                    if (isShown(message)) {
                        history.add(message);
                    }
                }
                messages.addAll(0, history);
                refresh();
            }

            @Override
            public void error(int code, String msg) {

            }
        });
    }

    /**
     * 本房间的聊天消息，及特效设置打开时的礼物（6）和欢迎（3，带进入者昵称）消息。
     */
    public boolean isShown(ImMessage message) {
        // Messages with no room are accepted; a room that differs from roomNum is rejected.
        if (message.room != null && !message.room.equals(roomNum)) {
            return false;
        }
        // Type "2" is always shown, and any type not listed here is dropped.
        if ("2".equals(message.type)) {
            return true;
        } else if ("6".equals(message.type)) {
            // Gift and welcome messages are shown unless their preference is turned off; both
            // default to true when never stored.
            return SharedPrefs.getInstance().getBoolean("SP_OPEN_GIFT_CHAT", true);
        } else if ("3".equals(message.type)) {
            // A welcome message without a nickname is dropped even when welcome messages are on.
            return message.nickname != null && SharedPrefs.getInstance().getBoolean("SP_OPEN_WELCOME_CHAT", true);
        }
        return false;
    }

    public void addMessage(ImMessage message) {
        // Checked before adding: the list counts as at the bottom when its last visible row is
        // within two of the end. With 20 messages, for example, rows 17 and up qualify. Only then
        // does it scroll, so a user reading older rows is not pulled down. A missing list counts
        // as at the bottom.
        boolean isListBottom = chatList == null || chatList.getLastVisiblePosition() >= messages.size() - 3;
        messages.add(message);
        // Drops the oldest entries so that at most 1000 are held.
        while (messages.size() > 1000) {
            messages.remove(0);
        }
        if (chatList != null) {
            ((BaseAdapter) chatList.getAdapter()).notifyDataSetChanged();
            if (isListBottom) {
                chatList.setSelection(messages.size() - 1);
            }
        }
    }

    public void refresh() {
        if (chatList != null) {
            ((BaseAdapter) chatList.getAdapter()).notifyDataSetChanged();
            // Unlike addMessage, this always scrolls to the last row.
            chatList.setSelection(messages.size() - 1);
        }
    }

    public void switchRanking() {
        // Toggles between the ranking panel and the chat; the label names the view the next tap
        // will show.
        if (rankingLayout.getVisibility() == View.VISIBLE) {
            rankingLayout.setVisibility(View.GONE);
            rankingText.setText("排行榜");
            return;
        }
        // The RankingListFragment is created only once, with roomId in its arguments, and is
        // reused on later openings because hiding only changes visibility.
        if (getChildFragmentManager().findFragmentById(R.id.flRanking) == null) {
            RankingListFragment fragment = new RankingListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("roomId", roomNum);
            fragment.setArguments(bundle);
            getChildFragmentManager().beginTransaction().add(R.id.flRanking, fragment).commit();
        }
        rankingLayout.setVisibility(View.VISIBLE);
        rankingText.setText("聊天");
    }

    public void showEffectsDialog(View anchor) {
        int[] location = new int[2];
        // The tapped label's position on screen is handed to the dialog through setAnchor.
        anchor.getLocationOnScreen(location);
        OpenEffectsDialog dialog = new OpenEffectsDialog();
        dialog.setAnchor(location[0], location[1]);
        dialog.setOnChangeEffectsListener(new OpenEffectsDialog.EffectsChangeListener() {
            @Override
            public void onDismissed() {
            }

            @Override
            public void onWelcomeChatChanged(boolean isOpen) {
            }

            // Only the gift switch is forwarded, on EventBus with ACTION_GIFT_CHAT_SWITCH. The
            // welcome switch has no handler here, and isShown reads the welcome preference again
            // for each later message.
            @Override
            public void onGiftChatChanged(boolean isOpen) {
                EventBus.getDefault().post(new EvenbusMessage(NEMediaController.ACTION_GIFT_CHAT_SWITCH, isOpen));
            }
        });
        dialog.show(getChildFragmentManager(), "OpenEffectsDialog");
    }

    /**
     * Delivered on the main thread, so it can update the list directly. Local messages skip
     * isShown and are always added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvenBusMessage(EvenbusMessage message) {
        if (ImService.ACTION_LOCAL_MESSAGE.equals(message.action)) {
            addMessage((ImMessage) message.object);
        }
    }

    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The message is read as a Serializable extra named "message"; a missing one is
            // ignored.
            ImMessage message = (ImMessage) intent.getSerializableExtra("message");
            if (message == null || !isShown(message)) {
                return;
            }
            //用户自己发送的聊天已在发送时显示
            if ("2".equals(message.type) && UserManager.getUser() != null && UserManager.getUser().uuid != null
                    && UserManager.getUser().uuid.equals(message.uuid)) {
                return;
            }
            addMessage(message);
        }
    }

    class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no view to reuse. Every field below is set each
            // time because a recycled view still carries the previous row's content.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_live_chat, parent, false);
            }
            SimpleDraweeView headView = convertView.findViewById(R.id.ivHead);
            TextView nicknameView = convertView.findViewById(R.id.tvNickname);
            TextView anchorView = convertView.findViewById(R.id.tvAnchor);
            TextView timeView = convertView.findViewById(R.id.tvTime);
            TextView messageView = convertView.findViewById(R.id.tvMessage);
            ImMessage message = messages.get(position);

            headView.setImageURI(message.head_pic);
            nicknameView.setText(message.nickname == null ? "" : message.nickname);
            // The explicit anchorUuid wins; the room info uuid is used only when it is null.
            String anchor = anchorUuid;
            if (anchor == null && liveDetailsData != null && liveDetailsData.room_info != null) {
                anchor = liveDetailsData.room_info.uuid;
            }
            // The badge shows when the message is flagged as from the anchor or its uuid equals
            // the anchor uuid.
            anchorView.setVisibility(message.anchor || (anchor != null && anchor.equals(message.uuid)) ? View.VISIBLE : View.GONE);
            // time is in seconds and becomes milliseconds by appending "000", e.g. 90 becomes
            // "90000". Today's messages show only HH:mm, and older ones add the month and day.
            if (TimeUtil.isSameDay("" + System.currentTimeMillis(), message.time + "000")) {
                timeView.setText(TimeUtil.formatTime(message.time + "000", "HH:mm"));
            } else {
                timeView.setText(TimeUtil.formatTime(message.time + "000", "MM-dd HH:mm"));
            }

            if ("6".equals(message.type)) {
                // For num 3 and a null title this reads "送出 3 个礼物"; a non-null title replaces the
                // default "礼物".
                messageView.setText("送出 " + message.num + " 个" + (message.title == null ? "礼物" : message.title));
                messageView.setBackgroundResource(R.drawable.shape_room_chat_notice_bg);
            } else if ("3".equals(message.type)) {
                messageView.setText("欢迎进入直播间");
                messageView.setBackgroundResource(R.drawable.shape_room_chat_notice_bg);
            } else {
                // Other types show their content; the bubble differs only when the logged-in
                // user's uuid equals the sender's.
                messageView.setText(message.content);
                //登录用户自己的消息显示规则
                if (UserManager.getUser() != null && UserManager.getUser().uuid != null && UserManager.getUser().uuid.equals(message.uuid)) {
                    messageView.setBackgroundResource(R.drawable.image_chat_me_bg);
                } else {
                    messageView.setBackgroundResource(R.drawable.image_chat_bg);
                }
            }
            return convertView;
        }
    }
}
