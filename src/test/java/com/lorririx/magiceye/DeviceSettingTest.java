/*
 * Drives the camera settings, share code and subscription screens against Cloud.server. setUp adds
 * the accounts ann and bob and a camera gid1 owned by ann. login signs a user in and waits until
 * EasyHuzzaManager holds that uid, the expected camera count and, if there is a camera, a
 * connected first one, since each screen opens on index_magic_eye 0. confirm clicks OK on the
 * latest dialog, which the settings actions raise before they take effect.
 */
package com.lorririx.magiceye;

import static com.lorririx.magiceye.AccountScreensTest.text;
import static com.lorririx.magiceye.AccountScreensTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.Cloud;
import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.magiceye.manager.StormHuzzaManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** A camera's settings, its share code (text and QR) and subscribing to another user's camera by its code. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest extends OnStandIns {
	private CloudServer.Account ann, bob;
	private CloudServer.Device cam;

	@Before
	public void setUp() throws Exception {
		ann = Cloud.server.addAccount("ann", "ann@example.com", "pw1");
		bob = Cloud.server.addAccount("bob", "bob@example.com", "pw2");
		cam = Cloud.server.addDevice("gid1", "00:11:22:33:44:01", "客厅", ann.uid);
		cam.location = "e58c97e4baace5b882"; // 北京市, as hex of its UTF-8 bytes
	}

	/** Logs in and waits until the user's camera list is in and connected. */
	private void login(String uid, CloudServer.Account a, String pwd, final int cameras) throws Exception {
		StandIns.login(uid, a.username, pwd);
		// When cameras is 0, the connection check is skipped, because getDevice(0) would have
		// nothing to return.
		StandIns.await(() -> a.uid.equals(EasyHuzzaManager.getUid()) && EasyHuzzaManager.getDeviceSize() == cameras
				&& (cameras == 0 || EasyHuzzaManager.getDevice(0).p2pStatus == Connectivity.Status.CONNECTED));
	}

	private <T extends Activity> T open(Class<T> screen) {
		// Every screen opens on the first camera in EasyHuzzaManager's list.
		return Robolectric.buildActivity(screen, new Intent().putExtra("index_magic_eye", 0)).setup().get();
	}

	private void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void ownerSeesNameAndLocationRenamesDisablesSharingAndUnbinds() throws Exception {
		// Two shares exist, so disabling sharing must drop only bob's active entry and keep the
		// inactive one.
		cam.shares.put(bob.uid, "shared-on");
		cam.shares.put("999", "shared-off");
		login("7", ann, "pw1", 1);
		final MagicEyeSettingActivity settings = open(MagicEyeSettingActivity.class);
		assertEquals("客厅", text(settings, R.id.magic_eye_name_txt));
		assertEquals("北京市", text(settings, R.id.magic_eye_location_txt));
		assertTrue(settings.findViewById(R.id.share_magic_eye_layout).isShown());

		settings.findViewById(R.id.magic_eye_edit_name_layout).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.camera_setting_edittext_cameraname)).setText("书房");
		confirm();
		StandIns.await(() -> text(settings, R.id.magic_eye_name_txt).equals("书房"));
		assertEquals("书房", cam.name);

		settings.findViewById(R.id.disable_share_magic_eye_layout).performClick();
		confirm();
		StandIns.await(() -> "魔眼取消分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("{999=shared-off}", cam.shares.toString());

		settings.findViewById(R.id.unbind_magic_eye_layout).performClick();
		confirm();
		StandIns.await(settings::isFinishing);
		assertNull(cam.owner);
		assertEquals(0, EasyHuzzaManager.getDeviceSize());
		// Unbinding must flag StormHuzzaManager to reload the camera list.
		assertTrue(StormHuzzaManager.getInstance().isUpdateCamera());
	}

	@Test
	public void shareCodeAsTextAndQrIsSubscribedToByScanAWrongCodeIsRefusedAndOnlyTheOwnerRenames() throws Exception {
		login("7", ann, "pw1", 1);
		final ShareMagicEyeToPublicActivity share = open(ShareMagicEyeToPublicActivity.class);
		StandIns.await(() -> cam.shareCode != null && text(share, R.id.share_qrcode_txt).equals(cam.shareCode));
		Bitmap qr = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.qrcode_img)).getDrawable()).getBitmap();

		// the QR image through CodeScanActivity, as a camera preview frame (its Y plane)
		int w = qr.getWidth(), h = qr.getHeight();
		// The frame has the size of a 4:2:0 preview buffer: w*h luminance bytes, then w*h/2 zero
		// bytes, so 200x200 gives 60000. Casting each ARGB pixel to byte keeps its blue channel,
		// which matches brightness for black and white QR pixels.
		int[] pixels = new int[w * h];
		qr.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] frame = new byte[w * h * 3 / 2];
		for (int i = 0; i < pixels.length; i++) {
			frame[i] = (byte) pixels[i];
		}
		Camera camera = Camera.open();
		Camera.Parameters p = camera.getParameters();
		p.setPreviewSize(w, h);
		camera.setParameters(p);
		CodeScanActivity scan = Robolectric.buildActivity(CodeScanActivity.class).setup().get();
		// One frame must be enough to decode the code, set the result intent and finish the
		// scanner.
		scan.onPreviewFrame(frame, camera);
		Intent scanned = shadowOf(scan).getResultIntent();
		assertTrue(scan.isFinishing());

		login("8", bob, "pw2", 0);
		final AddOtherMagicEyeActivity add = open(AddOtherMagicEyeActivity.class);
		// An unknown code must raise the invalid-code toast and leave the screen open.
		type(add, R.id.input_qrcode_txt, "abc");
		add.findViewById(R.id.input_compelete_btn).performClick();
		StandIns.await(() -> "分享码失效".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());

		add.findViewById(R.id.share_scan_iv).performClick();
		Intent toScan = StandIns.started(CodeScanActivity.class);
		// Hands the scanned result to the add screen, as if the started CodeScanActivity had
		// returned it.
		shadowOf(add).receiveResult(toScan, Activity.RESULT_OK, scanned);
		assertEquals(cam.shareCode, text(add, R.id.input_qrcode_txt));
		add.findViewById(R.id.input_compelete_btn).performClick();
		StandIns.await(add::isFinishing);
		assertEquals("shared-on", cam.shares.get(bob.uid));
		assertTrue(StormHuzzaManager.getInstance().isUpdateCamera());

		// Reloads bob's list so that the newly subscribed camera shows up.
		StormHuzzaManager.getInstance().getDeviceList();
		StandIns.await(() -> EasyHuzzaManager.getDeviceSize() == 1);
		MagicEyeSettingActivity settings = open(MagicEyeSettingActivity.class);
		// bob is not the owner, so the share entry stays hidden.
		assertFalse(settings.findViewById(R.id.share_magic_eye_layout).isShown());
		View edit = settings.findViewById(R.id.magic_eye_edit_name_layout);
		Dialog before = ShadowDialog.getLatestDialog();
		edit.performClick();
		// The latest dialog is unchanged, so the click opened no rename dialog for a user who does
		// not own the camera.
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
