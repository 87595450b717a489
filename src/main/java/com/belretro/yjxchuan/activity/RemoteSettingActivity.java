/*
 * Shows and edits an elder's remote display settings: font size, calendar type, slideshow on or
 * off, and maximum prompt-sound level. On create it checks the network and the elder passed in the
 * intent, queues a get-settings task with MainService and shows a progress bar. The reply comes
 * back through refresh, which fills netSetting and copies it into mSetting. The dialogs and the
 * toggle change only mSetting and the labels. On leaving by the back button or back key, goBack
 * compares mSetting with netSetting and queues an update task only if they differ, so unchanged
 * settings send no request.
 */
package com.belretro.yjxchuan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.ActivityUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.bean.RemoteSetting;
import com.belretro.yjxchuan.service.MainService;

import org.json.JSONObject;

public class RemoteSettingActivity extends BaseActivity {
    private static final String TAG = "RemoteSettingActivity";

    private ImageButton goBackBtn;

    private RelativeLayout fontSizeLayout;
    private TextView fontSizeTextView;
    private RelativeLayout timeShowLayout;
    private TextView timeShowTextView;
    private ImageButton slidesBtn;
    private RelativeLayout slidesLayout;
    private RelativeLayout toastsoundLayout;
    private TextView toastSoundSizeTextView;
    private RelativeLayout changePswLayout;
    private RelativeLayout cloudDiskLayout;
    private ProgressBar progressBar;

    private Elder elder;
    /**
     * netSetting holds the values last loaded from the server and mSetting is the working copy the
     * user edits. goBack relies on equals between the two to decide whether an update must be
     * sent.
     */
    private RemoteSetting netSetting = new RemoteSetting();
    private RemoteSetting mSetting = new RemoteSetting();

    private static final int REQUEST_CODE_BGIMAGE = 1;
    /**
     * Request code for CloudDiskActivity, matched in onActivityResult to pick up the elder it
     * returns.
     */
    private static final int REQUEST_CODE_CLOUD_DISK = 2;
    /**
     * Each constant carries the integer code sent as fontSize in the update bundle and read back
     * from the server reply (1 small, 2 normal, 3 big).
     */
    public enum FontSize {
        SMALL(1),
        NORMAL(2),
        BIG(3);

        private int type;

        private FontSize(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Maps the code to a label string. A code that matches no constant falls back to the
         * normal label.
         */
        public int getStringId() {
            int stringId = R.string.fontsize_normal;
            if (type == SMALL.type) {
                stringId = R.string.fontsize_small;
            } else if (type == NORMAL.type) {
                stringId = R.string.fontsize_normal;
            } else if (type == BIG.type) {
                stringId = R.string.fontsize_big;
            }
            return stringId;
        }

        /**
         * Turns a server code into a constant. For example, 3 gives BIG, and any unknown code such
         * as 0 or 4 gives NORMAL.
         */
        public static FontSize getFontSize(int type) {
            return type == SMALL.type ? SMALL : type == NORMAL.type ? NORMAL : type == BIG.type ? BIG : NORMAL;
        }
        /**
         * Same mapping as getStringId, but to a dimension resource, again defaulting to normal.
         */
        public int getFontSizeResId() {
            int resId = R.dimen.fontsize_normal;
            if (type == SMALL.type) {
                resId = R.dimen.fontsize_small;
            } else if (type == NORMAL.type) {
                resId = R.dimen.fontsize_normal;
            } else if (type == BIG.type) {
                resId = R.dimen.fontsize_big;
            }
            return resId;
        }
    }

    /**
     * Codes for how time is shown (1 lunar, 2 Gregorian), sent and received as showTime.
     */
    public enum Calendar {
        LUNAR(1),
        GREGORIAN(2);

        private int type;

