/*
 * Plays one video from the path in the launching intent through a MediaPlayer rendered by
 * MediaPlayerView, with gyroscope rotation and touch drags both steering the view. onCreate reads
 * the extras, starts asynchronous preparation, shows a loading dialog and registers the gyroscope,
 * but the player view, MediaController and overlay buttons are only built once preparation
 * completes. A main-thread Handler shared with MediaPlayerView through a static field takes
 * actions by arg1: 1 hides the loading dialog, 2 shows a format error and 3 toggles the controls.
 * Seconds of visible time summed between onResume and onPause are sent as an analytics event in
 * onDestroy.
 */
package com.lorririx.player.videoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lorririx.magiceye.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

 /**
  * Implementing MediaPlayerControl lets the MediaController drive playback through this activity's
  * start, pause and getDuration methods, which forward to mediaPlayer and return defaults while it
  * is null.
  */
 public class VideoPlayerActivity extends Activity  implements
	MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
	MediaController.MediaPlayerControl {
    public static String TAG = "GL2JNIActivity";
    LinearLayout btbg;
    
    /**
     * Set true by the landscape double-screen button; showAndHide and the single/back button read
     * it to choose between returning to portrait and finishing.
     */
    private boolean isClickDoubleScreen;
    private ImageView double_or_single;
    private ImageView doubleChange;

    /**
     * result sums whole seconds across onPause calls, and startTime is also in seconds: resuming
     * at 1000 s and pausing at 1090 s adds 90.
     */
    private long result;
    private long startTime;
    private int type;
    int screenWidth;
    int screenHeight;

    String SAMPLE = "";
    String mSdcardRootPath = "";
    private MediaPlayer mediaPlayer = null;

    PowerManager.WakeLock wakeLock;
    private MediaPlayerView mView = null;
    public Dialog buffDialog = null;
    private MediaController mediaController =null;

    private long[] num_of_pause = { 1500, 3000, 6000 };
    private int pauseIndex = 0;

    /**
     * Milliseconds saved by onPause only when the player was playing; zero makes onResume skip the
     * restore path.
     */
    int lastPlayPostion = 0;

    AudioManager mAudioManager = null;
    boolean m_bIsChangeResolution = false;
    int maxVolume = 0;
    /**
     * bufferpercent feeds getBufferPercentage; timeOfBufferTips counts buffering starts and is
     * reset after each user seek.
     */
    int bufferpercent = 0;
    int timeOfBufferTips = 0;
    
    private RelativeLayout tipsbg = null;
    private int lastGyroState = 0;
    private VideoFileInfo m_videoFileInfo = null;
    /**
     * Built while the activity is constructed, so it runs on the main thread; messages posted by
     * MediaPlayerView through its static m_handleui field are handled here too.
     */
    Handler m_UIhandle = new Handler() {
	public void handleMessage(Message msg) {
	    // Only arg1 selects the action; what is 0 in the messages sent from initPlayer.
	    if (msg.arg1 == 1) {
		buffDialog.hide();
	    } else if (msg.arg1 == 2) {
		Dialog errordlg = new AlertDialog.Builder(
			VideoPlayerActivity.this).setTitle("错误").setMessage(
			"文件格式有误").create();
		errordlg.show();
	    } else if (msg.arg1 == 3) {
		// Toggle: a hidden controller is shown along with the button bar and a 3-second auto-hide;
		// a visible one is hidden along with the bar. Any exception is swallowed, including a
		// NullPointerException if this arrives before onPrepared has created mediaController and
		// btbg.
		Handler h = new Handler();
		h.post(new Runnable() {
		    @Override
		    public void run() {
			try {
			    if (!mediaController.isShown())  {
				mediaController.show();
				// Removing first makes repeated taps restart the 3-second timer instead of queuing
				// several hides.
				handlerOfDelayDisButton.removeCallbacks(disrunale);
				handlerOfDelayDisButton.postDelayed(disrunale,
					3000);
				if(btbg.getVisibility() == View.GONE){
				    showAndHide(false);
				}
		       
			    } else {
				mediaController.hide();
				showAndHide(true);
			
				    handlerOfDelayDisButton.removeCallbacks(disrunale);
			
			    }
			} catch (Exception e) {
			}

		    }
		});

	    }
	}
    };

    /**
     * Hides the button bar; posted both by the tap toggle (3 s) and by the first rendered frame
     * (2.5 s) on the same handler, so removeCallbacks cancels either.
     */
    private Runnable disrunale = new Runnable() {

	@Override
	public void run() {
	    showAndHide(true);
	}
    };
    private Runnable distipsrunable = new Runnable() {

	@Override
	public void run() {
	 
	}
    };

    private Handler handlerOfDelayDisButton = new Handler();
    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Must run before any content view is set, which here first happens in initPlayerView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
    	// playpath is the data source, a local path or an http/https URL; a type of 1 selects the
    	// community analytics event in onDestroy.
    	SAMPLE = getIntent().getStringExtra("playpath");
        type = getIntent().getIntExtra("type", 0);
        m_videoFileInfo = (VideoFileInfo)getIntent().getSerializableExtra("videoinfo");
        
        // Player callbacks are delivered on this thread's looper only after onCreate returns, so
        // buffDialog and the screen size are ready before onPrepared or any buffering callback
        // uses them.
        initVolume();
        initPlayer();
        initTipsDialog();
        projectinit();
       
        initScreenWidthAndHeight();
    }

    private void initPlayer(){
    	  mediaPlayer = new MediaPlayer();
		// On failure the hide and error messages are queued, then execution continues and
		// prepareAsync throws IllegalStateException, which is only logged.
		boolean dataSourceSet = false;
		try {
		    mediaPlayer.setDataSource(SAMPLE);
		    dataSourceSet = true;
		} catch (IllegalArgumentException e) {
		    e.printStackTrace();
		} catch (SecurityException e) {
		    e.printStackTrace();
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		if (!dataSourceSet) {
		    m_UIhandle.sendMessage(m_UIhandle.obtainMessage(0, 1, 0));
		    m_UIhandle.sendMessage(m_UIhandle.obtainMessage(0, 2, 0));
		}
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnErrorListener(this);
		// Looping makes the player restart at the end rather than report completion.
		mediaPlayer.setLooping(true);
		try {
		    mediaPlayer.prepareAsync();
		} catch (IllegalStateException e1) {
		    e1.printStackTrace();
		    Log.i(TAG, "initPlayer", e1);
		}
		// Attaching this after prepareAsync is fine because the callback cannot run before
		// onCreate returns; onResume later replaces it, so the view, controller and buttons are
		// built once.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

		    @Override
		    public void onPrepared(MediaPlayer mp) {

			// Until this first preparation mView, mediaController and btbg are null, so every user
			// checks for null or tolerates the exception.
			if (mp == mediaPlayer) {
			    mediaPlayer.start();
			    initPlayerView();
			    initPlayerControler();
			    initButtons();
			}
		    }
		});
    }
    
    
    private void initPlayerView(){
	// The layout XML only supplies attributes; the view is constructed directly with the player it
	// renders.
	XmlPullParser parser = getResources().getXml(R.layout.glsurface_overlay);
	AttributeSet attributes = Xml.asAttributeSet(parser);
	mView = new MediaPlayerView(getApplication(), attributes, mediaPlayer);
	mView.setFocusableInTouchMode(true);
	mView.requestFocus();
	// Uses the size measured at the end of onCreate.
	mView.setScreen(screenWidth, screenHeight);

	MediaPlayerView.m_handleui = m_UIhandle;
	// Replaces the whole window content; initButtons then layers the control overlay on top with
	// addContentView.
	setContentView(mView);
    }
    
    private void initScreenWidthAndHeight(){
	WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }
    
    private void initTipsDialog(){
    	buffDialog = new AlertDialog.Builder(VideoPlayerActivity.this)
		    .setTitle("正在加载视频").setCancelable(false)
		    .setMessage("请稍候...").create();
		buffDialog.show();
    }
    
    private void initPlayerControler(){
    	mediaController  = new MediaController(VideoPlayerActivity.this, false);
		mediaController.setAnchorView(mView);
		mediaController.setMediaPlayer(this);
		// Looks up the framework's own progress bar inside MediaController and replaces its
		// listener, so seeking happens only when the drag is released.
		int seekBarId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
		SeekBar seekbar = (SeekBar) (mediaController.findViewById(seekBarId));
		
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override
		    public void onStopTrackingTouch(SeekBar seekBar) {
				if (mediaPlayer == null) return;
				int seekValue = seekBar.getProgress();
				// Maps progress to milliseconds in float: a 120000 ms video at progress 250 of max
				// 1000 seeks to round(120000*250/1000) = 30000.
				int newPosition = (Math
					.round((float) (mediaPlayer.getDuration()) * seekValue / seekBar
						.getMax()));
				mediaPlayer.seekTo(newPosition);
				timeOfBufferTips = 0;
	
		    }
		    @Override
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }
		    @Override
		    public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		    }
		});
    }
    private void initVolume(){
    	mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Maximum index of STREAM_MUSIC, stored for volume handling.
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 获取音量最大值
    }
    private void initButtons() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout imageButtonLinearLayout = (RelativeLayout) inflater
			.inflate(R.layout.uicontrolbutton, null, false);
		
		SharedPreferences guideSharedPreferences = getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		// Full-size overlay added above mView, so the button bar floats over the video.
		addContentView(imageButtonLinearLayout, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		double_or_single = (ImageView) findViewById(R.id.button_double_or_single);
		doubleChange =(ImageView)findViewById(R.id.iv_double_player);
		btbg = (LinearLayout) findViewById(R.id.ui_control_bg);
		btbg.setVisibility(View.VISIBLE);
		// In double-screen mode this returns to portrait and single view; otherwise it closes the
		// activity.
		double_or_single.setOnClickListener(new View.OnClickListener() {
		    int orientation = 0;
		    @Override
		    public void onClick(View v) {
		    	if(isClickDoubleScreen){
		    	VideoPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    	isClickDoubleScreen = false;
		    	
		    	mView.setDoubleScreen(false);
		    	}else{
		    		VideoPlayerActivity.this.finish();
		    	}
		    }
		});
	
		doubleChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Switches to landscape, which the gyroscope listener needs before it
						// steers the view.
						VideoPlayerActivity.this
								.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						isClickDoubleScreen = true;
						mView.setDoubleScreen(true);

					}
				});
				
			}
		});
	
    }
    
    private void showTips(int type){
    	// Runs only when the default preference showtips is true or unset; each call restarts the
    	// 2-second timer.
    	if(PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this).getBoolean("showtips", true)){
	    	  handlerOfDelayDisButton.removeCallbacks(distipsrunable);
	    	   switch(type){
	   	   case 1:
	   		   break;
	   		   default:
	   			   break;
	    	   }
	    		handlerOfDelayDisButton.postDelayed(distipsrunable, 2000);
	       } 
    }

    /**
     * true hides the bar; false shows it, with the double-screen button only while not already in
     * double-screen mode.
     */
    public void showAndHide(boolean isHide){
    	if(isHide){
    		btbg.setVisibility(View.GONE);
    	}else{
    		btbg.setVisibility(View.VISIBLE);
    		if(isClickDoubleScreen){
    			doubleChange.setVisibility(View.GONE);
    		}else{
    		 
    				    		doubleChange.setVisibility(View.VISIBLE);
    				    	

    		}
    			
    	
    	}
    }

    private void InitTipsBg() {
	SharedPreferences guideSharedPreferences = getSharedPreferences(
		"setting", Context.MODE_PRIVATE);
	guideSharedPreferences.getBoolean("isfirstshowtips", true);

	tipsbg = (RelativeLayout) LayoutInflater.from(this).inflate(
		R.layout.tips_control, null);

	Button iknowButton = (Button) tipsbg.findViewById(R.id.iknow_btn);
	iknowButton.setVisibility(View.INVISIBLE);

	addContentView(tipsbg, new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

    }

    @Override
    protected void onPause() {
	
	super.onPause();
	// Adds this visible span in seconds to result before the counters stop.
	result += ((System.currentTimeMillis()/1000)-startTime);
	MobclickAgent.onPause(this);
	MobclickAgent.onPageEnd(TAG);
	if (mView != null)
	    mView.stopHeadtrack();

	if (buffDialog != null)
	    buffDialog.dismiss();

	// Reset first so a paused or not-yet-started player is not re-prepared on resume.
	lastPlayPostion = 0;
	if (mediaPlayer != null && mediaPlayer.isPlaying()) {
	    lastPlayPostion = mediaPlayer.getCurrentPosition();
	    mediaPlayer.pause();
	}
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen destroys the activity, so the restore path in onResume runs only
        // after a pause without a stop.
        finish();
    }

    @Override
    protected void onResume() {
	super.onResume();
	startTime = System.currentTimeMillis()/1000;
	MobclickAgent.onResume(this);
	MobclickAgent.onPageStart(TAG);
	// head tracking was stopped in onPause, whether or not the video was playing
	if (mView != null)
	    mView.startHeadtrack();
	// Restore: the player is reset to idle, given the same source, and on preparation seeks to the
	// saved position and starts; the loading dialog waits for a buffering-end or first-frame event
	// to hide it.
	if (lastPlayPostion > 0 && mediaPlayer != null) {
	    buffDialog.show();
	    mediaPlayer.reset();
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
	    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {

		    mediaPlayer.seekTo(lastPlayPostion);
		    mediaPlayer.start();

		}
	    });
	    // Releases the player and nulls the field, after which the MediaPlayerControl methods
	    // return their defaults.
	    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.stop();
			mp.release();
			mediaPlayer = null;
		}
	    });
	    try {
		mediaPlayer.prepareAsync();
	    } catch (IllegalStateException e) {
		e.printStackTrace();
	    }
	}
    }

   

    @Override
	protected void onDestroy() {
	super.onDestroy();

	if (buffDialog != null) {
	    buffDialog.cancel();
	}

	if (mediaPlayer != null) {
	    mediaPlayer.stop();
	    mediaPlayer.release();
	    mediaPlayer = null;
	}
	// type 1 sends the community event; every other value sends the general video event.
	if(type == 1){
	    reportCommunityVidoeTime();
	}else{
	    reportVideoTime();
	}
	// Unregistering is done even when no gyroscope was found and nothing was registered.
	sensorManager.unregisterListener(sensoreventlistener);

    }
    
    
    private void reportCommunityVidoeTime(){
	Map<String,String> map=new HashMap<String, String>();

	// Seconds as a decimal string, for example "90".
	map.put("duration", new StringBuilder(String.valueOf(result)).toString());
	MobclickAgent.onEvent(getApplicationContext(), "community_single_playervideo_time", map);
    }
    
    private void reportVideoTime(){
	Map<String,String> map=new HashMap<String, String>();
	if (SAMPLE.contains("http://") || SAMPLE.contains("https://")) {
	    map.put("type", "1");
	} else {
	    map.put("type", "2");
	}
	map.put("duration", new StringBuilder(String.valueOf(result)).toString());
	MobclickAgent.onEvent(getApplicationContext(), "video_player_time", map);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

    }

    /**
     * Last touch point, used to turn each move into a delta.
     */
    private float mPrevX, mPrevY;
    private float sDistance;
    float startDist = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	// MotionEvent reports input details from the touch screen
	// and other input controls.
	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    mPrevX = event.getX();
	    mPrevY = event.getY();
	} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    if (event.getPointerCount() == 1) {
		float x = event.getX();
		float y = event.getY();
		float dx = x - mPrevX;
		float dy = y - mPrevY;
		if (mView != null) {

		    // Scales pixels by -0.1, so a 50-pixel drag right gives setDelta(-5, 0); only
		    // single-finger moves steer.
		    mView.setDelta(-0.1f * dx, -0.1f * dy);
		}

		mPrevX = x;
		mPrevY = y;
	    }
	}
	if (mView != null) {
	    // MediaPlayerView also gets every touch event
	    mView.onTouchEvent(event);
	}

	// Consumes every touch event.
	return true;
    }

    /**
     * Distance between the first two pointers; the event must carry at least two pointers or
     * getX(1) throws.
     */
    private static float distance(MotionEvent event) {
	float x = event.getX(1) - event.getX(0);
	float y = event.getY(1) - event.getY(0);
	return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public void start() {
	if (mediaPlayer != null) mediaPlayer.start();
    }

    @Override
    public void pause() {
	if (mediaPlayer != null) mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
	return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
	// Reports 0 while paused, so the controller shows zero progress then.
	return (mediaPlayer != null && mediaPlayer.isPlaying()) ? mediaPlayer
		.getCurrentPosition() : 0;
    }

    /**
     * Empty; seeking goes through the seek bar listener set in initPlayerControler instead.
     */
    @Override
    public void seekTo(int pos) {
    }

    @Override
    public boolean isPlaying() {
	return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {// 已经缓冲了多少
	return bufferpercent;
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
	// The title updates even while the dialog is hidden, so it is current when buffering shows it
	// again.
	bufferpercent = percent;
	buffDialog.setTitle("正在缓冲" + percent + "%");
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
	// 开始缓冲
	switch (what) {
	case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	    buffDialog.show();
	    timeOfBufferTips++;
	    break;
	case MediaPlayer.MEDIA_INFO_BUFFERING_END:
	    buffDialog.hide();
	    break;
	// On the first frame the dialog hides and the bar is hidden after 2.5 s; DisInfo.isGyro 0
	// passes 1 to showTips, 1 passes 0, other values call nothing.
	case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
	    buffDialog.hide();

	   
	    handlerOfDelayDisButton.postDelayed(disrunale, 2500);
	    if(com.lorririx.player.DisInfo.isGyro == 0){
		showTips(1);
	    }else if(com.lorririx.player.DisInfo.isGyro == 1){
		showTips(0);
	    }
	
	    break;
	default:
	    break;

	}
	return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
	// Returning false makes MediaPlayer then call its completion listener, which after a resume
	// releases the player.
	switch (what) {
	case MediaPlayer.MEDIA_ERROR_UNKNOWN:
	    buffDialog.hide();
	    break;
	case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
	    buffDialog.hide();
	    break;
	}
	return false;
    }
    
    Sensor gyroSensor;
    SensorManager sensorManager;

    private void projectinit() {
	 sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	
	// Without a gyroscope only a toast is shown and nothing is registered, leaving touch dragging
	// as the only steering.
	gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

	// 陀螺仪为空，则弹出提示
	if (gyroSensor == null) {
	    Toast.makeText(this, "您的设备不支持陀螺仪功能！", Toast.LENGTH_LONG).show();
	} else {
	    String s = "\n名字：" + gyroSensor.getName() + "\n电池：" + gyroSensor.getPower()
		    + "\n类型：" + gyroSensor.getType() + "\nVendor:"
		    + gyroSensor.getVendor() + "\n版本：" + gyroSensor.getVersion()
		    + "\n幅度：" + gyroSensor.getMaximumRange();
	    // 注册陀螺仪
	    sensorManager.registerListener(sensoreventlistener, gyroSensor,
		    SensorManager.SENSOR_DELAY_GAME);
	}

    }
    
    /**
     * Gyroscope rates around x and y steer the view only in landscape: with sign -1, values 0.2
     * and -0.5 give setDelta(-0.5, -0.2).
     */
    private SensorEventListener sensoreventlistener = new SensorEventListener() {
	@Override
	public void onSensorChanged(SensorEvent event) {
	    
		    float[] valuse = event.values;
		    float deltaX = valuse[0];
		    float deltaY = valuse[1];
		    float sign = -1;
		    if (mView != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mView.setDelta(-1 * sign * deltaY, sign * deltaX);
		    }
	
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
    };


}
