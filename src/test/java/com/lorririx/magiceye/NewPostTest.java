/*
 * Drives a new post end to end through the app's screens. Each test prepares one piece of media
 * and passes its bytes to post: the phone test writes a file under the per-test resource folder
 * with a 125 s duration, and the camera test adds a 7 s video to the camera. post logs in, starts
 * the three services, waits for the album scan or the camera flag, and taps the community tab's
 * add button. It then picks the item, types the words and sends. Last, it resumes the paused main
 * screen, waits for the upload to end, and compares the stored file with the original bytes.
 */
package com.lorririx.magiceye;

import static com.lorririx.StandIns.serve;
import static com.lorririx.StandIns.until;
import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririx.StandIns;
import com.lorririx.constants.CommConst;
import com.lorririx.resdownload.service.ProcessDownloadService;
import com.lorririx.service.MagicEyeUpnpService;
import com.lorririx.service.ProcessUploadFileService;
import com.lorririx.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.camera.Camera;
import standin.web.WebService.Post;

/** A new post: the picker, the words, the upload to the upload stand-in, issueUGCContent, the newest list. */
@RunWith(RobolectricTestRunner.class)
public class NewPostTest extends Screens {

	/** A resource folder of its own: the album tab lists what other tests leave in theirs. */
	@Before
	public void freshResourceFolder() throws Exception {
		// Reassigning this static before each test means every activity built afterwards reads the
		// new folder. The trailing "/" keeps it a folder prefix, so new File(RESOURCE_PATH,
		// "new/clip.mp4") in the phone test resolves inside it.
		CommConst.RESOURCE_PATH = Files.createTempDirectory("resource").toFile().getPath() + "/";
	}

	/**
	 * Makes 30000 pseudo-random bytes from the fixed seed 1, so every run gets the same content.
	 * The final byte-for-byte comparison therefore catches any truncation or reordering in the
	 * download or upload.
	 */
	private static byte[] media() {
		byte[] bytes = new byte[30000];
		new Random(1).nextBytes(bytes);
		return bytes;
	}

	/**
	 * Condition for until. It is true only once the list has laid out exactly one child and
	 * position 0 holds a non-null item. A second child means the load-more row is showing, so
	 * polling goes on.
	 */
	private static Callable<Boolean> shows(final AbsListView media) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return media.getChildCount() == 1 && media.getItemAtPosition(0) != null; // one item, no load-more row
			}
		};
	}

	/** From the community tab's add to the picker (phone page 0, camera page 1), its one item picked, then posted. */
	private void post(int page, String duration, byte[] bytes) throws Exception {
		login("101", "13800000101", "Ann");
		serve(MagicEyeUpnpService.class);
		serve(ProcessUploadFileService.class);
		serve(ProcessDownloadService.class);
		ActivityController<CommonActivity> main = Robolectric.buildActivity(CommonActivity.class).setup();
		final SharedPreferencesUtil setting = new SharedPreferencesUtil(main.get());
		until(page == 0 ? shows((GridView) main.get().findViewById(R.id.grid_view)) // the album tab has scanned the phone
				: new Callable<Boolean>() { // the main screen has found the camera on the LAN
					@Override
					public Boolean call() {
						return setting.getBoolean("ConnectMoyanWifi", false);
					}
				});
		((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		// Running the main looper lets the tab switch's pending fragment transaction complete.
		// Without it, findFragmentById below would not yet return the community tab's fragment.
		ShadowLooper.idleMainLooper();
		Fragment tab = main.get().getSupportFragmentManager().findFragmentById(R.id.real_tab_content);
		tab.getView().findViewById(R.id.titlebar_add).performClick();
		// The main screen is paused and stopped as the next activity covers it. The same
		// controller is restarted after the send so the tab's views can be read in their resumed
		// state.
		main.pause().stop();

		// next builds the activity the app started last. Tapping the thumbnail starts the picker,
		// which the following next call builds in turn.
		next(IssueNewContentActivity.class).findViewById(R.id.new_content_thumbnail).performClick();
		SelectContentActivity select = next(SelectContentActivity.class);
		((ViewPager) select.findViewById(R.id.nested_frame_pager)).setCurrentItem(page);
		// The phone page holds its items in a grid and the camera page in a list, so the view id
		// follows the page. Both are AbsListView, so shows and the click below work for either.
		AbsListView picker = (AbsListView) select.findViewById(page == 0 ? R.id.grid_view : R.id.listview_show_vp);
		until(shows(picker));
		if (page == 0) {
			// A phone item is chosen by its check mark and a camera item by an item click. Either
			// way, the app returns to an IssueNewContentActivity, which the next call builds.
			picker.getChildAt(0).findViewById(R.id.select_iv_check).performClick();
		} else {
			picker.performItemClick(picker.getChildAt(0), 0, 0);
		}
		IssueNewContentActivity issue = next(IssueNewContentActivity.class);
		// The shown duration follows the media: 125000 ms gives "02:05" for the phone file, and
		// the camera clip's 7 gives "00:07".
		assertEquals(duration, ((TextView) issue.findViewById(R.id.new_content_duration)).getText());
		AccountScreensTest.type(issue, R.id.new_content_words, "my clip");
		issue.findViewById(R.id.titlebar_send).performClick();
		// Sending finishes the issue screen while the upload carries on. That is why the progress
		// panel is checked on the main screen afterwards.
		assertTrue(issue.isFinishing());

		main.restart().start().resume();
		final View panel = tab.getView().findViewById(R.id.rl_upload_progress);
		assertTrue(panel.isShown());
		assertEquals(main.get().getString(R.string.progress_tips_uploading),
				((TextView) panel.findViewById(R.id.tv_upload_info)).getText());
		// "android:switcher:" + pager id + ":0" is the tag FragmentPagerAdapter gives its fragment
		// at position 0. This locates the newest page's list inside the community tab.
		final ListView newest = (ListView) tab.getChildFragmentManager().findFragmentByTag("android:switcher:"
				+ R.id.nested_frame_pager + ":0").getView().findViewById(R.id.community_listview).findViewById(android.R.id.list);
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both parts must hold at once. The panel hides when the upload ends, and the
				// newest list must show exactly one row reading "my clip", so a stale or extra row
				// keeps the wait going.
				return !panel.isShown() && rows(newest, R.id.community_summary).equals(Arrays.asList("my clip"));
			}
		});
		// The service holds only the post this test issued, so the first value is it.
		Post post = web.posts.values().iterator().next();
		assertEquals("101", post.userId);
		// post.url is the service base followed by the file's key. Cutting off the base's length
		// gives the key into web.files, e.g. base + "/a.mp4" becomes "/a.mp4".
		assertArrayEquals(bytes, web.files.get(post.url.substring(web.base().length())));
	}

	@Test
	public void phoneMediaIsPickedUploadedIssuedAndShownInTheNewestList() throws Exception {
		byte[] bytes = media();
		File clip = new File(CommConst.RESOURCE_PATH, "new/clip.mp4");
		clip.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(clip);
		out.write(bytes);
		out.close();
		// Registers a 125000 ms duration for the file's path so the media player reports 2:05 to
		// the picker and the issue screen.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
		post(0, "02:05", bytes);
	}

	@Test
	public void cameraMediaIsDownloadedThenUploadedIssuedAndShown() throws Exception {
		byte[] bytes = media();
		Camera camera = StandIns.camera;
		// The 7 is what the issue screen later shows as "00:07".
		camera.addMedia(Camera.VIDEO, bytes, 7);
		// the camera's password, kept since it was bound
		new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).setString("moyanpsd" + camera.ssid, "00000000");
		post(1, "00:07", bytes);
	}
}
