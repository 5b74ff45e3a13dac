/*
 * Builds the network endpoint strings the app calls and keeps them as public static fields of one
 * class. A boolean switch is read once, by the static initializer, when the class is first used,
 * and it picks between two host sets. The block fills the non-final base fields, and the final
 * endpoint fields below are then built by appending paths to those bases. Java runs static blocks
 * and static field initializers in source order, so the block must stay above the final fields or
 * they would capture null and start with "null". The literal-only fields further down do not
 * depend on the switch.
 */
package com.lorririx.constants;

/**
 * 内部应用测试环境与正式环境配置地址
 *
 * */
public class MoJIngURLConfig { 

	/**
	 * Only read during class initialization, so setting it from other code after the class has
	 * loaded changes no address. Its default of true takes the first branch of the block.
	 */
	public static boolean IsOnline = true;
	/**
	 * These base fields stay non-final so the block can assign them after their declaration. Other
	 * code can still reassign them, but the final fields below have already copied the values in
	 * force when the block finished.
	 */
	public static String PUBLIC_URL_IMG;
	public static String PUBLIC_URL_PORT_8088;
	public static String PUBLIC_URL_PORT_8081;
	public static String PUBLIC_URL_PORT_9003;
	public static String PUBLIC_URL_PORT_8091;
	public static String PUBLIC_URL_PORT;
	public static String PUBLIC_BBS_URL;
	public static String VERSION_CODE_PATH;
	public static String PUBLIC_WEB_VIDEO;
	
	public static String PUBLIC_ALIPAY_REQUEST;
	public static String CHARGE_GETORDERS;

	public static String CHECK_MODOU_URL;
	public static String CHECK_RESOURCE_UPDATE;
	public static String QUERY_SUBSCRIBE_URL;
	public static String MJ_CHECK_COUNT_URL;
	public static String MJ_GET_USER_HEAD_URL;
	public static String REPORT_SHARED_DIALOG;
	public static String CHECK_SHARETIMES;
	public static String CHECK_SHAREDIALOG_COUNT;

