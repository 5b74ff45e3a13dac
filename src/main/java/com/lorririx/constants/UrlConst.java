/*
 * Holds the server addresses the app talks to. Two base values are chosen once, when the class is
 * initialised, and the endpoint strings are each built by appending a fixed path to the web
 * service base. When the online flag is set, both bases can be overridden through JVM system
 * properties. A few page addresses are fixed strings that do not depend on the base.
 */
package com.lorririx.constants;

public class UrlConst {
   
	/**
	 * Read only once, by the static block below; changing it after the class has loaded rebuilds
	 * no address.
	 */
	public static boolean isOnline=true;   //true代表使用线上地址
	/**
	 * This field and WEB_SERVICE are reassigned in both branches of the static block, so these
	 * initial values never reach the endpoints below.
	 */
	public static String UPLOAD_URL="203.0.113.10";  //图片上传地址	
	public static String WEB_SERVICE="http://203.0.113.10";
	static{
		// Static initialisers run in source order, so this block must stay above the endpoint
		// fields. Because WEB_SERVICE is not final, those fields are concatenated at class load,
		// after this block has picked the base.
		if(isOnline){
			// A system property, when set, wins over the default; for example, setting
			// magiceye.web_service before this class loads makes every derived endpoint start with
			// that value.
			UPLOAD_URL=System.getProperty("magiceye.upload_url", "203.0.113.20");//oss线上地址
			WEB_SERVICE=System.getProperty("magiceye.web_service", "http://203.0.113.30");
		}else{
			UPLOAD_URL="203.0.113.10";//图片上传地址
			WEB_SERVICE="http://203.0.113.10";//OSS域名
		}
	}
    //获取UGC内容列表
	public static final String GET_COMMUNITY_UGC_CONTENT_LIST=WEB_SERVICE+"/magiceye/getUGCContentList.jsp"; 
	//获取评论列表
	public static final String POST_COMMENT_LIST=WEB_SERVICE+"/magiceye/getCommentList.jsp"; 
	//发送评论
	public static final String POST_SEND_COMMENT=WEB_SERVICE+"/magiceye/addComment.jsp"; 
	//点赞
	public static final String POST_APPRECIATE=WEB_SERVICE+"/magiceye/appreciate.jsp"; 
	//添加收藏
	public static final String POST_ADD_COLLECT=WEB_SERVICE+"/magiceye/addCollect.jsp"; 
	//删除收藏
	public static final String POST_DELETE_COLLECT=WEB_SERVICE+"/magiceye/deleteCollect.jsp"; 
	//获取收藏列表
	public static final String POST_COLLECT_UGC_CONTENT=WEB_SERVICE+"/magiceye/getCollectUGCContentList.jsp"; 
	
	//获取个人主页信息
	public static final String POST_PERSONAL_HOME_PAGE_INFO=WEB_SERVICE+"/magiceye/getPersonalHomePageInfo.jsp"; 
	//获取关注列表
	public static final String POST_CONCERN_LIST=WEB_SERVICE+"/magiceye/getConcernPeopleList.jsp"; 
	//获取关注搜索列表
	public static final String POST_SEARCH_CONCERN_LIST=WEB_SERVICE+"/magiceye/searchPeople.jsp"; 
	//添加关注
	public static final String POST_ADD_CONCERN=WEB_SERVICE+"/magiceye/concernPeople.jsp"; 
	//删除关注
	public static final String POST_DELETE_CONCERN=WEB_SERVICE+"/magiceye/unconcernPeople.jsp"; 
	
	
	//删除UGC内容
	public static final String POST_USER_DETAIL_DELETE_UGC=WEB_SERVICE+"/magiceye/deleteUGCContent.jsp"; 
	
	//获取用户信息,注销时使用
	public static final String POST_USER_ACCOUNT_INFO=WEB_SERVICE+"/magiceye/getAccountInfo.jsp"; 
	
	//用户登录
	public static final String POST_USER_LOGIN=WEB_SERVICE+"/magiceye/userLogin.jsp"; 
	
	//apk下载信息
	public static final String APK_DOWNLOAD_LINK="http://dl.app-vendor.example/download/download.html";
	/**
	 * Unlike the fixed download link above, this address follows the chosen base.
	 */
	public static final String APK_DOWNLOAD_INFO=WEB_SERVICE+"/magiceye/getNewVersionInfo.jsp"; 
	
	//获取菜单栏用户信息
	public static final String GET_MENU_ACCOUNT_INFO=WEB_SERVICE+"/magiceye/getMenuAccountInfo.jsp"; 
	
	//点播量
	public static final String PLAY_COUNT=WEB_SERVICE+"/magiceye/playCount.jsp";
    
	//更新用户信息
	public static final String UPDATE_MJ_USER_INFO=WEB_SERVICE+"/magiceye/updateMJUserInfo.jsp"; 
	//购买魔镜页面
	public static final String BUY_MAGIC_PAGE="http://web.app-vendor.example:8080/mepresell/index.jsp?channelId=3&from=timeline&isappinstalled=0";
	//版本信息页面
	public static final String VERSION_INFO_PAGE="";
	//快速开始指南页面
	public static final String QUICK_GUIDE_PAGE="http://share.app-vendor.example/MEdata/guide/guide.html";
	//开机广告
	public static  String SPLASH_URL=WEB_SERVICE+"/magiceye/getSplashInfo.jsp";
	
	//获取当前版本下载页面
		public static final String CURRENT_APK_URL=WEB_SERVICE+"/magiceye/getVersionDowloadPage.jsp"; 	
		
		//发布新内容（用户发布一个新的视频）
		public static final String NEW_ISSUE=WEB_SERVICE+"/magiceye/issueUGCContent.jsp"; 
}
