/*
 * Plays or shows one shared media file, named by the "sharepath" intent extra, and uploads it so
 * it can be shared. onCreate reads the path and "sharestatus", then binds a service: status 0
 * downloads through DownloadService first and binds UploadFileService only when that finishes,
 * while any other status uploads the given path at once. onResume picks the display from the path:
 * ".jpg" gets a GLSurfaceView with a SquareRender turned by touch drags, and ".mp4" gets a
 * MediaPlayer that, once prepared, is shown in a MediaPlayerView steered by the gyroscope in
 * landscape. Upload results reach the `handle` Handler, which writes an 840x480 thumbnail and
 * opens the share panel, while `m_UIhandle` serves the video view and the player setup.
 */
package com.lorririx.player;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lorririx.constants.CommConst;
import com.lorririx.constants.UrlConst;
import com.lorririx.magiceye.BaseFragmentActivity;
import com.lorririx.magiceye.R;
import com.lorririx.player.imageplayer.SquareRender;
import com.lorririx.player.videoplayer.MediaPlayerView;
import com.lorririx.resdownload.entity.FileStatus;
import com.lorririx.resdownload.service.DownloadService;
import com.lorririx.service.UploadFileService;
import com.lorririx.service.UploadFileService.UploadFileListener;
import com.lorririx.utils.CommonUtils;
import com.lorririx.utils.ShareSDKUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

