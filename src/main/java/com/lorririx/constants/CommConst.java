/*
 * Holds the app's shared constants: storage paths under the external storage directory, server
 * status codes, integer message and UI-state codes, and the installed package's version. Every
 * value is fixed when the class is first initialized. The path strings are built by concatenation
 * downward from STORM_DIR. The static block at the end asks PackageManager, through the
 * application singleton, for VERSION_CODE and VERSION_NAME, and falls back to 0 and an empty
 * string on any failure.
 */
package com.lorririx.constants;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.lorririx.log.Log;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.utils.StringUtils;

import java.util.UUID;

/**
 * 公共常量类
 */
public class CommConst {

    /**
     * Numeric status code for a successful request; STATUS_SUCCESS holds the same 1000 as a string
     * for comparing codes that arrive as text.
     */
    public static final int AjaxStatusSuccess = 1000;

    public static final int AjaxStatusFail = 1001;

    /**
     * 缩略图过期时间，7天（单位：秒）
     */
    public static final int EXPIRATION = 7 * 24 * 60 * 60;

    /**
     * 本地运行目录
     */
    public static final String STORM_DIR = Environment.getExternalStorageDirectory() + "/storm";

    /**
     * magic目录
     */
    public static final String MAGIC_DIR = STORM_DIR + "/";

    public static final String LOG_DIR = MAGIC_DIR + "log/";

    public static final String UPDATE_DIR = MAGIC_DIR + "update/";

    public static final String COMMOM_DIR = MAGIC_DIR + "common/";
    /**
     * 缩略图
     */
    public static final String THUMBNAIL_DIR = MAGIC_DIR + "thumbnails";
    
    /**
     * Resolves to STORM_DIR + "/common/.uuid"; the leading dot makes it a hidden file name on
     * Unix-like file systems.
     */
    public static final String STORM_UUID = COMMOM_DIR + ".uuid";

    /**
     * The only non-final path here, so it can be reassigned at run time and readers see whatever
     * value it holds at that moment.
     */
    public static String RESOURCE_PATH = MAGIC_DIR + "resource/";

    /**
     * 下载目录
     */
    public static final String DOWNLOAD_DIR = MAGIC_DIR + "download/";

    /**
     * 安装包下载目录
     */
    public static final String APK_DOWNLOAD_PATH = MAGIC_DIR + "apkpackage";

    /**
     * 把下载好的安装包交给安装界面的 FileProvider (AndroidManifest.xml, res/xml/apk_paths.xml)
     */
    public static final String FILE_PROVIDER = "com.lorririx.magiceye.fileprovider";

    /**
     * 地址数据类型
     */
    public final static String COOR_TYPE = "gcj02";

    public static final int COMMENT_LENGTH = 420;
    
    /**
     * STATUS_FROM_MENU 跳转登录界面，登录成功后跳转到主菜单界面
     * STATUS_FROM_BIND 跳转登录界面，登录成功后跳转到绑定魔眼界面
     */
    public static final int STATUS_FROM_MENU = 100;
    public static final int STATUS_FROM_BIND = 101;
    


    // 比较 code
    public static final String STATUS_SUCCESS = "1000";

    public static final String DEFAULT_MAGIC_EYE_NAME = "暴风魔眼";

    public static final String IMAGE_PATH = "imagepath";

    /**
     * Outside a character class a hyphen has no special regex meaning, so as a pattern this
     * matches a literal "-".
     */
    public static final String PIN_CODE_REGULAR_EXPRESSION = "-";

    public static final String SHARE_DEVICE_PIN_CODE = "pin_code";

    public static final String SHARE_DEVICE_ADD_SUCCESS_CODE = "1467";

    public static final String SHARE_DEVICE_ALREADY_BIND = "1458";

    public static final String INDEX_DEVICE_LIST = "index_magic_eye";

    public static final String KEY_SHARE_DEVICE_LIST = "shareDeviceList";
    
    public static final String BIND_MAGIC_EYE = "bind";
    
    public static final String UNBIND_MAGIC_EYE = "unbind";
	
	
	
    /**
     * 魔眼连接类型——AP
     */
    public static final int MAGIC_EYE_AP_MODE = 0;

    /**
     * 魔眼连接类型——STATION
     */
    public static final int MAGIC_EYE_STATION_MODE = 1;

    /**
     * Read from the JVM system property once at class initialization; the given address is used
     * only when that property is unset.
     */
    public static final String MAGIC_EYE_LOCAL_IP = System.getProperty("magiceye.local_ip", "192.168.1.1");

    public static final int SPAN = 1000;

    /**
     * The message codes in this block run from 1 to 29 with gaps (4 and 7 are unused); a later
     * block uses 259 to 279.
     */
    public static final int MSG_COMMUNITY_FIRST_LOAD_DATA = 1;

    public static final int MSG_COMMUNITY_LOAD_MORE_DATA = 2;

    public static final int MSG_COMMUNITY_LOAD_LOCAL_DATA = 3;

    public static final int MSG_USER_DETAIL_ADD_CONCERN_SUCCESS = 5;

    public static final int MSG_USER_DETAIL_DELETE_CONCERN_SUCCESS = 6;

    public static final int MSG_ADD_COLLECT_SUCCESS = 8;

    public static final int MSG_ADD_COLLECT_FAIL = 9;

    public static final int MSG_ADD_CONCERN_SUCCESS = 10;

    public static final int MSG_ADD_CONCERN_FAIL = 11;

    public static final int MSG_DELETE_COLLECT_SUCCESS = 12;

    public static final int MSG_DELETE_COLLECT_FAIL = 13;