	static{
		
		// These defaults are written before the branch runs. Any field the chosen branch leaves
		// alone keeps the value set here.
		PUBLIC_URL_IMG = "http://img.static.vrapp.example";
		PUBLIC_URL_PORT_8088 = "http://pay.vrapp.example";
		PUBLIC_URL_PORT_8081 = "http://pay.vrapp.example";
		PUBLIC_URL_PORT_9003 = "http://pay.vrapp.example";
		PUBLIC_URL_PORT_8091 = "http://mall.api.vrapp.example";
		PUBLIC_URL_PORT = "http://pay.vrapp.example";
		PUBLIC_BBS_URL = "http://bbs.vrapp.example";

		VERSION_CODE_PATH = "http://api.vrapp.mediaco.example/mj/v1.0/mjupgrade.php?type=m";
		// Assigned only here, so this base and every web video endpoint built from it are the same
		// in both modes.
		PUBLIC_WEB_VIDEO = "http://i.vrapp.mediaco.example";
		// The true branch replaces these two; the false branch keeps these values.
		PUBLIC_ALIPAY_REQUEST="http://test.pay.vrapp.example/api/alipay/requestpay.php";
		CHARGE_GETORDERS="http://test.vrapp.example/api/getorders.php";
		CHECK_MODOU_URL="http://test.vrapp.example/api/checkuser.php";
		// The concatenation happens now, using the image base as it stands at this point. Later
		// changes to that base do not update this string, which is why the false branch rebuilds
		// it itself.
		CHECK_RESOURCE_UPDATE = PUBLIC_URL_IMG + "/pushmsg/msg.js";
		QUERY_SUBSCRIBE_URL = "http://vr.cms.vrapp.example/api/v1/scene/custom/get.php";
		// Exactly one branch runs, once, at class initialization.
		if(IsOnline){
			PUBLIC_URL_IMG = "http://img.static.vrapp.example";
			PUBLIC_URL_PORT_8088 = "http://pay.vrapp.example";
			PUBLIC_URL_PORT_8081 = "http://pay.vrapp.example";
			PUBLIC_URL_PORT_8091 = "http://mall.api.vrapp.example";
			PUBLIC_URL_PORT_9003 = "http://pay.vrapp.example";
			PUBLIC_URL_PORT = "http://pay.vrapp.example";
			PUBLIC_BBS_URL = "http://bbs.vrapp.example";

			VERSION_CODE_PATH = "http://api.vrapp.mediaco.example/mj/v1.0/mjupgrade.php?type=m";
			PUBLIC_ALIPAY_REQUEST = "http://pay.vrapp.example/api/alipay/requestpay.php";
			CHARGE_GETORDERS = "http://pay.vrapp.example/api/getorders.php";
			MJ_CHECK_COUNT_URL = PUBLIC_URL_PORT_8088 +"/api/checkuser.php";
			QUERY_SUBSCRIBE_URL = "http://vr.cms.vrapp.example/api/v1/scene/custom/get.php";
		} else {

			// This branch swaps the image, port and subscribe bases. It leaves the forum, version
			// check, payment request and order addresses at the defaults above.
			PUBLIC_URL_IMG = "http://192.168.200.18:8002";
			PUBLIC_URL_PORT_9003 = "http://192.168.1.161:9003";
			PUBLIC_URL_PORT_8088 = "http://192.168.1.161:8088";
			PUBLIC_URL_PORT_8081 = "http://192.168.1.161:8081";
			PUBLIC_URL_PORT_8091 = "http://192.168.1.161:8091";
			PUBLIC_URL_PORT = "http://192.168.1.161";
			// Rebuilt from the 8081 base rather than the image base the default used, so in this
			// mode the resource update address follows the 8081 host.
			CHECK_RESOURCE_UPDATE = PUBLIC_URL_PORT_8081 + "/pushmsg/msg.js";
			QUERY_SUBSCRIBE_URL = "http://192.168.200.18:8003"+"/v1/scene/custom/get.php";
		}
		// These lines run after whichever branch ran, so each one picks up the 8091 or 8088 base
		// that branch left.
		MJ_CHECK_COUNT_URL = PUBLIC_URL_PORT_8091 +"/api/?api=user.getInfo";
		MJ_GET_USER_HEAD_URL = PUBLIC_URL_PORT_8091 + "/api/?api=user.getAvatar";

		REPORT_SHARED_DIALOG = PUBLIC_URL_PORT_8088 + "/api/addfsfloatdiv.php";
		CHECK_SHARETIMES = PUBLIC_URL_PORT_8088 + "/api/checkfriendsharetimes.php";
		CHECK_SHAREDIALOG_COUNT = PUBLIC_URL_PORT_8088 + "/api/getfsfloatdivtimes.php";
	}
	/**
	 * Evaluated after the static block because it is declared later, so it uses the chosen image
	 * base. That base is not final, so this field is not a compile-time constant; it is computed
	 * at class load rather than inlined into callers.
	 */
	public static final String RES_IMAGE_URL = PUBLIC_URL_IMG + "/resource/list/3.js";
	public static final String RES_FRIDAY_IMAGE_URL = PUBLIC_URL_IMG + "/resource/list/friday_3.js";
	public static final String RES_COMEIN_URL = PUBLIC_URL_IMG + "/resource/list/1.js";
	public static final String RES_MIX_COMEIN_URL = PUBLIC_URL_IMG + "/resource/list/mix_20141223.js";
	public static final String RES_FRIDAY_COMEIN_URL = PUBLIC_URL_IMG + "/resource/list/friday_1.js";
	public static final String RES_FRIDAY_COMIN = PUBLIC_URL_IMG + "/resource/list/friday_1_20150310.js";
	public static final String RES_FRIDAY_ROMING = PUBLIC_URL_IMG + "/resource/list/friday_roaming_20150310.js";
	public static final String RES_ROAMING_COMEIN_URL = PUBLIC_URL_IMG + "/resource/list/roaming_1.js";
	public static final String RES_GAME_URL = PUBLIC_URL_IMG + "/resource/list/2.js";
	public static final String RES_FRIDAY_GAME_URL = PUBLIC_URL_IMG + "/resource/list/friday_2.js";
	public static final String RES_REC_URL = PUBLIC_URL_IMG + "/resource/list/rec_20141223.js";
	// + id 组成资源下载URL
	public static final String RES_DOWN_REPORT_URL = PUBLIC_URL_PORT_8088 + "/api/countdownloads.php?ver=0210&id=";
	/**
	 * Ends with an open query parameter, so callers append the version value directly; for
	 * example, version 12 gives ".../getvideo.php?version=12".
	 */
	public static final String RES_VIDEO_URL = PUBLIC_URL_PORT_8088 + "/api/getvideo.php" + "?version=";
	/**
	 * Ends with a slash so that a resource path or file name can be appended after it.
	 */
	public static final String Res_DETAIL_URL = PUBLIC_URL_IMG + "/resource/detail/";
	/**
	 * Built from the same 8091 base as the user info and avatar endpoints, so all user account
	 * calls move together when that base changes.
	 */
	public static final String MJ_REGISTER_USER_URL = PUBLIC_URL_PORT_8091 + "/api/?api=user.register";
	public static final String MJ_UPDATE_USER_URL = PUBLIC_URL_PORT_8091 + "/api/?api=user.updateInfo";
	public static final String MJ_CHECK_NAME_URL = PUBLIC_URL_PORT_8088 + "/api/checknickname.php";
	/**
	 * 全球版检测名字  多语言
	 */
	public static final String MJ_GLOBAL_CHECK_NAME_URL = PUBLIC_URL_PORT_8088 + "/api/checknicknamenew.php";
	


