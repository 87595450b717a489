/*
 * Shared constant strings: third-party app ids, the QQ login scope, the AppConfig key for a
 * server-sent QQ id, and parameter names used by the message interface.
 */
package com.belretro.yjxchuan.utils;

/**
 * 程序中使用的常量
 */
public class ConstantValues {

	/** 微信开放平台的AppID（占位） */
	public static final String WX_APP_ID = "wx0000000000000000";

	/** AppConfig中保存服务器下发的QQ AppID的键 */
	public static final String KEY_QQAPPID = "qqAppId";
	/** 默认的QQ AppID（占位） */
	public static final String DEFAULT_QQ_APP_ID = "100000000";
	/** QQ登录授权的范围 */
	public static final String QQ_SCOPE = "get_user_info";

	/** 消息接口的参数名 */
	public static final String KEY_MSGID = "msgId";
	public static final String KEY_TOID = "toId";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_DESCRI = "descri";
	public static final String KEY_STATUS = "status";
}