    public static final int MSG_ADD_APPRECIATE_SUCCESS = 14;

    public static final int MSG_ADD_APPRECIATE_FAIL = 15;

    public static final int MSG_COMMENT_SEND_SUCCESS = 16;

    public static final int MSG_COMMENT_SEND_FAIL = 17;

    public static final int MSG_USER_DETAIL_DELETE_UGC_SUCCESS = 18;

    public static final int MSG_USER_DETAIL_DELETE_UGC_FAIL = 19;

    public static final int MSG_USER_DETAIL_ADD_CONCERN_FAIL = 20;

    public static final int MSG_USER_DETAIL_DELETE_CONCERN_FAIL = 21;

    public static final int MSG_LOGIN_SUCCESS = 22;

    public static final int MSG_LOGIN_FAIL = 21;

    public static final int MSG_MENU_ACCOUNT_INFO_SUCCESS = 23;

    public static final int MSG_MENU_ACCOUNT_INFO_FAIL = 24;

    public static final int MSG_MENU_MAGIC_EYE_SYSINFO = 25;

    public static final int MSG_BIND_MOYAN_SAY_HELLO_SUCCESS = 26;

    public static final int MSG_BIND_MOYAN_SAY_HELLO_FAIL = 27;

    public static final int MSG_MENU_NO_MAIGC_EYE_CONNECTED = 28;

    public static final int MSG_USER_NOT_LOGIN = 29;

    public static final int MSG_ADD_COLLECT = 260;

    public static final int MSG_DELETE_COLLECT = 259;

    public static final int MSG_MOYAN_CONNECT_NET_FINISH = 261;

    public static final int MSG_MOBILE_CONNECT_WIFI_FAIL = 279;

    /**
     * 云端用户登陆异常
     */
    public static final int MSG_CLOUD_USER_LOGIN_EXCEPTION = 262;

    public static final int MSG_MOYAN_IP = 263;

    /**
     * 绑定魔眼完成
     */
    public static final int MSG_BIND_MOYAN_FINISH = 264;

    /**
     * 绑定魔眼错误
     */
    public static final int MSG_BIND_MOYAN_FAIL = 265;
    /**
     * 连接wifi成功
     */
    public static final int MSG_MOBILE_CONNECT_WIFI_FINISH = 274;

    /**
     * 检测登录状态
     */
    public static final int MSG_CHECK_LOGIN = 272;

    /**
     * 连接手机端wifi的倒计时操作
     */
    public static final int MSG_CONNECTING_COUNT_DOWN = 273;

    /**
     * 完成用户登录
     */
    public static final int MSG_CLOUD_USER_LOGIN_FINISH = 275;

    public static final int MSG_MAGIC_EYE_CONNECT_WIFI_SUCCESS = 276;

    public static final int MSG_MAGIC_EYE_CONNECT_WIFI_FAIL = 277;

    public static final int MSG_UPNP_SEARCH_DEVICE = 278;

    /**
     * 点击搜索按钮，搜索魔眼的UI
     */
    public static final int SHOW_SEARCH_UI = 1;

    /**
     * 正在连接魔眼的UI
     */
    public static final int SHOW_CONNECTING_UI = 2;

    public static final int SHOW_THUMBNAIL_PIC = 3;

    public static final int SHOW_THUMBNAIL_VIDEO = 4;

    public static final int ON_SEARCHING_MOYAN = 2001;

    public static final int ON_SEARCHING_TRUE = 2002;

    /**
     * 没有搜索到魔眼
     */
    public static final int SEARCH_FIALED = 2003;

    /**
     * 正在自动连接魔眼
     */
    public static final int ON_CONNECTING_MOYAN = 2004;

    /**
     * 连接魔眼成功
     */
    public static final int ON_CONNECTED_SUCCESS = 2005;

    /**
     * 接下来连接WIFI
     */
    public static final int NEXT_CONNECT_WIFI = 2006;

    /**
     * UPnP搜索成功，显示出魔眼名称
     */
    public static final int SHOW_SUCCESS_UPNP = 5;

    /**
     * 云查询成功，显示PIN码
     */
    public static final int SHOW_SUCCESS_YUN = 6;

    /**
     * 版本号
     */
    public static final int VERSION_CODE;

    /**
     * 版本名字
     */
    public static final String VERSION_NAME;
    static {
        // These defaults stay in place if the package lookup below fails.
        String versionName = "";
        int versionCode = 0;
        // getInstance() may return null here, as the check below allows, depending on whether the
        // application object exists when this class is first touched.
        StormApplication inst = StormApplication.getInstance();
        if (inst != null) {
            Context context = inst.getBaseContext();
            if (StringUtils.isEmpty(inst.getPackageName())) {
                context.getPackageName();
            }
        }
        else {
            String uuid = UUID.randomUUID().toString();
            if (uuid != null) {
                if (uuid.length() > 8) {
                    uuid.substring(0, 8);
                }
            }
        }
        // Any exception is caught here, including a NullPointerException when inst is null or a
        // NameNotFoundException. Class initialization therefore never fails, and the constants
        // keep 0 and "".
        try {
            Context context = inst.getBaseContext();
            PackageManager manager = context.getPackageManager();
            // Flags 0 requests the basic PackageInfo without any optional sections.
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
            // Logged at info level under the tag "CommConst" in addition to the stack trace.
            Log.i("CommConst", e.toString());
        }
        // Static final fields must be assigned exactly once; assigning them from the locals after
        // the try gives one assignment on every path.
        VERSION_CODE = versionCode;
        VERSION_NAME = versionName;
    }
}
