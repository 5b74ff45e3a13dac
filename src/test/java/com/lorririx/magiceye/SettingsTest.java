/*
 * Exercises the settings screen (AboutActivity) and the update flow around it against
 * StandIns.web. Each test builds new activities and reads back the preferences the app writes
 * through SharedPreferencesUtil: the transfer mode (cutorcopy, remember), the offered version
 * (update_title_info, upate_apkpath) and wifi_status_change. The update path runs in order:
 * CommonActivity stores the service's version, AboutActivity's row opens the update dialog,
 * ApkDownloadService saves the APK, and then a notification opens the installer through the
 * FileProvider.
 */
package com.lorririx.magiceye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.constants.CommConst;
import com.lorririx.service.ApkDownloadService;
import com.lorririx.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;

/** The settings screen (logout: MenuTest), the new version and its APK download, and the Wi-Fi state receiver. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends OnStandIns {

	/**
	 * The same application the activities run in, so sp reads and writes their preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferencesUtil sp = new SharedPreferencesUtil(app);

	private static AboutActivity about() {
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	/**
	 * Copies the QR image's pixels into an ARGB array and decodes them with ZXing. It returns the
	 * encoded text and throws if no code is found.
	 */
	private static String qr(AboutActivity about) throws Exception {
		Bitmap b = ((BitmapDrawable) ((ImageView) about.findViewById(R.id.qrcode_img)).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		RGBLuminanceSource src = new RGBLuminanceSource(b.getWidth(), b.getHeight(), px);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText();
	}

	@Test
	public void qrCodeShowsTheCurrentVersionsDownloadPage() throws Exception {
		// With no version published, the code points at a fixed download page.
		assertEquals("http://dl.downloads.example/download/download.html", qr(about()));
		StandIns.web.setVersion("1.0", "Magic eye 1.0", "First", new byte[1]);
		final AboutActivity about = about();
		final String page = StandIns.web.base() + "/apk/magiceye-1.0.apk?version=1.0";
		// Once a version exists the code links the APK with ?version=. The check is awaited
		// because the version reaches the screen after it starts.
		StandIns.await(() -> qr(about).equals(page));
	}

	@Test
	public void transferModeChoiceIsKeptAndShown() {
		// Each row holds the option clicked, the expected cutorcopy value and the label shown.
		// Always-ask stores 1 with remember false.
		int[][] rows = { { R.id.cut_layout, 2, R.string.transfer_mode2 }, { R.id.copy_layout, 1, R.string.transfer_mode3 },
				{ R.id.always_ask_layout, 1, R.string.transfer_mode1 } };
		for (int[] row : rows) {
			AboutActivity about = about();
			about.findViewById(R.id.select_transfer_mode_layout).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(row[0]).performClick();
			assertFalse(dialog.isShowing());
			assertEquals(row[1], sp.getInt("cutorcopy", 0));
			assertEquals(row[0] != R.id.always_ask_layout, sp.getBoolean("remember", false));
			assertEquals(about.getString(row[2]), AccountScreensTest.text(about, R.id.buy_magic_eye_arrow));
			// kept: a new settings screen shows it
			assertEquals(about.getString(row[2]), AccountScreensTest.text(about(), R.id.buy_magic_eye_arrow));
		}
	}

	/** The main screen keeps the web service's version; the settings screen compares it with the app's (1.0). */
	private AboutActivity aboutAfterMainScreenWith(String version, byte[] apk) throws Exception {
		// The notes "Faster++Fixes" show in the dialog as two lines, Faster and Fixes, which the
		// update test counts.
		StandIns.web.setVersion(version, "Magic eye " + version, "Faster++Fixes", apk);
		Robolectric.buildActivity(CommonActivity.class).setup();
		// Waits until the main screen stores an APK path under upate_apkpath, after which the
		// settings screen can compare versions.
		StandIns.await(() -> sp.getString("upate_apkpath", "").endsWith(".apk"));
		return about();
	}

	@Test
	public void sameVersionAsTheAppIsUpToDate() throws Exception {
		// Values left from an earlier offer of 1.1 must not make the screen offer an update when
		// the service's version equals the app's.
		sp.setString("update_title_info", "1.1"); // an earlier offer
		sp.setString("update_content_info", "Faster");
		AboutActivity about = aboutAfterMainScreenWith("1.0", new byte[1]);
		assertEquals(about.getString(R.string.update_tips), AccountScreensTest.text(about, R.id.new_version_tv));
		about.findViewById(R.id.new_version_layout).performClick();
		assertNull(ShadowDialog.getLatestDialog()); // no update offered
	}

	@Test
	public void newVersionRowOpensUpdateDialogWhoseContinueDownloadsTheApk() throws Exception {
		// One nonzero byte makes the byte comparisons below test more than the length.
		byte[] apk = new byte[300000];
		apk[7] = 7;
		AboutActivity about = aboutAfterMainScreenWith("1.1", apk);
		assertEquals(about.getString(R.string.exist_new_version), AccountScreensTest.text(about, R.id.new_version_tv));

		about.findViewById(R.id.new_version_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title is the update_title string followed by the version.
		assertEquals(about.getString(R.string.update_title) + "1.1",
				((TextView) dialog.findViewById(R.id.tv_upload_info)).getText().toString());
		// the title, then a line for each note
		ViewGroup notes = (ViewGroup) dialog.findViewById(R.id.rl_update_info);
		assertEquals(3, notes.getChildCount());
		assertEquals("Fixes", ((TextView) notes.getChildAt(2)).getText().toString());
		dialog.findViewById(R.id.continue_upload).performClick();
		assertFalse(dialog.isShowing());

		// the phone's storage stays where CommConst first found it, though Robolectric gives each test its own
		ShadowEnvironment.setExternalStorageDirectory(new File(CommConst.STORM_DIR).getParentFile().toPath());
		// The continue button only asked for ApkDownloadService. Robolectric does not run started
		// services, so its intent is taken and run by hand.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ApkDownloadService service = Robolectric.buildService(ApkDownloadService.class, start).create()
				.startCommand(0, 1).get();
		final ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Notification 5 appears once the download is done, and 4 is the progress one checked
		// below.
		StandIns.await(() -> nm.getNotification(5) != null);
		File file = new File(CommConst.APK_DOWNLOAD_PATH, "magiceye-1.1.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(nm.getNotification(5).contentIntent).getSavedIntent();
		// the installer reads it through the app's FileProvider, as Android 7 and later ask
		assertEquals("content", install.getData().getScheme());
		assertArrayEquals(apk, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
		// Masking checks that the read-grant bit is set, whatever other flags are present.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the progress notification is gone once done; while loading it shows the percentage
		assertNull(nm.getNotification(4));
		// (8, 2) yields 25, that is 2 of 8 as a percentage, so the total comes first.
		service.onLoading(8, 2);
		assertEquals(25, nm.getNotification(4).extras.getInt(Notification.EXTRA_PROGRESS));
	}

	@Test
	public void aVersionNameThatIsNotOneNumberStartsTheAppAndLeavesTheUpdateRow() {
		// "1.0.1" cannot be read as one number. The splash screen must still start, and the update
		// row stays empty even with 1.1 stored as a newer version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
		Robolectric.buildActivity(SplashActivity.class).setup();
		sp.setInt("update_status", 0);
		sp.setFloat("update_vername", 1.1f);
		assertEquals("", AccountScreensTest.text(about(), R.id.new_version_tv));
	}

	@Test
	public void connectivityChangeSetsThePrefTheMainScreenReactsTo() throws Exception {
		// The system connectivity broadcast reaches the app's registered receiver once the main
		// looper is idled.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertTrue(sp.getBoolean("wifi_status_change", false));
		// the main screen's 1 s timer sees it, clears it and looks for the camera again
		Robolectric.buildActivity(CommonActivity.class).setup();
		// The default of true keeps a missing key from passing the check.
		StandIns.await(() -> !sp.getBoolean("wifi_status_change", true));
	}
}
