/*
 * Runs each REST wrapper class against Cloud.server and checks two things: the status and fields
 * the wrapper parsed, and the change the call left in the server's own objects. Every call follows
 * one pattern. The test builds the wrapper with a listener from l(), starts its task, and then
 * asserts Cloud.finished(). That result is expected true after most calls, and false for the
 * missing snapshot and the unknown employee number. setUp seeds two accounts and one device owned
 * by the first account. Tests that need a session call Cloud.login and pass the returned token.
 * Most wrappers also take the shared key, apiToken and time values.
 */
package com.elvefen.huzza;

import static com.elvefen.huzza.Cloud.finished;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.cloud.CloudServer;

/** Every REST wrapper of the cloud library against the camera-cloud stand-in, with its effect there. */
@RunWith(RobolectricTestRunner.class)
public class RestWrappersTest {
	/**
	 * The same server object the wrappers reach, so tests can seed it directly and read its state
	 * after each call.
	 */
	private final CloudServer cloud = Cloud.server;
	/**
	 * Filled in setUp and passed unchanged to most wrappers.
	 */
	private String key, apiToken, time;
	private CloudServer.Account me, friend;
	private CloudServer.Device cam;

	@Before
	public void setUp() throws Exception {
		// Cloud.start() starts the server or empties it, so each test sees only the accounts and
		// device seeded below.
		Cloud.start();
		me = cloud.addAccount("me", "me@example.com", "secret1");
		friend = cloud.addAccount("friend", "friend@example.com", "secret2");
		// gid1 belongs to me; the sharing, public, event and purchase tests all work on this
		// device.
		cam = cloud.addDevice("gid1", "00:11:22:33:44:55", "Cam", me.uid);
		key = HuzzaDefine.API_KEY;
		apiToken = Cloud.apiToken();
		time = Cloud.today();
	}

	@After
	public void tearDown() throws Exception {
		// Ends any session a test opened with Cloud.login.
		Cloud.logout();
	}

	@Test
	public void registrationPasswordResetAndChangeAndIdentifiers() throws Exception {
		// Registered as "Neo" but found below as "neo"; the second registration uses "neo" with a
		// different email and gets 409, so the name is taken regardless of case.
		Registration reg = new Registration(l(Registration.RegisterListener.class), "email", "Neo", "pw1", "neo@example.com", "magiceye");
		reg.startRegisterTask();
		assertTrue(finished());
		assertEquals("200", reg.getStatusCode());
		CloudServer.Account neo = cloud.account("neo");
		assertEquals("pw1", neo.password);
		reg = new Registration(l(Registration.RegisterListener.class), "email", "neo", "pw", "other@example.com", "magiceye");
		reg.startRegisterTask();
		assertTrue(finished());
		assertEquals("409", reg.getStatusCode());

		// The email is given in a different case from the registered one and still marks the
		// account's reset request.
		RequestPasswordReset reset = new RequestPasswordReset(l(RequestPasswordReset.RequestPasswordResetListener.class), null, "NEO@example.com");
		reset.startRequestPasswordResetTask();
		assertTrue(finished());
		assertTrue(neo.resetRequested);

		// the old password goes only as HTTP credentials, in answer to the server's 401 challenge
		UserPwdChange change = new UserPwdChange(l(UserPwdChange.UserPwdChangeListener.class), "neo", "wrong", "pw2");
		// A wrong old password must leave the stored password unchanged; only the correct one
		// below moves it to "pw2".
		change.startUserPwdChangeTask();
		assertTrue(finished());
		assertEquals("401", change.getStatusCode());
		change = new UserPwdChange(l(UserPwdChange.UserPwdChangeListener.class), "neo", "pw1", "pw2");
		change.startUserPwdChangeTask();
		assertTrue(finished());
		assertEquals("200", change.getStatusCode());
		assertEquals("pw2", neo.password);

		// An identifier already held by an account (neo's email) answers 409; an unused one
		// answers 200.
		CheckIdentifier taken = new CheckIdentifier(l(CheckIdentifier.CheckIdentifierListener.class), "neo@example.com", key, apiToken, time);
		taken.startCheckIdentifierTask();
		assertTrue(finished());
		assertEquals("409", taken.getStatusCode());
		CheckIdentifier free = new CheckIdentifier(l(CheckIdentifier.CheckIdentifierListener.class), "trinity", key, apiToken, time);
		free.startCheckIdentifierTask();
		assertTrue(finished());
		assertEquals("200", free.getStatusCode());
	}

