/*
 * Builds the request URLs for the app's server calls by appending a fixed endpoint name to a base
 * URL. The base is read from the AppConfig preferences key "baseUrl" on every call and falls back
 * to a built-in default. That means a changed preference takes effect on the next URL built, and
 * nothing is cached. The cloud-disk file URL is the one exception: it comes whole from its own
 * key, "pcsUrl", and is not a prefix. The string constants at the end are bare endpoint names
 * meant for get.
 */
package com.belretro.yjxchuan.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppConfig;

public class URLs {
    /**
     * Callers append endpoint names directly, so a configured base must end with a slash: a base
     * of X/puty/ plus userLogin gives X/puty/userLogin, while X/puty gives X/putyuserLogin.
     */
    private static String getBaseUrl(Context context) {
        // 如果配置文件中配置了 那么就用配置的值 否则使用默认地址
        SharedPreferences preferences = AppConfig.getPreferences(context);
        // The same preferences object also holds the "pcsUrl" key read by getPcsFileUrl.
        String url = preferences.getString("baseUrl", null);
        // A missing key (null) or any value StringUtils.isTrimedEmpty rejects falls back to the
        // default below.
        if (StringUtils.isTrimedEmpty(url)) {
            url = "https://api.service.example/puty/"; // 此处为正式环境
        }
        return url;
    }

    // 网盘 REST 接口地址：配置了 "pcsUrl" 就用配置的值，否则用百度网盘的地址
    public static String getPcsFileUrl(Context context) {
        // This key is separate from baseUrl. Its value is returned as-is, with nothing appended.
        String url = AppConfig.getPreferences(context).getString("pcsUrl", null);
        return StringUtils.isTrimedEmpty(url) ? "https://pcs.baidu.com/rest/2.0/pcs/file" : url;
    }

    /**
     * Generic builder for endpoint names kept as constants, such as PUSH_TEST; api is appended
     * verbatim, with no slash or encoding added, and a null api yields a URL ending in "null".
     */
    public static String get(Context context,String api){
        StringBuilder sb = new StringBuilder(getBaseUrl(context));
        sb.append(api);
        return sb.toString();
    }

    /**
     * qq第三方登陆的api
     *
     * @param cxt
     * @return
     */
    public static String getQQOauthUrl(Context cxt) {
        // Every builder below follows the same pattern. A fresh StringBuilder is seeded with the
        // base URL and exactly one fixed path segment is appended.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("qqOauth");
        return sb.toString();
    }

    /**
     * 获取新浪第三方登录的api
     *
     * @param cxt
     * @return
     */
    public static String getWeiBoOauthUrl(Context cxt) {
        // Appends weiboOauth, a different endpoint from getWeiboOauthUrl further down, which
        // appends toWeibo; the two method names differ only in the case of one letter.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("weiboOauth");
        return sb.toString();
    }

    // 登陆 的url
    public static String getUserLoginUrl(Context cxt) {
        // Appends userLogin; the auto-login path in HttpUtil is driven by error codes, not by this
        // URL.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("userLogin");
        return sb.toString();
    }

