/*
 * Maps login platforms to integer ids and back: getId returns each constant's id, and parse
 * reverses it, returning null for any id other than 1, 2 or 3.
 */
package com.belretro.yjxchuan.utils;

public enum OauthPlatform {
    /**
     * Declaration order differs from id order, so ordinal() is not the id.
     */
    BAIDU_PCS(3),
    WEIBO(1),
    QQ(2);

    private int value;

    public int getId() {
        return value;
    }

    OauthPlatform(int v) {
        value = v;
    }

    public static OauthPlatform parse(int value) {
        OauthPlatform p = null;
        switch (value) {
            case 1:
                p = WEIBO;
                break;
            case 2:
                p = QQ;
                break;
            case 3:
                p = BAIDU_PCS;
                break;
        }
        return p;
    }
}
