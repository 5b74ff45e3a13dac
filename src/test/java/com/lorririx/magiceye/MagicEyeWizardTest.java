/*
 * Each test begins on the home network, with a scan listing the camera's access point and home. It
 * also has a signed-in account whose cloud id and password are stored as they would be after the
 * login chain. scan and join set what the system reports. host waits for the app's next
 * enable-network request and either joins or broadcasts a supplicant authentication error; the
 * field asked keeps it from answering the same request twice. tap and enter act on the list and
 * the password dialog, and toBindPage chains them from the first page to the bind page, where two
 * tests carry on.
 */
package com.lorririx.magiceye;

import static com.lorririx.magiceye.AccountScreensTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.google.gson.JsonObject;
import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.entity.MyScanResult;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.service.NotificationService;
import com.lorririx.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.sso.SsoService;

/**
 * The binding wizard (MagicEyeActivity) against the camera and cloud stand-ins. The test plays the
 * phone's system: its Wi-Fi scan, and joining the network the app asks for (or an authentication
 * error for a wrong key).
 */
@RunWith(RobolectricTestRunner.class)
public class MagicEyeWizardTest extends OnStandIns {
	/**
	 * CAMERA is the SSID of the camera's access point, HOME is the home network's SSID, and KEY is
	 * the only camera password that host accepts.
	 */
	private static final String CAMERA = "moyan_0001", HOME = "home", KEY = "00000000";
	private ShadowWifiManager wifi;
	/**
	 * The lowest network id that host will take as a new join request. It is set one past each
	 * answered id, so the next wait ignores requests already handled; it starts at 0.
	 */
	private int asked;

