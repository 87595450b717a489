/*
 * Sends one blocking request through AppContext, parses the reply string into a JSONObject and
 * routes it by its errorCode field. A reply that cannot be parsed becomes a network-error object,
 * so there is always JSON to route. A not-logged-in code hands the original Message to
 * MainService.HANDLER for auto-login. Every other code, success included, goes to a Custom
 * callback; SimpleCustom, for example, posts the reply as a UI refresh.
 */
package com.belretro.yjxchuan.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.BelreTroError;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    /**
     * Success value; a reply without an errorCode field also reads as 0 through optInt.
     */
    public static final int CODE_OK = 0;

    /**
     * msg is the original request Message, still holding its what and its Bundle obj.
     */
    public static interface  Custom {
        /**
         * 如果errorCode不是 110 就会执行此函数
         *
         * @param errorCode
         * @param jo
         * @param msg
         */
        public void defaultCase(int errorCode, JSONObject jo, Message msg);
    }

    /**
     * 处理最简单的情况  就是成功或者失败之后 直接返回给UI相应结果
     */
    public static class SimpleCustom implements Custom {
        /**
         * The errorCode argument is ignored, so receivers must read it from jo. arg1 carries the
         * request's what so the UI can tell which call this reply answers.
         */
        @Override
        public void defaultCase(int errorCode, JSONObject jo, Message msg) {
            Message message = Message.obtain();
            message.what = MainService.UITYPE_REFRESH;
            message.obj = jo;
            message.arg1 = msg.what;
            MainService.HANDLER.sendMessage(message); // 不用管返回结果
        }
    }

    /**
     * msg.obj must be a Bundle of request parameters, or the cast throws ClassCastException; the
     * method returns only after AppContext hands back the reply string.
     */
    public static void postDataToUrl(Context context, String url, Message msg, Custom custom) throws JSONException {
        AppContext appContext = AppContext.getInstance(context);
        String resultStr = appContext.postDataToUrl(url,(Bundle)msg.obj);
        JSONObject jo = null;
        try{
            jo = new JSONObject(resultStr);
        }catch (Exception e){
            e.printStackTrace();
            jo = new JSONObject();
            jo.put("errorCode", BelreTroError.CODE_NETWORK_ERROR);
            jo.put("errorMsg",  "网络错误");
        }
        // A missing errorCode defaults to 0, so such a reply reaches custom as a success.
        int errorCode = jo.optInt("errorCode",0);
        switch (errorCode) {
            // custom is not called on this branch; msg goes to the auto-login handler instead.
            case BelreTroError.CODE_NOT_LOGIN:
                Message toAutoLoginMsg = Message.obtain();
                toAutoLoginMsg.what = MainService.UITYPE_AUTO_LOGIN;
                toAutoLoginMsg.obj = msg; // 登陆成功之后  继续做刚才的事
                MainService.HANDLER.sendMessage(toAutoLoginMsg);
                break;
            default:// 包括code == 2
                // With a null custom the reply is simply dropped.
                if (custom != null) {
                    custom.defaultCase(errorCode, jo, msg);
                }
                break;
        }
    }
    /**
     * Same flow as postDataToUrl but fetched through AppContext.getDataFromUrl; msg.obj must again
     * be a Bundle.
     */
    public static void getDataFromUrl(Context context, String url, Message msg, Custom custom) throws JSONException {
        AppContext appContext = AppContext.getInstance(context);
        String resultStr = appContext.getDataFromUrl(url,(Bundle)msg.obj);
        JSONObject jo = null;
        try{
            jo = new JSONObject(resultStr);
        }catch (Exception e){
            e.printStackTrace();
            jo = new JSONObject();
            jo.put("errorCode", BelreTroError.CODE_NETWORK_ERROR);
            jo.put("errorMsg",  "网络错误");
        }
        int errorCode = jo.optInt("errorCode",0);
        switch (errorCode) {
            case BelreTroError.CODE_NOT_LOGIN:
                Message toAutoLoginMsg = Message.obtain();
                toAutoLoginMsg.what = MainService.UITYPE_AUTO_LOGIN;
                toAutoLoginMsg.obj = msg; // 登陆成功之后  继续做刚才的事
                MainService.HANDLER.sendMessage(toAutoLoginMsg);
                break;
            default:// 包括code == 2
                custom.defaultCase(errorCode, jo, msg);
                break;
        }
    }
}
