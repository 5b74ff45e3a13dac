/*
 * Shows a user's profile page: a header with name, portrait and concern and appreciate totals,
 * above a list of that user's content fed through UserDetailAdapter. onCreateView builds the
 * controller, adapter and views once, reads the login and viewed user ids, and decides whether the
 * page is the viewer's own. onResume then asks UserDetailController for the profile. Replies
 * arrive in handleMessage, which fills the header and adapter or adjusts counts and the concern
 * button in place. Clicks on the title bar, the concern button and the two delete dialogs send
 * further controller requests built from userId, concernId or contentId.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.UserDetailInfo;
import com.lorririx.fragment.adapter.UserDetailAdapter;
import com.lorririx.fragment.controller.UserDetailController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.UserDetailActivity;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.widget.CircularImageView;
import com.lorririx.widget.CommonTitleBar;
import com.lorririx.widget.dialog.DeleteConcernDialog;
import com.lorririx.widget.dialog.DeleteDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own title bar and concern button and for the dialogs it
 * creates, all sorted by view id in onClick.
 */
public class UserDetailFragment extends AbsBaseFragment implements View.OnClickListener{

	private static final String TAG = UserDetailFragment.class.getSimpleName();
	private static final String USER_DETAIL_THREAD_POOL = "userDetailThreadPool";
	private UserDetailActivity mUserDetailActivity;
    private Context mSubContext;
	/**
	 * Static, so the 500 ms debounce in isFastClick is shared by every instance of this fragment
	 * rather than kept per page.
	 */
	private static long mLastClickTime;
	
	private CommonTitleBar mCommonTitleBar;
	private TextView mNickname;
	private ImageView mConcern;
	private CircularImageView mHeadPortrait;
	private RelativeLayout mMyNicknameLayout;
	private TextView mMynickname;
	private TextView mUserDetailTotalConcern;
	private TextView mUserDetailTotalAppreciate;
	private ListView mListView;
	/**
	 * Profile parsed from the last successful load. It is null until then; the concern and
	 * appreciate handlers change its counts and concern flag in place.
	 */
	private UserDetailInfo mMagicEyeUser;
	
	private UserDetailAdapter mUserDetailAdapter;
	private UserDetailController mUserDetailController;
	
	/**
	 * Set to -1 when the logged-in account has an empty uid. When no user is logged in,
	 * onCreateView leaves it unchanged, so it keeps any value from setLoginUserId or the default
	 * 0.
	 */
	private long mLoginUserId;
	
	/**
	 * Set to -1 when the launching intent carries no userId extra.
	 */
	private long mUserId;
	/**
	 * True only when a login id other than -1 equals the viewed user id.
	 */
	private boolean mIsMyHomePage = false;

    private DeleteConcernDialog mDeleteConcernDialog;
    
    /**
     * Remembered by showDeleteUGCDialog so that deleteSelectedUGC can send it once the dialog's OK
     * button is clicked.
     */
    private String mDeleteContentId;
	private DeleteDialog mDeleteUGCDialog;
	
	/**
	 * onCreateView's setup block always overwrites this value from the intent, so a value set
	 * earlier survives only if that block has already run.
	 */
	public void setUserId(long userId){
		mUserId = userId;
	}

	public void setLoginUserId(long loginUserId){
		mLoginUserId = loginUserId;
	}

	@Override
	public void handleMessage(Message message) {
		Log.i(TAG, "handleMessage what = " + message.what);
		// Only the profile load, concern add and remove, appreciate and content delete cases
		// change the UI; the failure codes only log.
		switch (message.what) {
		case 1000:
			Log.i(TAG, "success obj =/r/n " + message.obj);
			// The payload must be a JSONObject holding a "data" field; any other type fails this
			// cast.
			setUserInfo((JSONObject) message.obj);
			break;
		case 1001:
			Log.i(TAG, "get data fail");
			break;
		case 5:
			addConcerSuccess();
			break;
        case 14:
            addAppreciateSuccess();
            break;
		case 6:
			deleteConcerSuccess();
			break;
		case 21:
			Log.i(TAG, "delete concern fail");
			break;
		case 18:
			if (mDeleteUGCDialog != null) {
				mDeleteUGCDialog.dismiss();
			}
			Toast.makeText(mSubContext, "删除成功", Toast.LENGTH_SHORT).show();
			// 删除成功后，重新获取新数据
			loadData();
			break;
		case 8:
		    Log.i(TAG, "Collect Success");
        	break;
 		case 9:
 		    Log.i(TAG, "Collect Fail");
        	break;
 		case 15:
 			Log.i(TAG, "add appreciate fail");
        	break;
		default:
			break;
		}
	}
	
