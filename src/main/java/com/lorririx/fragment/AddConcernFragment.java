/*
 * Searches for users to follow. Typed or submitted keywords are debounced through mHandler as
 * MSG_SEARCH messages that fire 300 ms after the last change, then sent to AddConcernController
 * along with the logged-in user's id. handleMessage treats code 1000 as a JSON object whose data
 * array is parsed into UserDetailInfo entries and handed to AddConcernAdapter to fill the list.
 * The view tree, controller and adapter are built once, on the first onCreateView, and reused
 * afterwards.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.UserDetailInfo;
import com.lorririx.fragment.adapter.AddConcernAdapter;
import com.lorririx.fragment.controller.AddConcernController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.AddConcernActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.StringUtils;
import com.lorririx.widget.CommonTitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加关注 Fragment
 */
public class AddConcernFragment extends AbsBaseFragment implements
        View.OnClickListener {

    private static final String TAG = AddConcernFragment.class.getSimpleName();
    /**
     * keywordType values sent with a search: phone numbers use "1" and anything else uses the
     * nickname type "2".
     */
    private static final String KEY_WORD_NICK_NAME = "2";
    private static final String KEY_WORD_PHONE_NUMBER = "1";

    private static final String EXTRA_MESSAGE_CHAR = "extra_message_char";
    private AddConcernActivity mAddConcernActivity;
    private CommonTitleBar mCommonTitleBar;
    private Context mSubContext;
    private ListView mListView;
    private AddConcernAdapter mConcernAdapter;
    private AddConcernController mConcernController;
    /**
     * Holds the last parsed search result; each successful parse replaces it entirely.
     */
    private ArrayList<UserDetailInfo> mMagicEyeUser = new ArrayList<UserDetailInfo>();
    /**
     * Posted to mHandler, and kept apart from the numeric codes 5, 20, 1000 and 1001 that
     * handleMessage also receives.
     */
    private static final int MSG_SEARCH = 1003;
    private EditText keyword_txt;
    private Button keyworkd_clear;
    private Button search_button;
    private InputMethodManager mInputMethodManager;

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            String text = keyword_txt.getText().toString();
            // The cursor is shown only while the field has focus; onCreateView hides it at the
            // start.
            if (hasFocus) {
                keyword_txt.setCursorVisible(true);
            } else {
                keyword_txt.setCursorVisible(false);
            }
        }

    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            Log.i(TAG, "textWatcher");
            // Debounce: any pending search is dropped and a new one is posted 300 ms later, so
            // typing "abc" quickly leads to a single search for "abc" once typing pauses.
            mHandler.removeMessages(MSG_SEARCH);
            Bundle bundle = new Bundle();
            bundle.putCharSequence(EXTRA_MESSAGE_CHAR, s);
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MSG_SEARCH, bundle), 300);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated begin");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate begin");
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume begin");
        super.onResume();
        MobclickAgent.onPageStart(TAG); // 统计页面
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause begin");
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy begin");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView begin");
        if (container == null) {
            return null;
        }

        if (mContainer == null) {
            Log.i(TAG, "onCreateView mContainer is null");
            mAddConcernActivity = (AddConcernActivity) getActivity();
            mSubContext = mAddConcernActivity.getBaseContext();
            // The controller shares mHandler with the search debounce, and the adapter receives
            // this same controller instance.
            mConcernController = new AddConcernController(mSubContext, mHandler);
            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.add_concern_person_frame, null);
            mCommonTitleBar = (CommonTitleBar) mContainer
                    .findViewById(R.id.common_titlebar);
            String title = getResources().getString(R.string.add_concern);
            keyword_txt = (EditText) mContainer
                    .findViewById(R.id.keyword_text);
            keyworkd_clear = (Button) mContainer
                    .findViewById(R.id.keyworkd_clear);
            keyworkd_clear.setOnClickListener(this);
            search_button = (Button) mContainer
                    .findViewById(R.id.search_button);
            search_button.setOnClickListener(this);
            keyword_txt.setOnFocusChangeListener(onFocusChangeListener);
            keyword_txt.addTextChangedListener(textWatcher);
            keyword_txt.setOnEditorActionListener(onEditorActionListener);
            keyword_txt.setCursorVisible(false);
            mInputMethodManager = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mListView = (ListView) mContainer
                    .findViewById(R.id.concern_person_list_view);
            mConcernAdapter = new AddConcernAdapter(mAddConcernActivity);
            mConcernAdapter.setmConcernController(mConcernController);
            mListView.setAdapter(mConcernAdapter);
            mListView.setFooterDividersEnabled(true);
            mCommonTitleBar.setOnclickListener(this);
            mCommonTitleBar.setTitle(title);
            mContainer.setFocusableInTouchMode(true);
            mContainer.requestFocus();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void handleMessage(Message msg) {
        Log.i(TAG, "handleMessage what = " + msg.what);
        switch (msg.what) {
        case 20:
            Log.i(TAG, "user add concern fail");
            break;
        case 5:
            Log.i(TAG, "user add concern success");
            break;
        // msg.obj is cast to JSONObject and handed on for parsing.
        case 1000:// 成功
            Log.i(TAG, "success obj =/r/n " + msg.obj);
            setConcernPeopleList((JSONObject) msg.obj);
            break;
        case 1001:// 失败
            Log.i(TAG, "fail");
            break;
        case MSG_SEARCH:
            // Text from the watcher arrives untrimmed, while the search button posts trimmed text;
            // empty text, such as the empty text posted when resetStatus clears the field, is
            // skipped.
            String strSearchChar = "";
            Bundle bundle = (Bundle) msg.obj;
            CharSequence sequence = (CharSequence) bundle
                    .get(EXTRA_MESSAGE_CHAR);
            if (sequence != null && sequence.length() > 0) {
                strSearchChar = sequence.toString();
                searchKeyWord(strSearchChar);
            } else {
                Log.i(TAG, "MSG_SEARCH charSequence is empty");
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_layout: {
            mAddConcernActivity.onBackPressed();
            break;
        }
        case R.id.titlebar_add: {

            mAddConcernActivity.gotoAddConcernActivity();
            break;
        }
        case R.id.search_button: {
            onClickSearchBtn();
            break;
        }
        case R.id.keyworkd_clear: {
            resetStatus();
        }
            break;
        default:
            break;
        }
    }

    /**
     * 设置关注人列表
     * 
     * @param jsonObj
     */
    private void setConcernPeopleList(JSONObject jsonObj) {
        Log.i(TAG, "setConcernPeopleList");
        // Reads the data field as a string and parses it as a list of UserDetailInfo. A missing
        // data field throws JSONException, which is logged and leaves both the list and the
        // adapter unchanged.
        try {
            Gson gson = new Gson();
            String str = jsonObj.getString("data");
            mMagicEyeUser = gson.fromJson(str,
                    new TypeToken<ArrayList<UserDetailInfo>>() {
                    }.getType());
            if (null != mConcernAdapter) {
                mConcernAdapter.updateConcernPeopleList(mMagicEyeUser);
            }
        } catch (JSONException e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 恢复默认状态
     */
    private void resetStatus() {
        // Clearing the text fires the watcher, which posts an empty MSG_SEARCH that handleMessage
        // skips.
        keyword_txt.setText("");
        // Focus and the cursor are dropped only if the field had focus.
        if (keyword_txt.isFocused()) {
            keyword_txt.clearFocus();
            keyword_txt.setCursorVisible(false);
        }
    }

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's search action starts a search; returning false lets the
            // framework go on with its default handling of the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onClickSearchBtn();
            }
            return false;
        }

    };

    /**
     * 搜索关键词
     */
    private void onClickSearchBtn() {
        Log.i(TAG, "onClickSearchBtn");
        String keyword = keyword_txt.getText().toString().trim();
        // Input made only of whitespace is empty after trim and only shows a toast.
        if (StringUtils.isEmpty(keyword)) {
            Toast.makeText(mContext, "输入字符为空", Toast.LENGTH_SHORT).show();
        } else {
            if (null != mInputMethodManager && null != keyword_txt) {
                mInputMethodManager.hideSoftInputFromWindow(
                        keyword_txt.getWindowToken(), 0);
            }
            // Uses the same 300 ms debounced message as typing, replacing any search the watcher
            // still has pending.
            mHandler.removeMessages(MSG_SEARCH);
            Bundle bundle = new Bundle();
            CharSequence sequence = keyword_txt.getText().toString().trim();
            bundle.putCharSequence(EXTRA_MESSAGE_CHAR, sequence);
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(MSG_SEARCH, bundle), 300);
        }
    }

    public void searchKeyWord(String keyword) {
        Log.i(TAG, "searchKeyWord: " + keyword);

        MagicEyeUser magicEyeUser = AccountManager.getInstance()
                .getMagicEyeUser();
        // Without a user object only a toast is shown and no search is made.
        if (null == magicEyeUser) {
            Toast.makeText(mContext, "用户还未登录", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> param = new HashMap<String, String>();
            param.put("userId", magicEyeUser.getUid());
            // A keyword that StringUtils.isPhoneNumber accepts gets type "1"; a nickname such as
            // "tom" keeps type "2". The parameters go to the controller together with
            // UrlConst.POST_SEARCH_CONCERN_LIST.
            String keyType = KEY_WORD_NICK_NAME;
            if (StringUtils.isPhoneNumber(keyword)) {
                keyType = KEY_WORD_PHONE_NUMBER;
            }
            param.put("keywordType", keyType);
            param.put("keyword", keyword);
            mConcernController.getSearchResultList(
                    UrlConst.POST_SEARCH_CONCERN_LIST, param);
        }
    }

}
