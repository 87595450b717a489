/*
 * Collects fixed error codes for network, login and home-page failures, plus one display message,
 * as static constants with no logic.
 */
package com.belretro.yjxchuan.utils;

/**
 * 用来存储错误码信息
 */
public class BelreTroError {
	/**
	 * 没有网络
	 */
	public static final int CODE_NETWORK_ERROR = 2;	
	/**
	 * Message for CODE_NETWORK_ERROR; the other codes have no paired text.
	 */
	public static final String MSG_NETWORK_ERROR = "网络错误";
	/****************************以下是登陆返回错误信息******************************/
	/**
	 * 用户名不存在
	 */
	public static final int CODE_USERNAME_NOT_EXIST = 104;
	/**
	 * 密码错误
	 */
	public static final int CODE_PSW_ERROR = 108;
	
	/****************************以下是主页返回错误信息******************************/
	public static final int CODE_NOT_LOGIN = 110;
	
	/**
	 * 此应用已经申请
	 */
	public static final int CODE_ALREADY_APPLY = 159;
	

}
