// Stand-in for the account sign-in service (sso.account.example; AccountHttpManager, BindMobileView, UserRegView):
// a plain stand-in on loopback, not a sign-in service. It keeps the accounts registered through it (and those a
// test adds), logs in by phone and password or by a Weibo uid, sends captchas (kept here for the test to read),
// resets passwords, binds phones, keeps the app's register info and each account's camera-cloud account, and
// answers {"status":1,"info":{…}} or {"status":0,"msg":…}.
package standin.sso;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiConsumer;

import standin.web.WebService;

public class SsoService implements HttpHandler {
	public static final int PORT = 18081;

	public static class Account {
		public String uid, mobile = "", password, nickname = "", logourl = "", weiboUid, st;
		/** the app's register info was written (/api/user/register) */
		public boolean registered;
		/** the account's camera-cloud account */
		public String cloudId, cloudPwd;
	}

	/** uid → account */
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** makes the camera-cloud account (id, password) of each new account: set by the start to the cloud stand-in */
	public BiConsumer<String, String> cloud;
	/** the paths asked, in order */
	public final List<String> calls = new ArrayList<String>();
	/** mobile → the last captcha sent to it */
	public final Map<String, String> captchas = new HashMap<String, String>();

	/** the loopback address it listens on */
	public String host = "127.0.0.1";
	private HttpServer server;
	private int nextUid = 10000;

	public String host() {
		return host + ":" + PORT;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, PORT), 50);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void reset() {
		accounts.clear();
		captchas.clear();
		calls.clear();
	}

	/** An account that can log in by phone and password, with its cloud account "me<uid>" / "pwd<uid>". */
	public synchronized Account addAccount(String mobile, String password, String nickname) {
		Account a = new Account();
		a.uid = String.valueOf(++nextUid);
		a.mobile = mobile == null ? "" : mobile;
		a.password = password;
		a.nickname = nickname == null ? "" : nickname;
		a.cloudId = "me" + a.uid;
		a.cloudPwd = "pwd" + a.uid;
		if (cloud != null) {
			cloud.accept(a.cloudId, a.cloudPwd);
		}
		accounts.put(a.uid, a);
		return a;
	}

	public synchronized Account byMobile(String mobile) {
		for (Account a : accounts.values()) {
			if (!isEmpty(mobile) && a.mobile.equals(mobile)) {
				return a;
			}
		}
		return null;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = WebService.form(ex.getRequestURI().getRawQuery());
		q.putAll(WebService.form(new String(WebService.read(ex.getRequestBody()), "UTF-8")));
		Map<String, Object> answer;
		synchronized (this) {
			calls.add(ex.getRequestURI().getPath());
			answer = answer(ex.getRequestURI().getPath(), q);
		}
		byte[] body = answer == null ? null : new Gson().toJson(answer).getBytes("UTF-8");
		WebService.send(ex, "application/json; charset=UTF-8", body);
	}

	private Map<String, Object> answer(String path, Map<String, String> q) {
		String mobile = q.get("mobile");
		Account a = accounts.get(q.get("uid"));
		// calls for the logged-in user carry its uid and token st
		boolean signedIn = a != null && a.st != null && a.st.equals(q.get("st"));
		switch (path) {
		case "/api/login":
			a = byMobile(mobile);
			if (a == null) {
				return fail("账号不存在");
			}
			return a.password.equals(q.get("password")) ? signIn(a) : fail("密码错误");
		case "/api/login/weibo":
			if (isEmpty(q.get("weibo_uid")) || isEmpty(q.get("access_token"))) {
				return fail("微博授权无效");
			}
			for (Account w : accounts.values()) {
				if (q.get("weibo_uid").equals(w.weiboUid)) {
					return signIn(w);
				}
			}
			a = addAccount("", null, "");
			a.weiboUid = q.get("weibo_uid");
			return signIn(a);
		case "/api/register":
			if (byMobile(mobile) != null) {
				return fail("手机号已注册");
			}
			if (!captcha(mobile, q.get("captcha"))) {
				return fail("验证码错误");
			}
			return signIn(addAccount(mobile, q.get("password"), ""));
		case "/api/captcha":
			if (isEmpty(mobile)) {
				return fail("请输入手机号");
			}
			captchas.put(mobile, String.format("%06d", new Random().nextInt(1000000)));
			return ok("验证码已发送", null);
		case "/api/password/reset":
			a = byMobile(mobile);
			if (a == null) {
				return fail("账号不存在");
			}
			if (!captcha(mobile, q.get("captcha"))) {
				return fail("验证码错误");
			}
			a.password = q.get("password");
			return ok("密码已重设", null);
		case "/api/check/mobile":
			return ok(null, exist(byMobile(mobile) != null));
		case "/api/user/exist":
			return signedIn ? ok(null, exist(a.registered)) : fail("未登录");
		case "/api/user/register":
			if (a == null) {
				return fail("账号不存在");
			}
			a.registered = true;
			a.nickname = q.containsKey("nickname") ? q.get("nickname") : a.nickname;
			return ok(null, null);
		case "/api/user/bind_mobile": {
			Account owner = byMobile(mobile);
			if (a == null || isEmpty(mobile) || owner != null && owner != a) {
				return fail("该手机号已绑定其他账号");
			}
			a.mobile = mobile;
			return ok(null, null);
		}
		case "/api/user/cloud": {
			if (!signedIn || a.cloudId == null) {
				return fail("没有云端账户");
			}
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("cloud_id", a.cloudId);
			info.put("cloud_pwd", a.cloudPwd);
			return ok(null, info);
		}
		case "/api/check/login":
			return signedIn ? ok(null, null) : fail("未登录");
		default:
			return null;
		}
	}

	private boolean captcha(String mobile, String captcha) {
		return captcha != null && captcha.equals(captchas.remove(mobile));
	}

	/** A new token, and the account as AccountHttpManager.saveUser reads it. */
	private Map<String, Object> signIn(Account a) {
		a.st = UUID.randomUUID().toString();
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("uid", a.uid);
		info.put("username", a.mobile.isEmpty() ? "wb" + a.weiboUid : a.mobile);
		info.put("nickname", a.nickname);
		info.put("mobile", a.mobile);
		info.put("email", "");
		info.put("logourl", a.logourl);
		info.put("st", a.st);
		info.put("ssottl", 86400);
		info.put("ssostatus", "1");
		return ok(null, info);
	}

	private static Map<String, Object> exist(boolean exist) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("exist", exist);
		return info;
	}

	private static Map<String, Object> ok(String msg, Object info) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", 1);
		if (info != null) {
			m.put("info", info);
		}
		if (msg != null) {
			m.put("msg", msg);
		}
		return m;
	}

	private static Map<String, Object> fail(String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", 0);
		m.put("msg", msg);
		return m;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
