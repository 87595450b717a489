/*
 * Lets the user pick a background image from the image files in a directory and returns the chosen
 * file name. initData reads the current choice from the "bgImageName" extra and lists the PNG, JPG
 * and JPEG files through filtering. It builds one radio button per file, each showing a scaled
 * bitmap and tagged with its file name, and arranges them in horizontal rows nested inside the
 * outer radio group. The button matching the current choice starts checked; if none matches, the
 * button for default_bgimage.png does. The back button and the back key both run goBack, which
 * returns bgImageName with RESULT_OK.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.BitmapUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.utils.FilePathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 设置背景图片的Activity
 * 
 */
@SuppressWarnings("deprecation")
public class BgImageActivity extends BaseActivity {

    protected static final String TAG = "BgImageActivity";
    private ImageButton goBackBtn; // 返回按钮
    private RadioGroup radioGroup; // 背景图片选择器

    /**
     * This starts as the name passed in by the caller. The row listener replaces it with the tag
     * of the button that gets checked.
     */
    private String bgImageName; // 最终选择的背景图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bgimage);
        initView();
        initData();
    }

    /**
     * 初始化View
     */
    private void initView() {
        goBackBtn = (ImageButton) findViewById(R.id.activity_bgimage_goback);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        bgImageName = getIntent().getStringExtra("bgImageName");
        String bgImagePath = FilePathUtils.getBgImagePathDir();
        // A blank directory path only shows a toast. No buttons are built and bgImageName keeps
        // its incoming value.
        if (StringUtils.isTrimedEmpty(bgImagePath)) {
            Toast.makeText(this, "\u6ca1\u6709\u66f4\u591a\u80cc\u666f\u56fe\u7247\uff0c\u6682\u65f6\u4e0d\u80fd\u66f4\u6362", Toast.LENGTH_LONG).show();
        } else {
            RadioButton checkedRadioButton = null;
            radioGroup = (RadioGroup) findViewById(R.id.activity_bgimage_radiogroup);
            radioGroup.removeAllViews();
            int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = getWindowManager().getDefaultDisplay().getHeight();
            LogUtil.i(TAG, "addBgImageLayout", "width = "+width+", height = "+height);
            // This is the number of buttons per row: screen width divided by one button's width,
            // rounded to the nearest whole number. For example, 1080 px / 300 px = 3.6, plus 0.5
            // gives 4.1, which truncates to 4. A result of 0 skips building entirely.
            int size = (int) (width / getResources().getDimension(R.dimen.bgimage_width) + 0.5);
            LogUtil.i(TAG, "addBgImageLayout","size = "+size);
            if (size > 0) {
                File bgImageFile = new File(bgImagePath);
                File[] files = bgImageFile.listFiles();
                ArrayList<File> fileList = filtering(files);
                if (fileList != null && fileList.size() > 0) {
                    RadioGroup radioGroupChild = null; // 背景图片
                    boolean isNoOneSelected = true;
                    RadioButton defaultRadioButton = null;
                    for (int i = 0; i < fileList.size(); i++) {
                        // A new row starts whenever i is a multiple of size. The previous row is
                        // attached to the outer group only at that point.
                        int index = i % size;
                        if (index == 0) {
                            // 换行
                            if (radioGroupChild != null) {
                                radioGroup.addView(radioGroupChild);
                            }
                            radioGroupChild = new RadioGroup(BgImageActivity.this);
                            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                            radioGroupChild.setLayoutParams(params);
                            radioGroupChild.setOrientation(LinearLayout.HORIZONTAL);
                            
                            // Each row is its own RadioGroup. Its listener looks the checked
                            // button up through the outer group, calls check on the outer group
                            // with the same id, and stores the button's tag as the choice once it
                            // is checked.
                            radioGroupChild.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    RadioButton rb = (RadioButton) radioGroup.findViewById(checkedId);                                   
                                    // A checkedId of -1 means the row was cleared. That case is
                                    // skipped, so rb is only used after this test.
                                    if (checkedId != -1) {
                                        radioGroup.check(checkedId);
                                        Log.d(TAG, "checked = " + rb.isChecked() + ", tag = " + rb.getTag());
                                        if(rb.isChecked()){
                                            bgImageName = (String)rb.getTag();
                                        }
                                    }
                                }
                            });
                        }
                        RadioButton rb = new RadioButton(BgImageActivity.this);
                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams((int)getResources().getDimension(R.dimen.bgimage_width),
                                (int)getResources().getDimension(R.dimen.bgimage_height));
                        params.rightMargin = (int)getResources().getDimension(R.dimen.bgimage_edge_spacing_distance);
                        rb.setLayoutParams(params);
                        rb.setButtonDrawable(R.drawable.selector_radiobutton);
                        rb.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                        // Each image is decoded to fit the button's width and height dimensions
                        // before it becomes the background. The file name goes into the tag so the
                        // row listener can read it back.
                        Bitmap bm = BitmapUtils.getSelfAdaptionBitmap(fileList.get(i).getAbsolutePath(),
                                (int)getResources().getDimension(R.dimen.bgimage_width),(int)getResources().getDimension(R.dimen.bgimage_height));
                        Drawable drawable = new BitmapDrawable(getResources(), bm);
                        rb.setBackgroundDrawable(drawable);
                        rb.setTag(fileList.get(i).getName());
                        radioGroupChild.addView(rb);
                        Log.d(TAG, "fileList.get(" + i + ").getName() = " + fileList.get(i).getName() + ", mSetting.getBgImageName() = " + bgImageName);
                        // A file matching the incoming name is checked and becomes the button to
                        // confirm at the end. The match also turns off the fallback to the default
                        // image.
                        if (fileList.get(i).getName().equals(bgImageName)) {
                            Log.e(TAG, "radioGroup.check(" + rb.getId() + ")");
                            radioGroup.check(rb.getId());
                            checkedRadioButton = rb;
                            isNoOneSelected = false;
                        }
                        if(fileList.get(i).getName().equals("default_bgimage.png")){
                            defaultRadioButton = rb;
                        }
                    }
                    // If no file matched the incoming name but default_bgimage.png is present,
                    // that button is checked instead.
                    if(defaultRadioButton != null && isNoOneSelected){
                        radioGroup.check(defaultRadioButton.getId());
                        checkedRadioButton = defaultRadioButton;
                    }
                    // The loop attaches a row only when the next row begins, so the last row is
                    // added here.
                    radioGroup.addView(radioGroupChild);
                } else {
                    LogUtil.i(TAG, "addBgImageLayout","\u6ca1\u6709\u80cc\u666f\u56fe");
                }
            }
            // The chosen button is checked directly once all rows are attached.
            if (checkedRadioButton != null) {
                checkedRadioButton.setChecked(true);
            }
        }
    }

    /**
     * 过滤文件夹，如果文件夹中含有”.png“等图片类型则将其过滤出来
     * 
     * @param files 文件列表
     * @return 图片文件列表
     */
    private ArrayList<File> filtering(File[] files) {
        // An empty list is returned when listFiles gave null, which happens for a missing or
        // unreadable directory.
        ArrayList<File> imageList = new ArrayList<File>();
        // 目录不存在或无法读取时没有文件
        if (files == null) {
            return imageList;
        }
        // Extensions are compared in lower case, so names like PHOTO.PNG or a.Jpeg also match.
        Locale locale = Locale.getDefault();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file != null
                    && (file.getAbsolutePath().toLowerCase(locale).endsWith(".png")
                            || file.getAbsolutePath().toLowerCase(locale).endsWith(".jpg") || file
                            .getAbsolutePath().toLowerCase(locale).endsWith(".jpeg"))) {
                imageList.add(file);
            }
        }
        return imageList;
    }

    /**
     * 重写返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "onKeyDown","keyCode = " + keyCode + ", repeatCount = "
                + event.getRepeatCount());
        // Only the first back press runs goBack; repeats from holding the key do nothing.
        // Returning true for every key, back or not, stops the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 响应事件
            goBack();
        }

        return true;
    }

    /**
     * 返回操作
     */
    private void goBack() {
        // This is the only place this screen calls finish, so the caller always gets RESULT_OK.
        // The name may be the unchanged incoming value, or null if none was passed.
        Intent intent = new Intent();
        intent.putExtra("bgImageName", bgImageName);
        LogUtil.d(TAG, "initView.onClick","bgImageName = "+bgImageName);
        setResult(RESULT_OK, intent);
        finish();
    }

}
