/*
 * Holds the server base addresses and the path suffixes callers join to them. getBaseIP picks the
 * host, preferring a value stored under the preference key SP_URL over the built-in default.
 * getBaseUrl appends "api/" to that host. getTaskUrl adds the logged-in user's credentials to the
 * task page address as query values. Fields are static and shared process-wide.
 */
package com.kq.kanqiu.net;

import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;

public class UrlConfig {
    /**
     * 动态的，拼接的时候一定要加上getBaseUrl() + xxx，否则，地址不会变
     */

    public static String BASE_IP = "https://api.sportsapp.example:84/";
    /**
     * Computed once when the class loads from the initial BASE_IP. getBaseUrl overwrites it on
     * every call, so reading the field directly can give a stale value.
     */
    public static String BASE_URL = BASE_IP + "api/";

    /**
     * Unlike DEFAULT_IP, this has no trailing slash, so a separator is needed before any path
     * joined to it.
     */
    public static final String ip = "https://api.sportsapp.example:84";
    /**
     * 默认ip
     */
    public static final String DEFAULT_IP = "https://api.sportsapp.example:84/";
    public static final String DEFAULT_URL = "https://api.sportsapp.example:84/api/";

    public static String getBaseIP() {
        // The stored value is consulted only while BASE_IP is null or still equals the default.
        // Once replaced, it stays for the life of the process even if the preference changes. A
        // missing or empty stored value returns DEFAULT_IP and leaves BASE_IP unchanged.
        if (BASE_IP == null || (DEFAULT_IP.equals(BASE_IP))) {
            String sp_url = SharedPrefs.getInstance().getString("SP_URL", null);
            if (sp_url != null && !"".equals(sp_url)) {
                BASE_IP = sp_url;
            } else {
                return DEFAULT_IP;
            }
        }
        return BASE_IP;
    }

    /**
     * 动态获取 BASE_URL
     */
    public static String getBaseUrl() {
        // Joined with no separator, so a stored host must end with a slash. For the default host,
        // DEFAULT_IP plus "api/" gives exactly DEFAULT_URL.
        BASE_URL = getBaseIP() + "api/";
        return BASE_URL;
    }

    /**
     * 默认url
     */
    public static final String RANK_URL = "http://api.sportsapp.example";
    public static final String DEFAULT_ADDRESS = "api/";

    /**
     * 勋章
     */
    public static final String GRADE_URL = "http://sportsapp.example?uid=";
    public static final String ALL_TEAM = "/v1/team.json";
    public static final String GIFT_LIST = "/pub/gift_list_v1.json";
    public static final String RANKING_WEALTH = "pub/ticket_app.json";
    public static final String RANKING_ROOM = "list_room/";

    public static String MY_TASK = "https://m.sportsapp.example/task/";


    /**
     * When logged in, it appends uuid, Unixtimestamp, auth and im_id from the current user, joined
     * directly into the query. Otherwise it returns the bare MY_TASK address.
     */
    public static String getTaskUrl()
    {
        if(UserManager.isLogin())
        {

            String url = MY_TASK + "?";

            url += "uuid=" + UserManager.getUser().uuid;
            url += "&Unixtimestamp=" + UserManager.getUser().Unixtimestamp;
            url += "&auth=" + UserManager.getUser().auth;
            url += "&im_id=" + UserManager.getUser().im_id;

            return url;
        }

        return MY_TASK;
    }



