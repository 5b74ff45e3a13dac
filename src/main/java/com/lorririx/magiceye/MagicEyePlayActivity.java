/*
 * Plays live video from one remote device, chosen by an index into EasyHuzzaManager's device list,
 * and draws it through a MediaPlayerView that can show flat, sphere or side-by-side views.
 * onCreate resolves the device and configures the GMPlayer RTSP client. It then builds the view,
 * registers a gyroscope listener and pushes a 51/25 "set" command that asks for stream mode.
 * Playback starts from startRTSP or from handleMessage's WAIT_SURFACE_VIEW branch; both call
 * setPlaying, which gets a local P2P or cloud URI from getRtspUri. Device replies reach
 * onMessageReceived and become handler messages for handleMessage, while touch and gyro input
 * steer and scale the view.
 */
package com.lorririx.magiceye;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.gmplayer.GMPlayer;
import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.lorririx.entity.CloudUser;
import com.lorririx.log.Log;
import com.lorririx.magiceye.huzza.GetRemoteImage;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.player.imageplayer.SquareRender;
import com.lorririx.player.rtsp.MediaPlayerView;
import com.lorririx.player.videoplayer.BFSurface;
import com.lorririx.utils.StringUtils;
import com.lorririx.widget.DefineRelativeLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MagicEyePlayActivity extends BaseFragmentActivity implements GetRemoteImage.GetRemoteImageListener,
        MediaController.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener, GMPlayer.Listener, View.OnClickListener, Handler.Callback,
        EasyHuzzaManager.Listener, MediaPlayerView.OnStartRTSPListener, View.OnTouchListener {
    public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Message type that onMessageReceived accepts from the manager; all other types are ignored.
     */
    private static final int REMOTE_LIVE_STATUS = 0x92;
    /**
     * Codes for messages handled by handleMessage; they only need to be distinct from each other
     * and from PLAY_SUCCESS.
     */
    private static final int HIDE_CAMERA_HINT = 0x3E9;
    private static final int WAIT_SURFACE_VIEW = 0x3EA;
    private static final int SET_IMAGE_MODE = 0x3EB;

    private static final int SET_REMOTE_LIVE_SUCCESS = 0x3EC;
    private static final int SET_REMOTE_LIVE_FAIL = 0x3ED;

    private static final int GET_REMOTE_LIVE_SUCCESS = 0x3EE;
    private static final int GET_REMOTE_LIVE_FAIL = 0x3EF;

    private static final int GET_IMAGE_MODE_SUCCESS = 0x3F0;

    private static final int GET_STREAM_MODE_SUCCESS = 0x3F2;
    private static final int GET_MAGIC_EYE_MODE_FAIL = 0x3F3;
    private static final int GET_IMAGE_URL_SUCCESS = 0x3F4;

    /**
     * When handled, this code hides the loading progress bar.
     */
    private static final int PLAY_SUCCESS = 5;
    
    
    private static final String TAG = MagicEyePlayActivity.class.getSimpleName();

    private GMPlayer.Config mConfig;
    private GMPlayer mRtspPlayer;
    /**
     * Supplies the media server host and live port for the cloud URI when mLiveMode is 2.
     */
    private Huzza.CVR_INFO mCVRInfo;

    /**
     * Set true by a forced stop and cleared when the RTSP player accepts a URI.
     */
    private boolean mForceStop;
    /**
     * Set when setPlaying has no URI and asks the manager to connect; the next P2P CONNECTED event
     * restarts playback only while this is true.
     */
    private boolean mIsConnectingToIpcam;

    private SquareRender mRender;

    /**
     * Backs the MediaPlayerControl methods and is handed to the MediaPlayerView, so it must exist
     * before initPlayerView runs.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayerView mView;

    private String deviceName = "";
    private String deviceShowName = "";

    /*
     * Gyro sensor
     */
    private SensorManager sensorManager;
    private Sensor gyroSensor;

    /**
     * Re-applied to the RTSP player on every WAIT_SURFACE_VIEW message; starts muted.
     */
    private boolean mIsMute = true;
    /**
     * Records whether playback was last requested; connectivity handling reads it to decide
     * whether a disconnect must stop the stream.
     */
    private boolean mIsPlaying = false;
    private boolean mP2PReady;

    private BFSurface bfSurface;

    private RelativeLayout remote_image_layout;

    /**
     * Selects the URI source in getRtspUri: 1 builds the local P2P URI, 2 the cloud URI; any other
     * value yields null.
     */
    private int mLiveMode = 1;
    /**
     * Gates connectivity handling and the reconnect path in setPlaying.
     */
    private boolean mIsLiveMode = true;
    /**
     * Chooses which of selectMode's two branches runs; each branch flips it.
     */
    private boolean mIsModeChange = true;

    private float mPrevX = 0;
    private float mPrevY = 0;
    private float sDistance;

    private ImageView mSelectMode;
    /**
     * Comes from the "index_magic_eye" extra, default 0; a negative value means no device entry is
     * used.
     */
    private int mCurrentIndex;
    /**
     * Addresses every pushed command and filters incoming callbacks to this device.
     */
    private String mPeerId;
    private Handler mHandler;
    private boolean mSetImageMode = false;

    private GetRemoteImage mGetRemoteImage;
    private String mImageUrl;

    private TextView mSelectCameraMode;
    private ImageView mStartTakePhoto;
    private ImageView titlebar_select_mode;
    private ImageView mTitlebarBack;
    private TextView mTitlebarTitle;
    /**
     * Read by findViewByIds to hide the mode button, so initRt must set it first.
     */
    private boolean mIsOwner = false;

    private ImageView mScreenSwitch;
    private ImageView t21Screen;
    private ImageView t22Screen;
    private ProgressBar progress_loading;

    private int screenWidth = 0;
    private int screenHeight = 0;

    private DefineRelativeLayout mainSurface;
    /**
     * The counter is static, so all instances of the activity share it; onCreate resets it to
     * zero.
     */
    private static int TOTAL_WAIT_SECOND = 10;
    private static int wait_second = 0;

    /**
     * finish comes first so the slide-out animation given to overridePendingTransition applies to
     * this closing transition.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onStart");
        // Window features are requested before super.onCreate and setContentView, because a
        // feature cannot be requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        CloudUser cloudUser = StormHuzzaManager.getInstance().getCloudUser();
        // Without a cloud user the activity closes before any player, callback or sensor is set
        // up.
        if (cloudUser == null) {
            finish();
            return;
        }
        // Connectivity and message callbacks reach this activity only while registered; onDestroy
        // removes it.
        EasyHuzzaManager.addCallback(this);
        screenWidth = StormApplication.getInstance().mScreenWidth;
        screenHeight = StormApplication.getInstance().mScreenHeight;
        // initRt must run before the layout code because findViewByIds reads mIsOwner,
        // deviceShowName and mCurrentIndex that it sets.
        initRt();
        setContentView(R.layout.magic_eye_play_frame);

        findViewByIds();

        wait_second = 0;
        // initPlayer depends on findViewByIds having created mHandler and found mainSurface, since
        // initPlayerView passes the handler into the view and adds the view to that layout.
        initPlayer();

        projectinit();

        // Sent once the views exist; the device's later replies are dispatched through mHandler.
        setStreamMode();

    }

    /**
     * Any earlier player is released before a new one replaces it, so repeated calls do not leak
     * native players.
     */
    private void initPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        String SAMPLE = "";
        // Exceptions from setDataSource and prepare are only printed, so execution always goes on
        // to start and initPlayerView.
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

        // The view is built after the player because its constructor takes the player instance.
        initPlayerView();
    }

    private void findViewByIds() {
        mainSurface = (DefineRelativeLayout) this.findViewById(R.id.rl_surface);
        mSelectMode = (ImageView) this.findViewById(R.id.titlebar_select_mode);
        mSelectMode.setOnClickListener(this);
        if (!mIsOwner) {
            mSelectMode.setVisibility(View.GONE);
        }

        // The handler uses this activity as its Callback, so every posted message lands in
        // handleMessage on the main thread.
        mHandler = new Handler(this);
        // Records whether the device's P2P link is already connected when the screen opens.
        mP2PReady = EasyHuzzaManager.getDevice(mCurrentIndex).p2pStatus == Connectivity.Status.CONNECTED;

        mTitlebarBack = (ImageView) findViewById(R.id.titlebar_back);

        mTitlebarTitle = (TextView) findViewById(R.id.titlebar_title);
        mTitlebarTitle.setText(deviceShowName);

        mSelectCameraMode = (TextView) findViewById(R.id.select_camera_mode);
        mStartTakePhoto = (ImageView) findViewById(R.id.start_take_photo);
        mScreenSwitch = (ImageView) findViewById(R.id.screen_switch);

        mSelectMode.setBackgroundResource(R.drawable.camera_mode_selector);
        remote_image_layout = (RelativeLayout) findViewById(R.id.remote_image_layout);
        bfSurface = (BFSurface) findViewById(R.id.remote_image);
        mRender = new SquareRender(true, getApplicationContext(), "");

        mTitlebarBack.setOnClickListener(this);
        mStartTakePhoto.setOnClickListener(this);
        mScreenSwitch.setOnClickListener(this);

        progress_loading = (ProgressBar) this.findViewById(R.id.progress_loading);

        t21Screen = (ImageView) this.findViewById(R.id.change_common_show);
        t22Screen = (ImageView) this.findViewById(R.id.change_new_show);
        t21Screen.setOnClickListener(this);
        t22Screen.setOnClickListener(this);
    }

    /**
     * Builds the GMPlayer configuration and resolves the target device from the launching intent.
     */
    private void initRt() {
        mConfig = new GMPlayer.Config();
        mConfig.audio = true;
        mConfig.auto_thumbnail = true;

        Intent intent = getIntent();

        if (intent != null) {
            mCurrentIndex = intent.getIntExtra("index_magic_eye", 0);
            Log.i(TAG, "findViewByIds mCurrentIndex = " + mCurrentIndex);
        }
        Log.i(TAG, "mCurrentIndex = " + mCurrentIndex);

        // An index of 0 or more picks an entry from the manager's device list; a negative index
        // uses the fixed fallback name and display title and leaves mPeerId null and mIsOwner
        // false.
        if (mCurrentIndex >= 0) {
            HuzzaDevice device = EasyHuzzaManager.getDeviceList().get(mCurrentIndex);
            mPeerId = device.peerId;
            deviceName = device.peerId;
            deviceShowName = device.name;
            mIsOwner = device.isOwner;
        } else {
            deviceName = "magic_eye";
            deviceShowName = "\u66b4\u98ce\u9b54\u773c";
        }

        Log.i(TAG, "findViewByIds mCurrentIndex = " + mCurrentIndex + ", DeviceName = " + deviceName);

        mConfig.device_name = deviceName;
        mConfig.jitter = 2000;
        mConfig.ssl = false;
        // The player gets this activity as its GMPlayer.Listener, so onForceStop and the other
        // playback callbacks arrive here.
        mRtspPlayer = new GMPlayer(this);
        mRtspPlayer.configure(mConfig);
        mRtspPlayer.setFolderName("storm");
        mRtspPlayer.setLogLevel(com.elvefen.gmplayer.Log.LogLevel.DEBUG);
    }

    /**
     * Builds the view in code, using attributes read from the glsurface_overlay XML resource in
     * place of inflating it.
     */
    private void initPlayerView() {
        Log.i(TAG, "initPlayerView begin");
        Resources res = getResources();
        XmlPullParser parser = res.getXml(R.layout.glsurface_overlay);
        AttributeSet attributeSet = Xml.asAttributeSet(parser);
        // The handler passed here lets the view post messages such as WAIT_SURFACE_VIEW back to
        // handleMessage.
        mView = new MediaPlayerView(this, getApplication(), attributeSet, mediaPlayer, true, mHandler);
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();
        mView.setScreen(screenWidth, screenHeight);
        // The view is sized to the application's cached screen dimensions, not to mainSurface's
        // measured size.
        mainSurface.addView(mView, screenWidth, screenHeight);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Pairs with the page start in onResume so the analytics agent can time each visit.
        MobclickAgent.onPageEnd(TAG);
        Log.i(TAG, "onPause mediaPlayer is null : " + (mediaPlayer == null));
        // A screenshot is requested from the RTSP player before the local player pauses.
        mRtspPlayer.screenshot();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // The RTSP player is released after the base teardown. Nulling it is what the check guards
        // against on any later call. The manager callback is removed, then pending handler
        // messages are cleared.
        super.onDestroy();
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensoreventlistener);
        }
        // After this, the MediaPlayerControl methods that dereference mediaPlayer without a check
        // must not be called.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mRtspPlayer != null) {
            mRtspPlayer.destroy();
            mRtspPlayer = null;
        }
        EasyHuzzaManager.removeCallback(this);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The stop is posted with a 500 ms delay, so it runs on the main thread half a second later;
     * the error code is not used. onDestroy clears the handler, which drops a pending stop.
     */
    @Override
    public void onForceStop(final int error) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mForceStop = true;
                mIsConnectingToIpcam = false;
                mIsPlaying = false;
                setPlaying(mIsPlaying);
            }
        }, 500);
    }

    @Override
    public void onStartPlaying(int trackIndex, int reserved) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Returning false tells MediaPlayer the event was not handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Returning false marks the error as unhandled; under the MediaPlayer contract this leads to a
     * completion callback, and none is registered here.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Pausing is reported as allowed, while seeking in either direction is reported as unsupported
     * and seekTo ignores its argument.
     */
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
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Position, duration, play state, pause and start all delegate to mediaPlayer and assume it is
     * non-null.
     */
    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {

    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // 返回按钮的响应
        case R.id.titlebar_back:
            // Unlike onBackPressed, this closes without the slide animation.
            this.finish();
            break;

        // 相机模式选择
        case R.id.titlebar_select_mode:
            gotoRemoteImagePlayerActivity();
            break;
        case R.id.screen_switch:
            // Value 3 means the landscape, double-screen sphere view in changeScreenSize.
            changeScreenSize(3);
            break;
        case R.id.change_common_show:
            // 普通区域
            changeScreenSize(1);

            break;
        case R.id.change_new_show:
            // 穹形展示
            changeScreenSize(2);

            break;
        }
    }

    private void selectMode() {

        if (mIsModeChange) {
            mSelectMode.setImageResource(R.drawable.camera_mode_selector);
            mStartTakePhoto.setVisibility(View.VISIBLE);
            mSelectCameraMode.setVisibility(View.VISIBLE);
            remote_image_layout.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            mRtspPlayer.stop();
            mHandler.sendEmptyMessageDelayed(SET_IMAGE_MODE, 1000);
            mHandler.sendEmptyMessageDelayed(HIDE_CAMERA_HINT, 1000);
            mIsModeChange = false;
            mainSurface.setVisibility(View.GONE);
        } else {
            mSelectMode.setImageResource(R.drawable.video_mode_selector);
            mSelectCameraMode.setVisibility(View.GONE);
            mStartTakePhoto.setVisibility(View.GONE);
            remote_image_layout.setVisibility(View.GONE);
            mainSurface.setVisibility(View.VISIBLE);
            mIsModeChange = true;
            setStreamMode();
        }

    }

    /**
     * Returning false lets Handler also run its own handleMessage, which by default does nothing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.i(TAG, "handleMessage what = " + msg.what);
        switch (msg.what) {
        case HIDE_CAMERA_HINT:
            mSelectCameraMode.setVisibility(View.GONE);
            break;
        // Each attempt re-applies the mute state; with TOTAL_WAIT_SECOND at 10, the first message
        // plus ten retries waits about ten seconds before giving up without playing.
        case WAIT_SURFACE_VIEW:
            mRtspPlayer.mute(mIsMute);
            if (mView.mDecoderSurface != null) {
                // Clears any duplicate WAIT_SURFACE_VIEW still queued, so playback is requested
                // only once.
                mHandler.removeMessages(WAIT_SURFACE_VIEW);
                mIsPlaying = true;
                setPlaying(mIsPlaying);
            } else {
            	// This retries once a second until the decoder surface exists. wait_second is
            	// static and is reset in onCreate, so each instance of this activity gets the
            	// ten-retry budget.
            	if (wait_second < TOTAL_WAIT_SECOND) {
            		wait_second ++;
            		mHandler.sendEmptyMessageDelayed(WAIT_SURFACE_VIEW, 1000);
				}
            }
            break;
        case SET_IMAGE_MODE:
            break;
        // Follows a confirmed set with a get on the same 51/25 pair that setStreamMode writes.
        case SET_REMOTE_LIVE_SUCCESS:
            EasyHuzzaManager.pushMessage(mPeerId, CloudAgentCommand.builder(51,
                    25, "get", null, null, null, null,
                    null, null, 0));
            break;
        case SET_REMOTE_LIVE_FAIL:
            break;
        case GET_REMOTE_LIVE_SUCCESS:
            break;
        case GET_IMAGE_MODE_SUCCESS:
            // When a get reply reports image mode, the device is then sent the 51/32 set command.
            triggerRemoteLiveinImageMode();
            break;
        case GET_STREAM_MODE_SUCCESS:
            break;
        case GET_REMOTE_LIVE_FAIL:
            break;
        case GET_IMAGE_URL_SUCCESS:
            // Fired once onRemoteImageTaskFinish has a cloud image URL; it opens the image player
            // and closes this screen.
            gotoRemoteImagePlayerActivity();
            break;
        case PLAY_SUCCESS:
        	progress_loading.setVisibility(View.GONE);
        	break;
        }
        return false;
    }

    /**
     * Pushes a 51/32 "set" with no payload to the current peer.
     */
    private void triggerRemoteLiveinImageMode() {
        EasyHuzzaManager.pushMessage(mPeerId, CloudAgentCommand.builder(51,
                32, "set", null, null, null, null,
                null, null, 0));
    }

    /**
     * The JSON written here matches what onMessageReceived reads back: remote_switch "1" with mode
     * "0" maps to stream mode, and mode "1" maps to image mode.
     */
    private void setStreamMode() {
        Log.i(TAG, "setImageMode mPeerId = " + mPeerId);
        EasyHuzzaManager
                .pushMessage(
                        mPeerId,
                        CloudAgentCommand.builder(51,
                                25, "set",
                                "{\"remote_switch\":\"1\",\"mode\":\"0\"}", null, null, null, null, null, 0));
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        // Restarts the local player paused in onPause; on first launch it was already started by
        // initPlayer.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        super.onStart();
    }

    /**
     * With true, this starts RTSP playback on the view's decoder surface or falls back to a
     * reconnect. Every failure path calls onForceStop, which after 500 ms calls this method with
     * false and stops the player.
     */
    private void setPlaying(boolean playing) {
        Log.i(TAG, "setPlaying playing = " + playing);
        if (playing) {
            // The URI is built before the view check, so in P2P mode getRtspUri already configures
            // the forwarding layer.
            String uri = getRtspUri();
            Log.i(TAG, "setPlaying uri = " + uri);
            if (mView == null) {
                Log.e(TAG, "surface not available");
                onForceStop(32);
                return;
            }
            if (uri != null) {
                if (mRtspPlayer.play(uri, mView.mDecoderSurface)) {
                    mForceStop = false;
                } else {
                    Log.e(TAG, "can not play video");
                    onForceStop(32);
                }
            } else {
                // A null URI in live mode starts a connection; onConnectivityChanged resumes
                // playback when P2P reports CONNECTED, because the flag is set here.
                if (mIsLiveMode) {
                    Log.d(TAG, "reconnect to ipcam");
                    mIsConnectingToIpcam = true;
                    EasyHuzzaManager.connectToDevice(mPeerId);
                } else {
                    Log.e(TAG, "connectivity not available");
                    onForceStop(32);
                }
            }
        } else {
            mRtspPlayer.stop();
        }
    }

    private String getRtspUri() {
        Log.i(TAG, "getRtspUri");
        String uri = null;
        if (mLiveMode == 2) {
            // Cloud mode
            String ip = mCVRInfo.media_server_loc;
            String port = mCVRInfo.live_port;
            uri = "rtsp://" + ip + ":" + port + "/v1/live?device_id=" + mPeerId;
        } else if (mLiveMode == 1) {
            // P2P mode
            EasyHuzzaManager.setForwardLayerParas(mPeerId, 0);
            uri = "rtsp://127.0.0.1:" + EasyHuzzaManager.getFakeRTSPServerPort() + "/channel1";
        }
        return uri;
    }

    /**
     * Events for other peers, and all events while mIsLiveMode is false, are ignored.
     */
    @Override
    public void onConnectivityChanged(String peerId, Connectivity.Type type, Connectivity.Status newStatus) {
        Log.i(TAG, "onConnectivityChanged peerId = " + peerId + " type = " + type + " newStatus = " + newStatus);
        if (peerId.equals(mPeerId) && mIsLiveMode) {

            if (type.equals(Connectivity.Type.P2P) && newStatus.equals(Connectivity.Status.DISCONNECTED)) {
                Log.i(TAG, "P2P disconnected");
                mP2PReady = false;
                // A P2P drop stops playback only when playing in mode 1 or 0; in cloud mode 2 the
                // stream is left running.
                if (mIsPlaying && mLiveMode == 1) {
                    onForceStop(16);
                } else {
                    if (mIsPlaying && mLiveMode == 0) {
                        onForceStop(0);
                    }
                }

            } else if (type.equals(Connectivity.Type.P2P) && newStatus.equals(Connectivity.Status.CONNECTED)) {
                Log.i(TAG, "P2P connected");
                mP2PReady = true;
                // The flag is cleared before playing, so a single connection request resumes
                // playback at most once.
                if (mIsConnectingToIpcam) {
                    mIsConnectingToIpcam = false;
                    mIsPlaying = true;
                    setPlaying(mIsPlaying);
                } else {
                    Log.i(TAG, "Rtps play canceled");
                }
            }
        }
    }

    @Override
    public void onLogin(String peerId, boolean success, String reason) {

    }

    /**
     * Parses command replies from the current peer; the outer catch logs any JSON error, missing
     * key or failed cast and returns without posting a message.
     */
    @Override
    public void onMessageReceived(String peerId, int type, Object value) {
        try {
            Log.i(TAG, "onMessageReceived peerId = " + peerId + ",type = " + type + ", value" + value);
            if (peerId.equals(mPeerId) && type == REMOTE_LIVE_STATUS) {
                CloudAgentCommand cloudAgentCommand = (CloudAgentCommand) value;
                Log.i(TAG, "cloudAgentCommand " + cloudAgentCommand.val + ",cmd " + cloudAgentCommand.cmd);

                String cmd = cloudAgentCommand.cmd;
                // For val {"remote_switch":"1","mode":"1"} this posts GET_IMAGE_MODE_SUCCESS. Any
                // empty val, missing key, switch other than "1" or unknown mode falls through to
                // GET_MAGIC_EYE_MODE_FAIL, which handleMessage does not handle.
                if (cmd.equals("get")) {
                    String val = cloudAgentCommand.val;
                    if (!StringUtils.isEmpty(val)) {
                        JSONObject inJson = new JSONObject(val);
                        Log.i(TAG, inJson.toString());

                        String remoteSwitch = inJson.optString("remote_switch");
                        String mode = inJson.optString("mode");
                        if (!StringUtils.isEmpty(remoteSwitch) && !StringUtils.isEmpty(mode)) {
                            if (remoteSwitch.equals("1")) {
                                if (mode.equals("1")) {
                                    mHandler.sendEmptyMessage(GET_IMAGE_MODE_SUCCESS);
                                    return;
                                } else {
                                    if (mode.equals("0")) {
                                        mHandler.sendEmptyMessage(GET_STREAM_MODE_SUCCESS);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    mHandler.sendEmptyMessage(GET_MAGIC_EYE_MODE_FAIL);

                } else {
                    if (cmd.equals("set")) {
                        String val = cloudAgentCommand.val;
                        if (!StringUtils.isEmpty(val)) {
                            JSONObject inJson = new JSONObject(val);
                            Log.i(TAG, inJson.toString());
                            String result = inJson.optString("result");
                            // Only the exact result text "Setting Success" counts as success;
                            // anything else, including an empty val, posts SET_REMOTE_LIVE_FAIL.
                            if (!StringUtils.isEmpty(result) && result.equals("Setting Success")) {
                                mHandler.sendEmptyMessage(SET_REMOTE_LIVE_SUCCESS);
                                return;
                            }
                        }
                        mHandler.sendEmptyMessage(SET_REMOTE_LIVE_FAIL);
                    } else {
                        if (cmd.equals("notify")) {
                            String val = cloudAgentCommand.val;
                            if (!StringUtils.isEmpty(val)) {
                                JSONObject inJson = new JSONObject(val);
                                Log.i(TAG, inJson.toString());
                                // getJSONObject and getString throw when "data", "fileName" or
                                // "dev_id" are missing, which ends in the outer catch.
                                JSONObject data = inJson.getJSONObject("data");
                                String fileName = data.getString("fileName");
                                String deviceId = data.getString("dev_id");
                                Log.i(TAG, "image file name= " + fileName);
                                if (!StringUtils.isEmpty(fileName)) {
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                                    Date curDate = Calendar.getInstance().getTime();
                                    String createTime = formatter.format(curDate);
                                    // The task reports back to onRemoteImageTaskFinish, which
                                    // reads the URL from this same field.
                                    mGetRemoteImage = new GetRemoteImage(MagicEyePlayActivity.this, deviceId,
                                            EasyHuzzaManager.getToken(), fileName);
                                    mGetRemoteImage.startGetRemoteImageTask();
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "onMessageReceived exception ", e);
            e.printStackTrace();
        }
    }

    /**
     * Playback is stopped only if a decoder surface exists. The reconnect flag is cleared so that
     * a later P2P CONNECTED event cannot restart the stream while the activity is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mView != null && mView.mDecoderSurface != null) {
            mIsPlaying = false;
            setPlaying(mIsPlaying);
        }
        mIsConnectingToIpcam = false;
        mRtspPlayer.mute(true);
    }

    /**
     * Requests playback directly, bypassing the WAIT_SURFACE_VIEW retry loop.
     */
    @Override
    public void startRTSP() {
        mIsPlaying = true;
        setPlaying(mIsPlaying);

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pinch zoom uses two fingers: the first finger-down event stores the gap, and each move
        // scales by new gap over old. For example, 200 px growing to 220 px gives scale 1.1.
        if (event.getPointerCount() == 2) {
            float mX0 = event.getX(event.getPointerId(0));
            float mY0 = event.getY(event.getPointerId(0));
            float mX1 = event.getX(event.getPointerId(1));
            float mY1 = event.getY(event.getPointerId(1));

            float distance = getDistance(mX0, mY0, mX1, mY1);

            int action = event.getAction();

            switch (action) {

            case MotionEvent.ACTION_POINTER_DOWN:
            // Matches a second finger going down, whose action value carries pointer index 1 in
            // the bits above ACTION_POINTER_INDEX_SHIFT.
            case (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) | MotionEvent.ACTION_POINTER_DOWN: {
                sDistance = distance;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float scale = 1.0f * distance / sDistance;
                mView.scale(scale);
                // Updating the baseline makes each move apply only the ratio since the last event,
                // not since the pinch began.
                sDistance = distance;
                break;
            }

            case MotionEvent.ACTION_UP:
                break;

            default:
                break;
            }
        }

        return true;
    }

    /**
     * A one-finger drag rotates the view with the axes swapped and scaled by -0.1; for example, a
     * 50 px drag to the right calls setDelta(0, -5).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPrevX = event.getX();
            mPrevY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() == 1) {
                float x = event.getX();
                float y = event.getY();

                float deltaX = x - mPrevX;
                float deltaY = y - mPrevY;

                mView.setDelta(-0.1f * deltaY, -0.1f * deltaX);

                mPrevX = x;
                mPrevY = y;
            }
        }
        return true;
    }

    /**
     * Euclidean distance between the two points; for example, (0,0) and (30,40) give 50.
     */
    private float getDistance(float mX0, float mY0, float mX1, float mY1) {
        float distance = 0;
        double temp = 0;
        double dX2 = Math.pow(mX0 - mX1, 2);
        double dY2 = Math.pow(mY0 - mY1, 2);
        temp = dX2 + dY2;
        distance = (float) Math.pow(temp, 0.5);

        return distance;
    }

    private void projectinit() {

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // SENSOR_DELAY_GAME asks for a fast event rate so the view follows head movement.
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        if (gyroSensor != null) {
            // The listener is registered only when a gyroscope exists. It is unregistered in
            // onDestroy.
            sensorManager.registerListener(sensoreventlistener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Gyroscope readings are applied only in landscape, with the axes swapped and x negated. For
     * example, x 0.2 and y 0.1 give setDelta(0.1, -0.2), and portrait readings are dropped.
     */
    private SensorEventListener sensoreventlistener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];

            Configuration cf = MagicEyePlayActivity.this.getResources().getConfiguration();
            int ori = cf.orientation;
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                mView.setDelta(y, -1.0f * x);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(TAG);
    }

    /**
     * On success the URL is stored and the screen switch is posted to the handler, so it runs in
     * handleMessage; failure is only logged.
     */
    @Override
    public void onRemoteImageTaskFinish(boolean success) {
        Log.i(TAG, "onRemoteImageTaskFinish");
        if (success) {
            String tempUrl = mGetRemoteImage.getCloudImageUrl();
            Log.i(TAG, "onRemoteImageTaskFinish tempUrl :" + tempUrl);
            mImageUrl = tempUrl;
            mHandler.sendEmptyMessage(GET_IMAGE_URL_SUCCESS);
        } else {
            Log.i(TAG, "onRemoteImageTaskFinish fail");
        }
    }

    @Override
    public void onFinishPlaying() {

    }

    /**
     * 1 selects a portrait flat view, 2 a portrait sphere, 3 a landscape side-by-side sphere; any
     * other value changes nothing. The two size buttons and the switch button get backgrounds that
     * show the choice.
     */
    public void changeScreenSize(int whichSize) {
        if (whichSize == 1) {// 地图形状
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            t21Screen.setBackgroundResource(R.drawable.moyan_common_size_pressed);
            t22Screen.setBackgroundResource(R.drawable.moyan_new_size_normal);
            mScreenSwitch.setBackgroundResource(R.drawable.screen_switch_selected);

            mView.dispRect();

            mView.setDoubleScreen(false);

        } else if (whichSize == 2) {// 球形
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            t21Screen.setBackgroundResource(R.drawable.moyan_common_size_normal);
            t22Screen.setBackgroundResource(R.drawable.moyan_new_size_pressed);
            mScreenSwitch.setBackgroundResource(R.drawable.screen_switch_selected);
            mView.dispSphere();

            mView.setDoubleScreen(false);

        } else if (whichSize == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            t21Screen.setBackgroundResource(R.drawable.moyan_common_size_normal);
            t22Screen.setBackgroundResource(R.drawable.moyan_new_size_normal);
            mScreenSwitch.setBackgroundResource(R.drawable.screen_switch_normal);

            mView.dispSphere();

            mView.setDoubleScreen(true);

        }

    }

    /**
     * Passes the same device index so the next activity can resolve the same device; finishing
     * here runs onStop and onDestroy, which stop and release both players.
     */
    private void gotoRemoteImagePlayerActivity() {
        Log.i(TAG, "gotoRemoteImagePlayerActivity ImageUrl :" + mImageUrl);
        Intent intent = new Intent(MagicEyePlayActivity.this, RemoteImagePlayerActivity.class);
        intent.putExtra("imagepath", "");
        intent.putExtra("index_magic_eye", mCurrentIndex);
        startActivity(intent);
        this.finish();
    }
}
