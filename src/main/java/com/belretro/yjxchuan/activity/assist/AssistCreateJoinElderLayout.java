/*
 * Builds a screen offering two actions, one opening CreateJxqActivity and one opening
 * SearchJxqActivity. Each action can be reached through a button or through a clickable word
 * inside a text block. Every launch uses startActivityForResult with MainActivity's request codes,
 * so results reach the hosting activity's onActivityResult and not this class. The base class's
 * getLayout runs initView before initData, and that order matters here because initData styles
 * tv_content, which initView looks up.
 */
package com.belretro.yjxchuan.activity.assist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.CreateJxqActivity;
import com.belretro.yjxchuan.activity.MainActivity;
import com.belretro.yjxchuan.activity.SearchJxqActivity;

public class AssistCreateJoinElderLayout extends AssistLayout
{

    private Button createJxqBtn;
    private Button joinJxqBtn;
    private ImageView imageView;
    private TextView tv_content;
    private ImageView logoImageView;

    public AssistCreateJoinElderLayout(Activity activity)
    {
        super(activity);
        // The base class inflates this id in getLayout, so it has to be set here in the
        // constructor, before getLayout runs.
        mResourceId =R.layout.create_join_elder_layout;
    }


    @Override
    public void initView()
    {
        tv_content = (TextView)mLayout.findViewById(R.id.tv_content);
        createJxqBtn = (Button)mLayout.findViewById(R.id.create_join_elder_layout_create_btn);
        createJxqBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mActivity,CreateJxqActivity.class);
                mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_CREATE_JXQ);

            }
        });
        joinJxqBtn = (Button)mLayout.findViewById(R.id.create_join_elder_layout_join_btn);
        joinJxqBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mActivity,SearchJxqActivity.class);
                mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SEARCH_JXQ);
            }
        });
        imageView = (ImageView)mLayout.findViewById(R.id.create_join_elder_layout_descri_imageview);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        // Sizes the picture from the screen width: on a 1080 px wide display the height becomes
        // (int)(1080 × 0.85) = 918 px, and the cast drops any fraction. Setting the params back on
        // the view makes it lay out again with the new height.
        params.height = (int)(mActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.85);
        imageView.setLayoutParams(params);
        logoImageView = (ImageView)mLayout.findViewById(R.id.logo);
        logoImageView.setVisibility(View.GONE);
    }

    private void initClickableTextView()
    {
        String content = mActivity.getString(R.string.create_or_join_jxq_content);
        SpannableString sp = new SpannableString(content);
        String key = "创建";
        // The create span covers the first occurrence of the create key and the join span covers
        // the last occurrence of the join key. Both keys must appear in the string resource,
        // because indexOf returns -1 otherwise and setSpan rejects a negative start.
        sp.setSpan(new ClickableSpan(){

            @Override
            public void onClick(View widget)
            {
                Intent intent = new Intent(mActivity,CreateJxqActivity.class);
                mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_CREATE_JXQ);
            }
        },content.indexOf(key),content.indexOf(key)+key.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        key = "加入";
        sp.setSpan(new ClickableSpan(){
            @Override
            public void onClick(View widget)
            {
                Intent intent = new Intent(mActivity,SearchJxqActivity.class);
                mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SEARCH_JXQ);
            }
        },content.lastIndexOf(key),content.lastIndexOf(key)+key.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_content.setText(sp);
        tv_content.setLinkTextColor(mActivity.getResources().getColor(R.color.custom));
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the spans
        // are drawn but never fire.
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod itself turns focus and clicking on for the view, so these three calls
        // must come after it or they would be overwritten.
        tv_content.setFocusable(false);
        tv_content.setClickable(false);
        tv_content.setLongClickable(false);
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void initData(Bundle bundle)
    {
        initClickableTextView();
    }
}
