/*
 * Inflates a subclass's layout resource and passes it through the subclass hooks, initView first
 * and then initData, before handing the view back.
 */
package com.belretro.yjxchuan.activity.assist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

/**
 * 辅助界面布局的基类，负责布局的填充；控件的初始化、控件数据的初始化及暂停时的处理由其子类完成
 */
public abstract class AssistLayout
{
    protected Activity mActivity = null;
    protected LayoutInflater mInflater =  null;
    protected RelativeLayout mLayout = null;
    protected int mResourceId = 0;

    /**
     * 构造器
     * 
     * @param activity
     */
    public AssistLayout(Activity activity)
    {
        mInflater = LayoutInflater.from(activity);
        mActivity = activity;
    }

    public RelativeLayout getLayout(Bundle bundle)
    {
        // Each call inflates a fresh view into mLayout and reruns both hooks. mResourceId must
        // already hold a valid layout id, and with a null root the resource's root layout
        // attributes have no parent to apply to.
        mLayout = (RelativeLayout) mInflater.inflate(mResourceId, null);
        initView();
        initData(bundle);
        return mLayout;
    }

    /**
     * 初始化控件
     * 
     */
    public abstract void initView();

    /**
     * 初始化数据及相关控件
     * 
     * @param bundle
     */
    public abstract void initData(Bundle bundle);

    /**
     * 暂停时的处理
     * 
     */
    public abstract void onPause();
}