	@Test
	public void addBindEditListAndRemoveDevices() throws Exception {
		// Unowned device with a PIN; AddDevice must supply that PIN to claim it.
		CloudServer.Device hall = cloud.addDevice("gid2", "66:77:88:99:AA:BB", "New", null);
		hall.pin = "4321";
		cloud.addDevice("gid3", "CC:DD:EE:FF:00:11", "Garden", null);
		String token = Cloud.login("me", "secret1");
		// Wrong PIN "0000": 403, and the device stays without an owner.
		AddDevice add = new AddDevice(l(AddDevice.AddDeviceListener.class), token, "gid2", "0000", key, apiToken, time, "{\"name\":\"Hall\"}", "true");
		add.startAddDeviceTask();
		assertTrue(finished());
		assertEquals("403", add.getStatusCode());
		assertNull(hall.owner);
		// Right PIN: the owner becomes me and the name comes from the JSON body.
		add = new AddDevice(l(AddDevice.AddDeviceListener.class), token, "gid2", "4321", key, apiToken, time, "{\"name\":\"Hall\"}", "true");
		add.startAddDeviceTask();
		assertTrue(finished());
		assertEquals(me.uid, hall.owner);
		assertEquals("Hall", hall.name);
		// Binding records the service name on the device it names.
		new Binding(l(Binding.BindingListener.class), token, "cvr", "gid3", "{}", key, apiToken, time).startBindingTask();
		assertTrue(finished());
		assertEquals("cvr", cloud.device("gid3").service);

		// A non-ASCII name, checked below to arrive at the server unchanged.
		EditDevice edit = new EditDevice(l(EditDevice.EditDeviceListener.class), token, "gid2", key, apiToken, time, "{\"gid\":\"gid2\",\"name\":\"客厅\"}");
		edit.startEditDeviceTask();
		assertTrue(finished());
		assertEquals("1213", edit.getStatusCode());
		assertEquals("客厅", hall.name);
		// The list wrapper from the com.lorririx package; its status code 1232 differs from the
		// HTTP-style codes above, and gid3 is the third entry.
		com.lorririx.magiceye.huzza.GetDeviceList1 list = new com.lorririx.magiceye.huzza.GetDeviceList1(
				l(com.lorririx.magiceye.huzza.GetDeviceList1.GetDeviceListListener.class), token, key, apiToken, time);
		list.startGetDeviceListTask();
		assertTrue(finished());
		assertEquals("1232", list.getStatusCode());
		assertEquals("gid3", list.getDeviceList()[2].gid);

		// the settings screen removes a device by its MAC
		RemoveDevice rm = new RemoveDevice(l(RemoveDevice.RemoveDeviceListener.class), token, "66:77:88:99:aa:bb", key, apiToken, time);
		// The MAC is given in lower case while the device was added in upper case; the removal
		// still matches and clears the owner.
		rm.startRemoveDeviceTask();
		assertTrue(finished());
		assertEquals("1234", rm.getStatusCode());
		assertNull(hall.owner);

		// a user it is shared with names it for itself, and drops it
		cam.shares.put(friend.uid, "shared-on");
		// From here on the friend's token is used, so the calls act as the user the device is
		// shared with.
		token = Cloud.login("friend", "secret2");
		// The friend's name is kept per user in aliases; the device's own name is not what is
		// checked.
		new EditShareDevice(l(EditShareDevice.EditShareDeviceListener.class), token, key, apiToken, time, "gid1", "{\"name\":\"Door\"}").startEditShareDeviceTask();
		assertTrue(finished());
		assertEquals("Door", cam.aliases.get(friend.uid));
		// A shared user removing the device drops only its share; the owner stays me.
		new RemoveDevice(l(RemoveDevice.RemoveDeviceListener.class), token, "gid1", key, apiToken, time).startRemoveDeviceTask();
		assertTrue(finished());
		assertTrue(cam.shares.isEmpty());
		assertEquals(me.uid, cam.owner);
	}

