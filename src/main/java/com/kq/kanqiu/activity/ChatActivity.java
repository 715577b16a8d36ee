/*
 * Runs a chat room screen: it joins an IM room through ImService, listens for message and status
 * broadcasts, and shows chat messages in a list backed by the messages field. Incoming broadcasts
 * of type "2" are added as chat lines, and type "3" updates the people count in the title; the
 * list is then trimmed to 1000 entries. History is fetched through loadData and put in front, and
 * the people count is fetched over HTTP when the views are built. Outgoing text appears at once
 * through sendMessage and is removed again if the send request fails. The message receiver lives
 * from onCreate to onDestroy, the status receiver only between onStart and onStop.
 */
package com.kq.kanqiu.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleListActivity2;
import com.kq.kanqiu.model.ImConfig;
import com.kq.kanqiu.model.im.ImMessage;
import com.kq.kanqiu.net.HttpManage;
import com.kq.kanqiu.net.UrlConfig;
import com.kq.kanqiu.service.im.ImService;
import com.kq.kanqiu.util.AppState;
import com.kq.kanqiu.util.DensityUtil;
import com.kq.kanqiu.util.TimeUtil;
import com.kq.kanqiu.view.StatusBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊球界面
 */

public class ChatActivity extends BaseTitleListActivity2 {

    EditText inputEdit;
    RelativeLayout noticeLayout;
    TextView noticeText;
    /**
     * Set when a status broadcast of 2 arrives and cleared by the next status 0, so the list
     * redraws and scrolls only once per change, not on every repeated broadcast.
     */
    boolean disconnected;
    CheckBox onlyAnchorCheck;