	/**
	 * Relies on a profile already being loaded. It bumps the stored appreciate total by one and
	 * redraws it, for example from 7 to 8.
	 */
	private void addAppreciateSuccess() {

        String appreciateCountFormat = getResources().getString(
                R.string.total_appreciate);
       
        int oriCount = mMagicEyeUser.getTotalAppreciateCount();

        mMagicEyeUser.setTotalAppreciateCountunt(oriCount +1);

        String finalAppreciateCount = String.format(appreciateCountFormat,
                mMagicEyeUser.getTotalAppreciateCount());
        mUserDetailTotalAppreciate.setText(finalAppreciateCount);
        
    }
	
	private void setUserInfo(JSONObject obj) {
		Log.i(TAG, "setUserInfo");
		try {
			Gson gson = new Gson();
			String userInfo = obj.getString("data");
			// The viewer's relation to this user and both totals come from this parsed object, and
			// every later click and count change reads it.
			mMagicEyeUser = gson.fromJson(userInfo, UserDetailInfo.class);
			if (mMagicEyeUser != null) {
				if (mIsMyHomePage) {
					mNickname.setVisibility(View.GONE);
					mMyNicknameLayout.setVisibility(View.VISIBLE);
					mConcern.setVisibility(View.GONE);
					mMynickname.setText(mMagicEyeUser.getUserName());
					// On the viewer's own page, the profile's user id is replaced with the login
					// id before the adapter receives it.
					mMagicEyeUser.setUserId(String.valueOf(mLoginUserId));
				} else {
					mNickname.setVisibility(View.VISIBLE);
					mMyNicknameLayout.setVisibility(View.GONE);
					mConcern.setVisibility(View.VISIBLE);
					mNickname.setText(mMagicEyeUser.getUserName());
				}
				DisplayImageOptions imageOption = ImageLoaderUtil
						.getDefaultImageBuilder(
								R.drawable.navigation_login_off_ico_press)
						.showImageOnLoading(
								R.drawable.navigation_login_off_ico_press)
						.build();
				String thumbnailUrl = mMagicEyeUser.getPortraitImage();
				ImageLoaderUtil.displayImage(mHeadPortrait, thumbnailUrl,
						imageOption);
				if (!mIsMyHomePage) {
					// A value of 1 means already concerned, so the button shows the unconcern
					// image. Any other value shows the concern image.
					if (mMagicEyeUser.isConcerned() == 1) {
						mConcern.setImageResource(R.drawable.user_detail_unconcern);
					} else {
						mConcern.setImageResource(R.drawable.user_detail_concern);
					}
				}
				String concernCountFormat = getResources().getString(
						R.string.total_concern);
				String finalConcernCount = String
						.format(concernCountFormat,
								mMagicEyeUser.getTotalConcernPeopleCount());
				mUserDetailTotalConcern.setText(finalConcernCount);

				String appreciateCountFormat = getResources().getString(
						R.string.total_appreciate);
				String finalAppreciateCount = String.format(
						appreciateCountFormat,
						mMagicEyeUser.getTotalAppreciateCount());
				mUserDetailTotalAppreciate.setText(finalAppreciateCount);

				// Besides the list data, the adapter is handed this fragment and the own-page
				// flag.
				if (mUserDetailAdapter != null) {
					mUserDetailAdapter.setMagicEyeUser(mMagicEyeUser);
					mUserDetailAdapter.updateUGCList();
					mUserDetailAdapter
							.setUserDetailFragment(UserDetailFragment.this);
					mUserDetailAdapter.setIsMyHomePage(mIsMyHomePage);
				}
			} else {
				Log.i(TAG, "setUserInfo is null");
			}
		} catch (JSONException e) {
			Log.i(TAG, e.getMessage(), e);
			e.printStackTrace();
		}
	}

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
        MobclickAgent.onPageStart(TAG);
        // Each resume re-fetches the profile, so counts changed on other screens show up when
        // returning here.
        loadData();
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
        
        // Dismissing both dialogs here keeps neither one showing after the fragment is gone.
        if(null != mDeleteConcernDialog){
        	mDeleteConcernDialog.dismiss();
			mDeleteConcernDialog = null;
        }
        
        if(null != mDeleteUGCDialog){
        	mDeleteUGCDialog.dismiss();
        	mDeleteUGCDialog = null;
        }
        