	public static final String RES_LIVE_URL = PUBLIC_URL_IMG + "/resource/list/live.js";
	public static final String MODOU_PAY_URL = PUBLIC_URL_PORT_8088 + "/api/modouconsume.php";
	public static final String CDKEY_PAY_URL = PUBLIC_URL_PORT_8088 + "/api/redeemcode.php";
	public static final String MEETING_LIVE_URL = PUBLIC_URL_IMG + "/resource/list/fabuhui.js";
	public static final String QUERY_MY_ALLMODOU_URL = PUBLIC_URL_PORT + "/api/modou/mymodou.php";
	public static final String QUERY_MODOU_URL = PUBLIC_URL_PORT_8088 + "/api/checkconsume.php";
	public static final String MEETING_REPORT_COUNT_URL = PUBLIC_URL_PORT_8088 + "/api/mj_conference_stat.php";
	public static final String QUERY_ALL_MODOU_URL = PUBLIC_URL_PORT_8088 + "/api/checkallconsume.php";
	/**
	 * The only endpoint built from the forum base, which the false branch leaves unchanged.
	 */
	public static final String USER_HEAD_THUMB_REPORT_URL = PUBLIC_BBS_URL +  "/api/uploaduserlogo.php";
	public static final String CHECK_LOGIN_URL = PUBLIC_URL_PORT_8088 +  "/api/check_login.php";
	public static final String RES_SLIDE_LIST_URL = PUBLIC_URL_IMG + "/resource/list/homepage.js";
	public static final String GET_GIFTTASKLIST_URL = PUBLIC_URL_PORT + "/api/modou/modougiftlist.php";
	public static final String QUERY_NEW_GIFTTASK_URL = PUBLIC_URL_PORT + "/api/modou/newmodougift.php";
	public static final String GET_MODOU_GIFT_RUL = PUBLIC_URL_PORT + "/api/modou/getmodougift.php";
	public static final String EXCHANGEQUERY_URL = PUBLIC_URL_PORT + "/api/modou/exchangequery.php";
	public static final String EXCHANGEMODOUGIFT_URL = PUBLIC_URL_PORT + "/api/modou/exchangemodougift.php";//兑换接口
	/**
	 * Ends with a question mark, so callers append query parameters without adding one.
	 */
	public static final String SPLASH_QUREURL = PUBLIC_URL_PORT_8088 + "/api/getbootimage.php?";
	/**
	 * Ends with a file-name prefix rather than a slash, so the caller appends the rest of the
	 * name.
	 */
	public static final String WEB_VIDEO_3D = PUBLIC_WEB_VIDEO + "/v1.0/public/list/3D/3d_";
	public static final String WEB_VIDEO_LIST = PUBLIC_WEB_VIDEO + "/v1.0/public/list/";
	public static final String WEB_VIDEO_REC = PUBLIC_WEB_VIDEO + "/v1.0/public/index/newrec.js";
	public static final String WEB_VIDEO_DETAIL = PUBLIC_WEB_VIDEO + "/v1.0/public/movie/";


	public static final String CHECK_VERIFY_GETMCODE = PUBLIC_URL_PORT_8088 + "/api/verifyCode/check_verify.php";
	public static final String CHECK_USER_BIND_MCODE = PUBLIC_URL_PORT_8088 + "/api/verifyCode/is_bind_mcode.php";
	public static final String IDCODE_CHECK_URL = PUBLIC_URL_PORT_8088 + "/api/checkidcode.php";
	public static final String ID_CHECK_USED = PUBLIC_URL_PORT_8088 + "/api/verifyCode/is_bind_xcode.php";
	/**
	 * The only endpoint built from the 9003 base.
	 */
	public static final String WAP_ZCODE = PUBLIC_URL_PORT_9003 + "/api/verifyCode/getvcode.php";
	public static final String SHARE_SUCCESS = PUBLIC_URL_PORT_8088 + "/api/verifyCode/share_success.php";
	public static final String SHARE_MEDIA_UPLOAD_URL = PUBLIC_URL_PORT_8088 + "/api/uploadusermp3.php";
	public static final String SHARE_MEDIA_DEL_URL = PUBLIC_URL_PORT_8088 + "/api/delusermp3.php";
	
