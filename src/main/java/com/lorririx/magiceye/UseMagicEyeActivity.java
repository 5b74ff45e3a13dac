/*
 * Runs a live camera screen for a device reached by IP: it plays the device's RTSP feed in a
 * MediaPlayerView, takes single or burst photos and records video with an optional countdown, and
 * shows the device's battery and SD storage. onCreate configures the GMPlayer, binds views, builds
 * the player view, registers the gyroscope and starts a one-minute system-info poll. A shutter tap
 * goes through beginDelayTime to a worker thread that calls TakePicOrVideo, which sends device
 * commands through GetAndSetMoyanUtils with the stored password. The mode flags are shared between
 * the UI thread and these worker threads. Timer threads reach the UI only through handler
 * messages.
 */
package com.lorririx.magiceye;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.gmplayer.GMPlayer;
import com.elvefen.gmplayer.Log;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lorririx.entity.HttpResponse;
import com.lorririx.entity.Records;
import com.lorririx.entity.SystemInfo;
import com.lorririx.entity.ThumbnailLists;
import com.lorririx.https.HttpUtils;
import com.lorririx.player.rtsp.MediaPlayerView;
import com.lorririx.utils.CommonUtils;
import com.lorririx.utils.GetAndSetMoyanUtils;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.TimeFormat;
import com.lorririx.utils.WifiUtils;
import com.lorririx.widget.SelfDefineProgressBar;
import com.lorririx.widget.dialog.SettingMoYanDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as the media controller, the MediaPlayer and GMPlayer listener, and the touch target for
 * panning and pinch zoom of the preview.
 */
