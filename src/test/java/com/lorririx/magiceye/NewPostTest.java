package com.lorririx.magiceye;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririx.constants.CommConst;
import com.lorririx.service.MagicEyeUpnpService;
import com.lorririx.service.ProcessUploadFileService;
import com.lorririx.widget.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import standin.web.WebService.Post;

@RunWith(RobolectricTestRunner.class)
public class NewPostTest extends Screens {

	private static Callable<Boolean> shows(final GridView media) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return media.getChildCount() == 1;
			}
		};
	}

	@Test
	public void phoneMediaIsPickedUploadedIssuedAndShownInTheNewestList() throws Exception {
		login("101", "13800000101", "Ann");
		byte[] bytes = new byte[30000];
		new Random(1).nextBytes(bytes);
		File clip = new File(CommConst.RESOURCE_PATH, "new/clip.mp4");
		clip.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(clip);
		out.write(bytes);
		out.close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
		serve(MagicEyeUpnpService.class);
		serve(ProcessUploadFileService.class);

		ActivityController<CommonActivity> main = Robolectric.buildActivity(CommonActivity.class).setup();
		until(shows((GridView) main.get().findViewById(R.id.grid_view))); // the album tab has scanned the phone
		((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		ShadowLooper.idleMainLooper();
		final Fragment tab = main.get().getSupportFragmentManager().findFragmentById(R.id.real_tab_content);
		tab.getView().findViewById(R.id.titlebar_add).performClick();
		main.pause().stop();

		next(IssueNewContentActivity.class).findViewById(R.id.new_content_thumbnail).performClick();
		GridView phone = (GridView) next(SelectContentActivity.class).findViewById(R.id.grid_view);
		until(shows(phone));
		phone.getChildAt(0).findViewById(R.id.select_iv_check).performClick();
		IssueNewContentActivity issue = next(IssueNewContentActivity.class);
		assertEquals("02:05", ((TextView) issue.findViewById(R.id.new_content_duration)).getText());
		((EditText) issue.findViewById(R.id.new_content_words)).setText("my clip");
		issue.findViewById(R.id.titlebar_send).performClick();
		assertTrue(issue.isFinishing());

		main.restart().start().resume();
		final View panel = tab.getView().findViewById(R.id.rl_upload_progress);
		assertTrue(panel.isShown());
		assertEquals(main.get().getString(R.string.progress_tips_uploading),
				((TextView) panel.findViewById(R.id.tv_upload_info)).getText());
		final ListView newest = ((PullToRefreshListView) tab.getChildFragmentManager().findFragmentByTag("android:switcher:"
				+ R.id.nested_frame_pager + ":0").getView().findViewById(R.id.community_listview)).getRefreshableView();
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !panel.isShown() && rows(newest, R.id.community_summary).equals(Arrays.asList("my clip"));
			}
		});
		Post post = web.posts.values().iterator().next();
		assertEquals("101", post.userId);
		assertArrayEquals(bytes, web.files.get(post.url.substring(web.base().length())));
	}
}
