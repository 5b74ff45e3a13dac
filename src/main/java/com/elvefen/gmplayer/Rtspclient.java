/*
 * Drives an RTSP handshake as a state machine: startConnection sends OPTIONS, and each 200 reply
 * arriving in the response callback triggers the next request, in order DESCRIBE, SETUP for the
 * video track, an optional SETUP for audio, then PLAY. mRequestState records which step is
 * outstanding, so the timeout callback can resend that same request and replies for a step already
 * passed are ignored. A 401 reply builds a Digest header from the challenge and resends OPTIONS or
 * DESCRIBE, while the SDP callback stores the parsed media description and, for H264, the SPS and
 * PPS strings. On a PLAY 200 the transport's TCP data flag is set and the listener gets the
 * transport, parameter sets and descriptor on a new thread; failures reach the listener through
 * helpers that first stop the connection.
 */
package com.elvefen.gmplayer;

import br.com.voicetechnology.rtspclient.MissingHeaderException;
import br.com.voicetechnology.rtspclient.RTSPClient;
import br.com.voicetechnology.rtspclient.concepts.Client;
import br.com.voicetechnology.rtspclient.concepts.ClientListener;
import br.com.voicetechnology.rtspclient.concepts.Request;
import br.com.voicetechnology.rtspclient.concepts.Response;
import br.com.voicetechnology.rtspclient.concepts.Transport;
import br.com.voicetechnology.rtspclient.transport.PlainTCP;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Registers itself as the RTSPClient's ClientListener, so every reply, error and timeout comes
 * back through the overridden callbacks below.
 */
class Rtspclient implements ClientListener {
    private static final String LOG_TAG = "Rtspclient";
    /**
     * Request codes are what sendRequest switches on; they are separate from the state codes,
     * which track the outstanding step.
     */
    private static final int REQUEST_OPTIONS = 0, REQUEST_DESCRIBE = 1, REQUEST_SETUP = 2, REQUEST_PLAY = 3, REQUEST_TEARDOWN = 4;
    /**
     * The numeric order of the states matters: checks such as mRequestState < STATE_REQUEST_PLAY
     * assume that the handshake only moves upward, and STATE_STOPPED is -1 so it sorts below every
     * active state.
     */
    private static final int STATE_REQUEST_OPTION = 0, STATE_REQUEST_DESCRIBE = 1, STATE_REQUEST_SETUP_VIDEO = 2, STATE_REQUEST_SETUP_AUDIO = 3, STATE_REQUEST_PLAY = 4, STATE_PLAYING = 5, STATE_STOPPED = -1;
    /**
     * RESULT_RETRY is returned only for IOException and MissingHeaderException; every other
     * failure ends the attempt at once.
     */
    private static final int RESULT_SUCCESS = 0, RESULT_RETRY = 1, RESULT_FAILED = -1;
    /**
     * Upper bound on mTimeoutRetryTimes, checked in requestTimeout before each resend.
     */
    private static final int MAX_TIMEOUT_RETRY_TIMES = 6;
    private static final int MAX_AUTHENTICATION_REQUEST_TIMES = 3;
    /**
     * Total send attempts per tryToSendRequest call, counting the first one, so 3 means one send
     * plus at most two retries.
     */
    private static final int MAX_ERROR_RETRY_TIMES = 3;

    private RTSPClient mClient;
    private String mRequestURI;
    private String mControlURI;
    private int mRequestState = STATE_STOPPED;
    /**
     * Remembers whether the outstanding OPTIONS or DESCRIBE carried the digest, so a timeout
     * resend repeats it with the same credentials.
     */
    private boolean mRequestStateIsAuthentication = false;
    private int mTimeoutRetryTimes = 0, mAuthenticationRequestTimes = 0;
    /**
     * mIsConnecting is true from startConnection until the PLAY 200 or a cancel, and the failure
     * helpers notify the listener only while it is true; mConnectionCanceled makes later replies
     * stop advancing the handshake.
     */
    private boolean mIsConnecting = false, mConnectionCanceled = false;
    private RtspclientListener mRtspclientListener;
    private MediaDescriptor mMediaDescriptor;
    private MediaResource mVideoResource, mAudioResource;
    private String mSPS;
    private String mPPS;
    /**
     * Base of the client port pairs handed out by nextPort, which advances it by two for each
     * track.
     */
    private int mPort = 9009;
    private boolean mAudioEnabled = false;
    private boolean mOverSSL;
    private String mUsername;
    private String mPassword;
    /**
     * Authorization value built by parseAuthenticationParameters; it is sent only when a request
     * is made with authentication set to true.
     */
    private String mAuthenticationDigest;