        super.onDestroy();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView begin");
	    // With no parent container, no view is built and the fragment stays headless.
	    if (container == null) {
       		return null;
       	}
       	// The inflated layout is cached in mContainer, so the controller, adapter and ids are set
       	// up only on the first call; later calls reuse them.
       	if (mContainer == null) {
       		Log.i(TAG, "onCreateView mContainer is null");
       		mUserDetailActivity = (UserDetailActivity)getActivity();
       		mSubContext = mUserDetailActivity.getBaseContext();
            mUserDetailController = new UserDetailController(mSubContext,mHandler);
       		mUserDetailAdapter = new UserDetailAdapter(mUserDetailActivity);
       		mUserDetailAdapter.setUserDetailController(mUserDetailController);
       		mContainer = (ViewGroup) getActivity().getLayoutInflater()
                       .inflate(R.layout.user_detail_frame, null);
       		mCommonTitleBar = (CommonTitleBar)mContainer.findViewById(R.id.common_titlebar);
       		MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
       		if(user == null){
                Log.i(TAG,"用户未登录");
                userNotLogin();
       		}else{
       			if (StringUtils.isEmpty(user.getUid())) {
       				mLoginUserId = -1l;
       			} else {
       				// A uid that is not numeric makes parseLong throw NumberFormatException, which
       				// is not caught here.
       				mLoginUserId = Long.parseLong((user.getUid()));
       			}
       		}
       		String uid = getActivity().getIntent().getStringExtra("userId");
       		if(!StringUtils.isEmpty(uid)){
       			mUserId = Long.parseLong(uid);
       		}else{
       			mUserId = -1l;
       		}
       		Log.i(TAG,"mLoginUserId = " + mLoginUserId + ",mUserId = " + mUserId);
       		// For example, a login id of 42 viewing user 42 gives the own page, while login id 42
       		// viewing user 7, or login id -1 viewing anyone, does not.
       		if(mLoginUserId == -1){
       			mIsMyHomePage = false;
                getResources().getString(R.string.person_home_page);
       		}else if(mLoginUserId == mUserId){
       			mIsMyHomePage = true;
       		}else{
       			mIsMyHomePage = false;
       		}
       		String title;
       		if(mIsMyHomePage){
       			title = getResources().getString(R.string.my_home_page);
       		}else{
       			title = getResources().getString(R.string.person_home_page);
       		}
       		// The title bar reports its back layout click to onClick, which forwards it to the
       		// activity's back handling.
       		mCommonTitleBar.setOnclickListener(UserDetailFragment.this);
       		mCommonTitleBar.setTitle(title);
       		mNickname = (TextView)mContainer.findViewById(R.id.nickname);
       		mHeadPortrait = (CircularImageView)mContainer.findViewById(R.id.head_portrait);
       		mConcern = (ImageView)mContainer.findViewById(R.id.concern);
       		mMyNicknameLayout = (RelativeLayout)mContainer.findViewById(R.id.my_nickname_layout);
       		mMynickname = (TextView)mContainer.findViewById(R.id.my_nickname);
       		mUserDetailTotalConcern = (TextView)mContainer.findViewById(R.id.user_detail_total_concern);
       		mUserDetailTotalAppreciate = (TextView)mContainer.findViewById(R.id.user_detail_total_appreciate);
       		mListView = (ListView)mContainer.findViewById(R.id.personal_ugc_list);
       		mListView.setAdapter(mUserDetailAdapter);
       		mConcern.setOnClickListener(UserDetailFragment.this);
       		// Lets the root layout take focus in touch mode, so it holds focus as soon as it is
       		// shown.
       		mContainer.setFocusableInTouchMode(true);
       		mContainer.requestFocus();
       	}
       	return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.titlebar_back_layout:
			mUserDetailActivity.onBackPressed();
			break;
		case R.id.concern:
		    // A second tap within 500 ms of the last accepted tap is dropped, so a double tap
		    // cannot send two concern requests.
		    if(!isFastClick()){
		        Map<String, String> params = new HashMap<String, String>();
	            params.put("userId", String.valueOf(mLoginUserId));
	            params.put("concernId", String.valueOf(mUserId));
	            // Clicks before the first profile load has set mMagicEyeUser are ignored.
	            if (mMagicEyeUser == null) {
	                break;
	            }
	            // The concern flag is read while holding the profile's lock. A current concern
	            // opens the confirm dialog; otherwise an add request goes out at once.
	            synchronized (mMagicEyeUser) {
	                if(mMagicEyeUser.isConcerned() == 1){	
	                	showDeleteDialog();
                    }else{
                        mUserDetailController.addConcern(UrlConst.POST_ADD_CONCERN, params);
                    }
                }
		    }
			break;
		// OK button in the concern dialog: sends the remove request. The dialog is closed in
		// deleteConcerSuccess only when the server confirms.
		case R.id.btn_ok:
		    HashMap<String, Object> params1 = new HashMap<String, Object>();
			params1.put("userId", String.valueOf(mLoginUserId));
			params1.put("concernId", String.valueOf(mUserId));
			mUserDetailController.deleteConcern(UrlConst.POST_DELETE_CONCERN, params1);
			break;
		// Both cancel buttons close whichever dialogs are open and drop them, so the next request
		// builds a fresh one.
		case R.id.dialog_delete:
		case R.id.btn_dialog_cancel:
			if(null != mDeleteConcernDialog){
	        	mDeleteConcernDialog.dismiss();
				mDeleteConcernDialog = null;
	        }
			if(null != mDeleteUGCDialog){
				mDeleteUGCDialog.dismiss();
				mDeleteUGCDialog  = null;
			}
			break;
		case R.id.btn_dialog_ok:
			deleteSelectedUGC();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs after the server confirms an add. It swaps the button to unconcern, raises the total by
	 * one (for example 12 to 13), and sets the flag to 1 so the next tap offers removal.
	 */
	private void addConcerSuccess() {
	    Log.i(TAG, "addConcerSuccess");
		mConcern.setImageResource(R.drawable.user_detail_unconcern);
		int concernCount = mMagicEyeUser.getTotalConcernPeopleCount();
		concernCount +=1;
		mMagicEyeUser.setTotalConcernPeopleCount(concernCount);
        String concernCountFormat = getResources().getString(
                R.string.total_concern);
        String finalConcernCount = String.format(concernCountFormat,
                mMagicEyeUser.getTotalConcernPeopleCount());
        mUserDetailTotalConcern.setText(finalConcernCount);
		mMagicEyeUser.setConcerned(1);
        // Re-enables the concern button in case it was disabled while the request was in flight.
        mConcern.setEnabled(true);

		String concernSuccess = getResources().getString(R.string.concern_success);
		Toast.makeText(mSubContext, concernSuccess, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The reverse of addConcerSuccess: closes the confirm dialog, lowers the total by one (13 to
	 * 12), and clears the flag to 0 so the next tap adds again.
	 */
	private void deleteConcerSuccess() {
		Log.i(TAG, "deleteConcerSuccess");
		if( null != mDeleteConcernDialog){
			mDeleteConcernDialog.dismiss();
		}
		mConcern.setImageResource(R.drawable.user_detail_concern);
		int concernCount = mMagicEyeUser.getTotalConcernPeopleCount();
		concernCount -=1;
		mMagicEyeUser.setTotalConcernPeopleCount(concernCount);
        String concernCountFormat = getResources().getString(
                R.string.total_concern);
        String finalConcernCount = String.format(concernCountFormat,
                mMagicEyeUser.getTotalConcernPeopleCount());
        mUserDetailTotalConcern.setText(finalConcernCount);
		mMagicEyeUser.setConcerned(0);
	}

    private void showDeleteDialog(){
        Log.i(TAG, "showDeleteDialog");
    	// The concern dialog is built once and reused until a cancel click or onDestroy clears it.
    	if(null == mDeleteConcernDialog){
    		mDeleteConcernDialog = new DeleteConcernDialog(mUserDetailActivity,
					mUserDetailController,UserDetailFragment.this);
		}
		mDeleteConcernDialog.show();
    }
    
	public void showDeleteUGCDialog(String contentId) {
		Log.i(TAG,"showDeleteUGCDialog contentId = " + contentId);
		this.mDeleteContentId = contentId;
		
		// A new delete dialog is built on every call, replacing the reference to any earlier one.
		mDeleteUGCDialog = new DeleteDialog(mUserDetailActivity, UserDetailFragment.this);
		mDeleteUGCDialog.show();
	}
    
	/**
	 * The contentId is whatever showDeleteUGCDialog stored last. A success reply dismisses the
	 * dialog and reloads the page.
	 */
	private void deleteSelectedUGC() {
		Log.i(TAG, "deleteSelectedUGC");
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", String.valueOf(mLoginUserId));
		params.put("contentId", mDeleteContentId);
		Log.i(TAG,"deleteSelectedUGC url = "
				+ UrlConst.POST_USER_DETAIL_DELETE_UGC + ",params="
				+ params.toString());
		mUserDetailController.deleteUGC(
				UrlConst.POST_USER_DETAIL_DELETE_UGC, params);
	}
	
	/**
	 * Returns true when the last accepted click was under 500 ms ago, and does not move the
	 * reference time in that case. For example, with a last time of 1000, a call at 1300 gives 300
	 * and returns true, while a call at 1600 gives 600, stores 1600 and returns false. A
	 * difference of 0 or less also counts as a new click.
	 */
	public static boolean isFastClick() {  
        long time = System.currentTimeMillis();   
        long timeD = time - mLastClickTime;   
        if ( 0 < timeD && timeD < 500) {   
            return true;
        }   
        mLastClickTime = time;   
        return false;   
    }  
	
	private void userNotLogin(){
        Toast.makeText(mContext, "用户未登录", Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Asks for the viewed user's profile on behalf of the logged-in user. Either id may be -1, and
	 * the reply comes back through handleMessage.
	 */
	private void loadData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", String.valueOf(mUserId));
		params.put("loginUserId", String.valueOf(mLoginUserId));
		mUserDetailController.getUserInfo(UrlConst.POST_PERSONAL_HOME_PAGE_INFO, params);
	}
}