    /**
     * Default room and title, replaced in handleIntent when the launching intent carries "roomnum"
     * or "title" extras.
     */
    String roomNum = "1000";
    String title = "一起聊球";
    String notice;
    /**
     * Backing list for the chat ListView. getItemCount and getItemView read it directly, so every
     * change must be followed by refreshList to keep the adapter in step.
     */
    List<ImMessage> messages = new ArrayList<ImMessage>();
    MessageReceiver messageReceiver;
    StatusReceiver statusReceiver;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtil.setStatusBar(this);
        }
        statusReceiver = new StatusReceiver();
        messageReceiver=new MessageReceiver();
        IntentFilter intentFilter=new IntentFilter(ImService.ACTION_MESSAGE);
        // Registered here and unregistered in onDestroy, so messages keep arriving while the
        // screen is stopped but not destroyed; the status receiver is handled separately in
        // onStart and onStop.
        registerReceiver(messageReceiver,intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter=new IntentFilter(ImService.ACTION_STATUS);
        registerReceiver(statusReceiver,intentFilter);
        // Joins the room each time the screen starts. It uses the user's im_id when a logged-in
        // user with a uuid exists and "0" otherwise, and the same rule is repeated when status 0
        // arrives.
        if(AppState.UserManager.getUser()!=null&&AppState.UserManager.getUser().uuid!=null){
            ImService.joinRoom(this, AppState.UserManager.getUser().im_id, roomNum);
        }else {
            ImService.joinRoom(this, "0", roomNum);
        }
    }

    /**
     * Reacts to ImService status broadcasts: status 0 rejoins the room with the same id rule as
     * onStart, status 2 marks the screen as disconnected, and other values are ignored. A missing
     * "status" extra reads as 0 and so also triggers a rejoin.
     */
    class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null){

                int status=intent.getIntExtra("status",0);
                if(status==0){
                    if(AppState.UserManager.getUser()!=null&&AppState.UserManager.getUser().uuid!=null){
                        ImService.joinRoom(ChatActivity.this, AppState.UserManager.getUser().im_id, roomNum);
                    }else {
                        ImService.joinRoom(ChatActivity.this, "0", roomNum);
                    }
                    // The list redraws and jumps to the newest message only on the change from
                    // disconnected back to status 0.
                    if(disconnected) {
                        disconnected = false;
                        refreshList();
                        scrollToBottom();
                    }
                }
                else if(status==2){
                    if(!disconnected) {
                        refreshList();
                        scrollToBottom();
                    }
                    disconnected=true;
                }
            }

        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(statusReceiver);

    }

    /**
     * Handles each message broadcast. Whether to scroll afterwards is decided before the list
     * changes: with 100 messages the user counts as at the bottom when the last visible position
     * is 97 or more, so reading older messages is not interrupted. The list is then trimmed from
     * the front to at most 1000 entries and refreshed.
     */
    class MessageReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            //是否处于列表底部
            boolean isListBottom=listView.getLastVisiblePosition()>=messages.size()-3;
            ImMessage imMessage= (ImMessage) intent.getSerializableExtra("message");
            if(imMessage!=null){
                if(messages==null){
                    messages=new ArrayList<>();
                }
                // With the anchor-only box checked, chat messages from non-anchors are dropped,
                // not hidden, so unchecking the box later does not bring them back.
                if(!imMessage.anchor && onlyAnchorCheck.isChecked() && "2".equals(imMessage.type)){
                    return;
                }
                if("2".equals(imMessage.type)){
                    if(AppState.UserManager.getUser()!=null&&AppState.UserManager.getUser().uuid!=null) {
                        //用户自己发送的，接受到推送后不做显示处理
                        if (!AppState.UserManager.getUser().uuid.equals(imMessage.uuid)) {
                            // The sender's own messages are skipped because sendMessage has
                            // already added them locally; adding the echo would show each one
                            // twice. Guests have no uuid to compare and see every message.
                            messages.add(imMessage);
                        }
                    }else {
                        messages.add(imMessage);
                    }
                }else if("3".equals(imMessage.type)){
                    // Type "3" carries the room's people count and only changes the title text; it
                    // is not stored as a message.
                    rightTitleText.setText(imMessage.Count);
                }


                // Removing from index 0 drops the oldest messages; with 1003 entries the loop
                // removes three.
                while(messages.size()>1000){
                    messages.remove(0);
                }
                refreshList();
                if(isListBottom) {
                    scrollToBottom();
                }
            }
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        noticeLayout = findViewById(R.id.rlNotice);
        inputEdit = findViewById(R.id.etChat);
        noticeText=findViewById(R.id.tvNoticeMessage);
        onlyAnchorCheck=findViewById(R.id.cbJustSeeAnchor);

    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        String roomNum = intent.getStringExtra("roomnum");
        this.roomNum = roomNum == null ? this.roomNum : roomNum;
        String title = intent.getStringExtra("title");
        notice = intent.getStringExtra("notice");
        this.title = title == null ? this.title : title;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        onlyAnchorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showToast(isChecked?"已开启只看主播模式":"已关闭只看主播模式");
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();
        initTitle(title, 0, "0");

        Drawable drawable= getResources().getDrawable(R.mipmap.icon_people_num);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        rightTitleText.setCompoundDrawables(drawable,null,null,null);
        rightTitleText.setCompoundDrawablePadding(DensityUtil.dp2px(this, 5));
        setDivider(DensityUtil.dp2px(this, 10), getResources().getColor(R.color.bg));
        setListPadding(DensityUtil.dp2px(this, 5), DensityUtil.dp2px(this, 10));

        if(notice!=null){
            noticeLayout.setVisibility(View.VISIBLE);
            noticeText.setText(notice);
        }
        loadRoomPeopleNum();

    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the list supplies one, so every field below must be set on each
        // call to overwrite the values of the row shown before.
        if(convertView==null){
            convertView= LayoutInflater.from(this).inflate(R.layout.item_activity_chat,null);
        }
        SimpleDraweeView headView=convertView.findViewById(R.id.ivHead);
        TextView messageView= convertView.findViewById(R.id.tvMessage);
        TextView nicknameView=convertView.findViewById(R.id.tvNickname);
        TextView timeView=convertView.findViewById(R.id.tvTime);
        ImMessage imMessage=messages.get(position);
        headView.setImageURI(imMessage.head_pic);

        messageView.setText(imMessage.content);
        nicknameView.setText(imMessage.nickname);
        // time is stored in seconds (sendMessage divides the clock by 1000), so "000" is appended
        // to form a millisecond string: 12345 becomes "12345000". Today's messages show only hour
        // and minute, older ones also month and day.
        if(TimeUtil.isSameDay("" + System.currentTimeMillis(), imMessage.time + "000")){
            timeView.setText(TimeUtil.formatTime(imMessage.time + "000", "HH:mm"));
        }else{
            timeView.setText(TimeUtil.formatTime(imMessage.time +"000", "MM-dd HH:mm"));
        }
        //登录用户自己的消息显示规则
        if(AppState.UserManager.getUser()!=null&&imMessage.uuid.equals(AppState.UserManager.getUser().uuid)){
            // Messages whose uuid matches the logged-in user get the self bubble; all others get
            // the default bubble.
            messageView.setBackgroundResource(R.drawable.image_chat_me_bg);
        }else{
            messageView.setBackgroundResource(R.drawable.image_chat_bg);
        }
        return convertView;
    }

    public void onClick(View v) {
        if(v.getId()==R.id.btnSend){
            String msg = inputEdit.getText().toString();
            // Blank or whitespace-only input is ignored, and a true result from needLogin stops
            // the send with the text still in the box.
            if(msg==null||"".equals(msg.trim())){
                return;
            }
            if(needLogin()){
                return;
            }
            // The box is cleared only after both checks pass, and the untrimmed text is what is
            // sent.
            inputEdit.setText("");
            sendMessage("2",msg);
        }else if(v.getId()==R.id.ivClose){
            noticeLayout.setVisibility(View.GONE);
        }

    }

    public void loadRoomPeopleNum(){
        Log.e("ChatActivity","netRoomPeopleNum");
        // The response is read as a map keyed by room number, and the value for roomNum becomes
        // the title count. Errors are only logged and leave the count unchanged.
        HttpManage.request(HttpManage.createApi().getRoomPeopleNum("live", roomNum), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                handlePeopleNum((Map) data);
            }

            public void handlePeopleNum(Map<String, String> map) {
                Log.e("ChatActivity","netRoomPeopleNum_success");
                String num = map.get(roomNum);
                rightTitleText.setText(num);
            }

            @Override
            public void error(int code ,String msg) {
                Log.e("ChatActivity","netRoomPeopleNum_error "+code);
            }
        });
    }

    @Override
    public void loadData() {
        HttpManage.request(HttpManage.createApi().getChatHistorical(), this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                handleHistory((ImConfig) data);
            }

            @Override
            public void error(int code, String msg) {

            }

            public void handleHistory(ImConfig imConfig) {
                if(messages==null){
                    messages=new ArrayList<>();
                }
                // History goes in at index 0, so messages that arrived by broadcast before the
                // reply stay after it, newest last. The 1000-entry cap is not applied here.
                messages.addAll(0,imConfig.history);
                refreshList();
                scrollToBottom();
            }
        });
    }

    public void sendMessage(String type,String content) {
        // Guests cannot send; onClick normally stops them earlier through needLogin.
        if(AppState.UserManager.getUser()==null){
            return;
        }
        String uuid=AppState.UserManager.getUser().uuid;
        final ImMessage imMessage=new ImMessage();
        imMessage.type=type;
        imMessage.content=content;
        imMessage.uuid=uuid;
        // Seconds, the same unit as received messages, which getItemView turns back into
        // milliseconds.
        imMessage.time=System.currentTimeMillis()/1000;
        imMessage.head_pic= AppState.UserManager.getUser().head_pic;
        imMessage.nickname= AppState.UserManager.getUser().nickname;
        // The message is shown before the request is made. The error callback removes this same
        // instance by reference and refreshes, so a failed send disappears from the list.
        messages.add(imMessage);
        refreshList();
        scrollToBottom();
        String url = UrlConfig.getBaseUrl()+ "v1/user/send/"+uuid;
        HttpManage.request(HttpManage.createApi().comment_im(url, roomNum,
                type, content,
                null,null), this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object data) {
                handleSendResult((HashMap) data);
            }

            @Override
            public void error(int code, String msg) {
                messages.remove(imMessage);
                refreshList();
            }

            public void handleSendResult(HashMap<String,Object> result) {

            }
        });
    }

    public void scrollToBottom() {
        // Selects the last row, which the list scrolls into view; callers run it after refreshList
        // so the list already knows the new size.
        listView.setSelection(messages.size()-1);
    }
}
