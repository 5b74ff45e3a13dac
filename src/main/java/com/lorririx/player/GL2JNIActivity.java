/*
 * Plays the video named by the "playpath" intent extra in full screen, through a MediaPlayer that
 * draws into a custom view, while the static m_Distances array holds render settings that go to
 * the native library each time they change. onCreate sets things up in a fixed order: the player
 * starts preparing first, then come the view, the media controller, the loading dialog, the
 * overlay buttons, the tips overlay, the screen size and the gyroscope listener. The view is
 * handed m_UIhandle, and messages on it are keyed by arg1: 1 hides the loading dialog, 2 shows a
 * format error and 3 toggles the controller and buttons. onPause stops playback and onResume
 * prepares it again from the saved position, while key events switch modes and change the volume.
 */
package com.lorririx.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lorririx.magiceye.R;
import com.ziman.jni.GL2JNILib;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

/**
 * The activity is its own MediaPlayerControl for the MediaController and also the player's
 * buffering, info and error listener, so all these callbacks act on the single mediaPlayer field.
 */
public class GL2JNIActivity extends Activity implements MediaPlayerControl,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
        OnErrorListener {

    /**
     * Stays null until initSenor runs; onDestroy and the exit dialog check for null before
     * unregistering.
     */
    SensorManager sensorManager = null;
    PowerManager.WakeLock wakeLock;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public Dialog buffDialog = null;
    private MediaController mediaController = null;
    private VideoFileInfo m_videoFileInfo = null;
    private MediaPlayer mediaPlayer = null;
    private Sensor mSensor;
    /**
     * Counts of gyroscope events without movement before playback pauses, picked by pauseIndex
     * from the "pausetime" preference, which must therefore be 0, 1 or 2.
     */
    private long num_of_pause[] = {1500, 3000, 6000};
    private int pauseIndex = 0;
    /**
     * Set in onPause only when the video was playing; 0 tells onResume not to prepare the player
     * again.
     */
    int lastPlayPostion = 0;
    AudioManager mAudioManager = null;
    boolean m_bIsChangeResolution = false;
    int maxVolume = 0;
    /**
     * Parameters passed to the native renderer.
     * Index 2 : player mode, 1 is single player, 2 is double player
     * Index 5 : phone screen width (pixel)
     * Index 6 : phone screen height (pixel)
     * Index 7 : edge draw toggle, 0 or 1
     * Index 9 : flat mode toggle, 1 means flat mode
     * Index 10 : 0 when the video info asks for no logo, otherwise 1
     */
    public static float[] m_Distances = new float[]{1.0f, 0.1f, 1.0f, 0.2f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    MediaPlayerMP4View mView;
    /**
     * Last percent given to onBufferingUpdate, returned by getBufferPercentage for the
     * controller's progress bar.
     */
    int bufferpercent = 0;
    /**
     * Raised on each buffering start in onInfo and set back to 0 after a seek from the seek bar.
     */
    int timeOfBufferTips = 0;
    private RelativeLayout tipsbg = null;
    private int lastGyroState = 0;
    private ImageView doubleSingle;
    private ImageView double_or_single;
    LinearLayout btbg;

    // create initial
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must come before setContentView, which initPlayerView calls; Android throws if a window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Used as the data source both here and when onResume prepares the player again.
        SAMPLE = getIntent().getStringExtra("playpath");
        // May be absent; initScreenWidthAndHeight then treats the logo flag as 1.
        m_videoFileInfo = (VideoFileInfo) getIntent().getSerializableExtra("videoinfo");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The order matters: the view constructor takes mediaPlayer, the controller anchors to
        // mView, InitTipsBg hides buffDialog on a first run, and onResume relies on doubleSingle
        // from initButtons.
        initVolume();
        initPlayer();
        initPlayerView();
        initPlayerControler();
        initTipsDialog();
        initButtons();
        InitTipsBg();
        initScreenWidthAndHeight();
        initSenor();

    }

    // init the player and start preparing it
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        try {
            // Failures are only printed; a player left without a source then throws
            // IllegalStateException from prepareAsync, which raises the format error below.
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
        // The video starts again from the beginning when it reaches its end.
        mediaPlayer.setLooping(true);
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // arg1 2 makes m_UIhandle show the format error dialog.
            Message message = m_UIhandle.obtainMessage();
            message.arg1 = 2;
            m_UIhandle.sendMessage(message);
        }
        // Set after prepareAsync; the prepared callback is posted to this thread's looper, so it
        // cannot run before initPlayer returns.
        mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                SharedPreferences sharedata = getSharedPreferences("setting", Context.MODE_PRIVATE);
                // Same flag that the tips button in InitTipsBg sets to false.
                boolean isfirst = sharedata.getBoolean("isfirstshowtips", true);
                // A stream with zero width or height is reported as a format error and never
                // started.
                if (mediaPlayer.getVideoWidth() == 0 || mediaPlayer.getVideoHeight() == 0) {
                    Message message = m_UIhandle.obtainMessage();
                    message.arg1 = 2;
                    m_UIhandle.sendMessage(message);
                } else {
                    // on the first run playback waits for the tips button
                    if (!isfirst)
                        mediaPlayer.start();
                }
            }
        });


    }

    public static String TAG = "GL2JNIActivity";
    String SAMPLE = "";
    String mSdcardRootPath = "";

    // create the player view and add it as content view
    private void initPlayerView() {
        // read the custom attrs
        XmlPullParser parser = getResources().getXml(R.layout.glsurface_overlay);

        AttributeSet attributes = Xml.asAttributeSet(parser);
        // The view gets attributes parsed from the overlay layout resource and shares the player
        // created in initPlayer.
        mView = new MediaPlayerMP4View(getApplication(), attributes, mediaPlayer);
        mView.setFocusableInTouchMode(true);
        mView.requestFocus();
        // Lets the view post arg1 messages to this activity, such as 3 to toggle the controller.
        mView.m_handleui = m_UIhandle;

        // mView becomes the root; the buttons and the tips overlay are later layered over it with
        // addContentView.
        setContentView(mView);

    }

    // read the screen size and pass the distances to the renderer
    private void initScreenWidthAndHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        m_Distances[5] = screenWidth;
        m_Distances[6] = screenHeight;
        if (m_videoFileInfo != null) {
            // "0" turns the logo flag off; any other value keeps it on.
            if (m_videoFileInfo.getDisLogo().equals("0"))
                m_Distances[10] = 0;
            else
                m_Distances[10] = 1;
        } else {
            m_Distances[10] = 1;
        }

        //init distance
        GL2JNILib.changeDistance(m_Distances);
    }

    // create the dialog
    private void initTipsDialog() {
        // Shown at once; onInfo, arg1 1 on m_UIhandle or a first-run InitTipsBg hide it, and
        // onBufferingUpdate rewrites its title.
        buffDialog = new AlertDialog.Builder(this).setTitle("正在加载视频")
                .setCancelable(true)
                .setMessage("请稍候...").create();
        buffDialog.show();

    }

    // init mediaplayercontrol
    private void initPlayerControler() {
        mediaController = new MediaController(this);
        mediaController.setAnchorView(mView);
        mediaController.setMediaPlayer(this);

        // The controller's progress bar is found through the platform's own id name
        // "mediacontroller_progress".
        int seekBarId = this.getResources().getIdentifier("mediacontroller_progress", "id", "android");
        SeekBar seekbar = (SeekBar) mediaController.findViewById(seekBarId);
        // Replaces the controller's own listener, so the player seeks only when a drag is
        // released; this class's seekTo does nothing.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int curProgress = seekBar.getProgress();
                // Maps bar progress to milliseconds: with a duration of 120000, progress 250 and
                // max 1000, the new position is 120000 * 250 / 1000 = 30000.
                int newPosition = Math.round((((float) mediaPlayer.getDuration()) * (float) curProgress) / seekBar.getMax());
                mediaPlayer.seekTo(newPosition);
                timeOfBufferTips = 0;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
        });
    }

    // init the volume
    private void initVolume() {
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Top of the music stream's volume range.
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // set the sensor
    private void initSenor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        SharedPreferences pre = PreferenceManager
                .getDefaultSharedPreferences(
                        this);
        // The gyroscope listener, and with it pausing when the device is still, is registered only
        // when "openpause" is on.
        boolean bopenpause = pre.getBoolean("openpause", false);
        if (bopenpause)
            sensorManager.registerListener(sensorEventListener, mSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        // The preference holds a string; the default "0" selects 1500 events, and a non-numeric
        // value makes parseInt throw.
        pauseIndex = Integer.parseInt(pre.getString("pausetime", "0"));
    }

    // set buttons
    private void initButtons() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the fill-parent layout params are supplied in
        // addContentView.
        final RelativeLayout imageButtonLinearLayout = (RelativeLayout) inflater
                .inflate(R.layout.uicontrolbutton, null, false);
        SharedPreferences sharedata = getSharedPreferences("setting", Context.MODE_PRIVATE);
        int save_resolution = sharedata.getInt("resolution", 2);


        addContentView(imageButtonLinearLayout, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // These lookups work through the activity only because the inflated layout was just added
        // to its content.
        double_or_single = (ImageView) this.findViewById(R.id.button_double_or_single);
        doubleSingle = (ImageView) this.findViewById(R.id.iv_double_player);
        btbg = (LinearLayout) this.findViewById(R.id.ui_control_bg);
        // The button that switches to double player shows only in single-player mode, index 2
        // equal to 1.
        if (m_Distances[2] == 1f) {
            doubleSingle.setVisibility(View.VISIBLE);
        } else if (m_Distances[2] == 2f) {
            doubleSingle.setVisibility(View.GONE);
        }
        // Outside flat mode, switches to double player and marks gyro mode; the button is hidden
        // whether or not the mode changed.
        doubleSingle.setOnClickListener(new OnClickListener() {
			int orientation = 0;

            @Override
            public void onClick(View v) {
                if (m_Distances[9] == 1.0) {
                    Toast.makeText(GL2JNIActivity.this, "平面模式无法切换", Toast.LENGTH_SHORT).show();
                } else {
                    if (m_Distances[2] == 1f) {
                        m_Distances[2] = 2f;
                        orientation = 0;
                        // isGyro 1 makes the next rendering start show the gyro tip, showTips(0).
                        DisInfo.isGyro = 1;
                    }
                    GL2JNILib.changeDistance(m_Distances);
                    doubleSingle.setVisibility(View.GONE);
                }
            }
        });

        // In single-player mode this button closes the activity; in double-player mode it goes
        // back to single player and shows the switch button again.
        double_or_single.setOnClickListener(new OnClickListener() {
			int orientation = 0;

            @Override
            public void onClick(View v) {
                if (m_Distances[2] == 1f) {
                    GL2JNIActivity.this.finish();
                } else if (m_Distances[2] == 2f) {
                    // orientation starts at 0, the landscape constant, and is 1, the portrait
                    // constant, after the first switch, so later switches request portrait.
                    setRequestedOrientation(orientation);
                    m_Distances[2] = 1f;
                    orientation = 1;
                    DisInfo.isGyro = 0;
                    GL2JNILib.changeDistance(m_Distances);
                    doubleSingle.setVisibility(View.VISIBLE);
                }
            }
        });


    }

    private void showTips(int tipsType) {
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
        // With "showtips" off the overlay is hidden and no image or timer is set.
        boolean showtips = pre.getBoolean("showtips", true);
        if (!showtips) {
            tipsbg.setVisibility(View.GONE);
            return;
        } else {
            tipsbg.setVisibility(View.VISIBLE);
        }
        ImageView tipsgyro = (ImageView) tipsbg.findViewById(R.id.tipsimage);
        // Cancels a pending hide so a new tip stays up for its full 2000 ms.
        handlerOfDelayDisButton.removeCallbacks(distipsrunable);
        // 0 selects the gyro image, 1 the drag image, and any other value keeps the current image.
        switch (tipsType) {
            case 0:
                tipsgyro.setBackgroundResource(R.drawable.tipgyro);
                break;
            case 1:
                tipsgyro.setBackgroundResource(R.drawable.tipdrag);
                break;
            default:
                break;
        }
        handlerOfDelayDisButton.postDelayed(distipsrunable, 2000);
    }

    /**
     * Hides or shows the control bar; when shown, the switch button comes back only in
     * single-player mode.
     */
    public void showAndHide(boolean isHide) {
        if (isHide) {
            btbg.setVisibility(View.GONE);
            doubleSingle.setVisibility(View.GONE);
        } else {
            btbg.setVisibility(View.VISIBLE);
            if (m_Distances[2] == 1f) {
                doubleSingle.setVisibility(View.VISIBLE);
            } else if (m_Distances[2] == 2f) {
                doubleSingle.setVisibility(View.GONE);
            }
        }
    }

    private void InitTipsBg() {
        SharedPreferences sharedata = getSharedPreferences("setting", Context.MODE_PRIVATE);
        boolean isfirst = sharedata.getBoolean("isfirstshowtips", true);
        tipsbg = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tips_control, null);

        Button btnstart = (Button) tipsbg.findViewById(R.id.iknow_btn);

        // On a first run playback waits here: onPrepared skips start, and the button starts the
        // player and clears the flag.
        if (isfirst) {
            // The loading dialog would otherwise cover the first-run tips.
            buffDialog.hide();
            ImageView tipsgyro = (ImageView) tipsbg.findViewById(R.id.tipsimage);
            tipsgyro.setBackgroundResource(R.drawable.tipsbg);
            btnstart.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipsbg.setVisibility(View.INVISIBLE);
                    mediaPlayer.start();
                    SharedPreferences sharedata = getSharedPreferences("setting", Context.MODE_PRIVATE);
                    Editor editor = sharedata.edit();
                    editor.putBoolean("isfirstshowtips", false);
                    // commit writes synchronously, so the flag is saved before the next launch
                    // reads it.
                    editor.commit();
                }
            });
        } else {
            // Later runs hide the button; the overlay then only shows tips through showTips.
            btnstart.setVisibility(View.INVISIBLE);
        }
        addContentView(tipsbg,
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    /**
     * Hides the control buttons; posted 2500 ms after rendering starts and 3000 ms after the
     * controller opens.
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
            tipsbg.setVisibility(View.GONE);
        }
    };

    /**
     * Holds both delayed runnables so removeCallbacks can cancel a pending hide before posting a
     * new one.
     */
    private Handler handlerOfDelayDisButton = new Handler();
    /**
     * Created on the main thread when the activity is built, so handleMessage runs on the UI
     * thread.
     */
    Handler m_UIhandle = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.arg1 == 1) {
                buffDialog.hide();
            } else if (msg.arg1 == 2) {
                Dialog errordlg = new AlertDialog.Builder(GL2JNIActivity.this).setTitle("错误")
                        .setMessage("文件格式有误").create();
                errordlg.show();
            } else if (msg.arg1 == 3) {
                // toggle the media controller and the control buttons
                Handler h = new Handler();
                // Message 3 is handled in a later pass of the loop instead of inside
                // handleMessage.
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!mediaController.isShown()) {
                                mediaController.show();
                                // Restarts the 3000 ms countdown that hides the buttons while the
                                // controller is open.
                                handlerOfDelayDisButton.removeCallbacks(disrunale);
                                handlerOfDelayDisButton.postDelayed(disrunale, 3000);
                                if (btbg.getVisibility() == View.GONE) {
                                    showAndHide(false);
                                }
                            } else {
                                mediaController.hide();
                                showAndHide(true);
                                handlerOfDelayDisButton.removeCallbacks(disrunale);
                            }
                        } catch (Exception e) {
                            Log.e("", e.getMessage());
                        }
                    }
                });

            }
        }
    };

    //listener for the sensor
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        // Number of gyroscope events since the last accepted movement.
        private long pos = 0;
        private boolean ismove = false;
        private boolean ispause = false;
        private int mX, mY, mZ;
        private long lasttimestamp;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // Values are cut to whole rad/s, so a change from 0.8 to 0.2 on every axis reads
                // as 0 to 0 and counts as still.
                int x = (int) event.values[0];
                int y = (int) event.values[1];
                int z = (int) event.values[2];
                // pause playback once the device has been still for too many events
                if (pos <= num_of_pause[pauseIndex])
                    pos++;
                Log.d(TAG, pos + "");
                // Pauses only once per still period; ispause records whether this listener did the
                // pausing, so movement resumes only what it paused.
                if (pos > num_of_pause[pauseIndex] && !ismove) {
                    ispause = mediaPlayer.isPlaying();
                    if (ispause)
                        mediaPlayer.pause();
                    ismove = true;
                }

                long stime = System.currentTimeMillis();
                int px = Math.abs(mX - x);
                int py = Math.abs(mY - y);
                int pz = Math.abs(mZ - z);
                int max = getMaxValue(px, py, pz);
                // Movement means any axis changed by at least one whole unit since the previous
                // event.
                if (max >= 1) {
                    // A change within 30 ms of the last accepted movement is ignored and does not
                    // reset the count.
                    if (stime - lasttimestamp > 30) {
                        lasttimestamp = stime;
                        pos = 0;
                        ismove = false;
                        if (ispause) {
                            mediaPlayer.start();
                            ispause = false;
                        }

                        Log.d(TAG, " sensor isMoveorchanged....");
                    }
                }

                // Stored after the comparison, so each event is measured against the one just
                // before it.
                mX = x;
                mY = y;
                mZ = z;
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // Returns the largest of three values; with (2, 2, 1) the first branch returns x, 2.
        public int getMaxValue(int x, int y, int z) {
            int max = 0;
            if (x >= y && x >= z)
                max = x;
            else if (y >= z)
                max = y;
            else
                max = z;
            return max;
        }

    };

    //pause or resume
    @Override
    protected void onPause() {
        super.onPause();
        // Head tracking stops here and starts again in onResume.
        mView.stopHeadtrack();
        buffDialog.dismiss();
        // Cleared first, so a video that was paused or not yet started is not prepared again on
        // resume.
        lastPlayPostion = 0;
        if (mediaPlayer.isPlaying()) {
            lastPlayPostion = mediaPlayer.getCurrentPosition();
            // stop leaves the player in the Stopped state, which is why onResume must reset and
            // prepare again.
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sensorManager != null)
            sensorManager.unregisterListener(sensorEventListener, mSensor);
        // After release the field is null, so getDuration, getCurrentPosition and isPlaying return
        // 0 or false.
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are forwarded to the render view.
        mView.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including the first after onCreate, returns to single-player mode with
        // isGyro 0.
        m_Distances[2] = 1f;
        DisInfo.isGyro = 0;
        if (m_Distances[2] == 1f) {
            doubleSingle.setVisibility(View.VISIBLE);
        } else if (m_Distances[2] == 2f) {
            doubleSingle.setVisibility(View.GONE);
        }


        // head tracking was stopped in onPause, whether or not the video was playing
        mView.startHeadtrack();
        // playback was stopped in onPause, prepare again and continue from the saved position
        if (lastPlayPostion > 0) {
            // Loading dialog shows again while the player is prepared once more.
            buffDialog.show();
            // reset returns the player to Idle, the only state that accepts setDataSource.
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
            mediaPlayer.prepareAsync();
            // Replaces the listener from initPlayer, so the zero-size check and the first-run wait
            // do not apply after a resume.
            mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.seekTo(lastPlayPostion);
                    mediaPlayer.start();
                }

            });
        }

    }

    // handle hardware and remote keys
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("key", keyCode + "");
        // BACK and BUTTON_B both ask before exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            // Exit asks first; confirming unregisters the gyroscope listener and finishes the
            // activity.
            new AlertDialog.Builder(this).setTitle("提示˾").setMessage("是否退出")
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (sensorManager != null)
                                sensorManager.unregisterListener(sensorEventListener, mSensor);
                            finish();
                        }
                    }).setNegativeButton("否", null).show();

        }

        // MEDIA_PLAY_PAUSE toggles flat mode; the drag offsets are cleared so the view restarts
        // centered.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (m_Distances[9] == 1.0) {
                m_Distances[9] = 0f;
            } else {
                m_Distances[9] = 1.0f;
            }
            mView.diffx = 0;
            mView.diffy = 0;
        }
        // ESCAPE toggles between single and double player without updating the button.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (m_Distances[2] == 1f) {
                m_Distances[2] = 2.0f;
            } else {
                m_Distances[2] = 1f;
            }
        }
        // MEDIA_FAST_FORWARD, outside flat mode, skips the volume keys and the changeDistance call.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && m_Distances[9] == 0) {
        } else {
            // FLAG_SHOW_UI shows the system volume panel on each step.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mAudioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);

            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mAudioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
            }
            // D-pad left and right also lower and raise the volume, like the volume keys.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                mAudioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                mAudioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
            }
            // MEDIA_REWIND toggles edge drawing.
            if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (m_Distances[7] == 1.0) {
                    m_Distances[7] = 0f;
                } else {
                    m_Distances[7] = 1.0f;
                }
            }
            // Runs for every key except fast-forward outside flat mode, so the toggles above take
            // effect here.
            GL2JNILib.changeDistance(m_Distances);
        }
        // Every key is consumed, so the system's own back and volume handling never run; volume is
        // adjusted here instead.
        return true;
    }

    @Override
    public void start() {
        // Called by the controller's play button.
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Gives 0 once onDestroy has released the player.
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }

    }

    /**
     * Does nothing; seeking from the controller's bar is done by the listener set in
     * initPlayerControler.
     */
    @Override
    public void seekTo(int pos) {
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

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
        // With both seek checks false the controller disables its rewind and fast-forward buttons.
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
        // The percent also goes into the dialog title, even while the dialog is hidden.
        buffDialog.setTitle("正在缓冲" + percent + "%");

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Each stall shows the loading dialog and adds one to the buffering count.
                buffDialog.show();
                ++timeOfBufferTips;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                buffDialog.hide();
                break;
            // On the first drawn frame the buttons are set to hide after 2500 ms and a tip is
            // chosen by isGyro: drag tip for 0, gyro tip for 1.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                buffDialog.hide();
                handlerOfDelayDisButton.postDelayed(disrunale, 2500);
                if (DisInfo.isGyro == 0) {
                    showTips(1);
                } else if (DisInfo.isGyro == 1) {
                    showTips(0);
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only these two error codes hide the loading dialog; other codes leave it as it is.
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


}
