package com.elvefen.gmplayer.addons;

import android.util.Log;

import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.plugin.CloudAgentCommand;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends pan, tilt and zoom commands to mGid as JSON values wrapped in a TLV "set" command. Only
 * one command may be outstanding at a time.
 */
public class PTZController {
    /** ACTION type: HOME Pan/Tilt */
    public static final int ACTION_TYPE_HOME_PT = 1;
    /** ACTION type: HOME Zoom */
    public static final int ACTION_TYPE_HOME_Z = 2;
    /** ACTION type: HOME Pan/Tilt/Zoom */
    public static final int ACTION_TYPE_HOME_PTZ = 0;
    /** ACTION type: Pan */
    public static final int ACTION_TYPE_PAN = 3;
    /** ACTION type: Tilt */
    public static final int ACTION_TYPE_TILT = 4;
    /** ACTION type: Zoom */
    public static final int ACTION_TYPE_ZOOM = 5;
    
    private static final int TLV_CMD_TYPE_APP = 51;
    private static final int TLV_CLASSES_PTZ = 1;
    /**
     * This is in milliseconds. If no matching response arrives within 2 s, the pending command is
     * dropped so that new sends are accepted.
     */
    private static final int RESPONSE_TIMEOUT = 2000;
    private static final String TLV_CMD_SET = "set";
    private static String LOG_TAG = "PTZController";
    
    private String mOutgoingCommandVal;
    private Timer mResponseTimer;
    private String mGid;
    
    public PTZController(String gid) {
        mGid = gid;
    }
    
    /**
     * <dl>
     * <dd>Description: This method is used to send a PTZ command to Daemon, which is <br>
     * used for moving PT and/or Z to Home.</dd>
     * <dd>
     *    Example Usage 
     *    <blockquote>
     *        <pre>
     *        ptzController.send(PTZController.ACTION_TYPE_HOME_PTZ);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * 
     * @param type_home
     *              Both Home PT and Home Z move together
     *              ACTION_TYPE_HOME_PTZ=0
     *                     Pan/Tilt only move to Home
     *              ACTION_TYPE_HOME_PT=1
     *              Zoom only move to Home
     *              ACTION_TYPE_HOME_Z=2
     */
    public void send(int type_home){

    	// Only types 0 to 2 build a command. Any other value is ignored silently, and no timer is
    	// started.
    	String val;

    	//check if previous response is still pending
    	if (mOutgoingCommandVal == null) {

    		/* Build PTZ command value */
    		switch (type_home) {
			case ACTION_TYPE_HOME_PTZ:
				// Home means pan 0 and tilt 0 for pan/tilt, and zoom 1 for zoom.
				val = "{\"pan\":\"0\", \"tilt\":\"0\", \"zoom\":\"1\"}";
				sendPTZcommand(val);
				break;
			case ACTION_TYPE_HOME_PT:
				val = "{\"pan\":\"0\", \"tilt\":\"0\"}";
				sendPTZcommand(val);
				break;
			case ACTION_TYPE_HOME_Z:
				val = "{\"zoom\":\"1\"}";
				sendPTZcommand(val);
				break;
			default:
				break;
			}
		} else { 
			Log.w(LOG_TAG,"previous response is not received yet");
		}
    }
    
    /**
     * <dl>
     * <dd>Description: This method is used to send a PTZ command to Daemon, which is <br>
     * used for PT or Z movement.</dd>
     * <dd>
     *    Example Usage 
     *    <blockquote>
     *        <pre>
     *        ptzController.send(type, duration);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * 
     * @param type
     *              Pan move command
     *              ACTION_TYPE_PAN=3
     *                     Tilt move command
     *              ACTION_TYPE_TILT=4
     *              Zoom move command
     *              ACTION_TYPE_ZOOM=5
     * @param duration move value
     */
    public void send(int type, int duration) {
    	String val;

    	/* check if previous response is still pending */
    	if (mOutgoingCommandVal == null) {

    		/* Build PTZ command value */
        	switch (type) {
        	case ACTION_TYPE_PAN:
                // "rpan" and "rtilt" carry duration as a relative move. "zoom" carries the same
                // value as an absolute level.
                val = "{\"rpan\":\"" + duration + "\"}";
                sendPTZcommand(val);
                break;
        	case ACTION_TYPE_TILT:
                val = "{\"rtilt\":\"" + duration + "\"}";
                sendPTZcommand(val);
                break;
        	case ACTION_TYPE_ZOOM:
                val = "{\"zoom\":\"" + duration + "\"}";
                sendPTZcommand(val);
                break;
    		default:
            	break;
        	}
        } else { 
        	Log.w(LOG_TAG,"previous response is not received yet");
        }
    }