public class ResourcePlayer extends BaseFragmentActivity implements
		OnClickListener, MediaPlayerControl, OnBufferingUpdateListener,
		OnInfoListener, OnErrorListener {

	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public static String TAG = "ResourcePlayer";

	/**
	 * Set only when the download connection connects; onDestroy uses a non-null value to decide
	 * whether to unbind and stop the download service.
	 */
	private DownloadService downloadSer;
	/**
	 * Set by UploadServiceConnection once bound; the cancel button and onDestroy stop it only when
	 * it is non-null.
	 */
	private UploadFileService upload;

	/**
	 * Local path to upload: SAMPLE itself when status is not 0, or RESOURCE_PATH plus the
	 * downloaded name once the download finishes. The upload starts only if this is non-null when
	 * the upload service connects.
	 */
	private String respath = null;

	private MediaPlayerView mView;

	private RelativeLayout rl;
	private ImageView back;
	private TextView share;

	// 上传进度
	private ProgressBar psd;
	private ImageView deletePsd;
	private RelativeLayout rlupload;

	private String desciption;
	/**
	 * Set true by message 2 and false by message 3 of `handle`; the share button does nothing
	 * until it is true.
	 */
	private boolean isUploadFinish;
	/**
	 * Holds the local path taken from the message bundle's "localPath"; the share button tests it
	 * for ".jpg" or ".mp4" to pick share type 2 or 1.
	 */
	private String imgURL;
	/**
	 * Remote URL reported by a finished upload, passed to the share panel on later share-button
	 * clicks.
	 */
	private String filePath;

	/**
	 * Both connections are kept so the matching unbindService calls in onDestroy receive the same
	 * objects that were bound.
	 */
	private MyServiceConnection connectioin;
	private UploadServiceConnection conn;

	private SensorManager sensorManager;
	private Sensor gyroSensor;
	/**
	 * Acts only in landscape and only once the video view exists. With scale -1 the first delta is
	 * +Y and the second is -X; e.g. values (0.2, 0.5) give setDelta(0.5, -0.2).
	 */
	private SensorEventListener sensoreventlistener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float valuse[] = event.values;
			float deltaX = valuse[0];
			float deltaY = valuse[1];
			float scale = -1f;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mView != null) {
				mView.setDelta(-1f * scale * deltaY, (scale * deltaX));
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	private MediaPlayer mediaPlayer;
	/**
	 * Path from the "sharepath" extra; it is the MediaPlayer data source, and substrings of it
	 * choose between the image and video displays.
	 */
	String SAMPLE = "";
	String mSdcardRootPath = "";
	private MediaController mediaController;
	/**
	 * Counts MEDIA_INFO_BUFFERING_START events; a seek resets it to 0.
	 */
	int timeOfBufferTips = 0;
	AudioManager mAudioManager = null;
	boolean m_bIsChangeResolution = false;
	/**
	 * Loading dialog from initTipsDialog; buffering events rewrite its title and show or hide it.
	 */
	public Dialog buffDialog = null;
	private SquareRender mRender;
	private GLSurfaceView view;

	int screenHeight;
	int screenWidth;
	int maxVolume = 0;

	/**
	 * 0 means download first and then upload; any other value uploads SAMPLE directly. It also
	 * picks the progress-bar scaling used in updateUploadFileProgress.
	 */
	private int status;// the status of the media file on action bar is shared
						// or download.
	private boolean hasDowload;
	/**
	 * Guide overlay built by InitTipsBg and laid over the whole window.
	 */
	private RelativeLayout tipsbg;
	LinearLayout btbg;

	private ImageView double_or_single;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SAMPLE = this.getIntent().getStringExtra("sharepath");
		// finish does not return early, so the steps below still run; onResume and the download
		// connection check SAMPLE for null before using it.
		if (SAMPLE == null) {
			this.finish();
		}
		status = this.getIntent().getIntExtra("sharestatus", 0);
		desciption = this.getIntent().getStringExtra("duration");
		setContentView(R.layout.share);
		// Screen size is read before any player is built, because both renderers receive it
		// through setScreen.
		initScreenWidthAndHeight();
		initView();
		bindUploadService(status);
	}

	int lastPlayPostion = 0;

	/**
	 * Called from the video branch of onResume. It registers the gyroscope at SENSOR_DELAY_GAME,
	 * or shows a toast when the device has none.
	 */
	private void projectinit() {
		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (gyroSensor == null) {
			Toast.makeText(this, "您的设备不支持陀螺仪功能！", Toast.LENGTH_LONG).show();
		} else {
			String s = "\n名字：" + gyroSensor.getName() + "\n电池："
					+ gyroSensor.getPower() + "\n类型：" + gyroSensor.getType()
					+ "\nVendor:" + gyroSensor.getVendor() + "\n版本："
					+ gyroSensor.getVersion() + "\n幅度："
					+ gyroSensor.getMaximumRange();
			// onPause unregisters this listener; later resumes register it again through the last
			// branch of onResume.
			sensorManager.registerListener(sensoreventlistener, gyroSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Shows the guide overlay. On the first run, tracked by "isfirstshowtips" in the "setting"
	 * preferences, it hides buffDialog, which must already exist, and the button hides the
	 * overlay, shows the dialog again and clears the flag; on later runs the button is hidden.
	 */
	private void InitTipsBg() {
		SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
		boolean isfirst = settings.getBoolean("isfirstshowtips", true);
		tipsbg = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tips_control, null);

		Button btnstart = (Button) tipsbg.findViewById(R.id.iknow_btn);
		if (isfirst) {
			buffDialog.hide();
			((ImageView) tipsbg.findViewById(R.id.tipsimage))
					.setBackgroundResource(R.drawable.tipsbg);
			btnstart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tipsbg.setVisibility(View.INVISIBLE);
					buffDialog.show();
					SharedPreferences settings = getSharedPreferences(
							"setting", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("isfirstshowtips", false);
					// commit writes synchronously, so the orientation button's check of the same
					// flag sees the new value right away.
					editor.commit();
				}
			});
		} else {
			btnstart.setVisibility(View.INVISIBLE);
		}

		addContentView(tipsbg, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

	}

	/**
	 * Dismisses any earlier dialog first, so repeated resumes leave only one loading dialog on
	 * screen.
	 */
	private void initTipsDialog() {
		if (buffDialog != null) {
			buffDialog.dismiss();
		}

		buffDialog = new AlertDialog.Builder(this).setTitle("正在加载视频")
				.setCancelable(true).setMessage("请稍候...").create();

		buffDialog.show();
	}

	/**
	 * Adds the control overlay on top of the content; findViewById can reach its buttons only
	 * because addContentView has already attached it to the window.
	 */
	private void initButtons() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout hotspotView = (RelativeLayout) inflater.inflate(
				R.layout.uicontrolbutton, null, false);
		SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
		int uichoice = settings.getInt("resolution", 2);

		addContentView(hotspotView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		double_or_single = (ImageView) findViewById(R.id.button_double_or_single);
		btbg = (LinearLayout) findViewById(R.id.ui_control_bg);

		double_or_single.setOnClickListener(new View.OnClickListener() {
			// Fixed at landscape, so every click requests landscape; requests are refused while
			// the guide flag is still true.
			int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("setting", Context.MODE_PRIVATE);
				boolean isfirst = settings.getBoolean("isfirstshowtips", true);
				if (isfirst) {
					Toast.makeText(ResourcePlayer.this, "引导模式无法点击",
							Toast.LENGTH_SHORT).show();
				} else {
					setRequestedOrientation(orientation);
				}

			}
		});
	}

	/**
	 * Replaces any earlier view and player, so each resume that rebuilds the video holds one live
	 * player.
	 */
	private void initPlayer() {
		if (mView != null) {
			rl.removeView(mView);
			mView = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		try {
			// Failures are only printed; the player is then in a state where prepareAsync below
			// throws, which sends arg1 2 so m_UIhandle shows the format error dialog.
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
		// Looping restarts the video at its end instead of completing.
		mediaPlayer.setLooping(true);
		try {
			mediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Message message = m_UIhandle.obtainMessage();
			message.arg1 = 2;
			m_UIhandle.sendMessage(message);
		}
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// A callback from a player that has since been replaced is ignored.
				if (mp == mediaPlayer) {
					mediaPlayer.start();
					// The view and the controller are built only after preparing, so mView stays
					// null until then and touches go to the image branch of onTouchEvent.
					initPlayerView();
					initPlayerControler();
				}
			}
		});

	}

	/**
	 * Anchors a platform MediaController to the video view, with this activity as its
	 * MediaPlayerControl. The activity's seekTo does nothing, so seeking is done here when the
	 * thumb is released.
	 */
	protected void initPlayerControler() {
		mediaController = new MediaController(this);
		mediaController.setAnchorView(mView);
		mediaController.setMediaPlayer(this);
		// Looks up the controller's internal seek bar by its id name in the "android" package.
		int seekbarId = this.getResources().getIdentifier(
				"mediacontroller_progress", "id", "android");
		SeekBar seekbar = (SeekBar) mediaController.findViewById(seekbarId);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int seekValue = seekBar.getProgress();
				// Float math keeps duration * progress from overflowing int; e.g. duration 120000
				// ms and progress 250 of max 1000 gives 30000 ms.
				int newPosition = Math.round(((float) mediaPlayer.getDuration()
						* seekValue) / seekBar.getMax());
				mediaPlayer.seekTo(newPosition);
				timeOfBufferTips = 0;
			}
		});
	}

	private void initVolume() {
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Maximum index of the music stream volume.
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Display size in pixels, handed to the renderers through setScreen.
	 */
	private void initScreenWidthAndHeight() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
	}

	/**
	 * 绑定下载或上传服务
	 * 
	 * @param status
	 */
	private void bindUploadService(int status) {
		// The download service is both bound and started, so it keeps running apart from the
		// binding; onDestroy stops it explicitly. The upload branch only binds.
		if (status == 0) {// 需要先下载资源
			Intent intent = new Intent(this, DownloadService.class);
			connectioin = new MyServiceConnection();
			bindService(intent, connectioin, Context.BIND_AUTO_CREATE);
			startService(intent);
		} else {
			respath = SAMPLE;
			Intent upload_intent = new Intent(this, UploadFileService.class);
			conn = new UploadServiceConnection();
			bindService(upload_intent, conn, Context.BIND_AUTO_CREATE);
		}
	}

	protected void sendDescriptions(String fileURL) {
	}

	/**
	 * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is ES 2.0; an ES 3.0
	 * device reports 0x30000 and passes.
	 */
	@SuppressLint("NewApi")
	private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return (info.reqGlEsVersion >= 0x20000);
	}

	/**
	 * Must run after setContentView, since every view here is looked up in the "share" layout.
	 */
	private void initView() {
		// actionbar
		back = (ImageView) this.findViewById(R.id.titlebar_back);
		share = (TextView) findViewById(R.id.share_right);// 分享按钮

		// upload
		psd = (ProgressBar) findViewById(R.id.psd_upload);
		deletePsd = (ImageView) findViewById(R.id.iv_delete_upload);
		rlupload = (RelativeLayout) findViewById(R.id.rl_upload_psd);
		rl = (RelativeLayout) findViewById(R.id.rl_player);
		back.setOnClickListener(this);
		share.setOnClickListener(this);
		deletePsd.setOnClickListener(this);
	}

	/**
	 * Builds the video view with attributes parsed from the glsurface_overlay XML and the prepared
	 * player.
	 */
	private void initPlayerView() {
		XmlPullParser parser = getResources().getXml(R.layout.glsurface_overlay);
		AttributeSet attributes = Xml.asAttributeSet(parser);
		mView = new MediaPlayerView(getApplication(), attributes, mediaPlayer);
		mView.setFocusableInTouchMode(true);
		mView.requestFocus();
		mView.setScreen(screenWidth, screenHeight);
		// m_handleui is static, so each new view replaces the handler for the whole class;
		// messages with arg1 3 toggle the controller.
		MediaPlayerView.m_handleui = m_UIhandle;
		rl.addView(mView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Once connected, starts downloading SAMPLE under a file name cut from its path, and binds the
	 * upload service when the download finishes.
	 */
	@SuppressWarnings("rawtypes")
	class MyServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadSer = ((DownloadService.MyBinder) service).getService();
			if (downloadSer != null && SAMPLE != null) {
				// The file name is the text between the last '/' and the last '.'. Without a '.' after
				// the last '/', the whole last segment is used.
				int nameStart = SAMPLE.lastIndexOf("/") + 1;
				int nameEnd = SAMPLE.lastIndexOf(".");
				// E.g. "/a/b/clip.mp4" gives nameStart 5 and nameEnd 9, so "clip"; in
				// "/a/b.c/clip" the last '.' sits at 4, before nameStart 7, so the whole "clip" is
				// used.
				if (nameEnd < nameStart) {
					nameEnd = SAMPLE.length();
				}
				String fileName = SAMPLE.substring(nameStart, nameEnd);
				downloadSer.download(SAMPLE, fileName);
				downloadSer
						.setLoadCallback(new DownloadService.DownLoadCallback() {
							@Override
							public void refreshUI(FileStatus fileStatus) {
							}

							@Override
							public void deleteFile(String fileStatus) {
							}

							@Override
							public void refreshProgress(FileStatus fileStatus) {
								// Download progress is scaled to 0..10 so the bar keeps 10..95 for
								// the upload that follows; e.g. 3 MB of 6 MB gives 3*10/6 = 5. A
								// file size of 0 throws ArithmeticException, since this is integer
								// division.
								int progress = ((fileStatus
										.getCompleteSize() * 10) / fileStatus
										.getFileSize());
								psd.setProgress(progress);
							}

							@Override
							public void finishProgress(FileStatus fileStatus) {
								// The bar is set to 10, the start of the upload's range, and
								// respath is set before binding, because the upload connection
								// reads it when it connects.
								if (status == 0) {
									psd.setProgress(10);
									respath = CommConst.RESOURCE_PATH
											+ fileStatus.getName();
									Intent upload_intent = new Intent(
											getBaseContext(),
											UploadFileService.class);
									conn = new UploadServiceConnection();
									bindService(upload_intent, conn,
											Context.BIND_AUTO_CREATE);
								}
							}
						});
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	/**
	 * With a video view, touches go to that view and to the default handling. Otherwise a
	 * one-finger drag turns the image at 0.1 per pixel, vertical motion driving the first axis;
	 * e.g. a 50 px drag to the right gives setDelta(-0.0, -5.0).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean res = true;
		if (mView != null) {
			mView.onTouchEvent(e);
			// res stays true when there is no video view; returning true for ACTION_DOWN is what
			// keeps the later MOVE events of the gesture coming.
			res = super.onTouchEvent(e);
		} else {
			float curX, curY;

			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				mPrevX = e.getX();
				mPrevY = e.getY();
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
			} else if (e.getAction() == MotionEvent.ACTION_MOVE
					&& e.getPointerCount() == 1) {
				curX = e.getX();
				curY = e.getY();

				float deltaX = 0, deltaY = 0;
				deltaX = curX - mPrevX;
				deltaY = curY - mPrevY;
				float delta = 0.1f;
				if (mRender != null) {
					mRender.setDelta(-delta * deltaY, -delta * deltaX);
				}

				// Storing the current point makes each delta relative to the previous MOVE rather
				// than to the touch-down point.
				mPrevX = curX;
				mPrevY = curY;
			}
		}
		return res;
	}

	private float mPrevX;
	private float mPrevY;

	/**
	 * Chooses the display by path: ".jpg" (lowercase only) builds the image renderer, ".mp4" or
	 * ".MP4" rebuilds the video, and otherwise only the gyroscope is registered again. hasDowload
	 * becomes true after an upload finishes, so later resumes stop rebuilding.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!hasDowload && SAMPLE != null && SAMPLE.contains(".jpg")) {
			// Any view from an earlier resume is removed, so only one GL surface is in the layout.
			if (view != null) {
				rl.removeView(view);
			}
			view = new GLSurfaceView(this);
			boolean support20 = detectOpenGLES20();
			if (support20) {
				view.setEGLContextClientVersion(2);
				// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and a 1-bit
				// stencil.
				view.setEGLConfigChooser(8, 8, 8, 8, 16, 1);
				mRender = new SquareRender(true, getApplicationContext(), SAMPLE);
				mRender.setScreen(screenWidth, screenHeight);
				mRender.displayShpere();
				view.setRenderer(mRender);
				rl.addView(view, LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
			}
			mPrevX = 0.0f;
			mPrevY = 0.0f;
		} else if (!hasDowload
				&& SAMPLE != null
				&& (SAMPLE.contains(".mp4") || SAMPLE.contains(".MP4"))) {
			// The video is rebuilt on every resume, because onPause stops the player and a stopped
			// MediaPlayer cannot start again without being prepared anew.
			initVolume();
			initPlayer();
			initTipsDialog();
			projectinit();
		} else if (sensorManager != null && gyroSensor != null) {
			sensorManager.registerListener(sensoreventlistener, gyroSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
		// the video's head tracking was stopped in onPause; a view built above starts its own
		if (mView != null) {
			mView.startHeadtrack();
		}

	}

	/**
	 * Stops sensor input and head tracking, and saves the position before stopping a playing
	 * video.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensoreventlistener);
		}
		if (mView != null) {
			mView.stopHeadtrack();
		}

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				lastPlayPostion = mediaPlayer.getCurrentPosition();
				mediaPlayer.stop();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Frees the player, then ends each service connection that actually connected; the upload is
	 * stopped before its service is unbound.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (downloadSer != null) {
			unbindService(connectioin);
			Intent intent = new Intent(this, DownloadService.class);
			stopService(intent);
		}
		if (upload != null) {
			upload.stop();
		}
		if (upload != null) {
			unbindService(conn);
		}
	}

	/**
	 * On connect, starts the upload service's worker and uploads respath to UPLOAD_URL. Its
	 * listener reports success or failure to `handle`, and either outcome sets hasDowload.
	 */
	class UploadServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			upload = ((UploadFileService.MyBinder) service).getService();
			if (upload != null) {
				upload.start();
			}
			if (respath != null) {
				upload.MulTUploadService(respath, UrlConst.UPLOAD_URL, 9999);
			}

			upload.setUploadFileListener(new UploadFileListener() {
				@Override
				public void finishUploadFile(String fileURL) {
					// A null URL means the upload failed; message 3 hides the panel and shows a
					// failure toast.
					if (fileURL == null) {
						hasDowload = true;
						handle.sendEmptyMessage(3);
					} else {
						hasDowload = true;
						filePath = fileURL;
						psd.setProgress(100);
						Message message = Message.obtain();
						message.what = 2;
						Bundle bundle = new Bundle();
						bundle.putString("url", fileURL);
						bundle.putString("localPath", respath);
						message.obj = bundle;
						// The 500 ms delay keeps the full bar visible before message 2 hides the
						// panel and opens the share panel.
						handle.sendMessageDelayed(message, 500);
						lastPlayPostion = 1;
					}
				}

				@Override
				public void updateUploadFileProgress(long uploadedSize,
						long fileSize) {
					// Status 1 maps the upload onto 0..95; e.g. 40 of 80 gives 47. Status 0 maps
					// it onto 10..95 after the download's 0..10; e.g. 10 + 40*85/80 = 52. Long
					// arithmetic keeps the products from overflowing.
					int progress = 0;
					if (status == 1) {
						progress = (int) ((uploadedSize * 95) / fileSize);
					} else if (status == 0) {
						progress = (int) (10 + (uploadedSize * 85) / fileSize);
					}
					psd.setProgress(progress);
				}

			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	@Override
	public void onClick(View view) {
		// Sharing works only after an upload has finished. It uses the stored remote URL and the
		// thumbnail written by message 2, with type 2 for ".jpg" paths and 1 for ".mp4" paths.
		switch (view.getId()) {
		case R.id.titlebar_back:
			finish();
			break;
		case R.id.share_right:
			if (isUploadFinish) {
				if (imgURL != null && imgURL.contains(".jpg")) {
					ShareSDKUtils
							.showShare(ResourcePlayer.this, getWeiboShareAPI(),
									filePath, CommConst.THUMBNAIL_DIR
											+ "/shareimg.jpg", 2, false);
				} else if (imgURL != null && imgURL.contains(".mp4")) {
					ShareSDKUtils
							.showShare(ResourcePlayer.this, getWeiboShareAPI(),
									filePath, CommConst.THUMBNAIL_DIR
											+ "/shareimg.jpg", 1, false);
				}
			}
			break;
		case R.id.iv_delete_upload:
			// Cancelling hides the panel, stops the upload and pauses the download.
			rlupload.setVisibility(View.GONE);
			if (upload != null) {
				upload.stop();
			}
			if (downloadSer != null) {
				downloadSer.Pause();
			}
			break;
		}
	}

	/**
	 * Handles upload results on the main thread: what 1 sets the bar from an Integer, what 2
	 * writes the thumbnail and opens sharing, and what 3 reports failure.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				psd.setProgress((Integer) msg.obj);
			} else if (msg.what == 2) {
				isUploadFinish = true;
				Bundle bundle = (Bundle) msg.obj;
				String url = bundle.getString("url");
				imgURL = bundle.getString("localPath");
				// Both branches write the thumbnail to the same shareimg.jpg at 840x480,
				// overwriting any earlier one, after making its directory.
				if (imgURL.contains(".mp4")) {
					Bitmap bitmap = CommonUtils.getVideoThumbnail(imgURL, 840,
							480, 2);
					new File(CommConst.THUMBNAIL_DIR).mkdirs();
					File file = new File(CommConst.THUMBNAIL_DIR
							+ "/shareimg.jpg");
					FileOutputStream fOut = null;
					try {
						fOut = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (fOut != null) {
						// JPEG quality 100, the highest.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						try {
							fOut.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					rlupload.setVisibility(View.GONE);
					ShareSDKUtils.showShare(ResourcePlayer.this,
							getWeiboShareAPI(), url, CommConst.THUMBNAIL_DIR
									+ "/shareimg.jpg", 1, false);
				} else if (imgURL.contains(".jpg") || imgURL.contains(".JPG")) {
					Bitmap bitmap = CommonUtils.getImageThumbnail(imgURL, 840,
							480);
					File thumbnailDir = new File(CommConst.THUMBNAIL_DIR);
					if (!thumbnailDir.exists()) {
						thumbnailDir.mkdirs();
					}
					File file = new File(CommConst.THUMBNAIL_DIR,
							"shareimg.jpg");
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					FileOutputStream fOut = null;
					try {
						fOut = new FileOutputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (fOut != null) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						try {
							fOut.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					rlupload.setVisibility(View.GONE);
					ShareSDKUtils.showShare(ResourcePlayer.this,
							getWeiboShareAPI(), url, CommConst.THUMBNAIL_DIR
									+ "/shareimg.jpg", 2, false);
				}
			} else if (msg.what == 3) {
				// 上传失败
				isUploadFinish = false;
				rlupload.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "分享失败！",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * UI线程更新
	 */
	Handler m_UIhandle = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
			} else if (msg.arg1 == 2) {
				Dialog errordlg = new AlertDialog.Builder(ResourcePlayer.this)
						.setTitle("错误").setMessage("文件格式有误").create();
				errordlg.show();

			} else if (msg.arg1 == 3) {
				// A Handler made here uses the main looper, so the toggle runs after the current
				// message has finished.
				Handler aHandlerOfTip = new Handler();
				aHandlerOfTip.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!mediaController.isShown()) {
								// Showing the controller schedules disrunale 3 s later; removing
								// it first keeps only one call pending.
								mediaController.show();
								handlerOfDelayDisButton.removeCallbacks(disrunale);
								handlerOfDelayDisButton.postDelayed(disrunale, 3000);

							} else {
								mediaController.hide();
								showAndHide(true);
								handlerOfDelayDisButton
										.removeCallbacks(disrunale);
							}
						} catch (Exception ex) {
							Log.e("", ex.getMessage());
						}
					}
				});
			}
		}
	};
	/**
	 * Scheduled 3 s after the controller is shown and 2.5 s after the first video frame.
	 */
	private Runnable disrunale = new Runnable() {
		@Override
		public void run() {
			showAndHide(true);
		}
	};
	/**
	 * 延时隐藏显示按钮Handler
	 */
	private Handler handlerOfDelayDisButton = new Handler();

	public void showAndHide(boolean isHide) {
	}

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
		// Returns 0 when there is no player, so the controller shows a zero duration instead of
		// failing.
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * The controller's seek bar listener from initPlayerControler seeks the player directly
	 * instead.
	 */
	@Override
	public void seekTo(int pos) {
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Latest buffered percentage from onBufferingUpdate, read by the controller.
	 */
	private int bufferpercent = 0;

	@Override
	public int getBufferPercentage() {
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
		bufferpercent = percent;
		if (buffDialog != null) {
			buffDialog.setTitle("正在缓冲" + percent + "%");
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		// Each buffering start shows the dialog again and adds to the count; the matching end
		// hides it.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			if (buffDialog != null) {
				buffDialog.show();
			}
			timeOfBufferTips++;
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END: // 缓冲结束
			if (buffDialog != null) {
				buffDialog.hide();
			}

			break;
		// The first frame is drawn, so the loading dialog is hidden and the buttons hide 2.5 s
		// later.
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			if (buffDialog != null) {
				buffDialog.hide();
			}

			handlerOfDelayDisButton.postDelayed(disrunale, 2500);
			if (DisInfo.isGyro != 0) {
				int isGyro = DisInfo.isGyro;
			}
			break;
		default:
			break;
		}

		// Returning false reports the info as not handled.
		return false;
	}

	private void showTips(int value) {
	}

	/**
	 * Returning false for every error code marks the error as unhandled, so MediaPlayer goes on to
	 * call its completion listener, and none is set here.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
		default:
			return false;
		}
	}

}