	@Test
	public void sharesByInvitation() throws Exception {
		String token = Cloud.login("me", "secret1");
		// me invites friend to gid1; getDesc() carries the value friend's acceptance needs.
		CameraShareSetting invite = new CameraShareSetting(l(CameraShareSetting.CameraShareSettingListener.class), token, key, "gid1", "friend@example.com", "Friend", "share");
		invite.startCameraShareSettingTask();
		assertTrue(finished());
		// Acceptance passes the invite's desc back, which turns friend's share on.
		CameraSubscribe accept = new CameraSubscribe(l(CameraSubscribe.CameraSubscribeListener.class), "friend@example.com", invite.getDesc(), key);
		accept.startCameraSubscribeTask();
		assertTrue(finished());
		assertEquals("shared-on", cam.shares.get(friend.uid));

		// A null user disables every share of gid1; getDisableList() names the users affected,
		// here only friend.
		CameraShareDisable off = new CameraShareDisable(l(CameraShareDisable.CameraShareDisableListener.class), token, key, "gid1", null);
		off.startCameraShareDisableTask();
		assertTrue(finished());
		assertArrayEquals(new String[] { friend.uid }, off.getDisableList());
		assertEquals("shared-off", cam.shares.get(friend.uid));
		// Re-enables the named user's share.
		CameraShareEnable on = new CameraShareEnable(l(CameraShareEnable.CameraShareEnableListener.class), token, key, "gid1", friend.uid);
		on.startCameraShareEnableTask();
		assertTrue(finished());
		assertArrayEquals(new String[] { friend.uid }, on.getEnableList());

		// Lists my shares with friend's status back at shared-on.
		GetShareInfo info = new GetShareInfo(l(GetShareInfo.GetShareInfoListener.class), token);
		info.startGetShareInfoTask();
		assertTrue(finished());
		assertEquals("1211", info.getStatusCode());
		assertEquals("shared-on", info.GetShareInfoList().share_list[0].status);
		// Cancelling removes the share entry entirely rather than switching it off.
		new CameraShareCancel(l(CameraShareCancel.CameraShareCancelListener.class), token, "gid1", friend.uid, "cancel_share", key).startCameraShareCancelTask();
		assertTrue(finished());
		assertTrue(cam.shares.isEmpty());
	}

	@Test
	public void sharesByCode() throws Exception {
		// The com.lorririx wrapper shares by code: the setting call returns the device's share
		// code.
		String token = Cloud.login("me", "secret1");
		com.lorririx.magiceye.huzza.CameraShareSetting setting = new com.lorririx.magiceye.huzza.CameraShareSetting(
				l(com.lorririx.magiceye.huzza.CameraShareSetting.CameraShareSettingListener.class), token, key, "gid1");
		setting.startCameraShareSettingTask();
		assertTrue(finished());
		assertEquals(cam.shareCode, setting.getCode());
		// A code with an extra digit is refused with this message.
		assertEquals("Code validation fail", subscribe(setting.getCode() + "9").getStatusMsg());
		// The right code binds friend (1467); using it a second time gives 1458 instead.
		com.lorririx.magiceye.huzza.CameraSubscribe bound = subscribe(setting.getCode());
		assertEquals("1467", bound.getStatusCode());
		assertEquals("User and device binding successful", bound.getStatusMsg());
		assertEquals("shared-on", cam.shares.get(friend.uid));
		assertEquals("1458", subscribe(setting.getCode()).getStatusCode());

		com.lorririx.magiceye.huzza.GetShareInfo info = new com.lorririx.magiceye.huzza.GetShareInfo(
				l(com.lorririx.magiceye.huzza.GetShareInfo.GetShareInfoListener.class), token);
		info.startGetShareInfoTask();
		assertTrue(finished());
		assertEquals(friend.uid, info.getShareInfo().getShare_list().get(0).getUid());
		// This cancel takes the user's uid before the gid, the reverse of the com.elvefen
		// CameraShareCancel.
		new com.lorririx.magiceye.huzza.CameraShareCancel(l(com.lorririx.magiceye.huzza.CameraShareCancel.CameraShareCancelListener.class),
				token, friend.uid, "gid1", key).startCameraShareCancelTask();
		assertTrue(finished());
		assertTrue(cam.shares.isEmpty());
	}

	/**
	 * Always subscribes friend with the given code, waits, and returns the wrapper so the caller
	 * can read its status.
	 */
	private com.lorririx.magiceye.huzza.CameraSubscribe subscribe(String code) throws Exception {
		com.lorririx.magiceye.huzza.CameraSubscribe s = new com.lorririx.magiceye.huzza.CameraSubscribe(
				l(com.lorririx.magiceye.huzza.CameraSubscribe.CameraSubscribeListener.class), key, apiToken, time, friend.uid, code);
		s.startCameraSubscribeTask();
		assertTrue(finished());
		return s;
	}