    // 查找jxq账号信息
    public static String getSearchJxqAccountUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("getElderByName");
        return sb.toString();
    }

    // 创建家信圈url
    public static String getCreateJxqUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("createElder");
        return sb.toString();
    }

    // 申请加入家信圈
    public static String getApplyToJoinJxqUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("userApplyElder");
        return sb.toString();
    }

    // 修改我在家信圈中的信息
    public static String getUpdateMyInfoUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        // The path segment updateEYByUserIdElderId shares the EY prefix with updateEYCursor in
        // getUpdateEYCursorUrl.
        sb.append("updateEYByUserIdElderId");
        return sb.toString();
    }

    // 获取家信圈中的用户
    public static String getUsersByElderIdUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("getUsersByElderId");
        return sb.toString();
    }

    /**
     * 修改家信圈年龄设置的URL
     *
     * @param cxt
     * @return
     */
    public static String getUpdateElderYoungUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("updateElderYoung");
        return sb.toString();
    }

    /**
     * Appends exitElderId.
     */
    public static String getExitElderIdUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("exitElderId");
        return sb.toString();
    }

    /**
     * 获取更新家信圈可见游标的url
     *
     * @param cxt
     * @return
     */
    public static String getUpdateEYCursorUrl(Context cxt) {
        // Appends updateEYCursor.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("updateEYCursor");
        return sb.toString();
    }

    /**
     * Appends updateUserInfo, separate from the updateUserSet endpoint used by
     * getUpdateUserSetUrl.
     */
    public static String getUpdateUserInfoUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("updateUserInfo");
        return sb.toString();
    }

    /**
     * 获取修改设置的URL
     *
     * @param cxt
     * @return
     */
    public static String getElderSettingUrl(Context cxt) {
        // Appends toUpdateESet, which is not the updateESet endpoint built by getUpdateESetUrl;
        // choose by the exact path the server expects.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("toUpdateESet");
        return sb.toString();
    }

    /**
     * Counterpart of getElderSettingUrl that appends updateESet rather than toUpdateESet.
     */
    public static String getUpdateESetUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("updateESet");
        return sb.toString();
    }

    // 获取app配置信息
    public static String getAppConfigUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("yAppConfig");
        return sb.toString();
    }

    // 获取用户配置信息
    public static String getUserSetUrl(Context cxt) {
        // Appends getUserSet; getUpdateUserSetUrl below writes through updateUserSet.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("getUserSet");
        return sb.toString();
    }

    // 更新用户配置信息
    public static String getUpdateUserSetUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("updateUserSet");
        return sb.toString();
    }

    /**
     * 获取申请信息的URL
     *
     * @param cxt
     * @return
     */
    public static String getApplyInfoUrl(Context cxt) {
        // Appends adminSeeApply; getOpeAgreeUrl below targets the separate opeAgree endpoint.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("adminSeeApply");
        return sb.toString();
    }

    /**
     * 批准申请的URL
     *
     * @param cxt
     * @return
     */
    public static String getOpeAgreeUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("opeAgree");
        return sb.toString();
    }

    /**
     * 获取微博第三方登陆的url
     *
     * @param cxt
     * @return
     */
    public static String getWeiboOauthUrl(Context cxt) {
        // Appends toWeibo; compare weiboOauth in getWeiBoOauthUrl and toBindWeibo in toBindWeibo.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("toWeibo");
        return sb.toString();
    }

    /**
     * 获取百度云盘的绑定验证URL
     *
     * @param cxt
     * @return
     */
    public static String getBaiduOauthUrl(Context cxt) {
        // Appends toBindBaiduPcs on the app's own base URL, not on the pcsUrl address from
        // getPcsFileUrl.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("toBindBaiduPcs");
        return sb.toString();
    }

    /**
     * 获取Token的url
     *
     * @param cxt
     * @return
     */
    public static String getTokenOfTdcLoginUrl(Context cxt) {
        // The path segment is only getToken, shorter than the method name suggests.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("getToken");
        return sb.toString();
    }

    /**
     * 获取 修改家信圈密码的url
     *
     * @param cxt
     * @return
     */
    public static String getUpdateElderPswUrl(Context cxt) {
        // Appends updatePwd, while getUserChangePswUrl uses the separate userChangePsw endpoint.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("updatePwd");
        return sb.toString();
    }

    /**
     * 获取 家信圈中删除晚辈的URL
     *
     * @param cxt
     * @return
     */
    public static String getRemoveJuniorUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("removeUser");
        return sb.toString();
    }

    /**
     * 获取云盘信息的URL
     *
     * @param cxt
     * @return
     */
    public static String getCloudDiskInfoUrl(Context cxt) {
        // The segment getdiskinfo is all lower case, unlike most other endpoint names here.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("getdiskinfo");
        return sb.toString();
    }

    /**
     * 获取数据统计的URL
     *
     * @param cxt
     * @return
     */
    public static String getMsgTJUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("msgStatis");
        return sb.toString();
    }

    /**
     * 获取自动注册账户的URL
     *
     * @param cxt
     * @return
     */
    public static String getAutoRegisterUrl(Context cxt) {
        // Appends userAutoRegister; getRegisterUrl below differs only by dropping the Auto part,
        // giving userRegister.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("userAutoRegister");
        return sb.toString();
    }

    /**
     * 获取（绑定之后）注册账户的URL
     *
     * @param cxt
     * @return
     */
    public static String getRegisterUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("userRegister");
        return sb.toString();
    }

    /**
     * Appends userChangePsw.
     */
    public static String getUserChangePswUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("userChangePsw");
        return sb.toString();
    }

    /**
     * Appends tdcLoginTV; it shares the TdcLogin name with getTokenOfTdcLoginUrl, but the two URLs
     * are built independently.
     */
    public static String getTdcLoginTVUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("tdcLoginTV");
        return sb.toString();
    }

    // 注销登陆 的接口
    public static String logout(Context cxt) {
        // From here on most builders are named after their path segment, so logout appends logout.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("logout");
        return sb.toString();
    }

    // 发消息
    public static String msgSend(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("msgSend");
        return sb.toString();
    }

    // 更新消息的状态
    public static String msgStatus(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("msgStatus");
        return sb.toString();
    }

    /**
     * 获取新消息的URL
     *
     * @param cxt
     * @return
     */
    public static String getNewMsgUrl(Context cxt) {
        // The path segment is msgGet, not a name matching the method.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("msgGet");
        return sb.toString();
    }

    /**
     * 请求家信圈信息的URL
     *
     * @param cxt
     * @return
     */
    public static String getJxqInfoUrl(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("jxqInfo");
        return sb.toString();
    }

    // 读消息
    public static String msgRead(Context cxt) {
        // Appends msgRead, which is not the msgListRead value of MSG_LIST_READ.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("msgRead");
        return sb.toString();
    }

    /**
     * Appends updateElderMsg.
     */
    public static String updateElderMsg(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("updateElderMsg");
        return sb.toString();
    }

    /**
     * 绑定邮箱URL
     *
     * @param cxt
     * @return
     */
    public static String bindMail(Context cxt) {
        // Appends bindMail.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("bindMail");
        return sb.toString();
    }

    /**
     * 绑定QQ的url
     *
     * @param cxt
     * @return
     */
    public static String bindQQ(Context cxt) {
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("bindQQ");
        return sb.toString();
    }

    /**
     * 绑定微博的url
     *
     * @param cxt
     * @return
     */
    public static String bindWeibo(Context cxt) {
        // Appends bindWeibo; toBindWeibo below appends the different segment toBindWeibo.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("bindWeibo");
        return sb.toString();
    }

    /**
     * 跳转到绑定微博URL
     *
     * @param cxt
     * @return
     */
    public static String toBindWeibo(Context cxt) {
        // Appends toBindWeibo.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("toBindWeibo");
        return sb.toString();
    }

    /**
     * 解除绑定URL
     *
     * @param cxt
     * @return
     */
    public static String unbind(Context cxt) {
        // The path segment is unBind with a capital B, and it is appended with that exact
        // capitalization.
        StringBuilder sb = new StringBuilder(getBaseUrl(cxt));
        sb.append("unBind");
        return sb.toString();
    }

    /**
     * Unlike the builders above, these constants are bare endpoint names, not URLs; pass one to
     * get to put the base URL in front.
     */
    public static final String PUSH_TEST = "pushTest"; // 推送测试的请求

    /**
     * Each value is appended verbatim, so get(context, MSG_LIST_UNREAD) ends in msgListUnRead with
     * that capitalization.
     */
    public static final String MSG_LIST_UNREAD = "msgListUnRead";
    public static final String MSG_LIST_READ = "msgListRead";
    public static final String MSG_DELETE = "msgDelete";
}