	public static final String PUBLIC_CHECK_SIGNIN_ACTIVITY = PUBLIC_URL_PORT + "/api/modou/checkindate.php";
	public static final String TIMING_CREATE_MODOU = PUBLIC_URL_PORT_8088 +  "/api/verifyCode/timing_create_mcode.php";
	public static final String CHECK_FRIENDSHARE_URL = PUBLIC_URL_PORT_8088 +  "/api/checkfriendshare.php";
	public static final String GET_SHARE_TIMES = PUBLIC_URL_PORT_8088 +  "/api/getfriendsharetimes.php";//分享次数获取接口
	/**
	 * From here down the addresses are full literals, so the switch does not affect them. Being
	 * final and made only of literals, they are compile-time constants that javac copies into the
	 * calling classes, so a change here needs those classes recompiled too.
	 */
	public static final String SHARE_ZCODE_URL = "http://pay.vrapp.example/api/verifyCode/index.php?";
	public static final String SHARE_NICKNAME_URL = "http://pay.vrapp.example/api/checkuser.php";
	public static final String SHARE_START_VIDEO = "http://dl.vrapp.mediaco.example/xianchang/frdshare.mp4";
	public static final String SHARE_ID_USED_URL = "http://pay.vrapp.example/api/verifyCode/is_bind.php?";
	public static final String SHARE_SAVA_INFO = "http://pay.vrapp.example/api/uploadshareimg.php";
	public static final String SHARE_ID_URL = "http://pay.vrapp.example/api/checkidcode.php";
	public static final String SHARE_ID_TEST_URL = "http://pay.vrapp.example/api/verifyCode/update_idcode_status.php?";

	
	
	public static final String MOYAN_DOWNLOAD = "http://dl.eyelite.vrapp.example/BFMoyanD.apk";
	public static final String MOYAN_UPDATE = "http://otaupdate.eyelite.vrapp.example/moyan/v1.0/myupgrade.php?";
	public static final String DATAJSON = "http://vr.cms.vrapp.example";
	/**
	 * Both fields hold the same address, so activity and online-time reports go to one logger.
	 */
	public static final String ACTIVEURL_STRING = "http://vractive.log.vrapp.example/logger.php";
	public static final String APP_ONLINE_TIME = "http://vractive.log.vrapp.example/logger.php";
	public static final String PVURL_STRING = "http://vrpv.log.vrapp.example/logger.php";
	public static final String ERRORURL_STRING = "http://vrerror.log.vrapp.example/logger.php";
	public static final String CLICKURL_STRING ="http://vrclick.log.vrapp.example/logger.php";
	public static final String PROCESSURL_STRING ="http://tprocess.tv.mediaco.example/logger.php";
	public static final String VVURL_STRING = "http://vrvv.log.vrapp.example/logger.php";
	public static final String EMPLOY_STRING = "http://vrapp.mediaco.example/index/?a=vrcreate";
	public static final String SERVER_TIME_URL = "http://vr.cms.vrapp.example/api/v1/system/time.php";
	public static final String EMPLOY_URL = "http://vrapp.mediaco.example/index/?a=vrcreate";

	public static final String REPORT_FLYSCREEN_URL = "http://commondata.castscreen.mediaco.example/logger.php";


	public static final String RESOURCE_MD5_CHECK_SWITCH = "http://192.168.200.18/api/v1/system/config.php";
	public static final String CHARGE_REQUESTPAY = "http://pay.vrapp.example/api/apprequestpay.php";
	public static final String REPORT_ERROR_URL = "http://api.vrapp.mediaco.example/tv/v1.0/reportError.php?type=mojing";
	public static final String MOVICE_SEARCH_URL = "http://search.vrapp.mediaco.example/mjsearch.php?";

	/**
	 * Single sign-on endpoints over HTTPS. Those ending in a question mark or an equals sign
	 * expect the caller to append the query, for example a phone number after the mobile parameter
	 * of the registration check.
	 */
	public static final String BF_BIND_PHONE_URL = "https://sso.mediaco.example/api/info/bindmobile?";
	public static final String BF_FIND_AND_BIND_MSG_URL = "https://sso.mediaco.example/api/Msg/sso";
	public static final String BF_LOGIN_URL = "https://sso.mediaco.example/api/login/client";
	public static final String BF_MSG_CHECK_URL = "https://sso.mediaco.example/api/user/mcheckv";
	public static final String BF_MSG_URL = "https://sso.mediaco.example/api/msg/client";
	public static final String BF_OAUTH_BIND_CHECK_URL = "https://sso.mediaco.example/api/Oauth/bind?";
	public static final String BF_REG_CHECK_URL = "https://sso.mediaco.example/api/check/mobile?mobile=";
	public static final String BF_REG_URL = "https://sso.mediaco.example/api/reg/client";
	public static final String BF_RESET_PWD_URL = "https://sso.mediaco.example/api/Safe/mobilebackpwd";

}