    public static final String USER_LOGIN_PATH = "v1/login/login/";
    /**
     * 注册登录的图形验证码地址
     */
    public static final String IMAGE_CODE_PATH = "v1/img_code/";
    /**
     * 注册登录的图形验证码地址：20-登录 21- 注册 22- 身份验证 23-更换手机号
     */
    public static final String IMAGE_CODE_LOGIN_TYPE = "20";
    /**
     * Each type code is appended to IMAGE_CODE_PATH, so the login type "20" gives
     * "v1/img_code/20". The same pattern applies to the register, phone-check, forget-password and
     * change-phone codes below.
     */
    public static final String IMAGE_CODE_LOGIN_URL = IMAGE_CODE_PATH + IMAGE_CODE_LOGIN_TYPE;
    public static final String IMAGE_CODE_REGISTER_TYPE = "21";
    public static final String IMAGE_CODE_REGISTER_URL = IMAGE_CODE_PATH + IMAGE_CODE_REGISTER_TYPE;
    public static final String IMAGE_CODE_CHECKING_PHONE_TYPE = "22";
    public static final String IMAGE_CODE_CHECKING_PHONE_URL = IMAGE_CODE_PATH + IMAGE_CODE_CHECKING_PHONE_TYPE;

    /**
     * 找回密码的图形验证码地址
     */
    public static final String IMAGE_CODE_FORGET_PWD_TYPE = "24";
    public static final String IMAGE_CODE_FORGET_PWD_URL = IMAGE_CODE_PATH + IMAGE_CODE_FORGET_PWD_TYPE;
    /**
     * 修改手机的图形验证码地址
     */
    public static final String IMAGE_CODE_CHNAGE_PHONE_TYPE = "23";
    public static final String IMAGE_CODE_CHANGE_PHONE_URL = IMAGE_CODE_PATH + IMAGE_CODE_CHNAGE_PHONE_TYPE;
    /**
     * 发送短信验证码地址
     */

    public static final String SMS_CODE_PATH = "v1/send_sms/";
    /**
     * 完善资料
     */
    public static final String EDIT_USER_DATA_PATH = "v1/user/edit/";
    /**
     * 房间详情
     */
    public static final String ROOM_DETAILS_PATH = "v1/room/";

    /**
     * 门票详情
     */
    public static final String TICKET_DETAILS= "ticken_data/";
    /**
     * 直播间结束后返回的推荐主播
     */
    public static final String ROOM_CLOSE_RECOMMENT_PATH = "v1/rand_anchor/";

    /**
     * 预约主播
     */
    public static final String APPOINTEMENT_PATH = "v1/user/order_match/";

    /**
     * 清除预约
     */
    public static final String CLEAR_APPOINTEMENT_PATH = "v1/user/clear_order/";

    /**
     * 功能描述：获取预约列表
     */
    public static final String GET_APPOINTEMENT_PATH = "v1/user/order_list/";
    /**
     * 个人信息
     */
    public static final String GET_USERINFO_PATH = "v1/user/user_info/";
    /**
     * 功能描述：添加关注
     */
    public static final String FOLLOW_PATH = "v1/user/follow_room/";
    /**
     * 功能描述：获取关注列表
     */
    public static final String GET_FOLLOW_LIST_PATH = "v1/user/follow/";
    /**
     * 功能描述：获取关注人数和粉丝人数
     */
    public static final String GET_FOLLOW_NUM_PATH = "v1/room_info/";
    /**
     * 功能描述：意见反馈
     */
    public static final String FEEDBACK_PATH = "v1/user/feedback/";
    /**
     * 功能描述：发送IM聊天信息
     */
    public static final String IM_SEND_CHAT_PATH = "v1/user/send/";

    /**
     * 功能描述：领取任务
     */
    public static final String RECEIVE_TASK = "receive/";
    /**
     * 功能描述：五分钟倒计时结束后,调用任务的接口
     */
    public static final String TASK_LOCOK_TIME_FIVE_MINUTES = "look_time/";
    /**
     * 上传播放时长的接口
     */
    public static final String UPLOAD_VIDEO_TIME = "v1/user/see_time/";
    /**
     * RECEIVE_TASK, TASK_LOCOK_TIME_FIVE_MINUTES and TASK_SHARE carry no "v1/" prefix. The full
     * address therefore depends entirely on the base the caller joins them to.
     */
    public static final String TASK_SHARE = "share/";

}
