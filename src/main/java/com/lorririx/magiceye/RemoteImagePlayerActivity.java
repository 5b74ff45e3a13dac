/*
 * Shows an image fetched from a remote camera device on an OpenGL surface, which the user can turn
 * by dragging or, in landscape, by tilting a phone that has a gyroscope. On creation it picks the
 * device from EasyHuzzaManager's list, pushes a command to switch it into image mode, binds the
 * views, builds the renderer and registers the gyroscope listener. Device replies arrive in
 * onMessageReceived, which turns them into codes for mHandler, and handleMessage sends the next
 * command, so the steps run in order: set mode, read mode back, then trigger capture. A notify
 * reply starts a GetRemoteImage download, and the URL it reports is finally loaded into
 * SquareRender on a pool thread.
 */
package com.lorririx.magiceye;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.lorririx.magiceye.huzza.GetRemoteImage;
import com.lorririx.player.imageplayer.SquareRender;
import com.lorririx.player.videoplayer.BFSurface;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class RemoteImagePlayerActivity extends BaseFragmentActivity implements EasyHuzzaManager.Listener,
        Handler.Callback, GetRemoteImage.GetRemoteImageListener, View.OnClickListener {

    /**
     * Also used as the page name reported to the analytics agent in onResume and onPause.
     */
    private String TAG = RemoteImagePlayerActivity.class.getSimpleName();

    private BFSurface view;
    private SquareRender mRender;

    /**
     * Index into EasyHuzzaManager.getDeviceList(). It is 0 when the intent lacks the extra, and a
     * negative value selects the fallback names with no peer id.
     */
    private int mCurrentIndex;

    /**
     * A new instance is created for each notify reply, and onRemoteImageTaskFinish reads its URL,
     * so this field must hold the task that reported.
     */
    private GetRemoteImage mGetRemoteImage;
    private BFSurface bfSurface;
    private String mImageUrl;
    /**
     * Peer id of the selected device. Every command is pushed to it, and onMessageReceived ignores
     * replies from any other peer.
     */
    private String mPeerId;
    private String deviceName;
    private String deviceShowName;
    private TextView titlebar_title;
    private RelativeLayout rlControlBtn;
    private ImageView back, mSetVideoMode, mStartTakePhoto;
    private ImageView t21Screen;
    private ImageView t22Screen;
    private ImageView t23Screen;
    private ImageView doubleScreen;
    private RelativeLayout screen_switch_layout;
    private FrameLayout flLayout;
    private ProgressBar progress_loading;

    private Handler mHandler;

    /**
     * Codes for mHandler: onMessageReceived and onRemoteImageTaskFinish post them, and
     * handleMessage acts on them on the main thread.
     */
    private final static int GET_REMOTE_IMAGE_SUCCESS = 1001;
    private final static int GET_IMAGE_MODE_SUCCESS = 1002;
    private final static int GET_MAGIC_EYE_MODE_FAIL = 1003;
    private final static int SET_IMAGE_MODE_SUCCESS = 1004;
    private final static int SET_IMAGE_MODE_FAIL = 1005;

    /**
     * Holds HIDE_LAYOUT or SHOW_LAYOUT. Any touch sets SHOW_LAYOUT, and a tap that barely moves
     * sets HIDE_LAYOUT.
     */
    private int status = 1;
    private int HIDE_LAYOUT = 1;
    private int SHOW_LAYOUT = 2;

    /**
     * Last touch point in view coordinates, so each move event adds only the distance travelled
     * since the previous event.
     */
    private float mPrevX;
    private float mPrevY;


    /**
     * True while split-screen mode is on; onBackUp uses it to leave that mode instead of closing
     * the activity.
     */
    private boolean isClickDouble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent it = getIntent();
        if (it != null) {
            mCurrentIndex = it.getIntExtra("index_magic_eye", 0);
            mImageUrl = it.getStringExtra("imagepath");

            Log.i(TAG, "findViewByIds mCurrentIndex = " + mCurrentIndex + ",mImageUrl = " + mImageUrl);
        }

        EasyHuzzaManager.addCallback(this);

        // A negative index means no listed device: mPeerId stays null, so the mode command has no
        // target and no reply passes the peer check.
        if (mCurrentIndex >= 0) {
            HuzzaDevice huzzaDevice = EasyHuzzaManager.getDeviceList().get(mCurrentIndex);
            mPeerId = huzzaDevice.peerId;
            deviceName = huzzaDevice.peerId;
            Log.i(TAG, "camera name is " + huzzaDevice.name);
            deviceShowName = huzzaDevice.name;
        } else {
            deviceName = "magic_eye";
            deviceShowName = "暴风魔眼";
        }

        // Sent before any view exists; replies come back through mHandler's handleMessage on the
        // main thread, so mHandler must exist before it is sent.
        mHandler = new Handler(this);
        setImageMode();

        setContentView(R.layout.magic_eye_image_frame);

        findViewByIds();

        // Needs bfSurface, so it must follow findViewByIds; it also selects the sphere display by
        // default through ScreenBall.
        setRenderer(mImageUrl);

        mPrevX = 0;
        mPrevY = 0;

        // Registered last, after mRender exists, because the listener writes rotation into
        // mRender.
        projectinit();

    }

    /**
     * A SquareRender is created and attached only when the device reports OpenGL ES 2.0 or later.
     * Every later mRender call, from touch, gyroscope, buttons and image display, relies on this
     * branch having run.
     */
    private void setRenderer(String imgPath) {
        Log.i(TAG, "setRenderer" + imgPath);
        if (detectOpenGLES20()) {
            // Tell the surface view we want to create an OpenGL ES 2.0-compatible
            // context, and set an OpenGL ES 2.0-compatible renderer.
            bfSurface.setEGLContextClientVersion(2);
            bfSurface.setEGLConfigChooser(8, 8, 8, 8, 16, 1);
            mRender = new SquareRender(true, getApplicationContext(), imgPath);
            // The renderer is sized to the full screen dimensions cached by the application
            // object, not to the size of the view.
            mRender.setScreen(StormApplication.getInstance().mScreenWidth,
                    StormApplication.getInstance().mScreenHeight);

            // Chooses the sphere display before the renderer is attached to the surface.
            ScreenBall();

            bfSurface.setRenderer(mRender);
        }
    }

    /**
     * Binds the views and routes the mode, capture, back and three display buttons to onClick. The
     * title shows the name chosen in onCreate, so this must run after that choice.
     */
    private void findViewByIds() {

        bfSurface = (BFSurface) findViewById(R.id.remote_image);
        screen_switch_layout = (RelativeLayout) findViewById(R.id.screen_switch_layout);
        t21Screen = (ImageView) findViewById(R.id.change_common_show);
        t22Screen = (ImageView) findViewById(R.id.change_new_show);
        t23Screen = (ImageView) findViewById(R.id.screen_switch);

        back = (ImageView) findViewById(R.id.titlebar_back);
        mStartTakePhoto = (ImageView) findViewById(R.id.start_take_photo);
        mStartTakePhoto.setOnClickListener(this);
        mSetVideoMode = (ImageView) findViewById(R.id.titlebar_select_mode);
        titlebar_title = (TextView) findViewById(R.id.titlebar_title);
        titlebar_title.setText(deviceShowName);

        progress_loading = (ProgressBar) findViewById(R.id.progress_loading);

        mSetVideoMode.setOnClickListener(this);
        t21Screen.setOnClickListener(this);
        t22Screen.setOnClickListener(this);
        t23Screen.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    /**
     * reqGlEsVersion keeps the major version in its upper 16 bits and the minor version in the
     * lower 16, so 0x20000 is 2.0 and 0x30000 also passes.
     */
    private boolean detectOpenGLES20() {

        ActivityManager am =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return (info.reqGlEsVersion >= 0x20000);
    }

    /**
     * Pushes the command-51, sub-32 set request with no value. It is sent by the capture button
     * and by handleMessage once the mode is confirmed; the image itself is fetched only when a
     * notify reply arrives.
     */
    private void triggerRemoteLiveinImageMode() {
        EasyHuzzaManager.pushMessage(mPeerId,
                CloudAgentCommand.builder(51,
                        32, "set", null, null, null, null, null, null, 0));

    }

    /**
     * Consumes every event by returning true. A press records the start point, a move turns the
     * change since the last event into rotation, and a release within 4 pixels of the press on
     * both axes counts as a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        status = SHOW_LAYOUT;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.i(TAG, "onTouchEvent ACTION_DOWN");
            mPrevX = event.getX();
            mPrevY = event.getY();
            // Raw screen coordinates are kept apart from the view coordinates used for rotation;
            // they serve only the tap test on release.
            x = event.getRawX();
            y = event.getRawY();

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.i(TAG, "onTouchEvent ACTION_UP");
            upRawX = event.getRawX();
            upRawY = event.getRawY();

            // A release close to the press point counts as a tap
            if (Math.abs(x - upRawX) < 4 && Math.abs(y - upRawY) < 4) {
                status = HIDE_LAYOUT;
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Log.i(TAG, "onTouchEvent ACTION_MOVE");
            float xOffset = event.getX();
            float yOffset = event.getY();
            float deltaX = xOffset - mPrevX;
            float deltaY = yOffset - mPrevY;

            float normalratio = 0.1f;

            // The axes are swapped and scaled by 0.1, so a vertical drag drives the first delta
            // and a horizontal drag the second. Dragging 50 pixels right with no vertical change
            // gives setDelta(0, -5).
            mRender.setDelta(-normalratio * deltaY, -normalratio * deltaX);
            mPrevX = xOffset;
            mPrevY = yOffset;


        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Session and page timing for the analytics agent, closed in onPause with the same TAG.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back:
                onBackUp();
                break;
            // Hands the same device index to gotoMagicEyePlayActivity and finishes this activity
            // so it does not stay underneath.
            case R.id.titlebar_select_mode:
                gotoMagicEyePlayActivity(mCurrentIndex);
                finish();
                break;
            case R.id.start_take_photo:
                triggerRemoteLiveinImageMode();
                break;


            // This button only enters split-screen mode; leaving it goes through onBackUp.
            case R.id.screen_switch:
                doubleScreen(true);
                break;

            case R.id.change_common_show:
                Screen21();
                break;

            case R.id.change_new_show:
                ScreenBall();
                break;
        }

    }

    /**
     * Kept as fields so that onDestroy can unregister the listener.
     */
    SensorManager sensorManager;
    Sensor gyroSensor;

    private void projectinit() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        //获得陀螺仪传感器
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroSensor != null) {
            String sensorMsg = "\n\ufffd\ufffd\ufffd\u05a3\ufffd" + gyroSensor.getName() + ""
                    + "\n\ufffd\ufffd\u0623\ufffd" + gyroSensor.getPower() + ""
                    + "\n\ufffd\ufffd\ufffd\u0363\ufffd" + gyroSensor.getType() + ""
                    + "\nVendor:" + gyroSensor.getVendor() + ""
                    + "\n\ufffd\u6c7e\ufffd\ufffd" + gyroSensor.getVersion() + ""
                    + "\n\ufffd\ufffd\u0223\ufffd" + gyroSensor.getMaximumRange();
            // SENSOR_DELAY_GAME gives frequent updates for smooth rotation. The listener is
            // unregistered in onDestroy.
            sensorManager.registerListener(sensoreventlistener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        } else {
            // Without a gyroscope the image can still be turned by dragging.
            Toast.makeText(this, "设备不支持陀螺仪功能", Toast.LENGTH_LONG).show();
        }
    }

    float x = 0f;
    float y = 0f;
    float upRawX = 0f;
    float upRawY = 0f;
    /**
     * Turns a HIDE_LAYOUT message back into SHOW_LAYOUT. It is created with no looper argument, so
     * it is bound to the thread that constructs the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (HIDE_LAYOUT == msg.what) {
                status = SHOW_LAYOUT;
            }
        }

    };
    /**
     * The gyroscope reports angular speed around the device's axes. Each event feeds that reading
     * straight to the renderer as a rotation step, so a faster turn moves the view further per
     * event.
     */
    private SensorEventListener sensoreventlistener = new SensorEventListener() {
        float delta_x;
        float delta_y;

        @Override
        public void onSensorChanged(SensorEvent event) {
            delta_x = event.values[0];
            delta_y = event.values[1];

            float normalratio = 1f;

            // Readings apply only in landscape, the orientation that split-screen mode forces; in
            // portrait the phone's motion is ignored.
            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The axes are swapped for landscape: a reading of x=0.2, y=-0.1 gives
                // setDelta(-0.1, -0.2).
                mRender.setDelta(normalratio * delta_y, -normalratio * delta_x);
            }


        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //当传感器精度改变时调用该方法，这里我们不需要

        }
    };

    /**
     * Called by GetRemoteImage when its task ends. Only a success with a non-empty cloud URL is
     * forwarded, so a failure leaves the progress bar as it is.
     */
    @Override
    public void onRemoteImageTaskFinish(boolean isSuccess) {
        Log.i(TAG, "onRemoteImageTaskFinish");
        if (isSuccess) {
            String tempUrl = mGetRemoteImage.getCloudImageUrl();
            Log.i(TAG, "onRemoteImageTaskFinish tempUrl :" + tempUrl);
            if (!StringUtils.isEmpty(tempUrl)) {
                Message msg = Message.obtain();
                msg.what = GET_REMOTE_IMAGE_SUCCESS;
                msg.obj = tempUrl;
                // Posted rather than handled here so that the views and the renderer are touched
                // on the handler's thread.
                mHandler.sendMessage(msg);

            }

        } else {
            Log.i(TAG, "onRemoteImageTaskFinish fail");
        }
    }

    /**
     * Runs on the main thread and drives the command chain: a confirmed set leads to a get, a
     * confirmed mode leads to the capture command, and a downloaded URL is shown. Returns true for
     * every code, so no other code handles these messages.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case GET_REMOTE_IMAGE_SUCCESS:
                progress_loading.setVisibility(View.GONE);
                String url = String.valueOf(msg.obj);
                showImage(url);

                break;
            case GET_IMAGE_MODE_SUCCESS:
                triggerRemoteLiveinImageMode();

                break;
            case GET_MAGIC_EYE_MODE_FAIL:
                setImageModeFail();
                break;
            case SET_IMAGE_MODE_SUCCESS:
                // Reads back the same 51/25 setting that setImageMode wrote; the get reply decides
                // between GET_IMAGE_MODE_SUCCESS and GET_MAGIC_EYE_MODE_FAIL.
                EasyHuzzaManager.pushMessage(mPeerId,
                        CloudAgentCommand.builder(51,
                                25, "get", null, null, null, null, null, null, 0));

                break;
            case SET_IMAGE_MODE_FAIL:

                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onConnectivityChanged(String peerId, Connectivity.Type type, Connectivity.Status status) {

    }

    @Override
    public void onLogin(String peerId, boolean success, String errorMsg) {

    }

    /**
     * Handles replies from the selected peer according to cmd: get checks the mode, set checks the
     * result text, and notify starts a download. Any failure, such as a message that is not a
     * CloudAgentCommand or malformed JSON, is logged and the message is dropped.
     */
    @Override
    public void onMessageReceived(String peerId, int type, Object message) {
        try {
            Log.i(TAG, "onMessageReceived peerId = " + peerId + ",type = " + type + ", value" + message);
            if (peerId.equals(mPeerId)) {
                CloudAgentCommand cloudAgentCommand = (CloudAgentCommand) message;
                Log.i(TAG, "cloudAgentCommand " + cloudAgentCommand.val + ",cmd " + cloudAgentCommand.cmd);
                String cloudCmd = cloudAgentCommand.cmd;
                // The get branch reports failure unless both remote_switch and mode are the string
                // "1". An empty value and a mode of "0" both lead to GET_MAGIC_EYE_MODE_FAIL.
                if (cloudCmd.equals("get")) {
                    String getMod = cloudAgentCommand.val;
                    boolean getModFail = true;
                    if (!StringUtils.isEmpty(getMod)) {

                        JSONObject getModObject = new JSONObject(getMod);
                        Log.i(TAG, getModObject.toString());
                        String switch_status = getModObject.optString("remote_switch");
                        String mod_status = getModObject.optString("mode");
                        if (!StringUtils.isEmpty(switch_status) && !StringUtils.isEmpty(mod_status)) {
                            if (switch_status.equals("1") && mod_status.equals("1")) {
                                mHandler.sendEmptyMessage(GET_IMAGE_MODE_SUCCESS);
                                getModFail = false;
                            }
                        }
                    }
                    if (getModFail) {
                        mHandler.sendEmptyMessage(GET_MAGIC_EYE_MODE_FAIL);
                    }


                } else if (cloudCmd.equals("set")) {
                    // Only the exact result text Setting Success is acted on. Any other set reply
                    // is ignored, so this branch never posts a failure code.
                    String setMod = cloudAgentCommand.val;
                    if (!StringUtils.isEmpty(setMod)) {
                        JSONObject setModObject = new JSONObject(setMod);
                        Log.i(TAG, setModObject.toString());
                        String setResult = setModObject.optString("result");
                        if (!StringUtils.isEmpty(setResult) && setResult.equals("Setting Success")) {
                            mHandler.sendEmptyMessage(SET_IMAGE_MODE_SUCCESS);

                        }
                    }

                } else if (cloudCmd.equals("notify")) {
                    String imgNotify = cloudAgentCommand.val;
                    if (!StringUtils.isEmpty(imgNotify)) {

                        // The reply must hold a data object with fileName and dev_id.
                        // getJSONObject and getString throw when either is absent, and control
                        // then ends in the catch below.
                        JSONObject imgNotifyObject = new JSONObject(imgNotify);
                        Log.i(TAG, imgNotifyObject.toString());
                        JSONObject imgJSONObject = imgNotifyObject.getJSONObject("data");
                        String fileName = imgJSONObject.getString("fileName");
                        String getDevId = imgJSONObject.getString("dev_id");
                        Log.i(TAG, "image file name= " + fileName);

                        if (!StringUtils.isEmpty(fileName)) {

                            SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyyMMdd");

                            String datetime = bartDateFormat.format(Calendar.getInstance().getTime());
                            // The download uses the dev_id from the message and the manager's
                            // current token, and it reports back through onRemoteImageTaskFinish.
                            // A second notify replaces the earlier task in this field.
                            mGetRemoteImage = new GetRemoteImage(this, getDevId, EasyHuzzaManager.getToken(), fileName);
                            mGetRemoteImage.startGetRemoteImageTask();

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
     * Runs resetTexture on the remote_image pool thread rather than on the main thread, passing
     * bfSurface along with the URL.
     */
    private void showImage(final String imgUrl) {
        ThreadPoolManager.getExecutor("remote_image").execute(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "showImage");
                mRender.resetTexture(imgUrl, bfSurface);


            }
        });


    }

    /**
     * Removing the callback stops the manager from delivering replies to a finished activity, and
     * unregistering the listener stops gyroscope events from reaching mRender.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EasyHuzzaManager.removeCallback(this);
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensoreventlistener);
        }

    }


    /**
     * Entering forces landscape, switches to the sphere display and split rendering, and hides the
     * display switches, capture and mode buttons. Leaving restores the buttons and turns split
     * rendering off, but it changes neither orientation nor display shape; onBackUp requests
     * portrait first.
     */
    private void doubleScreen(boolean isDouble) {

        if (isDouble) {
            isClickDouble = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mRender.displayShpere();
            mRender.setDoubleScreen(true);
            screen_switch_layout.setVisibility(android.view.View.GONE);
            mStartTakePhoto.setVisibility(View.GONE);
            mSetVideoMode.setVisibility(View.GONE);

        } else {
            isClickDouble = false;
            mRender.setDoubleScreen(false);
            screen_switch_layout.setVisibility(android.view.View.VISIBLE);
            mStartTakePhoto.setVisibility(View.VISIBLE);
            mSetVideoMode.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Flat rectangular display, selected by the change_common_show button.
     */
    private void Screen21() {
        mRender.displayRect();
    }

    private void ScreenBall() {
        mRender.displayShpere();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackUp and consumed, so the system never finishes the activity
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackUp();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Portrait is requested in both cases. Leaving split-screen returns to portrait and stays on
     * this screen; otherwise the activity finishes.
     */
    private void onBackUp() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (isClickDouble) {
            doubleScreen(false);
        } else {
            finish();
        }
    }

    /**
     * Asks the device, with command 51 and sub-command 25, to set remote_switch and mode to "1". A
     * set reply reading Setting Success starts the read-back in handleMessage. mPeerId must
     * already be set, so this runs after the device lookup in onCreate.
     */
    private void setImageMode() {
        Log.i(TAG, "setImageMode mPeerId = " + mPeerId);
        EasyHuzzaManager.pushMessage(mPeerId,
                CloudAgentCommand.builder(51,
                        25, "set", "{\"remote_switch\":\"1\",\"mode\":\"1\"}",
                        null, null, null, null, null, 0));
    }

    /**
     * Shown when the mode read-back fails; it also hides the spinner, because no image will
     * follow.
     */
    private void setImageModeFail() {
        Toast.makeText(this, "图片模式切换失败", Toast.LENGTH_SHORT).show();
        progress_loading.setVisibility(View.GONE);
    }

}
