/*
 * Drives the album tab of CommonActivity. The phone side reads media files from a new temporary
 * directory set as CommConst.RESOURCE_PATH. The camera side lists the Camera server's media, once
 * the prefs say the phone is on the camera's Wi-Fi. Tests select rows with tap(), which fills the
 * views first. They enter edit mode with the title bar button and then act on the checked rows by
 * delete, transfer or share, confirmed through the latest dialog. Results are checked in the
 * started activity's intent, in the files on disk or on the camera, and in the list's row count.
 * The tests wait for each result with until(), which advances the main looper's clock.
 */
package com.lorririx.fragment;

import static com.lorririx.StandIns.started;
import static com.lorririx.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.Button;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.constants.CommConst;
import com.lorririx.db.DBReader;
import com.lorririx.db.DBWriter;
import com.lorririx.db.DatabaseHelper;
import com.lorririx.entity.LocalFile;
import com.lorririx.localmedia.LocalVideoManager;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.R;
import com.lorririx.player.GL2JNIActivity;
import com.lorririx.player.ResourcePlayer;
import com.lorririx.resdownload.service.DownloadService;
import com.lorririx.player.imageplayer.ImagePlayerActivity;
import com.lorririx.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.camera.Camera;

/** The album tab of the main screen: the phone's media and the camera's. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends OnStandIns {
	private File dir;
	private Camera camera;
	private CommonActivity main;

	@Before
	public void setUp() throws Exception {
		camera = StandIns.camera;
		// These singletons are also dropped. The base class's reset has already run, since its
		// @Before comes first.
		StandIns.forget(LocalVideoManager.class, DBReader.class, DBWriter.class, DatabaseHelper.class);
		dir = Files.createTempDirectory("resource").toFile();
		// The trailing slash matters: the expected paths are the directory plus "/" plus the file
		// name.
		CommConst.RESOURCE_PATH = dir.getPath() + "/";
	}

	@Test
	public void phoneSideListsPlaysDeletesAndSharesTheCheckedFiles() throws Exception {
		for (int i = 0; i < 4; i++) {
			// Files 0.mp4, 1.jpg, 2.mp4 and 3.mp4, sized 20000 to 20003 bytes; media() makes the
			// larger ones older, so the list order is 0, 1, 2, 3.
			media(i + (i == 1 ? ".jpg" : ".mp4"), 20000 + i);
		}
		// Empty, so it stays on disk but never in the grid.
		new File(dir, "small.mp4").createNewFile(); // too small to list
		StandIns.keepLogin("u1", null);
		main = Robolectric.buildActivity(CommonActivity.class).setup().get();
		final AdapterView<?> grid = main.findViewById(R.id.grid_view);
		until(() -> grid.getCount() == 4);
		for (int i = 0; i < 4; i++) {
			LocalFile f = (LocalFile) grid.getItemAtPosition(i);
			// For example position 2 gives "2,20002": the name's first character and the size.
			assertEquals(i + "," + (20000 + i), f.getName().substring(0, 1) + "," + f.getSize());
		}
		// A video opens the player with "playpath"; the photo at 1 opens the image viewer with
		// "imagepath".
		tap(grid, 0);
		assertEquals(dir + "/0.mp4", started(GL2JNIActivity.class).getStringExtra("playpath"));
		tap(grid, 1);
		assertEquals(dir + "/1.jpg", started(ImagePlayerActivity.class).getStringExtra("imagepath"));

		// checked in the order 3, 1: both deleted
		main.findViewById(R.id.titlebar_edit).performClick();
		tap(grid, 3);
		tap(grid, 1);
		delete(main);
		until(() -> grid.getCount() == 2);
		// small.mp4 is still on disk because it was never listed.
		assertEquals("[0.mp4, 2.mp4, small.mp4]", names(dir));

		// one checked, then all: shares the first, deletes both
		main.findViewById(R.id.titlebar_edit).performClick();
		// Position 1 is now 2.mp4, yet after check-all the share goes to 0.mp4, the first in list
		// order.
		tap(grid, 1);
		main.findViewById(R.id.titlebar_check_all).performClick();
		main.findViewById(R.id.titlebar_share).performClick();
		Intent share = started(ResourcePlayer.class);
		assertEquals(dir + "/0.mp4", share.getStringExtra("sharepath"));
		// Phone files are shared with sharestatus 1; the camera side below gives 0.
		assertEquals(1, share.getIntExtra("sharestatus", 0));
		delete(main);
		until(() -> grid.getCount() == 0);
		assertEquals("[small.mp4]", names(dir));
	}

	@Test
	public void cameraSideListsPagesPlaysAndDeletes() throws Exception {
		// 14 files, newest first; the first page shows 12 rows.
		final ListView list = cameraAlbum(14);
		assertEquals(12, rows(list));
		// Waits until the first row's thumbnail is a bitmap 64 wide.
		until(() -> thumbnail(list, 0) == 64); // the camera's 64x32 JPEG
		// Reports the last of the 13 items as visible, then idle scrolling, which loads the next
		// page: 14 rows.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 13, 13);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		until(() -> rows(list) == 14);
		// Odd numbers come out as videos (VID_0013) and even as photos (IMG_0014), both served
		// from the camera's /dav paths.
		tap(list, 0); // the newest: a photo
		assertEquals("http://" + StandIns.CAMERA_IP + "/dav/photo/IMG_0014.jpg", started(ImagePlayerActivity.class).getStringExtra("imagepath"));
		tap(list, 1);
		assertEquals("http://" + StandIns.CAMERA_IP + "/dav/video/VID_0013.mp4", started(GL2JNIActivity.class).getStringExtra("playpath"));

		main.findViewById(R.id.titlebar_edit).performClick();
		// Rows 3 and 1 are files 11 and 13, so those two are the ones deleted, leaving 12.
		tap(list, 3);
		tap(list, 1);
		delete(main);
		until(() -> camera.media().size() == 12 && rows(list) == 12);
		assertEquals("[11, 13]", sorted(camera.deleted()));
	}

	@Test
	public void cameraSideShowsAVideoOverAnHourInWholeMinutes() throws Exception {
		// 3725 s is 62 min 5 s, shown as "62:05" with no hour field.
		camera.addMedia(Camera.VIDEO, new byte[] { 1, 2, 3, 4 }, 3725);
		ListView list = cameraAlbum(0);
		shadowOf(list).populateItems();
		assertEquals("62:05", ((TextView) list.getChildAt(0).findViewById(R.id.tv_video_length)).getText().toString());
	}

	@Test
	public void cameraSideTransfersByCopyOrCutAndShares() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric gives bound services no binder, so the service's binder is registered for
		// bindService here.
		DownloadService download = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), download.binder);
		final ListView list = cameraAlbum(3);
		main.findViewById(R.id.titlebar_edit).performClick();
		// With 3 files the rows are 3, 2, 1; row 1 is the photo IMG_0002.
		tap(list, 1);
		main.findViewById(R.id.titlebar_transfer).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_download).performClick(); // copy
		final File copied = new File(dir, "IMG_0002.jpg");
		// 4 bytes, as cameraAlbum writes every file; waits also for the progress dialog to close.
		until(() -> copied.length() == 4 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("[1, 2, 3]", camera.media().toString()); // kept on the camera

		main.findViewById(R.id.titlebar_edit).performClick();
		// Row 0 is VID_0003; ticking cut makes the transfer remove it from the camera, leaving 2
		// rows.
		tap(list, 0);
		main.findViewById(R.id.titlebar_transfer).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.checkbox_cut).performClick();
		choice.findViewById(R.id.btn_confirm_download).performClick();
		until(() -> new File(dir, "VID_0003.mp4").length() == 4 && camera.media().size() == 2 && rows(list) == 2);
		// After a cut the stored "cutorcopy" choice is 2.
		assertEquals(2, new SharedPreferencesUtil(app).getInt("cutorcopy", 1));

		StandIns.keepLogin("u1", null);
		// A connected Wi-Fi network and a kept login, so the share goes ahead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.findViewById(R.id.titlebar_edit).performClick();
		// The rows are now 2 and 1, so row 1 is VID_0001, shared by its camera URL.
		tap(list, 1);
		main.findViewById(R.id.titlebar_share).performClick();
		Intent share = started(ResourcePlayer.class);
		assertEquals("http://" + StandIns.CAMERA_IP + "/dav/video/VID_0001.mp4", share.getStringExtra("sharepath"));
		assertEquals(0, share.getIntExtra("sharestatus", 1));
	}

	// ---------------------------------------------------------------- helpers shared by the album's tests

	/** The camera's side of the album with n files (photos and videos in turn), the phone at home with the camera reachable. */
	private ListView cameraAlbum(int n) throws Exception {
		for (int i = 1; i <= n; i++) {
			// Each file is 4 bytes whose first byte is its number. i % 2 picks the type, and i % 2
			// * 5 gives the odd files, the videos, 5 s and the photos 0.
			camera.addMedia(i % 2, new byte[] { (byte) i, 1, 2, 3 }, i % 2 * 5);
		}
		SharedPreferencesUtil sp = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
		sp.setString("wifi_name", camera.ssid); // as the camera's Wi-Fi setup leaves them
		sp.setString("moyanpsd" + camera.ssid, "00000000");
		sp.setString("ipaddress", StandIns.CAMERA_IP);
		sp.setBoolean("ConnectMoyanWifi", true);
		main = Robolectric.buildActivity(CommonActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.nested_frame_pager)).setCurrentItem(1);
		final ListView list = main.findViewById(R.id.listview_show_vp);
		// The camera list fills asynchronously; this returns once at least one row is shown.
		until(() -> rows(list) > 0);
		return list;
	}

	private static int rows(ListView list) {
		// The footer views aren't media, so they aren't counted.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static int thumbnail(ListView list, int row) {
		// Fills the child views so the row's image can be read; 0 means no bitmap yet.
		shadowOf(list).populateItems();
		Drawable d = ((ImageView) list.getChildAt(row).findViewById(R.id.iv_snapshot)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static String sorted(List<Integer> rids) {
		// A copy is sorted, so the camera's own list keeps its order.
		List<Integer> l = new ArrayList<Integer>(rids);
		java.util.Collections.sort(l);
		return l.toString();
	}

	private static void tap(AdapterView<?> list, int position) {
		shadowOf(list).populateItems();
		// The row's view, its position, and the position again as its id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** Delete in the title bar, confirmed. */
	private static void delete(CommonActivity main) {
		// Deletes the checked items, confirming in the dialog that opens.
		main.findViewById(R.id.titlebar_delete).performClick();
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)).performClick();
	}

	private File media(String name, int size) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		// For example 20000 bytes gives 1700000000000 − 20,000,000; a larger file gets an earlier
		// time.
		f.setLastModified(1700000000000L - size * 1000L); // the list is newest first
		return f;
	}

	private static String names(File dir) {
		List<String> names = new ArrayList<String>();
		for (String n : dir.list()) {
			names.add(n);
		}
		// Sorted, since File.list gives no fixed order.
		java.util.Collections.sort(names);
		return names.toString();
	}
}