    public interface RtspclientListener {
        public void onConnectionEstablished(Transport transport, String sps, String pps, MediaDescriptor mediaDescriptor);
        public void onAuthenticationFailed();
        public void onCodecNotSupported();
        public void onConnectionFailed();
    }

    /**
     * Holds the arguments one SETUP request needs for one track: media type, track name, client
     * port and an interleaved channel pair.
     */
    public class MediaResource {
        int mediaType;
        String resource;
        int port;
        int channel1;
        int channel2;

        public MediaResource(int mediaType, String resource, int port) {
            this.mediaType = mediaType;
            this.resource = resource;
            this.port = port;
            // Video asks for interleaved channels 0 and 1 and audio for 2 and 3, so the two tracks
            // never share a channel on the one TCP connection.
            if(mediaType == MediaDescriptor.MEDIA_TYPE_VIDEO) {
                this.channel1 = 0;
                this.channel2 = 1;
            }
            else {
                this.channel1 = 2;
                this.channel2 = 3;
            }
        }
    }

    /**
     * Copies the audio, SSL and credential settings from the config, then builds the RTSPClient
     * with the SSL flag and a PlainTCP transport and hands it this object as the listener.
     */
    public Rtspclient(RtspclientListener rtspclientListener, String requestURI, GMPlayer.Config config) {
        mRtspclientListener = rtspclientListener;
        mRequestURI = requestURI;
        mAudioEnabled = config.audio;
        mOverSSL = config.ssl;
        mUsername = config.authentication_username;
        mPassword = config.authentication_password;
        mClient = new RTSPClient(mOverSSL);
        mClient.setTransport(new PlainTCP());
        mClient.setClientListener(this);
    }

    /**
     * Clears the cancel flag so a previous stop cannot block the new handshake, then sends OPTIONS
     * without credentials; a 401 reply is what brings in the digest.
     */
    public void startConnection() {
        mIsConnecting = true;
        mConnectionCanceled = false;
        tryToSendRequest(REQUEST_OPTIONS, false);
    }

    public void stopConnection() {
        // Before PLAY has been requested, a stop only cancels: the flags make pending replies stop
        // advancing and the transport is dropped if connected. In every other case, including a
        // finished handshake, a TEARDOWN is sent instead.
        if(mIsConnecting == true && mRequestState < STATE_REQUEST_PLAY) {
            mIsConnecting = false;
            mConnectionCanceled = true;
            Log.d(LOG_TAG, "connection interrupted");

            if(mClient.getTransport().isConnected()) {
        		mClient.getTransport().disconnect();
        	}
        }
        else {  //send teardown when streaming
            tryToSendRequest(REQUEST_TEARDOWN, false);
        }
    }

    /**
     * Resends only while sendRequest reports RESULT_RETRY. Example: IOException, IOException, then
     * success gives three calls and no failure, while three IOExceptions end with retry at 3 and
     * are reported through setConnectionFailed. This covers only handing the request to the
     * client; the server's reply comes later through response.
     */
    private void tryToSendRequest(int request, boolean authentication) {
        int result, retry = 0;
        do {
            result = sendRequest(request, authentication);
            retry++;
        } while(result == RESULT_RETRY && retry < MAX_ERROR_RETRY_TIMES);
        if(result != RESULT_SUCCESS) {
            setConnectionFailed();
        }
    }

