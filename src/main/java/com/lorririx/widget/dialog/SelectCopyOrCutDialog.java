/*
 * Offers a choice between copy and cut, plus a remember option, and keeps the choice in the
 * "cutorcopy" preference. The constructor checks the box that matches the stored value, and the
 * two choice boxes behave as a pair with exactly one checked. Confirm saves the choice and maybe
 * the remember flag, then calls the registered callback and closes. setDownloadSelectInterface
 * must be called before confirm is clicked, because confirm calls the callback without a check.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lorririx.magiceye.R;
import com.lorririx.utils.SharedPreferencesUtil;

public class SelectCopyOrCutDialog extends Dialog implements View.OnClickListener {

    private CheckBox cut;
    private CheckBox copy;
    private CheckBox remember;
    private Button confirm;
    private ImageView delete;

    private SharedPreferencesUtil sp;
    private boolean isCheckCut =false;
    private boolean isCheckCopy = true;
    private boolean isCheckRember;
    private DownloadSelectInterface select;

    public SelectCopyOrCutDialog(Context context, int theme) {
        super(context, theme);
        sp = new SharedPreferencesUtil(context);
        View currentView = LayoutInflater.from(context).inflate(R.layout.download_select_dialog, null);
        cut= (CheckBox) currentView.findViewById(R.id.checkbox_cut);
        copy = (CheckBox) currentView.findViewById(R.id.checkbox_copy);
        remember = (CheckBox) currentView.findViewById(R.id.checkbox_remember);
        confirm= (Button) currentView.findViewById(R.id.btn_confirm_download);
        delete = (ImageView) currentView.findViewById(R.id.iv_download_cancel);
       // A stored 1, or a missing key, selects copy; any other value, including 2, selects cut.
       int status = sp.getInt("cutorcopy", 1);
        if(status == 1){
            changeCheckCopy();
        }else{
            changeCheckCut();
        }
        setContentView(currentView);
        setClickListener();
    }

    private void setClickListener() {
        cut.setOnClickListener(this);
        copy.setOnClickListener(this);
        remember.setOnClickListener(this);
        confirm.setOnClickListener(this);
        delete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The remember box has no case here, so a click only toggles its own checked state.
        switch (v.getId()){
            case R.id.iv_download_cancel:
                dismiss();
                break;
            // A CheckBox toggles itself before this listener runs, so forcing the clicked box back
            // to checked means clicking the already-checked choice leaves it checked.
            case R.id.checkbox_cut:
                changeCheckCut();
                break;
            case R.id.checkbox_copy:
                changeCheckCopy();
                break;
            case R.id.btn_confirm_download:
                if(copy.isChecked()){
                    sp.setInt("cutorcopy", 1);
                }else if(cut.isChecked()){
                    sp.setInt("cutorcopy", 2);
                }
                // Only true is ever written, so unchecking remember leaves an earlier true value
                // in place.
                if(remember.isChecked()){
                    sp.setBoolean("remember", true);
                }
                select.confirm();
                dismiss();
                break;
        }
    }

    /**
     * Clearing the other box first makes cut and copy act as a radio pair.
     */
    private void changeCheckCopy() {
        cut.setChecked(false);
        copy.setChecked(true);
    }

    private void changeCheckCut() {
        copy.setChecked(false);
        cut.setChecked(true);
    }

    public interface DownloadSelectInterface{
        void confirm();
    }

    public void setDownloadSelectInterface(DownloadSelectInterface select){
        this.select = select;
    }
}