    /**
     * <dl>
     * <dd>Description: This method is used to send a PTZ command to Daemon, which is <br>
     * used for Pan and Tilt movement at the same time.</dd>
     * <dd>
     *    Example Usage 
     *    <blockquote>
     *        <pre>
     *        ptzController.send(type_pan, duration_pan, type_tilt, duration_tilt);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * 
     * @param type_pan
     *              Pan move command
     *              ACTION_TYPE_PAN=3
     * @param duration_pan Pan move value
     * @param type_tilt
     *              Tilt move command
     *              ACTION_TYPE_TILT=4
     * @param duration_tilt Tilt move value
     */

	public void send(int type_pan, int duration_pan, int type_tilt, int duration_tilt) {
		
		String val;

    	/* check if previous response is still pending */
    	if (mOutgoingCommandVal == null) {
    		
    	/* Build PTZ command value */        
        	 if (type_pan==ACTION_TYPE_PAN && type_tilt==ACTION_TYPE_TILT){
        		 val = "{\"rpan\":\"" + duration_pan + "\", \"rtilt\":\"" + duration_tilt + "\"}";
      			sendPTZcommand(val);
        	 }  
        } else { 
        	Log.w(LOG_TAG,"previous response is not received yet");
        }
	}
		
    /**
     * <dl>
     * <dd>Description: This method is used as function callback to notify <br>
     * PTZController to handle response which responded from daemon. </dd>
     * <dd>
     *    Example Usage 
     *    <blockquote>
     *        <pre>
     *        ptzController.response(val);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * 
     * @param val value from response command
     */
    public synchronized void response(String val) {
        Log.d(LOG_TAG, "response val = "+val);
        
        // Only a reply whose value is exactly the same string as the one sent clears the pending
        // state. Other replies are logged and ignored.
        if (val != null && mOutgoingCommandVal != null && val.equals(mOutgoingCommandVal)) {
            if (mResponseTimer != null) {
            	mResponseTimer.cancel();
            	// The timer is cancelled so that a later timeout cannot clear a newer command that
            	// is sent after this one.
            	mResponseTimer.purge();
            	mResponseTimer = null;
            }
            mOutgoingCommandVal = null;
        }
    }
    
    /**
     * <dl>
     * <dd>Description: This method is used to handle the Timeout callback<br>
     *  without receiving any response after the send command.</dd>
     * <dd>
     *    Example Usage 
     *    <blockquote>
     *        <pre>
     *        responseTimeout();
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     */
    private synchronized void responseTimeout() {
    	
        // The late timer is not cancelled here. Each timer's thread stays alive until it is
        // garbage collected.
        mOutgoingCommandVal = null;
    }
    
    /**
     * <dl>
     * <dd>Description: This method is used to send command to daemon with PTZ JSON format and start the response timer.</dd>
     * <dd>
     *    Example Usage 
     *    <blockquote>
     *        <pre>
     *        sendPTZcommand(String val);
     *        </pre>
     *    </blockquote>
     * </dd>
     * </dl>
     * @param val Build PTZ command value
     */
    private void sendPTZcommand(String val){
    	
    	// This is set before sending so that response() can match a reply that arrives quickly. It
    	// also blocks further sends until it is cleared.
    	mOutgoingCommandVal = val;

    	byte[] TLVcommand = CloudAgentCommand.builder(TLV_CMD_TYPE_APP, TLV_CLASSES_PTZ, TLV_CMD_SET, val, null, null, null, null, null, 0);

        EasyHuzzaManager.sendData(mGid, TLVcommand);
        Log.d(LOG_TAG, "send val = "+val);
        
        // Each command gets a new Timer, and so a new thread. response() cancels it, or it fires
        // once after RESPONSE_TIMEOUT.
        mResponseTimer = new Timer("ResponseTimer");
        mResponseTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                responseTimeout();
            }
            
        }, RESPONSE_TIMEOUT);
    }
}