    // mediaType: MEDIA_TYPE_VIDEO, otherwise audio
    private void tryToSendRequest(int request, int mediaType) {
        // The state must be set before sending, because do_setup reads mRequestState to choose the
        // video or audio resource and the SETUP case in sendRequest leaves the state untouched.
        if(mediaType == MediaDescriptor.MEDIA_TYPE_VIDEO) {
            mRequestState = STATE_REQUEST_SETUP_VIDEO;
        }
        else {
            mRequestState = STATE_REQUEST_SETUP_AUDIO;
        }
        tryToSendRequest(request, false);
    }

    /**
     * Each case records the step and its authentication flag before sending, so a reply or timeout
     * for it finds the matching state; TEARDOWN leaves the state as it was.
     */
    private int sendRequest(int request, boolean authentication) {
        try {
            switch(request) {
                case REQUEST_OPTIONS:
                    mRequestState = STATE_REQUEST_OPTION;
                    mRequestStateIsAuthentication = authentication;
                    do_option(authentication);
                    break;
                case REQUEST_DESCRIBE:
                    mRequestState = STATE_REQUEST_DESCRIBE;
                    mRequestStateIsAuthentication = authentication;
                    do_describe(authentication);
                    break;
                case REQUEST_SETUP:
                    mRequestStateIsAuthentication = false;
                    do_setup();
                    break;
                case REQUEST_PLAY:
                    mRequestState = STATE_REQUEST_PLAY;
                    mRequestStateIsAuthentication = false;
                    do_play();
                    break;
                case REQUEST_TEARDOWN:
                    do_teardown();
                    break;
                default:
                    return RESULT_FAILED;
            }
            // Success here means only that the call returned without an exception.
            return RESULT_SUCCESS;  //request sent successfully
        } catch (URISyntaxException e) {
            Log.w(LOG_TAG, "request exception : URISyntaxException");
            return RESULT_FAILED;
        } catch (UnknownHostException e) {
            Log.w(LOG_TAG, "request exception : UnknownHostException");
            return RESULT_FAILED;
        } catch (IOException e) {
            Log.w(LOG_TAG, "request exception : IOException");
            return RESULT_RETRY;
        } catch (MissingHeaderException e) {
            Log.w(LOG_TAG, "request exception : MissingHeaderException");
            return RESULT_RETRY;
        }
    }