	@Before
	public void setUp() throws Exception {
		// Must be set before scan and join, which both write to this shadow.
		wifi = shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE));
		scan(CAMERA, HOME);
		join(HOME);
		SsoService.Account ann = StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		AccountScreensTest.signIn("13800000001", "secret1");
		// the user and cloud account the login chain keeps
		AccountManager.getInstance().setHasLogin(true);
		AccountManager.getInstance().setLocalUser();
		SharedPreferencesUtil.getInstance().setString("cloudUserId", ann.cloudId);
		SharedPreferencesUtil.getInstance().setString("cloudUserPwd", ann.cloudPwd);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			// Each result gets a BSSID ending in its index, for example 02:00:00:00:00:01 for the
			// second SSID. It also gets a WPA2-PSK capability, a -50 signal level and a 2412 MHz
			// frequency.
			results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[WPA2-PSK-CCMP][ESS]", -50, 2412));
		}
		// Replaces any earlier list, so a later scan call drops every SSID that is not passed
		// again.
		wifi.setScanResults(results);
	}

	private void join(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		wifi.setConnectionInfo(info);
		// Besides the SSID, Wi-Fi is also marked connected in ConnectivityManager, so code that
		// asks about connectivity sees the network as up.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
	}

	/** Waits for the app to ask the system to join ssid; joins it if the key is right, else the supplicant fails to authenticate. */
	private void host(String ssid, String rightKey) throws Exception {
		StandIns.await(() -> wifi.getLastEnabledNetwork() != null && wifi.getLastEnabledNetwork().first >= asked);
		// first of the pair is the network id the app last enabled; its stored configuration holds
		// the SSID and key the app asked for.
		WifiConfiguration asks = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
		asked = asks.networkId + 1;
		// WifiConfiguration keeps SSID and preSharedKey inside double quotes, so both comparisons
		// add them.
		assertEquals("\"" + ssid + "\"", asks.SSID);
		if (asks.preSharedKey.equals("\"" + rightKey + "\"")) {
			join(ssid);
		} else {
			app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		}
	}

	private static MagicEyeActivity open(int status, int convert) {
		Intent start = new Intent(app(), MagicEyeActivity.class).putExtra("status", status).putExtra("convert_status", convert);
		return Robolectric.buildActivity(MagicEyeActivity.class, start).setup().get();
	}

	/** The SSIDs listed by the search. */
	private static List<String> listed(MagicEyeActivity w) {
		ListView list = w.findViewById(R.id.lv_search_moyan);
		List<String> ssids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ssids.add(((MyScanResult) list.getAdapter().getItem(i)).SSID);
		}
		return ssids;
	}

	/** Taps the camera's access point (the first row), types key into the password dialog (null: none asked) and plays the system joining it. */
	private Dialog tap(MagicEyeActivity w, String key) throws Exception {
		// Kept to tell whether the tap opened a new password dialog. With key null the latest
		// dialog must still be this one, meaning the kept password was used.
		Dialog before = ShadowDialog.getLatestDialog();
		((ListView) w.findViewById(R.id.lv_search_moyan)).performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (key == null) {
			assertSame(before, dialog);
		} else {
			enter(dialog, key);
		}
		// The right camera key is always KEY here, so any other typed key ends in the
		// authentication error broadcast.
		host(CAMERA, KEY);
		return dialog;
	}

	private static void enter(Dialog dialog, String key) {
		((EditText) dialog.findViewById(R.id.et_input_password)).setText(key);
		dialog.findViewById(R.id.btn_confirm_connect).performClick();
	}

	/** From the start (101) to the bind page: join the camera's Wi-Fi, "next", give it the home Wi-Fi. */
	private MagicEyeActivity toBindPage() throws Exception {
		final MagicEyeActivity w = open(101, 0);
		// Runs the main thread's work due within the next 2 s, so the first listing is shown
		// before a row is tapped.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		tap(w, KEY);
		StandIns.await(() -> w.findViewById(R.id.connect_direct).isShown());
		assertEquals("下一步", text(w, R.id.connect_direct));
		w.findViewById(R.id.connect_direct).performClick();
		ListView homes = w.findViewById(R.id.lv_wifi_list);
		// The two rows come from the setUp scan; row 1 is expected to be HOME, which host then
		// checks.
		assertEquals(2, homes.getAdapter().getCount());
		homes.performItemClick(null, 1, 1);
		enter(ShadowDialog.getLatestDialog(), "homepass");
		host(HOME, "homepass");
		StandIns.await(() -> w.findViewById(R.id.bind_magic_eye_include).isShown());
		return w;
	}

	@Test
	public void searchListsCameraWifisAndPeersAWrongPasswordFailsTheRightOneIsKeptPerSsid() throws Exception {
		final MagicEyeActivity w = open(101, 0);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// the camera's access point, then the camera as a LAN peer
		assertEquals(Arrays.asList(CAMERA, CAMERA), listed(w));
		assertEquals("找到2个魔眼，点击连接", text(w, R.id.tv_search_info));
		// Adds a second camera SSID before HOME; after the refresh, the new access point sits
		// before the LAN peer row.
		scan(CAMERA, "moyan_0002", HOME);
		w.findViewById(R.id.refresh_searchMoyan).performClick();
		assertEquals(Arrays.asList(CAMERA, "moyan_0002", CAMERA), listed(w));

		final Dialog first = tap(w, "11111111");
		// the app looks at the connection every 2 s and gives up on the 10th look
		StandIns.await(25000, () -> ShadowDialog.getLatestDialog() != first);
		assertTrue(w.findViewById(R.id.rl_search_moyan).isShown());
		SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance();
		// Nothing is kept for a key that failed.
		assertEquals("", prefs.getString("my" + CAMERA, ""));

		enter(ShadowDialog.getLatestDialog(), KEY);
		host(CAMERA, KEY);
		StandIns.await(() -> w.findViewById(R.id.connect_direct).isShown());
		// A good join keeps the SSID under "my"+SSID, the password under "moyanpsd"+SSID and the
		// camera address under "ipaddress".
		assertEquals(CAMERA, prefs.getString("my" + CAMERA, ""));
		assertEquals(KEY, prefs.getString("moyanpsd" + CAMERA, ""));
		assertEquals(StandIns.CAMERA_IP, prefs.getString("ipaddress", ""));
	}

	@Test
	public void aWrongPasswordForTheCameraAmongThePeersAsksAgainTheRightOneJoinsIt() throws Exception {
		final MagicEyeActivity w = open(101, 0);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		((ListView) w.findViewById(R.id.lv_search_moyan)).performItemClick(null, 1, 1);
		// Row 1, tapped just above, is the LAN peer entry. No host call follows in this test, so
		// this path reaches connect_direct without the system join step.
		final Dialog first = ShadowDialog.getLatestDialog();
		enter(first, "11111111");
		// The wrong key brings up a fresh dialog rather than leaving the page.
		StandIns.await(() -> ShadowDialog.getLatestDialog() != first);
		enter(ShadowDialog.getLatestDialog(), KEY);
		StandIns.await(() -> w.findViewById(R.id.connect_direct).isShown());
		assertEquals(KEY, SharedPreferencesUtil.getInstance().getString("moyanpsd" + CAMERA, ""));
	}

	@Test
	public void nextGivesTheCameraTheHomeWifiThePhoneGoesHomeLogsInAndFindsTheCameraAgain() throws Exception {
		// the phone's address as the location client keeps it, given to the camera with the Wi-Fi
		StormApplication.getInstance().mLocation = "深圳";
		MagicEyeActivity w = toBindPage();
		// told returns the JSON the camera received for the named command.
		JsonObject told = StandIns.camera.told("wifi_setting");
		assertEquals(HOME, told.get("ssid").getAsString());
		assertEquals("homepass", told.get("passphrase").getAsString());
		// The location field carries the mLocation set above, in the form the camera receives it.
		assertEquals("e6b7b1e59cb3", told.get("location").getAsString());
		assertTrue(StormHuzzaManager.getInstance().isLoginSuccess());
		// Shows that the camera was reached again after the phone went home.
		assertNotNull(StandIns.camera.told("wifi_sta_hello"));
		assertTrue(Integer.parseInt(text(w, R.id.connecting_to_count_down)) > 0);
		// The hint shows the SSID upper-cased without its underscore, followed by the account's
		// phone number.
		assertEquals("确定将魔眼 MOYAN0001 绑定到账号 13800000001 吗？", text(w, R.id.bind_magic_eye_hint));
	}

	@Test
	public void bindAnswersAlreadyBoundOrBindsThenTheMainScreenConnectOnlyOpensTheCameraScreen() throws Exception {
		// The camera starts out bound to another user, so the first bind is refused.
		StandIns.camera.bind("someone else");
		MagicEyeActivity w = toBindPage();
		w.findViewById(R.id.bing_magic_eye_btn).performClick();
		StandIns.await(() -> w.findViewById(R.id.bing_magic_eye_finish).isShown());
		assertEquals("魔眼已被绑定", text(w, R.id.bind_magic_eye_finish_hint));

		// the wizard opened again goes on at the bind page
		StandIns.camera.reset();
		// There is no toBindPage call here and the bind button is tapped at once, so the reopened
		// wizard must already be at the bind page.
		final MagicEyeActivity again = open(101, 0);
		again.findViewById(R.id.bing_magic_eye_btn).performClick();
		StandIns.await(() -> again.findViewById(R.id.bing_magic_eye_finish).isShown());
		assertEquals("绑定成功", text(again, R.id.bind_magic_eye_finish_hint));
		// The camera's owner is now the cloud uid the app logged in with.
		assertEquals(EasyHuzzaManager.getUid(), StandIns.camera.boundUser());
		again.findViewById(R.id.bing_magic_eye_finish).performClick();
		StandIns.started(CommonActivity.class);
		// the camera told the cloud: the majordomo tab lists it
		CommonActivity main = Robolectric.buildActivity(CommonActivity.class).setup().get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		ShadowLooper.idleMainLooper();
		final ListView mine = (ListView) main.findViewById(R.id.majordomo_list_view).findViewById(android.R.id.list);
		StandIns.await(() -> mine.getAdapter().getCount() == 1);
		assertEquals(CAMERA, ((TextView) mine.getChildAt(0).findViewById(R.id.magic_eye_name_txt)).getText().toString());

		// status 100: only join the camera's Wi-Fi, with the kept password; convert 1 opens the camera screen
		final MagicEyeActivity join = open(100, 1);
		join.findViewById(R.id.connect_direct).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// With null no dialog is expected, because the password kept from the earlier join is
		// used; host still plays the system joining.
		tap(join, null);
		// The cancel button's text changes to the finish label once the join is done.
		StandIns.await(() -> text(join, R.id.connect_cancel).equals("完成"));
		join.findViewById(R.id.connect_cancel).performClick();
		// Finishing starts NotificationService with the camera's address and password, alongside
		// the camera screen.
		Intent service = shadowOf(join).getNextStartedService();
		assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
		assertEquals(StandIns.CAMERA_IP, service.getStringExtra("ipAddress"));
		assertEquals(KEY, service.getStringExtra("psd"));
		Intent next = StandIns.started(UseMagicEyeActivity.class);
		assertEquals(StandIns.CAMERA_IP, next.getStringExtra("ipaddress"));
		assertTrue(join.isFinishing());
	}
}
