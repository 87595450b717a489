/*
 * Enumerates user actions and lifecycle states, each bound to a fixed integer code read through
 * getValue. Codes are grouped by hundreds per screen: 1xx login, 2xx choosing a child, 3xx chat
 * page, 4xx image viewer, 5xx video player, 6xx settings, 9xx slides.
 */
package com.belretro.yjxchuan.utils;

public enum HandleType {
    LOGIN_NORMAL(101),
    LOGIN_TDC(102),
    CLICK_CHILD_FACE_TO_CHAT(201),
    CLICK_CHAT_PAGE_BACK(301),
    CLICK_CHAT_PAGE_LEAVE_WORDS(302),
    CLICK_CHAT_PAGE_SORT_ALL(303),
    CLICK_CHAT_PAGE_SORT_TEXT(304),
    CLICK_CHAT_PAGE_SORT_IMAGE(305),
    CLICK_CHAT_PAGE_SORT_AUDIO(306),
    CLICK_CHAT_PAGE_SORT_VIDEO(307),
    CLICK_CHAT_PAGE_VIEWCOLLECTED(308),
    CLICK_CHAT_PAGE_SETTING(309),
    CHAT_PAGE_SHARE_SLIDE_TO_PREVIOUS(310),
    CHAT_PAGE_SHARE_SLIDE_TO_NEXT(311),
    CHAT_PAGE_FACE_SLIDE(312),
    CLICK_CHAT_PAGE_COLLECTED(314),  // 首页点击收藏这条信息
    CLICK_CHAT_PAGE_UNCOLLECTED(315),
    CLICK_CHAT_PAGE_VIEW_IMAGE(316),  // 点击查看图片按钮
    CLICK_CHAT_PAGE_PLAY_AUDIO_BTN(317), // 点击播放录音按钮
    CLICK_CHAT_PAGE_PLAY_VIDEO(318),  // 点击播放视频按钮
    VIEW_IMAGE_CLICK_BACK(401), // 查看图片的时候点击返回
    VIEW_IMAGE_CLICK_ZOOMIN(402), // 查看图片的时候点击放大
    VIEW_IMAGE_CLICK_RESTORE(403), // 查看图片的时候点击还原大小
    PLAY_VIDEO_CLICK_BACK(501), // 播放视频的时候点击返回
    PLAY_VIDEO_CLICK_PLAY(502), // 播放视频的时候点击播放
    PLAY_VIDEO_CLICK_PAUSE(503), // 播放视频的时候点击暂停
    SETTING_BACK(601), // 从设置返回
    SETTING_FONTSIZE(602),
    SETTING_TOAST_SOUND_SIZE(603),
    SETTING_TIME_SHOW(604),
    SETTING_BGIMGAE(605),
    SETTING_SLIDES(606),
    SETTING_VIEW_CLOUD_DISK(607),
    SETTING_ABOUT(608),
    SETTING_LOGOUT(609),
    SLIDES_EXIT(901),
    /**
     * Lifecycle states take six-digit codes, well apart from the three-digit action codes.
     */
    ON_STOP_STATE(100001),
    ON_RESUME_STATE(100002),;

    /**
     * Assigned only by the constructor, so each constant keeps its declared code.
     */
    private int mValue;

    private HandleType(int value) {
        mValue = value;
    }

    /**
     * E.g. SETTING_LOGOUT.getValue() returns 609.
     */
    public int getValue() {
        return mValue;
    }
}