public class UseMagicEyeActivity extends BaseFragmentActivity implements
		View.OnClickListener, MediaController.MediaPlayerControl,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		GMPlayer.Listener, View.OnTouchListener, MediaPlayerView.OnStartRTSPListener {

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private Button previewBack;
	private TextView titleInfo;
	private ImageView settingMoyan;
	private RelativeLayout rlTips;
	private TextView tvTipInfos;
	private ProgressBar availSpacePsd;
	private TextView tvSpaceLevel;
	private TextView tvBatteryLevel;
	private ProgressBar batteryInfoPsd;
	private ImageView goAlbum;
	private ImageView switchVedio;
	private ImageView beginShooting;
	private SelfDefineProgressBar myDelayImg;
	
	private ImageView normalRtspView;
	private ImageView sphereRtspView;
	private RelativeLayout rl;
	private MediaPlayerView mView;

	/**
	 * Shown only while the mode-switch animation runs, and hidden again when it ends.
	 */
	private ImageView switchV;// 切换拍照为录像的控件
	/**
	 * True means photo mode. It flips only at the end of the switch animation and decides whether
	 * the shutter sends snapshot or recording commands.
	 */
	private boolean isTakePic = true;
	/**
	 * True means the next shutter tap in video mode starts recording. It is cleared after a start
	 * is sent and set again by the stop thread.
	 */
	private boolean isStartVideo = true;
	/**
	 * Set in TakePicOrVideo when a burst is configured, so the next photo-mode tap sends a
	 * snapshot stop instead of shooting.
	 */
	private boolean isContinueTakePic;// 连拍是否进行中

	private Timer btyTimer;// 获取墨眼的系统信息（剩余容量、剩余电量）
	/**
	 * Seconds since the epoch, taken in onCreate; onDestroy subtracts it to report how long the
	 * page was open.
	 */
	private long initTime;
	private long endTime;

	private GetAndSetMoyanUtils util;
	/**
	 * Read from the "wifi_name" preference; it selects the stored password and is shown as the
	 * title.
	 */
	private String ssid;
	/**
	 * Per-SSID password from "moyanpsd" + ssid, passed with every device request.
	 */
	private String psd;

	private SharedPreferencesUtil sp;
	private String ip;
	private String TAG = UseMagicEyeActivity.class.getSimpleName();
	private MediaPlayer mediaPlayer;
	private WifiUtils instance;

	private SensorManager sensorManager;
	private Sensor gyroSensor;
	/**
	 * Forwards gyroscope rates about x and y as pan deltas, only in landscape. With scale -1, x is
	 * negated and y kept: values (0.2, 0.5) give setDelta(-0.2, 0.5). mView must already exist
	 * when the listener is registered.
	 */
	private SensorEventListener sensoreventlistener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] valuse = event.values;
			float deltaX = valuse[0];
			float deltaY = valuse[1];
			float scale = -1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            	mView.setDelta(scale*deltaX, -1*scale*deltaY);
            }
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};

	/**
	 * Drives the recording clock: task adds one to times every second until stopVideoTimer cancels
	 * it.
	 */
	private Timer videoTimer;
	private int times = 0;
	private TimerTask task;

	/**
	 * Created on the UI thread, so workers and timers use it to touch views. what 1 restores the
	 * shutter, 5 hides the spinner, 6 shows the elapsed recording time and 7 hides it. The arg1
	 * checks come before what 5, 6 and 7. Messages sent here have arg1 0, so they reach their what
	 * branch.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				changeDelayUI(false);
			} else if (msg.arg1 == 4) {

			} else if (msg.arg1 == 2) {
				Dialog errordlg = new AlertDialog.Builder(
						UseMagicEyeActivity.this).setTitle("错误")
						.setMessage("文件格式有误").create();
				errordlg.show();
			} else if (msg.arg1 == 3) {
				Handler h = new Handler();
				h.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}  else if (msg.what == 5) {
				loading.setVisibility(View.GONE);
			} else if (msg.what == 6) {
				rlVideoRecord.setVisibility(View.VISIBLE);
				// msg.obj holds the boxed second count from startVideoTime; this local shadows the
				// field.
				int times = (Integer) msg.obj;
				recordTime.setText(TimeFormat.format(times));
			} else if (msg.what == 7) {
				rlVideoRecord.setVisibility(View.GONE);
			}
		}
	};

	private Handler handlerOfDelayDisButton = new Handler();
	
	private Runnable disrunale = new Runnable() {
		@Override
		public void run() {
			showAndHide(true);
		}
	};

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Taken before any setup so the reported duration covers the whole screen lifetime.
		initTime = System.currentTimeMillis()/1000;
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		WindowManager wm = this.getWindowManager(); 
        Display display = wm.getDefaultDisplay(); 
        // Captured before initPlayer, because the player view is sized and added with these
        // values.
        screenWidth = display.getWidth(); 
        screenHeight = display.getHeight(); 
		// The RTSP player is created before any view, so startRTSP always has an mRtspPlayer.
		initRt();
		setContentView(R.layout.use_magic_eye_layout);
		// The device address from the "ipaddress" extra, used both for HTTP commands and for the
		// RTSP URL.
		ip = getIntent().getStringExtra("ipaddress");
		initImageLoader();
		sp = new SharedPreferencesUtil(this);

		ssid = sp.getString("wifi_name", "");

		psd = sp.getString("moyanpsd" + ssid, "00000000");

		util = GetAndSetMoyanUtils.getInstance();
		util.setIpAddress(ip);
		// Order matters: initView binds rl before initPlayer adds the player view to it, and
		// projectinit comes after so the sensor callback finds mView set.
		initView();
		initPlayer();
		
		projectinit();

		setClickListener();
		StartBatteryTimer();
	}
	
	/**
	 * Registers the gyroscope listener only when the device has a gyroscope; onDestroy unregisters
	 * it.
	 */
	private void projectinit(){  
        //获得传感器管理器  
        sensorManager=(SensorManager) getSystemService(Context.SENSOR_SERVICE);  
        //获得陀螺仪传感器  
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);  
        //判断是否有陀螺仪传感器  
        if(gyroSensor!=null){  
        	String s = "\n\ufffd\ufffd\ufffd\u05a3\ufffd"+gyroSensor.getName()+      
                    "\n\ufffd\ufffd\u0623\ufffd"+gyroSensor.getPower()+      
                    "\n\ufffd\ufffd\ufffd\u0363\ufffd"+gyroSensor.getType()+          
                    "\nVendor:"+gyroSensor.getVendor()+      
                    "\n\ufffd\u6c7e\ufffd\ufffd"+gyroSensor.getVersion()+      
                    "\n\ufffd\ufffd\u0223\ufffd"+gyroSensor.getMaximumRange();  
  
                  
	        //注册一个传感器监听
	                sensorManager.registerListener(sensoreventlistener,   
	                        gyroSensor,  
	                        SensorManager.SENSOR_DELAY_GAME  
	        );      
        }  
    }  
	@SuppressLint("InlinedApi")
	@Override
	protected void onStart() {
		super.onStart();
		 
	}

	/**
	 * Releases any earlier player and builds a looping MediaPlayer with this activity as its
	 * listener. It then prepares and starts it and creates the view that renders it. Each
	 * exception is printed and not rethrown.
	 */
	private void initPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		
		mediaPlayer = new MediaPlayer();
		String SAMPLE = "";
		try {
			mediaPlayer.setDataSource(SAMPLE);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setLooping(true);
		
		try {
			
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mediaPlayer.start();
		initPlayerView();
	}
	
	public void startRTSP(){
		mRtspPlayer.play("rtsp://"+ip+":554/CH1", mView.mDecoderSurface);
	}
	
	/**
	 * Builds an AttributeSet from the glsurface_overlay XML to satisfy the view constructor. It
	 * also hands over the MediaPlayer and this handler.
	 */
	private void initPlayerView(){
		XmlPullParser parser = getResources().getXml(R.layout.glsurface_overlay);
		AttributeSet attributes= Xml.asAttributeSet(parser);
		mView = new MediaPlayerView(this, getApplication(),
				attributes,
				mediaPlayer,
				false,
				handler,
				true);
		
		mView.setFocusableInTouchMode(true);
		mView.requestFocus();
		mView.setScreen(screenWidth, screenHeight);
		// Starts in flat rectangle display, matching normalRtspView; switchRealBtn switches later.
		mView.dispRect();
		// The view fills the whole captured screen size.
		rl.addView(mView, screenWidth, screenHeight);
	}
	
	private GMPlayer mRtspPlayer;
	private GMPlayer.Config mConfig;
	
	/**
	 * Audio is on, SSL and automatic thumbnails are off, and logs are written at DEBUG under the
	 * "RtspPlayer" folder.
	 */
	private void initRt() {
	    // Configuration RtspPlayer
	    mConfig = new GMPlayer.Config();
	    mConfig.audio = true;
	    mConfig.auto_thumbnail = false;
	    mConfig.jitter = 2000;
	    mConfig.ssl = false;

	    // Create and Configure RtspPlayer
	    mRtspPlayer = new GMPlayer(this);
	    mRtspPlayer.configure(mConfig);
	    mRtspPlayer.setFolderName("RtspPlayer");
	    mRtspPlayer.setLogLevel(Log.LogLevel.DEBUG);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(TAG);
		// Strips the quotes around the stored SSID, so "\"Cam\"" becomes Cam. It runs on every
		// resume.
		titleInfo.setText(ssid.replace("\"", ""));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(TAG);
	}

	private void initImageLoader() {

		@SuppressWarnings("deprecation")
		DisplayImageOptions com_options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.resetViewBeforeLoading(false).cacheInMemory(false)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(5)).build();
		// 设置图片加载模式
	}

	/**
	 * Nulling the field lets StartBatteryTimer create a new timer, and the null check makes
	 * repeated calls harmless.
	 */
	private void stopBatteryTimer() {
		if (btyTimer != null) {
			btyTimer.cancel();
			btyTimer = null;
		}
	}

	/**
	 * Polls once after 1 s and then every 60 s. getMoyanSys runs on the Timer thread, which keeps
	 * its network calls off the UI thread. The null check prevents a second timer.
	 */
	private void StartBatteryTimer() {
		if (btyTimer == null) {
			btyTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					getMoyanSys();
				}
			};
			btyTimer.schedule(task, 1000, 60000);
		}
	}

	/**
	 * Stops the timers, the sensor and both players, then reports the open time in seconds.
	 * Created at 1000 and destroyed at 1125 reports "125".
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopBatteryTimer();
		stopVideoTimer();
		if (sensorManager != null)
			sensorManager.unregisterListener(sensoreventlistener);
		if(mRtspPlayer != null)
			mRtspPlayer.stop();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		endTime= System.currentTimeMillis()/1000;
		
		
		Map<String, String> map = new HashMap<String, String>();
		long result = endTime-initTime;
		map.put("duration", result+"");
		MobclickAgent.onEvent(getBaseContext(), "shooting_page_time",map);
	}
	/**
	 * Last touch position, so each move event pans by its delta from the previous one.
	 */
	private float mPrevX;
	private float mPrevY;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mPrevX = event.getX();
			mPrevY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if(event.getPointerCount() != 1)
				return true;
			float curX = event.getX();
			float curY = event.getY();
			float deltaX = curX - mPrevX;
			float deltaY = curY - mPrevY;
			
			mView.setDelta(-0.1f * deltaY, -0.1f * deltaX);
			mPrevX = curX;
			mPrevY = curY;
		}

		return true;
	}

	/**
	 * First pushes the phone's current time, with timezone "8", to the device's time setting. It
	 * then fetches system info and updates the battery and storage views on the UI thread.
	 */
	protected void getMoyanSys() {

		JSONObject vjson = new JSONObject();
		try {

			long t = System.currentTimeMillis();
			String time = TimeFormat.getTimes(t);
			vjson.put("time", time);
			vjson.put("timezone", "8");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		util.settingMoyan(util.time, vjson.toString(), psd);

		HttpResponse response = HttpUtils.httpGet(util.sys, psd);
		if (response != null) {
			final String jsonStr = response.getResponseBody();
			// A body containing "<html>" is not the expected JSON and is skipped without any UI
			// change.
			if (!jsonStr.contains("<html>")) {
				final Gson gson = new Gson();
				Type type = new TypeToken<SystemInfo>() {
				}.getType();
				final SystemInfo infos;
				try {
					infos = gson.fromJson(jsonStr, type);
				} catch (JsonParseException e) {
					// A body that fails to parse leaves the previous readings on screen.
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						batteryInfoPsd.setProgress(infos.getBattery_usage());
						tvBatteryLevel.setText(infos.getBattery_usage() + "%");

						// Free storage as a whole percentage. Multiplying by 100L keeps the
						// product in long arithmetic before the division. A free value of
						// 8,000,000 against a total of 32,000,000 gives 25.
						availSpacePsd.setProgress((int) (infos.getSd_storage_free()
								* 100L / infos.getSd_storage_total()));
						String sdstorage = CommonUtils.convertKB2G(infos
								.getSd_storage_free());
						String sdtotal = CommonUtils.convertKB2G(infos
								.getSd_storage_total());
						tvSpaceLevel.setText(sdstorage);
						String status = sdstorage + "/" + sdtotal;
					}
				});

			}
		}

	}

	private void setClickListener() {
		previewBack.setOnClickListener(this);
		settingMoyan.setOnClickListener(this);
		goAlbum.setOnClickListener(this);
		beginShooting.setOnClickListener(this);
		switchVedio.setOnClickListener(this);
		normalRtspView.setOnClickListener(this);
		sphereRtspView.setOnClickListener(this);
	}
	
	private RelativeLayout rlVideoRecord;
	private TextView recordTime;
	private ProgressBar loading;
	/**
	 * Binds every view; it must run after setContentView.
	 */
	private void initView() {
		rlVideoRecord = (RelativeLayout)findViewById(R.id.rl_video_record);
		recordTime = (TextView)findViewById(R.id.record_moyan_time);
		loading = (ProgressBar)findViewById(R.id.progress_loading);
		previewBack = (Button) this.findViewById(R.id.btn_preview_back);
		titleInfo = (TextView) findViewById(R.id.tv_title_info);
		settingMoyan = (ImageView) this.findViewById(R.id.imv_moyan_setting);

		rlTips = (RelativeLayout) this.findViewById(R.id.rlTips);
		tvTipInfos = (TextView) this.findViewById(R.id.tv_tip_infos);
		availSpacePsd = (ProgressBar) this.findViewById(R.id.psd_available_space);
		tvSpaceLevel = (TextView) this.findViewById(R.id.tv_sapce_level);
		tvBatteryLevel = (TextView) this.findViewById(R.id.tv_battery_level);
		batteryInfoPsd = (ProgressBar) this.findViewById(R.id.psd_battery_info);
		goAlbum = (ImageView) this.findViewById(R.id.iv_moyan_album);
		beginShooting = (ImageView) this.findViewById(R.id.iv_begin_shooting);
		switchVedio = (ImageView) this.findViewById(R.id.iv_moyan_vedio);
		myDelayImg = (SelfDefineProgressBar) this.findViewById(R.id.iv_delay_takepic);
		switchV = (ImageView) this.findViewById(R.id.iv_moyan_vedio1);
		
		normalRtspView = (ImageView)this.findViewById(R.id.normal_rtsp_preview);
		sphereRtspView = (ImageView)this.findViewById(R.id.sphare_rtsp_preview);
		rl = (RelativeLayout)this.findViewById(R.id.rl_surface);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_preview_back:
			// Back and album both set "goAlbum" before leaving.
			sp.setBoolean("goAlbum", true);
			finish();
			break;
		case R.id.imv_moyan_setting:
			showSettingDialog();
			break;
		case R.id.normal_rtsp_preview:
			switchRealBtn(false);
			break;
		case R.id.sphare_rtsp_preview:
			switchRealBtn(true);
			break;
		case R.id.iv_begin_shooting:
			// Countdown seconds stored as integer strings by the settings dialog; "0" means shoot
			// at once.
			final String pDelayTime = sp.getString("pdelaytime", "0");
			final String vDelayTime = sp.getString("vdelaytime", "0");
			if (isTakePic) {// 点击拍照
				if (isContinueTakePic) {// 如果是连拍开始状态
					// Stops a running burst on a worker thread, keeping the network request off
					// the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject obj = new JSONObject();
							try {
								obj.put("action", "stop");
								util.settingMoyan(util.snapshot,
										obj.toString(), psd);
								isContinueTakePic = false;
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}).start();
				} else {// 非连拍状态
					// Starts a single shot or a new burst after the photo countdown.
					beginDelayTime(Integer.parseInt(pDelayTime));
				}
			} else {
				if (isStartVideo) {

					// Starts recording after the video countdown.
					beginDelayTime(Integer.parseInt(vDelayTime));
				} else {
					new Thread(new Runnable() {// 开启一个线程来停止录像
						public void run() {
							try {
								// Reset before the request, so the next tap tries to start again
								// even if the stop request throws.
								isStartVideo = true;
								JSONObject vjson = new JSONObject();
								vjson.put("action", "stop");
								util.settingMoyan(util.recording,
										vjson.toString(), psd);
								// Called from this worker thread; the hide step reaches the UI
								// through handler message 7.
								stopVideoTimer();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();

				}

			}

			break;
		case R.id.iv_moyan_album:
			sp.setBoolean("goAlbum", true);
			Intent intent = new Intent(getApplicationContext(),
					CommonActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.iv_moyan_vedio:
			// The mode actually flips only when the animation ends.
			switchPicOrVedio(isTakePic);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on a worker thread. It first sends record_setting with the stored video quality and
	 * shot settings, and only on a reply of result "success" and msg "OK" sends the start action.
	 * A single shot is used in photo mode when "continuesetting" is "0". Otherwise burst fields go
	 * out with five shots, and isContinueTakePic records whether a burst is now running.
	 */
	protected void TakePicOrVideo() {
		final String continueTake = sp.getString("continuesetting", "0");
		String vQuality = sp.getString("videoquality", "3");
		try {
			JSONObject json = new JSONObject();
			json.put("shutter_click", 1);
			json.put("video_quality", vQuality);
			json.put("record_interval", 0);
			if (isTakePic && continueTake.equals("0")) {
				json.put("snapshot_mode", 0);
				isContinueTakePic = false;
				json.put("snapshot_mode", 1);
				json.put("snapshot_delay", 0);
				json.put("continue_shot_interval", 1);
				json.put("continue_shot_times", 1);
			} else {
				if (isTakePic) {
					isContinueTakePic = true;
				} else {
					isContinueTakePic = false;
				}

				json.put("snapshot_mode", 1);
				json.put("snapshot_delay", 1);
				// With "continuesetting" "3" in photo mode, the interval is "3", the count is 5
				// and isContinueTakePic becomes true.
				json.put("continue_shot_interval", continueTake);
				json.put("continue_shot_times", 5);
			}
			String result = util.settingMoyan(util.record_setting,
					json.toString(), psd);
			// A missing reply skips the start. A malformed reply throws into the outer catch and
			// is only logged.
			if (result != null) {
				JSONObject s = new JSONObject(result);
				if (s != null) {
					if (s.getString("result").equals("success")
							&& s.getString("msg").equals("OK")) {
						if (isTakePic) {// 说明是拍照

							JSONObject obj = new JSONObject();
							obj.put("action", "start");
							util.settingMoyan(util.snapshot, obj.toString(), psd);
							takePictureReport();
						} else {// 说明是拍视频
							// Guards against sending a second start while recording.
							if (isStartVideo) {
								takeVideoReport();
								JSONObject vjson = new JSONObject();
								vjson.put("action", "start");
								util.settingMoyan(util.recording, vjson.toString(),
										psd);
								isStartVideo = false;
								// Starts the on-screen clock only after the start command has been
								// sent.
								startVideoTime();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fires at once and then every 1000 ms. The count increases on the Timer thread and is posted
	 * as what 6, so the first display is TimeFormat.format(1). The null check keeps one timer at a
	 * time.
	 */
	private void startVideoTime() {
		if (videoTimer == null) {
			videoTimer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					times += 1;
					Message msg = Message.obtain();
					msg.what = 6;
					msg.obj = times;
					handler.sendMessage(msg);
				}

			};
			videoTimer.schedule(task, 0, 1000);
		}
	}

	/**
	 * Resets the count and hides the clock even when no timer is running. Cancelling and nulling
	 * both objects lets startVideoTime create fresh ones.
	 */
	private void stopVideoTimer() {
		times = 0;
		handler.sendEmptyMessage(7);
		if (videoTimer != null) {
			videoTimer.cancel();
			task.cancel();
			videoTimer = null;
			task = null;
		}
	}
	
	/**
	 * Reduces the delay to a flag: "0" stays "0" and any other value, such as "5", becomes "1".
	 */
	private void takeVideoReport(){
		String vQuality = sp.getString("videoquality", "3");
		String delay = sp.getString("vdelaytime", "0");

		Map<String, String> maps = new HashMap<String, String>();
		if (delay.equals("0")) {
			maps.put("delay", "0");
		} else {
			maps.put("delay", "1");
		}

		maps.put("quality", vQuality);
		MobclickAgent.onEvent(getApplicationContext(), "video_take", maps);
	}

	/**
	 * type "1" is a single shot and "2" a burst; delay becomes a 0 or 1 flag as in
	 * takeVideoReport.
	 */
	private void takePictureReport(){
		String delay = sp.getString("pdelaytime", "0");
		String continueTake = sp.getString("continuesetting", "0");

		Map<String, String> maps = new HashMap<String, String>();
		if (continueTake.equals("0")) {
			maps.put("type", "1");
			if (delay.equals("0")) {
				maps.put("delay", "0");
			} else {
				maps.put("delay", "1");
			}
		} else {
			maps.put("type", "2");
			if (delay.equals("0")) {
				maps.put("delay", "0");
			} else {
				maps.put("delay", "1");
			}
		}

		MobclickAgent.onEvent(getApplicationContext(), "picture_take", maps);
	}

	/**
	 * Parses a thumbnail list and returns only the first record's path.
	 */
	private String getThumbnailPath(String thumbPic) {
		final Gson gson = new Gson();
		Type type = new TypeToken<ThumbnailLists>() {
		}.getType();
		ThumbnailLists infos = gson.fromJson(thumbPic, type);
		return infos.getRecords().get(0).getPath();
	}

	/**
	 * Opens the settings pinned to the top, showing photo options (1) or video options (2) for the
	 * current mode. Its callbacks write the preferences that onClick and TakePicOrVideo read.
	 */
	private void showSettingDialog() {
		SettingMoYanDialog dialog = new SettingMoYanDialog(this,
				R.style.DialogTheme);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.TOP);

		if (isTakePic) {
			dialog.setShowStatus(1);// 显示拍照状态的设置框
		} else {
			dialog.setShowStatus(2);// 显示视频状态的设置框
		}
		dialog.setClickConfirmListener(new SettingMoYanDialog.DialogSettingClickListener() {

			@Override
			public void beginDelayTakingPic(final int delayTime) {

			}

			@Override
			public void clickDelaySetting(final int delayTime, final int stat) {// 延时设置

				// stat picks which countdown to store: 1 for photos, 2 for video.
				if (stat == 1) {
					sp.setString("pdelaytime", delayTime + "");
				} else if (stat == 2) {
					sp.setString("vdelaytime", delayTime + "");
				}

			}

			@Override
			public void clickContinueSetting(int continueTime, int quality) {
				// A quality of 0 means the value is the burst interval; any other value is stored
				// as the video quality.
				if (quality == 0) {
					sp.setString("continuesetting", continueTime + "");
				} else {
					sp.setString("videoquality", quality + "");
				}
			}

		});
		dialog.show();

	}

	/**
	 * Splits the countdown into 100 progress steps of delayTime*1000/100 ms each. Three seconds
	 * gives 30 ms steps, with 99 sleeps of about 2.97 s in total. At step 100 it restores the
	 * shutter through handler message 1 and shoots on the same worker thread. A delay of zero or
	 * less shoots at once on a new thread.
	 */
	@SuppressWarnings("deprecation")
	public void beginDelayTime(final int delayTime) {

		if (delayTime > 0) {
			changeDelayUI(true);
			final int delay = delayTime * 1000 / 100;
			new Thread(new Runnable() {
				private int mTotalProgress = 100;
				private int mCurrentProgress = 0;

				@Override
				public void run() { 
					while (mCurrentProgress < mTotalProgress) { 
						mCurrentProgress++; 
						myDelayImg.setProgress(mCurrentProgress, delayTime); 
						if (mCurrentProgress != 100) {
							try {
								Thread.sleep(delay);
							} catch (Exception e) {
								e.printStackTrace();
							}  
						} else {
							handler.sendEmptyMessage(1);
							// 延时倒计时结束之后去设置拍照或者是录像
							TakePicOrVideo();
							break;
						} 
						
					}
				}
			}).start();

		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					TakePicOrVideo();
				}
			}).start();

		}
	}


	/**
	 * Swaps the shutter for the countdown view; it must run on the UI thread.
	 */
	protected void changeDelayUI(boolean isDelayUI) {
		if (isDelayUI) {
			myDelayImg.setVisibility(View.VISIBLE);
			beginShooting.setVisibility(View.GONE);
		} else {
			myDelayImg.setVisibility(View.GONE);
			beginShooting.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the shutter so no shot can start mid-switch. It spins the overlay 360 degrees while
	 * sliding it from the mode button toward the shutter for 200 ms. With the mode button at x 600
	 * and the shutter at 500, it moves -70 px (-100 + 30). The end callback swaps the button
	 * images and flips isTakePic.
	 */
	private void switchPicOrVedio(boolean status) {
		beginShooting.setVisibility(View.GONE);
		switchVedio.setVisibility(View.INVISIBLE);
		switchV.setVisibility(View.VISIBLE);
		int[] location = new int[2];

		switchVedio.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		beginShooting.getLocationOnScreen(location);
		final int bX = location[0];
		final int bY = location[1];

		AnimationSet set = new AnimationSet(true);
		// 平移动画
		Animation am = new TranslateAnimation(0, bX - x + 30, 0, 0);
		// 旋转动画
		Animation s = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		set.addAnimation(s);
		set.addAnimation(am);
		set.setInterpolator(new AccelerateInterpolator());
		set.setFillAfter(true);
		set.setRepeatCount(0);
		set.setDuration(200);
		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (isTakePic) {
					switchV.setBackgroundResource(R.drawable.magiceye_normal_bg);
				} else {
					switchV.setBackgroundResource(R.drawable.magiceye_record_pressed);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				switchV.setBackgroundDrawable(null);
				switchV.setVisibility(View.GONE);
				beginShooting.setVisibility(View.VISIBLE);
				switchVedio.setVisibility(View.VISIBLE);
				if (isTakePic) {
					beginShooting
							.setBackgroundResource(R.drawable.selector_recording);
					switchVedio
							.setBackgroundResource(R.drawable.magiceye_pressed_bg);
					isTakePic = false;
				} else {
					beginShooting
							.setBackgroundResource(R.drawable.selector_take_picture);
					switchVedio
							.setBackgroundResource(R.drawable.magiceye_record_pressed);
					isTakePic = true;
				}
			}
		});
		switchV.setAnimation(set);
		switchV.startAnimation(set);
		set.start();
	}

	/**
	 * Highlights the chosen preview button and switches the view between sphere and flat
	 * rendering.
	 */
	private void switchRealBtn(boolean isSphereView) {
		if (isSphereView) {
			sphereRtspView.setBackgroundResource(R.drawable.moyan_new_size_pressed);
			normalRtspView.setBackgroundResource(R.drawable.moyan_common_size_normal);
			mView.dispSphere();
		} else {
			sphereRtspView.setBackgroundResource(R.drawable.moyan_new_size_normal);
			normalRtspView.setBackgroundResource(R.drawable.moyan_common_size_pressed);
			mView.dispRect();
		}
	}

	/**
	 * The media-control methods pass through to mediaPlayer; seeking is turned off and buffering
	 * always reports 0.
	 */
	@Override
	public void start() {
		mediaPlayer.start();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}

	@Override
	public void onForceStop(int reason) {
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onStartPlaying(int width, int height) {
		
	}

	@Override
	public void onFinishPlaying() {
		
	}
	protected void showAndHide(boolean b) {
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A hardware back press marks "goAlbum" like the on-screen back button; the default
		// handling then closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sp.setBoolean("goAlbum", true);
		}
		return super.onKeyDown(keyCode, event);
	}

	//设定两个座标参数，得到他们的距离用于放大缩小
		private float sDistance;
		/**
		 * Straight-line distance between two points; (0,0) and (3,4) give 5.
		 */
		private float getDistance(float mX0, float mY0, float mX1, float mY1){
			return (float) Math.pow(Math.pow(mX0 - mX1, 2) + Math.pow(mY0 - mY1, 2), 0.5);
		}
		/**
		 * Screen size captured in onCreate and used to size the player view.
		 */
		int screenWidth, screenHeight;
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getPointerCount() != 2)
			return true;
	    float mX0 = event.getX(event.getPointerId(0));
	    float mY0 = event.getY(event.getPointerId(0));
	    float mX1 = event.getX(event.getPointerId(1));
	    float mY1 = event.getY(event.getPointerId(1));
	    
	    final float dist = getDistance(mX0, mY0, mX1, mY1);

	    switch (event.getAction()) {
	    case MotionEvent.ACTION_POINTER_DOWN:
	    case MotionEvent.ACTION_POINTER_2_DOWN:
	        sDistance = dist;
	        break;
	    case MotionEvent.ACTION_MOVE:
	        final float scale = dist / sDistance;
	        mView.scale(scale);
	        sDistance = dist;
	        break;
	    }
	    return true;
	}
}
