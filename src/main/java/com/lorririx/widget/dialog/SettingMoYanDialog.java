/*
 * Runs a camera settings dialog with two rows that cycle through fixed values on each click: a
 * continuous-shot count or recording quality row, and a delay row. setShowStatus picks the mode (1
 * or 2) and restores saved state from preferences. It has to run before any click, because onClick
 * and the preference keys depend on the mode. Each row click moves its state on, saves it and
 * reports the new value to the DialogSettingClickListener. That listener must be registered before
 * any click or dismissal, because dismiss also passes it the last delay shown.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorririx.magiceye.R;
import com.lorririx.utils.SharedPreferencesUtil;

public class SettingMoYanDialog extends Dialog implements View.OnClickListener {

    private RelativeLayout continueShoot;
    private RelativeLayout delayShoot;
    private Context context;
    private DialogSettingClickListener click;
    private TextView tvContinueShoot;
    private TextView tvDelayShoot;
    /**
     * Index of the state the next click will show: 0 to 5 for continuous shots, 0 to 2 for the
     * delay; each wraps back to 0.
     */
    private int iCStatus = 0;
    private int iDStatus = 0;
    private View inflate;
    private TextView tvContinueInfo;
    /**
     * Mode from setShowStatus: 1 uses the continuous-shot row and the "pstatus" key, 2 the quality
     * row and "vstatus"; any other value makes the first row do nothing and the delay row save
     * nothing.
     */
    private int stat;
    private SharedPreferencesUtil sp;
    /**
     * Last delay value shown by changeDelayShootUI; dismiss passes it to the listener.
     */
    private int delayTime;

    public SettingMoYanDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        inflate= LayoutInflater.from(context).inflate(R.layout.dialog_moyan_setting, null);
        sp = new SharedPreferencesUtil(context);
        // Must come before initView, because the dialog's findViewById searches the content view
        // and finds nothing until it is set.
        setContentView(inflate);
        initView();
        setClickListener();
    }

    private void setClickListener() {
        continueShoot.setOnClickListener(this);
        delayShoot.setOnClickListener(this);
    }

    private EditText inputPsd;
    private ImageView deleteDialog;
    private Button confirm;
    private TextView title;
    private InputMethodManager imm;

    private void initView() {
        continueShoot= (RelativeLayout) findViewById(R.id.rl_continue_shoot);
        delayShoot= (RelativeLayout) findViewById(R.id.rl_delay_shoot);
        tvContinueShoot= (TextView) findViewById(R.id.tv_continue_shoot);
        tvContinueInfo = (TextView) findViewById(R.id.tv_continue_info);
        tvDelayShoot= (TextView) findViewById(R.id.tv_delay_shoot);

    }

    public void setClickConfirmListener(DialogSettingClickListener clickListener){
        this.click =clickListener;
    }

    public interface DialogSettingClickListener{
        void clickContinueSetting(int conTime, int quality);
        void clickDelaySetting(int shootTime, int stat);

        void beginDelayTakingPic(int delayTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_continue_shoot:
                if(stat == 1){
                    // Each call fills one argument and leaves the other 0: the count here, the
                    // quality in recording mode.
                    int conTime = changeContinueShootUI();
                    click.clickContinueSetting(conTime, 0);
                }else if(stat == 2){
                    int quality = changePicQualityUI();
                    click.clickContinueSetting(0, quality);
                }
                break;
            case R.id.rl_delay_shoot:
                // This local hides the field, but changeDelayShootUI also stores the value in the
                // field for dismiss.
                int delayTime = changeDelayShootUI();
                click.clickDelaySetting(delayTime, stat);
               break;
        }
    }

    /**
     * Picks a label from the stored "videoquality" string by substring, testing "3", then "2",
     * then "1". It then reads the label back: 高 gives 3, 中 2, 低 1, and any other text 0. The
     * preference is only read here, so the result depends on it and on the resource texts, not on
     * the number of clicks.
     */
    private int changePicQualityUI() {
        String txt = sp.getString("videoquality", "3");
        if(txt.contains("3")){
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_record1));
        }else if(txt.contains("2")){
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_record3));
        }else if(txt.contains("1")){
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_record2));
        }
        String t = tvContinueShoot.getText().toString();
        int quality = 0 ;
        if(t.equals("高")){
            quality = 3;
        }else if(t.equals("中")){
            quality = 2;
        }else if(t.equals("低")){
            quality = 1;
        }
        return quality;
    }

    /**
     * Shows the state held in iDStatus, saves that index under the mode's key, then moves to the
     * next state: 0 → delay 0, 1 → 3, 2 → 10, then back to 0. Example: if index 1 is restored at
     * open, the dialog shows 3 and iDStatus becomes 2; one click saves 2, shows 10 and returns 10.
     */
    private int changeDelayShootUI() {
        delayTime = 0;
        if(iDStatus == 0){//当前状态   下一个状态
            if(stat == 1){
                sp.setInt("pstatus",iDStatus);//保存状态
            }else if(stat == 2){
                sp.setInt("vstatus", iDStatus);
            }
            iDStatus = 1;
            delayTime = 0;
            tvDelayShoot.setText(context.getResources().getString(R.string.moyan_setting_delay0));
            tvDelayShoot.setTextColor(context.getResources().getColor(R.color.moyan_setting_txt));
        }else if(iDStatus == 1){
            if(stat == 1){
                sp.setInt("pstatus",iDStatus);//保存状态
            }else if(stat == 2){
                sp.setInt("vstatus", iDStatus);
            }
            iDStatus = 2;
            delayTime = 3;
            tvDelayShoot.setText(context.getResources().getString(R.string.moyan_setting_delay3));
            tvDelayShoot.setTextColor(context.getResources().getColor(R.color.moyan_setting_color));
        }else if(iDStatus == 2){
            if(stat == 1){
                sp.setInt("pstatus",iDStatus);//保存状态
            }else if(stat == 2){
                sp.setInt("vstatus", iDStatus);
            }
            iDStatus = 0;
            delayTime = 10;
            tvDelayShoot.setText(context.getResources().getString(R.string.moyan_setting_delay10));
            tvDelayShoot.setTextColor(context.getResources().getColor(R.color.moyan_setting_color));
        }
        return delayTime;
    }

    /**
     * Uses the same show, save, then advance cycle under "icstatus" over six states: 0, 5, 10, 30,
     * 60, 120, then back to 0. The returned count matches the label just shown.
     */
    private int changeContinueShootUI() {
        int conTime =0;
        if(iCStatus == 0){
            sp.setInt("icstatus",iCStatus);
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_continuetake0));
            iCStatus = 1;
            conTime= 0;
             tvContinueShoot.setTextColor(context.getResources().getColor(R.color.moyan_setting_txt));
        }else if(iCStatus == 1){
            sp.setInt("icstatus", iCStatus);
            iCStatus = 2;
            conTime= 5;
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_continuetake5));
            tvContinueShoot.setTextColor(context.getResources().getColor(R.color.moyan_setting_color));
        }else if(iCStatus == 2){
            sp.setInt("icstatus", iCStatus);
            iCStatus = 3;
            conTime= 10;
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_continuetake10));
            tvContinueShoot.setTextColor(context.getResources().getColor(R.color.moyan_setting_color));
        }else if(iCStatus == 3){
            sp.setInt("icstatus", iCStatus);
            iCStatus = 4;
            conTime= 30;
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_continuetake30));
            tvContinueShoot.setTextColor(context.getResources().getColor(R.color.moyan_setting_color));
        }else if(iCStatus == 4){
            sp.setInt("icstatus", iCStatus);
            iCStatus = 5;
            conTime= 60;
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_continuetake60));
        }else if(iCStatus == 5){
            sp.setInt("icstatus",iCStatus);
            iCStatus = 0;
            conTime= 120;
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_continuetake120));
            tvContinueShoot.setTextColor(context.getResources().getColor(R.color.moyan_setting_color));
        }
        return conTime;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        click.beginDelayTakingPic(delayTime);
    }

    public void setShowStatus(int statusPhoto) {
        stat = statusPhoto;
        if(stat == 1){
            tvContinueInfo.setText(context.getResources().getString(R.string.moyan_setting_continuetake));
        }else if(stat == 2){
            tvContinueInfo.setText(context.getResources().getString(R.string.moyan_setting_record));
            tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_record3));
            tvContinueShoot.setTextColor(context.getResources().getColor(R.color.moyan_setting_color));
        }
        initDialogView(statusPhoto);
    }
    /**
     * Restoring works because the change methods first show the state held in iCStatus or iDStatus
     * and then advance, so a saved index n shows state n and the next click shows n+1. In
     * recording mode the label mapping is 3 → record3, 2 → record2, 1 → record1.
     */
    private void initDialogView(int status) {
        if(status == 1){
            iCStatus = sp.getInt("icstatus", 0);
            changeContinueShootUI();
        }else if(status == 2){
            String txt = sp.getString("videoquality", "3");
            if(txt.contains("3")){
                tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_record3));
            }else if(txt.contains("2")){
                tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_record2));
            }else if(txt.contains("1")){
                tvContinueShoot.setText(context.getResources().getString(R.string.moyan_setting_record1));
            }
        }
        if(status == 1){
            iDStatus = sp.getInt("pstatus", 0);
        }else if(status == 2){
            iDStatus = sp.getInt("vstatus", 0);
        }
        changeDelayShootUI();
    }
}