	@Test
	public void publicDevices() throws Exception {
		// Publishing gid1 under the public name "Beach" is echoed back in the result.
		String token = Cloud.login("me", "secret1");
		com.lorririx.magiceye.huzza.CameraShareToPublic pub = new com.lorririx.magiceye.huzza.CameraShareToPublic(
				l(com.lorririx.magiceye.huzza.CameraShareToPublic.CameraShareToPublicListener.class), token, "gid1", "86400", "Beach", key, apiToken, time);
		pub.startCameraShareToPublicTask();
		assertTrue(finished());
		assertEquals("Beach", pub.getShareDevice().public_name);
		// The public list as friend sees it holds gid1 as its peerId.
		com.lorririx.magiceye.huzza.GetCameraShareDeviceList list = new com.lorririx.magiceye.huzza.GetCameraShareDeviceList(
				l(com.lorririx.magiceye.huzza.GetCameraShareDeviceList.GetCameraShareDeviceListListener.class), "10", "0", key, apiToken, time, friend.uid);
		list.startGetCameraShareDeviceListTask();
		assertTrue(finished());
		assertEquals("gid1", list.getShareDevice().get(0).peerId);
		// Publishing again with "0" in place of "86400" withdraws the device, clearing its public
		// name.
		new com.lorririx.magiceye.huzza.CameraShareToPublic(l(com.lorririx.magiceye.huzza.CameraShareToPublic.CameraShareToPublicListener.class),
				token, "gid1", "0", "Beach", key, apiToken, time).startCameraShareToPublicTask();
		assertTrue(finished());
		assertNull(cam.publicName);
		// The same list wrapper can be started again; its result is replaced by the new answer.
		list.startGetCameraShareDeviceListTask(); // nothing is public now: an empty list, not a failure
		assertTrue(finished());
		assertTrue(list.getShareDevice().isEmpty());
	}

	@Test
	public void eventsRecordingsAndEventImages() throws Exception {
		// Events at 1000 and 3000; recordings 1000–1600 and 5000–5600, each 600 long.
		CloudServer.Event motion = cloud.addEvent("gid1", 1000, "motion", "Motion");
		cloud.addEvent("gid1", 3000, "sound", "Sound");
		cloud.recordings.add(new String[] { "gid1", "1000", "1600" });
		cloud.recordings.add(new String[] { "gid1", "5000", "5600" });
		// Snapshot bytes are stored under "gid1/" plus the event's snapshot name, which
		// GetRemoteImage asks for below.
		cloud.images.put("gid1/" + motion.snapshot, new byte[] { 1, 2, 3 });
		String token = Cloud.login("me", "secret1");
		// With "0" and "2000" only the motion event at 1000 comes back; the entries are read
		// through getDeviceRecordingList and carry the event's clip.
		GetDeviceEventList events = new GetDeviceEventList(l(GetDeviceEventList.GetDeviceEventListListener.class), token, "gid1", "0", "2000", "10", "true");
		events.startGetDeviceEventListTask();
		assertTrue(finished());
		assertEquals(1, events.getDeviceRecordingList().length);
		assertEquals(motion.clip, events.getDeviceRecordingList()[0].clip);
		// Looks up the event by its server id and reads its description.
		GetEventDetail detail = new GetEventDetail(l(GetEventDetail.GetEventDetailListener.class), token, motion.id);
		detail.startGetEventDetailTask();
		assertTrue(finished());
		assertEquals("Motion", detail.getEventDetail().description);
		// One of the two recordings matches these arguments; its length is 1600 − 1000 = 600.
		GetDeviceRecordingList recordings = new GetDeviceRecordingList(l(GetDeviceRecordingList.GetDeviceRecordingListListener.class), token, "gid1", "2000", "2000");
		recordings.startGetDeviceRecordingListTask();
		assertTrue(finished());
		assertEquals("600", recordings.getDeviceRecordingList()[0].length);
		assertEquals(1, recordings.getDeviceRecordingList().length);

		// The wrapper yields a URL; reading it must return exactly the stored bytes.
		com.lorririx.magiceye.huzza.GetRemoteImage image = new com.lorririx.magiceye.huzza.GetRemoteImage(
				l(com.lorririx.magiceye.huzza.GetRemoteImage.GetRemoteImageListener.class), "gid1", token, motion.snapshot);
		image.startGetRemoteImageTask();
		assertTrue(finished());
		try (InputStream in = new URL(image.getCloudImageUrl()).openStream()) {
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}
		// An unknown snapshot name does not finish.
		new com.lorririx.magiceye.huzza.GetRemoteImage(l(com.lorririx.magiceye.huzza.GetRemoteImage.GetRemoteImageListener.class),
				"gid1", token, "none.jpg").startGetRemoteImageTask();
		assertFalse(finished());
	}

