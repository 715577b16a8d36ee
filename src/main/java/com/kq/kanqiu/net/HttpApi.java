/*
 * Declares the Retrofit service that HttpManage.createApi turns into a working client, with one
 * method per server call. Each method returns an RxJava Observable that sends its request only
 * when subscribed, normally through HttpManage.request. Most methods take a @Url argument, so the
 * caller builds the address, usually from UrlConfig.getBaseUrl plus a UrlConfig path constant.
 * Methods with a path in the annotation resolve it against the base URL captured when the client
 * was built. Gson parses each body into a ResultData, ResultDataZero or ResultDataERRZero wrapper,
 * which ResultDataSubscriber reads as IResultData to compare getCode with getSuccessCode.
 */
package com.kq.kanqiu.net;

import com.google.gson.JsonObject;
import com.kq.kanqiu.model.FollowData;
import com.kq.kanqiu.model.GiftInfo;
import com.kq.kanqiu.model.HomeData;
import com.kq.kanqiu.model.ImConfig;
import com.kq.kanqiu.model.LeagueMatchInfo;
import com.kq.kanqiu.model.LiveDetailsData;
import com.kq.kanqiu.model.LiveInfo;
import com.kq.kanqiu.model.MatchDate;
import com.kq.kanqiu.model.MatchInfo;
import com.kq.kanqiu.model.MatchScore;
import com.kq.kanqiu.model.RankingItem;
import com.kq.kanqiu.model.TaskInfo;
import com.kq.kanqiu.model.TicketDetails;
import com.kq.kanqiu.model.UserInfo;
import com.kq.kanqiu.model.Version;
import com.kq.kanqiu.net.model.ResultData;
import com.kq.kanqiu.net.model.ResultDataERRZero;
import com.kq.kanqiu.net.model.ResultDataZero;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface HttpApi {

    /**
     * The url argument replaces the base URL for this call. An absolute address is used as given,
     * and a relative one resolves against the base URL.
     */
    @GET
    Observable<ResultData<List<LeagueMatchInfo>>> all_team(@Url String url);

    /**
     * No query parameters are declared, so any user identifiers must already be in the url string.
     */
    @GET
    Observable<ResultData<UserInfo>> getUserInfo(@Url String url);

    @GET
    Observable<ResultData<HomeData>> getHomeData(@Url String url);

    /**
     * The wrapped Version is handed to the listener only when the response code equals the success
     * code.
     */
    @GET
    Observable<ResultData<Version>> getVersion(@Url String url);

    /**
     * 查看成功五分钟后回调
     */
    @GET
    Observable<ResultData<String>> lookVideoFiveMinutes(@Url String url);

    /**
     * Parsed into a single LiveDetailsData object rather than a list.
     */
    @GET
    Observable<ResultData<LiveDetailsData>> getLiveDetailsData(@Url String url);

    /**
     * The absolute address in the annotation ignores the base URL entirely. The result uses
     * ResultDataZero, so success is judged against that wrapper's own success code.
     */
    @GET("https://live-config.example/api.json")
    Observable<ResultDataZero<Map<String, String>>> getUrl();

    @FormUrlEncoded
    @POST("v1/search/")
    Observable<ResultData<List<LiveInfo>>> searchLive(@Field("keywords") String keywords);
    /**
     * 获取财富排行
     */

    @GET
    Observable<ResultData<List<RankingItem>>> getRankingWealth(@Url String url);

    /**
     * 获取热门推荐
     */
    @GET
    Observable<ResultData<List<RankingItem>>> getRankingRoom(@Url String url);



    /**
     * 预约动作
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> appointment(@Url String url, @Field("id") String id);

    /**
     * 清除预约
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> clear_appointment(@Url String url, @Field("id") String id);

    /**
     * 获取预约列表
     */
    @GET
    Observable<ResultData<List<MatchInfo>>> getAppointment(@Url String url);

    /**
     * 功能描述：修改用户密码
     *
     * @param uuid 用户uuid
     * @param old  旧密码
     * @param pwd  新密码
     */
    @FormUrlEncoded
    @POST("v1/user/up_pwd/")
    Observable<ResultData<String>> up_pwd(@Field("uuid") String uuid, @Field("old") String old, @Field("pwd") String pwd);

    /**
     * 功能描述：添加关注
     *
     * @param room_id 直播间id
     * @param type    类型
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> follow(@Url String url, @Field("room_id") String room_id, @Field("type") String type);

    /**
     * 功能描述：获取关注列表
     */
    @GET
    Observable<ResultData<FollowData>> getFollowList(@Url String url);

    /**
     * 功能描述：修改用户信息，头像
     *
     * @param file 头像图片
     */
    @Multipart
    @POST
    Observable<ResultData<String>> saveUserInfo(@Url String url, @Part("picFile\";filename=\"test.png") RequestBody file);

    /**
     * This overload sends plain text form fields, while the multipart overload with the same name
     * uploads the avatar. Java picks between them by argument types. The raw JsonObject leaves
     * field extraction to the caller.
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<JsonObject>> saveUserInfo(@Url String url, @Field("nickname") String nickname, @Field("sex") String sex, @Field("birthday") String birthday);

    /**
     * 功能描述：获取用户关注人数和粉丝人数
     *
     * @param uid 用户id
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<Map<String, Integer>>> getFollowNum(@Url String url, @Field("uid") String uid);

    /**
     * 功能描述：意见反馈
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> feedback(@Url String url, @Field("content") String content, @Field("contact") String contact);

    /**
     * 功能描述：获取密码验证码
     *
     * @param code  图片验证码
     * @param type  是发送类型 20-登录 21- 注册 22- 身份验证 23-更换手机号
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> sms_send(@Url String url, @Field("phone") String phone, @Field("code") String code, @Field("id") String type);

    /**
     * 功能描述：验证验证码是否正确
     */
    @FormUrlEncoded
    @POST("v1/user/ver_sms/")
    Observable<ResultData<String>> sms_var(@Field("phone") String phone, @Field("code") String code);

    /**
     * 功能描述：修改手机号
     */
    @FormUrlEncoded
    @POST("v1/user/up_phone/")
    Observable<ResultData<String>> up_phone(@Field("phone") String phone, @Field("code") String code, @Field("uuid") String uuid);

    /**
     * 功能描述：获取历史消息
     */
    @GET("v1/chat_bar")
    Observable<ResultData<ImConfig>> getChatHistorical();

    @GET("v1/chat_bar")
    Observable<ResultData<ImConfig>> getChatHistorical(@Query("room") String room);

    /**
     * Returns a flat string map, so the caller reads values by key and must handle absent keys.
     */
    @GET
    Observable<ResultData<Map<String, String>>> getChatInfo(@Url String url);

    /**
     * 功能描述：IM 发送聊天信息
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<HashMap<String, Object>>> comment_im(@Url String url,
                                                               @Field("room") String room,
                                                               @Field("type") String type,
                                                               @Field("content") String content,
                                                               @Field("team_logo") String team_logo,
                                                               @Field("team_name") String team_name);

    /**
     * 功能描述：获取礼物列表
     */
    @GET
    Observable<ResultData<List<GiftInfo>>> getGiftList(@Url String url);

    /**
     * The relative path resolves under the cached base URL. Every field, including num, is a
     * String, so the caller formats numbers before calling.
     */
    @FormUrlEncoded
    @POST("user/give_gift")
    Observable<ResultData<Map<String, String>>> sendGift(
            @Field("uuid") String uuid,
            @Field("gift_id") String gift_id,
            @Field("room_id") String room_id,
            @Field("num") String num,
            @Field("team_logo") String team_logo,
            @Field("team_name") String team_name);

    /**
     * Field order is phone, pwd, code. The JsonObject result is returned unparsed.
     */
    @FormUrlEncoded
    @POST("v1/login/register")
    Observable<ResultData<JsonObject>> user_register(@Field("phone") String phone, @Field("pwd") String pwd, @Field("code") String code);

    /**
     * Field order here is phone, code, pwd, which differs from user_register. Positional arguments
     * must follow this order, or the code and password are swapped.
     */
    @FormUrlEncoded
    @POST("v1/login/forget")
    Observable<ResultData<String>> forget_pwd(@Field("phone") String phone, @Field("code") String code, @Field("pwd") String pwd);


    /**
     * The caller supplies the login address, for which UrlConfig defines USER_LOGIN_PATH. The
     * fields are in the same order as user_register.
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<JsonObject>> user_login(@Url String url, @Field("phone") String phone, @Field("pwd") String pwd, @Field("code") String code);



    /**
     * @return 任务列表
     */
    @GET("/api/task_list")
    Observable<ResultData<List<TaskInfo>>> getTaskList(@Query("uuid") String uuid);

    /**
     * 领取任务
     */
    @GET
    Observable<ResultData<Map<String,String>>> receiveTask(@Url String url);


    /**
     * 查看观赛时间上传
     */
    @FormUrlEncoded
    @POST
    Observable<ResultData<String>> uploadVideoTime(@Url String url, @Field("s") int seconds);


    /**
     * Like receiveTask, it takes only a full url, so any task parameters must be inside the url
     * string.
     */
    @GET
    Observable<ResultData<String>> taskShare(@Url String url);

    /**
     * @return 有效直播列表
     */
    @GET
    Observable<ResultData<List<LiveInfo>>> getLiveRecommend(@Url String url);

    /**
     * @return 结束页推荐
     */
    @GET
    Observable<ResultData<LiveInfo>> getLiveCloseReCommentData(@Url String url);

    /**
     * @return 赛事列表
     */
    @GET
    Observable<ResultData<List<MatchDate>>> getMatch(@Url String url);


    /**
     * @return 主页的比赛赛事
     */
    @GET
    Observable<ResultDataERRZero<ArrayList<MatchScore>>> getMatchScore(@Url String url);

    /**
     * 获取房间人数
     */
    @GET("http://im.sportsapp.example:3111/goim/online/room")
    Observable<ResultDataZero<Map<String,String>>> getRoomPeopleNum(@Query("type") String type, @Query("rooms") String rooms);

    /**
     * 获取门票详情
     */
    @GET
    Observable<ResultData<List<TicketDetails>>> getTicketDetailsList(@Url String url);


}