    private void do_option(boolean authentication) throws UnknownHostException, URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : option");
        // The stored digest goes out only on an authenticated attempt; the first attempt passes
        // null.
        mClient.options(new URI(mRequestURI), (authentication ? mAuthenticationDigest : null));
    }

    private void do_describe(boolean authentication) throws URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : describe");
        mClient.describe(new URI(mRequestURI), (authentication ? mAuthenticationDigest : null));
    }

    private void do_setup() throws URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : setup");
        // Relies on setMediaResource having created the resource for the current state; the
        // control URI is set from the DESCRIBE request when its 200 arrives.
        MediaResource media = (mRequestState == STATE_REQUEST_SETUP_VIDEO) ? mVideoResource : mAudioResource;
        mClient.setup(new URI(mControlURI), media.port, media.mediaType, media.resource, media.channel1, media.channel2);
    }

    private void do_play() throws URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : play");
        mClient.play();
    }

    private void do_teardown() throws UnknownHostException, URISyntaxException, IOException, MissingHeaderException {
        Log.d(LOG_TAG, "send request : teardown");
        mClient.teardown();
    }

    /**
     * Any request the client reports as failed ends the connection attempt through the common
     * failure path.
     */
    @Override
    public void requestFailed(Client sender, Request request, Throwable cause) {
        Log.w(LOG_TAG, "request failed : " + request.getMethod() + ", cause : " + cause);

        setConnectionFailed();
    }

    /**
     * Advances the handshake from each reply: 401 leads to digest retries, 200 sends the next
     * request for the method answered, and any other status fails the connection.
     */
    @Override
    public void response(Client client, Request request, Response response) {
        System.out.println("Got response: \n" + response);
        System.out.println("for the request: \n" + request);
        Log.v(LOG_TAG, "====================<Response>====================");
        Log.v(LOG_TAG, response.toString());
        Log.v(LOG_TAG, "-------------------<of Request>-------------------");
        Log.v(LOG_TAG, request.toString());
        Log.v(LOG_TAG, "==================================================");

        // A 401 after a cancel is dropped without notifying anyone.
        if(response.getStatusCode() == 401) {
            if(mConnectionCanceled == false) {
                // The challenge is parsed before the counter is checked, so the digest always
                // reflects the newest nonce; after three digest attempts, or if parsing fails, the
                // listener is told authentication failed.
                if(parseAuthenticationParameters(request, response) == true && mAuthenticationRequestTimes < MAX_AUTHENTICATION_REQUEST_TIMES) {
                    mAuthenticationRequestTimes++;
                    Log.d(LOG_TAG, "unauthorized, send request of authentication, times = " + mAuthenticationRequestTimes);

                    // Only OPTIONS and DESCRIBE can be resent with credentials; a 401 for SETUP or
                    // PLAY counts as an authentication failure.
                    switch(request.getMethod()) {
                        case OPTIONS:
                            tryToSendRequest(REQUEST_OPTIONS, true);
                            break;
                        case DESCRIBE:
                            tryToSendRequest(REQUEST_DESCRIBE, true);
                            break;
                        default:
                            setAuthenticationFailed();
                            break;
                    }
                }
                else {
                    setAuthenticationFailed();
                }
            }
        }
        else if(response.getStatusCode() == 200) {
            switch(request.getMethod()) {
                case OPTIONS:
                    // Only the first OPTIONS 200 moves on; once DESCRIBE has been sent the state
                    // is past this point and later replies are ignored.
                    if(mRequestState < STATE_REQUEST_DESCRIBE && mConnectionCanceled == false) {
                        tryToSendRequest(REQUEST_DESCRIBE, false);
                    }
                    break;
                case DESCRIBE:
                    if(mRequestState < STATE_REQUEST_SETUP_VIDEO && mConnectionCanceled == false) {
                        // setMediaResource must run before the SETUP it leads to, since do_setup
                        // reads its resources; without a usable video track the codec is reported
                        // unsupported even if audio would work.
                        setMediaResource();
                        mControlURI = request.getURI();
                        if(mVideoResource != null) {
                            tryToSendRequest(REQUEST_SETUP, MediaDescriptor.MEDIA_TYPE_VIDEO);
                        }
                        else {
                            setCodecNotSupported();
                        }
                    }
                    break;
                case SETUP:
                    // Video and audio both answer with SETUP, so the state set by
                    // tryToSendRequest(int, int) tells which track this reply belongs to.
                    if(mRequestState == STATE_REQUEST_SETUP_VIDEO && mConnectionCanceled == false) {
                        if(parseMediaChannel(MediaDescriptor.MEDIA_TYPE_VIDEO, response) == true) {
                            // Audio is set up only when the SDP gave a supported audio track and
                            // the config enables audio; otherwise PLAY follows the video SETUP
                            // directly.
                            if(mAudioResource != null && mAudioEnabled) {
                                tryToSendRequest(REQUEST_SETUP, MediaDescriptor.MEDIA_TYPE_AUDIO);
                            }
                            else {
                                tryToSendRequest(REQUEST_PLAY, false);
                            }
                        }
                        else {
                            setConnectionFailed();
                        }
                    }
                    else if(mRequestState == STATE_REQUEST_SETUP_AUDIO && mConnectionCanceled == false) {
                        if(parseMediaChannel(MediaDescriptor.MEDIA_TYPE_AUDIO, response) == true) {
                            tryToSendRequest(REQUEST_PLAY, false);
                        }
                        else {
                            setConnectionFailed();
                        }
                    }
                    break;
                case PLAY:
                    Log.d(LOG_TAG, "receive play response");
                    // Only the first PLAY 200 counts; it ends the connecting phase, and if a
                    // cancel was recorded the session is torn down instead of streamed.
                    if(mRequestState < STATE_PLAYING) {
                        mRequestState = STATE_PLAYING;
                        mIsConnecting = false;
                        if(mConnectionCanceled == true) {
                            tryToSendRequest(REQUEST_TEARDOWN, false);
                        }
                        else {
                            // The transport's TCP data flag is set before the listener gets the
                            // transport, and the listener is called on a new thread rather than
                            // inside this callback.
                            client.getTransport().setTCPDataRun(true);
                            new Thread(new Runnable() {
                                public void run() {
                                    startStreaming();
                                }
                            }).start();
                        }
                    }
                    break;
                case TEARDOWN:
                    Log.d(LOG_TAG, "receive teardown response");
                    break;
                default:
                    break;
            }
        }
        else {
            // Any status other than 200 or 401 ends the attempt.
            Log.w(LOG_TAG, "response failed : " + request.getMethod() + " " + response.getStatusCode());
            setConnectionFailed();
        }
    }

    /**
     * Prints the stack trace and ends the connection attempt.
     */
    @Override
    public void generalError(Client sender, Throwable cause) {
        Log.w(LOG_TAG, "general error");
        cause.printStackTrace();
        setConnectionFailed();
    }

    /**
     * Resends whatever request the current state says is outstanding; the counter covers all
     * timeouts together, so the seventh timeout ends the attempt. In STATE_PLAYING or
     * STATE_STOPPED nothing is resent.
     */
    @Override
    public void requestTimeout() {
        if(mTimeoutRetryTimes < MAX_TIMEOUT_RETRY_TIMES && mConnectionCanceled == false) {
            mTimeoutRetryTimes++;
            Log.w(LOG_TAG, "request time out, retry times = " + mTimeoutRetryTimes);

            switch(mRequestState) {
                case STATE_REQUEST_OPTION:
                    tryToSendRequest(REQUEST_OPTIONS, mRequestStateIsAuthentication);
                    break;
                case STATE_REQUEST_DESCRIBE:
                    tryToSendRequest(REQUEST_DESCRIBE, mRequestStateIsAuthentication);
                    break;
                case STATE_REQUEST_SETUP_VIDEO:
                    tryToSendRequest(REQUEST_SETUP, MediaDescriptor.MEDIA_TYPE_VIDEO);
                    break;
                case STATE_REQUEST_SETUP_AUDIO:
                    tryToSendRequest(REQUEST_SETUP, MediaDescriptor.MEDIA_TYPE_AUDIO);
                    break;
                case STATE_REQUEST_PLAY:
                    tryToSendRequest(REQUEST_PLAY, false);
                    break;
                default:
                    break;
            }
        }
        else {
            setConnectionFailed();
        }
    }

    /**
     * Parses the SDP into mMediaDescriptor, which setMediaResource reads when the DESCRIBE 200
     * arrives, and logs both tracks, so it expects getVideo and getAudio to return objects.
     */
    @Override
    public void mediaDescriptor(Client client, String cameraSDP) {
        Log.v(LOG_TAG, "======================<SDP>=======================");
        Log.v(LOG_TAG, cameraSDP);
        Log.v(LOG_TAG, "==================================================");
        SDPparser sdpParser = new SDPparser();
        mMediaDescriptor = sdpParser.parse(cameraSDP);
        String msg = "media description :";
        msg += "\nvideo format = " + mMediaDescriptor.getVideo().mediaFormat;
        msg += ", encoding name = " + mMediaDescriptor.getVideo().encodingName;
        msg += ", sample rate = " + mMediaDescriptor.getVideo().sampleRate;
        msg += ", frame rate = " + mMediaDescriptor.getVideo().frameRate;
        msg += ", track = " + mMediaDescriptor.getVideo().trackName;
        msg += "\naudio format = " + mMediaDescriptor.getAudio().mediaFormat;
        msg += ", encoding name = " + mMediaDescriptor.getAudio().encodingName;
        msg += ", sample rate = " + mMediaDescriptor.getAudio().sampleRate;
        msg += ", audio channel = " + mMediaDescriptor.getAudio().audioChannel;
        msg += ", track = " + mMediaDescriptor.getAudio().trackName;
        Log.d(LOG_TAG, msg);

        // For H264 the parameter sets are required; if they cannot be cut out of the SDP the
        // connection fails.
        if(mMediaDescriptor.getVideo().encodingName.equals("H264")) {
            if(parseParameterSet(cameraSDP) == false) {
                setConnectionFailed();
            }
        }
    }

    /**
     * First call returns 9009 and leaves mPort at 9011; the second returns 9011.
     */
    private int nextPort() {
        return (mPort += 2) - 2;        // returns the current port, then advances it by two
    }

    /**
     * Each of the three notify helpers stops the connection first and then calls the listener, and
     * does nothing once mIsConnecting is false.
     */
    private void setConnectionFailed() {
        if(mIsConnecting == true) {
            stopConnection();
            mRtspclientListener.onConnectionFailed();
        }
    }

    private void setAuthenticationFailed() {
        if(mIsConnecting == true) {
            stopConnection();
            mRtspclientListener.onAuthenticationFailed();
        }
    }

    private void setCodecNotSupported() {
        if(mIsConnecting == true) {
            stopConnection();
            mRtspclientListener.onCodecNotSupported();
        }
    }

    /**
     * Runs on the thread started by the PLAY 200 handler.
     */
    private void startStreaming() {
        mRtspclientListener.onConnectionEstablished(mClient.getTransport(), mSPS, mPPS, mMediaDescriptor);
    }

    /**
     * Audio is considered only when video is supported, and video takes its port first: with both
     * tracks supported, video gets 9009 and audio 9011. An unsupported video track leaves
     * mVideoResource null, which the DESCRIBE handler reports as codec not supported.
     */
    private void setMediaResource() {
        if (mMediaDescriptor.getVideo().matchSupportedMediaFormat()) {
            mVideoResource = new MediaResource(MediaDescriptor.MEDIA_TYPE_VIDEO, mMediaDescriptor.getVideo().trackName, nextPort());
            if(mMediaDescriptor.getAudio().matchSupportedMediaFormat()) {
                mAudioResource = new MediaResource(MediaDescriptor.MEDIA_TYPE_AUDIO, mMediaDescriptor.getAudio().trackName, nextPort());
            }
            else {
                String encodingName = mMediaDescriptor.getAudio().encodingName;
                // An encoding name of "none" is logged as a missing track rather than as an
                // unsupported format.
                if(encodingName.equals("none")) {
                    Log.w(LOG_TAG, "audio info not found");
                }
                else {
                    Log.w(LOG_TAG, "unsupported audio format : " + encodingName);
                }
            }
        }
        else {
            String encodingName = mMediaDescriptor.getVideo().encodingName;
            if(encodingName.equals("none")) {
                Log.e(LOG_TAG, "video info not found");
            }
            else {
                Log.e(LOG_TAG, "unsupported video format: " + encodingName);
            }
        }
    }

    /**
     * Needs the text "Digest" somewhere in the reply and both credentials set. The realm and nonce
     * are the text between each key's opening quote and the next quote.
     */
    private boolean parseAuthenticationParameters(Request request, Response response) {
        boolean success = false;
        String responseString = response.toString();

        if(responseString.contains("Digest") == false) {
            Log.e(LOG_TAG, "Only digest authentication supported!");
            return false;
        }

        if(mUsername == null || mPassword == null) {
            Log.e(LOG_TAG, "Empty username or password for authentication!");
            return false;
        }

        try {
            String sub_str_realm = responseString.substring(responseString.indexOf("realm=\"")+"realm=\"".length());
            String realm = sub_str_realm.substring(0, sub_str_realm.indexOf("\""));
            String sub_str_nonce = responseString.substring(responseString.indexOf("nonce=\"")+"nonce=\"".length());
            String nonce = sub_str_nonce.substring(0, sub_str_nonce.indexOf("\""));

            // The response hash is MD5(MD5(user:realm:password) : nonce : MD5(method:URI)); for an
            // OPTIONS challenge the inner second hash covers "OPTIONS:" followed by mRequestURI.
            String response_md5_sub1 = MD5Generator.Generate(mUsername + ":" + realm + ":" + mPassword);
            String response_md5_sub2 = MD5Generator.Generate(request.getMethod().toString() + ":" + mRequestURI);
            String response_md5 = MD5Generator.Generate(response_md5_sub1 + ":" + nonce + ":" + response_md5_sub2);

            Log.d(LOG_TAG, "anthentication response md5 generated");

            // The uri field uses mRequestURI, the same value hashed above, so both sides hash the
            // same string.
            mAuthenticationDigest = new String("Digest ");
            mAuthenticationDigest += "username=\"" + mUsername + "\", ";
            mAuthenticationDigest += "realm=\"" + realm + "\", ";
            mAuthenticationDigest += "nonce=\"" + nonce + "\", ";
            mAuthenticationDigest += "uri=\"" + mRequestURI + "\", ";
            mAuthenticationDigest += "response=\"" + response_md5 + "\"";
            success = true;
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, "Parse authentication parameters failed!");
        }
        return success;
    }

    /**
     * Reads the interleaved channel pair the server chose from the SETUP reply. Example: text
     * after "interleaved=" of "0-1;..." gives "0" before the dash and "1" up to the semicolon
     * found by findDivisionCharacter. Returns false if parsing fails or no resource exists for the
     * media type.
     */
    private boolean parseMediaChannel(int mediaType, Response response) {
        String str = response.toString();

        try {
            str = str.substring(str.indexOf("interleaved=") + "interleaved=".length());
            String str_channel1 = str.substring(0, str.indexOf("-"));
            String str_channel2 = str.substring(str.indexOf("-") + 1, findDivisionCharacter(str));

            int interleavedChannel1 = Integer.parseInt(str_channel1);
            int interleavedChannel2 = Integer.parseInt(str_channel2);

            if(mediaType == MediaDescriptor.MEDIA_TYPE_VIDEO && mVideoResource != null) {
                Log.d(LOG_TAG, "video channel = " + interleavedChannel1 + " & " + interleavedChannel2);
                mMediaDescriptor.getVideo().interleavedChannel1 = interleavedChannel1;
                mMediaDescriptor.getVideo().interleavedChannel2 = interleavedChannel2;
                return true;
            }
            if(mediaType == MediaDescriptor.MEDIA_TYPE_AUDIO && mAudioResource != null) {
                Log.d(LOG_TAG, "audio channel = " + interleavedChannel1 + " & " + interleavedChannel2);
                mMediaDescriptor.getAudio().interleavedChannel1 = interleavedChannel1;
                mMediaDescriptor.getAudio().interleavedChannel2 = interleavedChannel2;
                return true;
            }

        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            Log.e(LOG_TAG, "Parse channel failed!");
        }
        Log.e(LOG_TAG, "Check media channel failed!");
        return false;
    }

    /**
     * Cuts the sprop-parameter-sets value from the SDP: the SPS is the text before the first comma
     * and the PPS runs from after it to the first CR, LF or semicolon. Both are kept exactly as
     * written in the SDP.
     */
    private boolean parseParameterSet(String SDP) {
        boolean success = false;
        String str = new String(SDP);
        try {
            str = str.substring(str.indexOf("sprop-parameter-sets=") + "sprop-parameter-sets=".length());
            mSPS = str.substring(0, str.indexOf(","));
            mPPS = str.substring(str.indexOf(",") + 1, findDivisionCharacter(str));

            Log.d(LOG_TAG, "SPS = " + mSPS + ", PPS = " + mPPS);
            success = true;
        } catch (IndexOutOfBoundsException e) {
            Log.e(LOG_TAG, "Parse SPS and PPS failed!");
        }
        return success;
    }

    /**
     * Returns the smallest index of CR, LF or semicolon, or -1 if none occurs; for "1;x\r\n" it
     * returns 1. A -1 makes the callers' substring throw IndexOutOfBoundsException, which both
     * callers catch as a parse failure.
     */
    private int findDivisionCharacter(String str) {
        int position_CR = str.indexOf("\r");
        int position_LF = str.indexOf("\n");
        int position_semicolon = str.indexOf(";");
        int position_min;

        if(position_CR == -1 && position_LF == -1 && position_semicolon == -1) {
            position_min = -1;
        }
        else {
            position_min =  Integer.MAX_VALUE;
            if(position_CR != -1 && position_CR < position_min) {
                position_min = position_CR;
            }
            if(position_LF != -1 && position_LF < position_min) {
                position_min = position_LF;
            }
            if(position_semicolon != -1 && position_semicolon < position_min) {
                position_min = position_semicolon;
            }
        }
        return position_min;
    }
}
