/*
 * Runs the launch screen, which first shows a welcome background for two seconds. After that it
 * either opens the common activity or, on the very first launch, switches to a three-page guide
 * with indicator dots. The "splash_show" preference picks the path and is set on that first
 * launch, so the guide appears only once. Delayed messages 1 and 2 drive the switch through
 * handleMessage, and the pager's page listener keeps the dots in step and reveals the login and
 * browse buttons on the last page. A timer and a network request can also send message 1 or supply
 * image URLs for the pager adapter.
 */
package com.lorririx.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.SplashEntity;
import com.lorririx.fragment.controller.SplashController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.SplashActivity;
import com.lorririx.magiceye.UserLoginActivity;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.DensityUtil;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.SharedPreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class SplashFragment extends AbsBaseFragment implements
		View.OnClickListener, View.OnTouchListener {

	private static final String TAG = SplashFragment.class.getSimpleName();
	private SplashController mSplashController;
	/**
	 * Polling timer created by startTimer; it is cancelled in onDestroy or by its own task after
	 * the fourth tick.
	 */
	private Timer timer;
	/**
	 * Set once a non-null network response arrives, which stops the timer from forcing the jump to
	 * the common activity.
	 */
	private boolean isWifiInfo;
	private ViewPager viewPager;
	private boolean isMainPageShow;
	private Context mBaseContext;
	private boolean isResume;
	/**
	 * When true, the network response is ignored and message 1 is sent instead.
	 */
	private boolean isLocalInfo;
	private SplashActivity act;
	private boolean isFirstShow = false;
	private ViewStub mSplashViewStub;
	private DisplayImageOptions mDisplayImageOptions;
	private LinearLayout llPointGroup;
	private RelativeLayout rlBtns;
	private Button btnLogin;
	private Button btnShow;

	private RelativeLayout rlSplashBG;
	private SharedPreferencesUtil sp;
	/**
	 * Drawable ids of the guide pages; their count also fixes the number of pages and dots at
	 * three.
	 */
	private int[] ids;// 欢迎页大图片数据
	/**
	 * Screen size read in onCreate; width is used to stretch the browse button on the last guide
	 * page.
	 */
	private int width,height;
	/**
	 * Image URLs from the splash request; the adapter reads them only when it is built with
	 * isNetInfo true.
	 */
	private List<String> urls;
	/**
	 * Index of the dot that is currently enabled, starting at 0 to match the first dot that
	 * initPoints enables.
	 */
	private int lastPointIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		initScreenWD();
		mBaseContext = getActivity().getApplicationContext();
		sp = new SharedPreferencesUtil(mBaseContext);
	}

	private void initScreenWD() {
		// 获取屏幕宽和高度
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AccountHttpManager.getInstance().checkUserLogin();
	}
	@Override
	public void handleMessage(Message message) {
		// Message 1 leaves the splash for the common activity and closes it. Message 2 replaces
		// the welcome background with the guide pager built from the local drawables.
		if (message.what == 1) {
			act.gotoCommonActivity();
			act.finish();
		} else if (message.what == 2) {
			rlSplashBG.setVisibility(View.GONE);
			llPointGroup.setVisibility(View.VISIBLE);
			// Dots are added before the pager is set up, so the page listener finds a child view
			// for every position.
			initPoints(ids);
			initViewPager(ids,false);
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	

	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();

	}

	// ---------------------View点击事件处理---------------------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Login opens the user login screen tagged as coming from the splash, closes the splash
		// and records an analytics event. Browse goes straight to the common activity.
		case R.id.btn_login:
			Intent intent = new Intent(getActivity(),
					UserLoginActivity.class);
			intent.putExtra("from", "splash_activity");
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			act.finish();
			MobclickAgent.onEvent(getActivity(), "splash_login");
			break;
		case R.id.btn_show:
			act.gotoCommonActivity();
			act.finish();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down and move paint the pressed text color (status 2), and up restores the normal color
		// (status 1). Other actions leave the color as it is.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			showBtnTxtColor(v,2);
			break;
		case MotionEvent.ACTION_MOVE:
			showBtnTxtColor(v,2);
			break;
		case MotionEvent.ACTION_UP:
			showBtnTxtColor(v,1);
			break;
		default:
			break;
		}
		// Returning false lets the button go on handling the event, so onClick still fires after
		// the up.
		return false;
	}

	/**
	 * Status 1 means normal and status 2 means pressed. Any other value, or a view that is neither
	 * button, changes nothing.
	 */
	private void showBtnTxtColor(View v,int status) {
		if (v.getId() == R.id.btn_login) {
			if (status == 1) {
				btnLogin.setTextColor(v.getResources().getColor(R.color.splash_btn_normal));
			} else if (status == 2) {
				btnLogin.setTextColor(v.getResources().getColor(R.color.splash_btn_color));
			} 
		} else if (v.getId() == R.id.btn_show) {
			if (status == 1) {
				btnShow.setTextColor(v.getResources().getColor(R.color.splash_btn_normal));
			} else if (status == 2) {
				btnShow.setTextColor(v.getResources().getColor(R.color.splash_btn_color));
			} 
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		// The layout is inflated on every call, replacing any earlier mContainer.
		mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
				R.layout.splash_layout, null);
		act = (SplashActivity) getActivity();
		viewPager = (ViewPager) mContainer.findViewById(R.id.vp_welcome);
		llPointGroup = (LinearLayout) mContainer
				.findViewById(R.id.llPointGroup);
		rlBtns = (RelativeLayout) mContainer.findViewById(R.id.rl_btns);
		btnLogin = (Button) mContainer.findViewById(R.id.btn_login);
		btnShow = (Button) mContainer.findViewById(R.id.btn_show);
		rlSplashBG=(RelativeLayout) mContainer.findViewById(R.id.rl_splash_bg);
		btnLogin.setOnClickListener(this);
		btnShow.setOnClickListener(this);
		btnLogin.setOnTouchListener(this);
		btnShow.setOnTouchListener(this);
		// Loaded images are cached in memory and on disk, with no placeholder shown while loading.
		mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(
				R.drawable.video_pic_default).cacheInMemory(true)
				.cacheOnDisk(true).showImageOnLoading(null).build();
		//首次启动时显示引导页，否则两秒后直接进入首页
		if(sp.getBoolean("splash_show", false)){
			rlSplashBG.setVisibility(View.VISIBLE);
			llPointGroup.setVisibility(View.GONE);
			rlSplashBG.setBackgroundResource(R.drawable.welcom);
			mHandler.sendEmptyMessageDelayed(1, 2000);
		}else{
			sp.setBoolean("splash_show", true);
			rlSplashBG.setVisibility(View.VISIBLE);
			llPointGroup.setVisibility(View.GONE);
			rlSplashBG.setBackgroundResource(R.drawable.welcom);
			ids = new int[] { R.drawable.welcom_point1,
					R.drawable.welcom_point2, R.drawable.welcom_point3 };
			mHandler.sendEmptyMessageDelayed(2, 2000);
		}
		return mContainer;
	}

	//连续三秒没有获取到网络请求结果，就直接跳转到首页
	private void startTimer() {
		// Only one timer runs at a time; a call while it still exists does nothing.
		if (timer == null) {
			timer = new Timer();
			TimerTask task = new TimerTask() {
				int count = 0;

				@Override
				public void run() {
					// The task ticks every second from the start. The ticks at 0, 1 and 2 s raise
					// count to 3; the tick at 3 s sends message 1 if no network data has arrived
					// and raises count to 4; the tick at 4 s cancels the timer. If data did
					// arrive, the 3 s tick only increments count.
					if (count == 3 && !isWifiInfo) {
						mHandler.sendEmptyMessage(1);
						count++;
					} else if (count > 3) {
						timer.cancel();
						timer = null;
					} else {
						count++;
					}

				}
			};
			timer.schedule(task, 0, 1000);
		}
	}

	private void getData() {
		String url = UrlConst.SPLASH_URL;
		AQuery aqury = new AQuery(getActivity());
		aqury.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// A null response, or isLocalInfo being set, sends message 1. Otherwise isWifiInfo
				// is set before parsing, so the timer will not also jump.
				if (object != null && !isLocalInfo) {
					isWifiInfo = true;
					Gson gson = new Gson();
					Type type = new TypeToken<SplashEntity>() {
					}.getType();
					SplashEntity infos = gson.fromJson(object.toString(),
							type);
					// Only errCode 1000 counts as success, and its data list is copied into a
					// fresh urls list; any other code sends message 1.
					if (infos.errCode == 1000) {
						urls = new ArrayList<String>();
						urls.clear();
						urls.addAll(infos.data);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// An empty list goes to the common activity and closes the splash;
								// a non-empty one leaves the screen unchanged.
								if(urls!=null&&urls.size()>0){
									
								}else{
									if(urls!=null&&urls.size()<=0){
										act.gotoCommonActivity();
										act.finish();
									}
								}
							}
						});
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} else {
					mHandler.sendEmptyMessage(1);
				}
			}

		});
	}
	
	private void initViewPager(int[] ids,boolean isNetInfo) {
		WelcomPagerAdapter adapter = new WelcomPagerAdapter(mBaseContext,
				ids,isNetInfo);
		viewPager.setAdapter(adapter);
		// On each page change, the dot for the new page is enabled and the dot at lastPointIndex
		// is disabled. The index is then updated for the next change.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// 设置当前选中的位置的可用状态
				llPointGroup.getChildAt(position).setEnabled(true);
				// 把上一个设置为不可用
				llPointGroup.getChildAt(lastPointIndex).setEnabled(false);
				lastPointIndex = position;
				// Position 2 is the third and last guide page, where the buttons appear. A
				// logged-in user gets only the browse button, stretched to screen width with 45 dp
				// side margins; others see both buttons. The other pages hide the buttons but keep
				// their layout space.
				if (position == 2) {
					   rlBtns.setVisibility(View.VISIBLE);
					   boolean isLogin = AccountManager.getInstance().isLogin();
					   if(isLogin){
						   RelativeLayout.LayoutParams pm=new RelativeLayout.LayoutParams(width,RelativeLayout.LayoutParams.WRAP_CONTENT);
						   pm.leftMargin=DensityUtil.dip2px(mContext, 45);
						   pm.rightMargin=DensityUtil.dip2px(mContext, 45);
						   btnShow.setLayoutParams(pm);
						   btnLogin.setVisibility(View.GONE);
					   }else{
						   btnLogin.setVisibility(View.VISIBLE);
					   }
					 } else {
					 rlBtns.setVisibility(View.INVISIBLE);
					}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	private void initPoints(int[] ids) {
		// Adds one dot per page, each 8 dp square with raw 34 px right and 40 px bottom margins.
		// Only the first dot starts enabled. Each call appends to the dots already in the group.
		for (int i = 0; i < ids.length; i++) {
			// 使用系统的一个控件
			ImageView img = new ImageView(mBaseContext);
			img.setBackgroundResource(R.drawable.selector_point_bg);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = 34;
			params.bottomMargin = 40;
			params.width = DensityUtil.dip2px(mBaseContext, 8);
			params.height = DensityUtil.dip2px(mBaseContext, 8);
			img.setLayoutParams(params);
			llPointGroup.addView(img);
			if (i == 0) {
				img.setEnabled(true);
			} else {
				img.setEnabled(false);
			}
		}
	}
	
	/**
	 * Pages are ImageViews built on demand, and the page count always comes from ids, even when
	 * images are loaded from urls.
	 */
	class WelcomPagerAdapter extends PagerAdapter {

		private Context context;
		private int[] ids;
		private boolean isNetInfo;

		public WelcomPagerAdapter(Context context,
				int[] ids,boolean isNetInfo) {
			this.context = context;
			this.ids = ids;
			this.isNetInfo=isNetInfo;
		}

		@Override
		public int getCount() {
			return ids.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the ImageView itself, so an identity check is enough to
			// match a page to its key.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// 网络请求时在此处调用图片加载

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			ImageView image = new ImageView(context);
			//网络获取到信息时加载网络图片，否则显示本地图片
			if(isNetInfo){
				ImageLoader.getInstance().displayImage(urls.get(position), image,
						mDisplayImageOptions);
			}else{
				image.setBackgroundResource(ids[position]);
			}
			image.setLayoutParams(params);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view the pager no longer keeps, undoing the addView in
			// instantiateItem.
			container.removeView((View) object);
		}
	}

}