	@Test
	public void aCancelledCallEndsQuietlyAndTheWrapperGoesOn() throws Exception {
		// Cancels right after starting, while the request may still be running.
		Feedback feedback = new Feedback(l(Feedback.FeedbackListener.class), Cloud.login("me", "secret1"), key, "Late");
		feedback.startFeedbackTask();
		feedback.cancelFeedbackTask();
		// the framework's own onCancelled comes on the main looper once the request has ended
		for (int i = 0; i < 50; i++) {
			// About 50 rounds of 20 ms give the request time to end and let onCancelled run on the
			// main looper.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		// The same wrapper, once cancelled, must still start and finish a new call.
		feedback.startFeedbackTask();
		assertTrue(finished());
	}

	@Test
	public void feedbackViceAccountsEmployeesAndPurchases() throws Exception {
		String token = Cloud.login("me", "secret1");
		// The server records each feedback as the sender's uid and its text.
		new Feedback(l(Feedback.FeedbackListener.class), token, key, "Works").startFeedbackTask();
		assertTrue(finished());
		assertArrayEquals(new String[] { me.uid, "Works" }, cloud.feedback.get(0));

		// Sharing by the camera's MAC with a new email leaves a code for that email; entry index 2
		// is the code used below.
		new ShareViceAccount(l(ShareViceAccount.ShareViceAccountListener.class), token, cam.mac, "kid@example.com", key, apiToken, time).startShareViceAccountTask();
		assertTrue(finished());
		String code = cloud.viceCodes.get("kid@example.com")[2];
		// A code with an extra digit is refused with 401 and no account is made.
		CreateViceAccount create = new CreateViceAccount(l(CreateViceAccount.CreateViceAccountListener.class), "me@example.com", "kid@example.com", "kidpw", code + "9", key, apiToken, time, "{}");
		create.startCreateViceAccountTask();
		assertTrue(finished());
		assertEquals("401", create.getStatusCode());
		// The right code creates the account and gives it an active share of cam.
		new CreateViceAccount(l(CreateViceAccount.CreateViceAccountListener.class), "me@example.com", "kid@example.com", "kidpw", code, key, apiToken, time, "{}").startCreateViceAccountTask();
		assertTrue(finished());
		assertEquals("shared-on", cam.shares.get(cloud.account("kid@example.com").uid));

		// An employee number the server doesn't know doesn't finish; once added, the same call
		// does.
		new EmployeeVerification(l(EmployeeVerification.EmployeeVerificationListener.class), "E7", key, apiToken, time).startEmployeeVerificationTask();
		assertFalse(finished());
		cloud.employees.add("E7");
		new EmployeeVerification(l(EmployeeVerification.EmployeeVerificationListener.class), "E7", key, apiToken, time).startEmployeeVerificationTask();
		assertTrue(finished());

		// billing answers unpaid unless this test sets the device paid
		UploadPurchase unpaid = new UploadPurchase(l(UploadPurchase.UploadPurchaseListener.class), me.uid, "gid1", "google", key, apiToken, time, "{\"orderId\":\"1\"}");
		unpaid.startUploadPurchaseTask();
		assertTrue(finished());
		assertEquals("402", unpaid.getStatusCode());
		cloud.paid.add("gid1");
		UploadPurchase paid = new UploadPurchase(l(UploadPurchase.UploadPurchaseListener.class), me.uid, "gid1", "google", key, apiToken, time, "{\"orderId\":\"2\"}");
		paid.startUploadPurchaseTask();
		assertTrue(finished());
		assertEquals("200", paid.getStatusCode());
		// Both uploads are recorded, the unpaid one included.
		assertEquals(2, cloud.purchases.size());
	}

	/**
	 * Short form for Cloud.listener, which gives a listener implementing the given interface.
	 */
	private static <T> T l(Class<T> type) {
		return Cloud.listener(type);
	}
}