        private Calendar(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getStringId() {
            int stringId = R.string.timetype_gregorian;
            if (type == LUNAR.type) {
                stringId = R.string.timetype_lunar;
            } else if (type == GREGORIAN.type) {
                stringId = R.string.timetype_gregorian;
            }
            return stringId;
        }

        /**
         * Unknown codes map to GREGORIAN, the same default used when showTime is absent from the
         * reply.
         */
        public static Calendar getCalendar(int type) {
            return type == LUNAR.type ? LUNAR : type == GREGORIAN.type ? GREGORIAN : GREGORIAN;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_setting);
        // initView must run first, because initData shows progressBar, which initView looks up.
        initView();
        initData();
    }

    /**
     * Looks up each row and wires its click handler. The slides button and its row both call
     * slidesOnClick, so either one toggles the same setting.
     */
    private void initView() {
        goBackBtn = (ImageButton) findViewById(R.id.ib_back);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        fontSizeLayout = (RelativeLayout) findViewById(R.id.activity_remote_setting_fontsize);
        fontSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontSizeOnClick();
            }
        });
        fontSizeTextView = (TextView) findViewById(R.id.activity_remote_setting_fontsize_textview);

        timeShowLayout = (RelativeLayout) findViewById(R.id.activity_remote_setting_timetypeshow);
        timeShowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeShowOnClick();
            }
        });
        timeShowTextView = (TextView) findViewById(R.id.activity_remote_setting_timetypeshow_textview);

        slidesBtn = (ImageButton) findViewById(R.id.activity_remote_setting_slides_btn);
        slidesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidesOnClick();
            }
        });
        slidesLayout = (RelativeLayout) findViewById(R.id.activity_remote_setting_slides);
        slidesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidesOnClick();
            }
        });

        toastsoundLayout = (RelativeLayout) findViewById(R.id.activity_remote_setting_toastsoundsize);
        toastsoundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toastSoundOnClick();
            }
        });
        toastSoundSizeTextView = (TextView) findViewById(R.id.activity_remote_setting_toastsoundsize_textview);

        changePswLayout = (RelativeLayout) findViewById(R.id.activity_remote_setting_change_psw);
        changePswLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemoteSettingActivity.this, ChangePswActivity.class);
                // Hands the current elder on as a serializable extra.
                intent.putExtra("elder", elder);
                startActivity(intent);
            }
        });

        cloudDiskLayout = (RelativeLayout) findViewById(R.id.activity_remote_setting_viewclouddisk);
        cloudDiskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemoteSettingActivity.this, CloudDiskActivity.class);
                intent.putExtra("elder", elder);
                // Started for a result so onActivityResult can replace elder with the one the
                // cloud-disk screen returns.
                startActivityForResult(intent, REQUEST_CODE_CLOUD_DISK);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.activity_remote_setting_progressBar);
    }

    /**
     * Finishes early when there is no network or the intent's elder has a blank id, so no request
     * is queued in either case.
     */
    private void initData() {
        if (!ActivityUtils.isNetworkConnected(this)) {
            Toast.makeText(this, "请连接网络后再查看远程设置", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        elder = (Elder) this.getIntent().getSerializableExtra("elder");
        if (StringUtils.isTrimedEmpty(elder.getId())) {
            Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("elderId", elder.getId());
        // 请求远程设置，结果由 refresh(13, ...) 返回
        Message task = Message.obtain();
        task.what = MainService.TASK_TYPE_GET_REMOTE_SETTING;
        task.obj = bundle;
        task.arg1 = 5;
        MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
        // showRemoteSetting hides the bar again when the reply arrives, whether the reply
        // succeeded or failed.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Each of the three rows sets the label and mSetting to its own size and then closes the
     * dialog, so a pick takes effect at once with no confirm step.
     */
    private void fontSizeOnClick() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.remote_setting_fontsize_layout);
        dialog.setTitle(R.string.setting_fontsize);
        dialog.setCanceledOnTouchOutside(true);
        View smallFontSizeLayout = dialog.findViewById(R.id.remote_setting_fontsize_small_layout);
        smallFontSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "smallFontSizeLayout_onClick", "");
                fontSizeTextView.setText(R.string.fontsize_small);
                mSetting.setFontSize(FontSize.SMALL);
                dialog.dismiss();
            }
        });
        View normalFontSizeLayout = dialog.findViewById(R.id.remote_setting_fontsize_normal_layout);
        normalFontSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "normalFontSizeLayout_onClick", "");
                fontSizeTextView.setText(R.string.fontsize_normal);
                mSetting.setFontSize(FontSize.NORMAL);
                dialog.dismiss();
            }
        });
        View bigFontSizeLayout = dialog.findViewById(R.id.remote_setting_fontsize_big_layout);
        bigFontSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "bigFontSizeLayout_onClick", "");
                fontSizeTextView.setText(R.string.fontsize_big);
                mSetting.setFontSize(FontSize.BIG);
                dialog.dismiss();
            }
        });
        // Marks the row for the current size. Any value that is not one of the three constants
        // also marks the normal row.
        if (mSetting.getFontSize() == FontSize.NORMAL) {
            normalFontSizeLayout.setSelected(true);
        } else if (mSetting.getFontSize() == FontSize.BIG) {
            bigFontSizeLayout.setSelected(true);
        } else if (mSetting.getFontSize() == FontSize.SMALL){
            smallFontSizeLayout.setSelected(true);
        } else {
            normalFontSizeLayout.setSelected(true);
        }
        dialog.show();
    }

    /**
     * Works like the font-size dialog: each row writes its calendar type into the label and into
     * mSetting, then dismisses the dialog.
     */
    private void timeShowOnClick() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.remote_setting_timeshow_layout);
        dialog.setTitle(R.string.setting_timetypeshow);
        dialog.setCanceledOnTouchOutside(true);
        View timetypeGregorianLayout = dialog.findViewById(R.id.remote_setting_timetype_gregorian_layout);
        timetypeGregorianLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "smallFontSizeLayout_onClick", "");
                timeShowTextView.setText(R.string.timetype_gregorian);
                mSetting.setCalendar(Calendar.GREGORIAN);
                dialog.dismiss();
            }
        });
        View timetypeLunarLayout = dialog.findViewById(R.id.remote_setting_timetype_lunar_layout);
        timetypeLunarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "normalFontSizeLayout_onClick", "");
                timeShowTextView.setText(R.string.timetype_lunar);
                mSetting.setCalendar(Calendar.LUNAR);
                dialog.dismiss();
            }
        });
        // Marks the row for the current calendar. Any value that is neither constant marks the
        // lunar row.
        if(mSetting.getCalendar() == Calendar.LUNAR) {
            timetypeLunarLayout.setSelected(true);
        } else if (mSetting.getCalendar() == Calendar.GREGORIAN) {
            timetypeGregorianLayout.setSelected(true);
        } else {
            timetypeLunarLayout.setSelected(true);
        }
        dialog.show();
    }

    /**
     * Flips the button's selected state and mirrors it into mSetting's open flag, so the visible
     * state and the pending setting always change together.
     */
    private void slidesOnClick() {
        if (slidesBtn.isSelected()) {
            slidesBtn.setSelected(false);
            mSetting.setOpen(false);
        } else {
            slidesBtn.setSelected(true);
            mSetting.setOpen(true);
        }
    }

    private void toastSoundOnClick() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.remote_setting_toastsound_layout);
        dialog.setTitle(R.string.setting_toastsoundsize);
        dialog.setCanceledOnTouchOutside(true);
        final TextView soundSizeText = (TextView)dialog.findViewById(R.id.remote_setting_toastsound_text);
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.remote_setting_toastsound_seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                soundSizeText.setText("" + progress);
                toastSoundSizeTextView.setText("" + progress);
                // Whatever position the bar reports, including 0, becomes the pending maximum
                // sound level. The range comes from the seek bar defined in the layout.
                mSetting.setMaxSoundSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // This runs after the listener is attached, so a change here fires onProgressChanged with
        // fromUser false and rewrites both labels and mSetting. The next line still sets the
        // dialog label for the case where the value equals the bar's current one and no callback
        // fires.
        seekBar.setProgress(mSetting.getMaxSoundSize());
        soundSizeText.setText("" + mSetting.getMaxSoundSize());
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "onKeyDown", "keyCode = " + keyCode + ", repeatCount = " + event.getRepeatCount());
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Queues an update only when the edited copy differs from the loaded one, then finishes in
     * every case. The elder id is stamped onto mSetting just before the bundle is built.
     */
    private void goBack() {
        System.out.println("mSetting = " + mSetting);
        if (mSetting != null && netSetting != null) {
            if (!mSetting.equals(netSetting)) {
                mSetting.setElderId(elder.getId());
                Bundle bundle = new Bundle();
                bundle.putString("id", mSetting.getId());
                bundle.putString("elderId", mSetting.getElderId());
                // Enums are sent as their integer codes and the slide flag as 1 or 0, the same
                // encoding showRemoteSetting reads back.
                bundle.putInt("fontSize", mSetting.getFontSize().getType());
                bundle.putInt("soundMax", mSetting.getMaxSoundSize());
                bundle.putInt("showTime", mSetting.getCalendar().getType());
                bundle.putInt("isOpenSlide", mSetting.isOpen() ? 1 : 0);
                // 提交修改后的远程设置，结果由 refresh(7, ...) 返回
                Message task = Message.obtain();
                task.what = MainService.TASK_TYPE_UPDATE_REMOTE_SETTING;
                task.obj = bundle;
                task.arg1 = 5;
                MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult", "requestCode = " + requestCode);
        switch (requestCode) {
            case REQUEST_CODE_CLOUD_DISK:
                if (data != null) {
                    elder = (Elder)data.getSerializableExtra("elder");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void refresh(int what, JSONObject jsonObject) {
        switch (what) {
            case MainService.TASK_TYPE_UPDATE_REMOTE_SETTING:
                updateRemoteSetting(jsonObject);
                break;
            case MainService.TASK_TYPE_GET_REMOTE_SETTING:
                showRemoteSetting(jsonObject);
                break;
            default:
                break;
        }
    }

    private void updateRemoteSetting(JSONObject jsonObject) {
        // A missing errorCode counts as 0. Success needs no action here, and any non-zero code
        // goes to defaultRefresh.
        int errorCode = jsonObject.optInt("errorCode", 0);
        switch (errorCode) {
            case 0:
                break;
            default:
                defaultRefresh(errorCode, jsonObject);
                break;
        }
    }

    /**
     * On success, fills netSetting from the reply, using defaults for absent keys (normal font,
     * Gregorian, sound 6, slides on), then updates the labels and the slides button.
     */
    private void showRemoteSetting(JSONObject jsonObject) {
        progressBar.setVisibility(View.INVISIBLE);
        int errorCode = jsonObject.optInt("errorCode", 0);
        switch (errorCode) {
            case 0:
                netSetting.setId(jsonObject.optString("id", null));
                netSetting.setFontSize(FontSize.getFontSize(jsonObject.optInt("fontSize", FontSize.NORMAL.getType())));
                netSetting.setCalendar(Calendar.getCalendar(jsonObject.optInt("showTime", Calendar.GREGORIAN.getType())));
                netSetting.setMaxSoundSize(jsonObject.optInt("soundMax", 6));
                // Any isOpenSlide of 0 or below means off. For example, -1 gives false and 2 gives
                // true.
                netSetting.setOpen(jsonObject.optInt("isOpenSlide", 1) <= 0 ? false : true);
                fontSizeTextView.setText(netSetting.getFontSize().getStringId());
                timeShowTextView.setText(netSetting.getCalendar().getStringId());
                toastSoundSizeTextView.setText("" + netSetting.getMaxSoundSize());
                slidesBtn.setSelected(netSetting.isOpen());
                // Copying field by field, rather than sharing one object, keeps the user's later
                // edits from changing netSetting. The two compare equal until the user changes
                // something.
                mSetting.setId(netSetting.getId());
                mSetting.setBgImageName(netSetting.getBgImageName());
                mSetting.setCalendar(netSetting.getCalendar());
                mSetting.setFontSize(netSetting.getFontSize());
                mSetting.setMaxSoundSize(netSetting.getMaxSoundSize());
                mSetting.setOpen(netSetting.isOpen());
                break;
            default:
                defaultRefresh(errorCode, jsonObject);
                break;
        }

    }

}
