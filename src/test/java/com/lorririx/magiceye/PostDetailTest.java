/*
 * Drives the collected-posts screen and the post detail screen against web (the service from
 * Screens), logged in as user 101, with posts by user 102. The first test pages the collection 20
 * at a time until an empty page hides the load-more row, then uncollects a post. The second opens
 * a post's comments, pages them, sends a comment, likes, uncollects, collects again and shares.
 * web.collects holds "userId contentId" strings, and each until(...) is handed a condition that
 * background loading makes true.
 */
package com.lorririx.magiceye;

import static com.lorririx.StandIns.until;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririx.entity.Comment;
import com.lorririx.fragment.controller.CommunityController;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.web.WebService;
import standin.web.WebService.Post;

@RunWith(RobolectricTestRunner.class)
public class PostDetailTest extends Screens {

	/**
	 * Builds, starts and resumes a new CollectTopicActivity and returns its list, so each call
	 * shows freshly loaded data.
	 */
	private static ListView collected() {
		return (ListView) Robolectric.buildActivity(CollectTopicActivity.class).setup().get()
				.findViewById(R.id.collect_list_view);
	}

	@Test
	public void collectedPostsPageToTheEnd() throws Exception {
		login("101", "13800000101", "Ann");
		// 25 posts span two pages (20 + 5), so asking for a third page gets nothing.
		for (int i = 1; i <= 25; i++) {
			web.collects.add("101 " + web.addPost("102", "post " + i, "http://127.0.0.1/v" + i + ".mp4", "", 30).contentId);
		}
		// This post is not in web.collects and must not show, which the final count of 26 (25
		// posts + load-more row) confirms.
		web.addPost("102", "not collected", "http://127.0.0.1/n.jpg", "", 0);
		final ListView list = collected();
		until(count(list, 21)); // 20 posts and the load-more row
		// Newest first: post 25 was added last.
		assertEquals("post 25", rows(list, R.id.community_summary).get(0));
		scroll(list, true);
		until(count(list, 26));
		// After two pages, position 25 (just past posts 0–24) is the load-more row. The test
		// relies on getting the row's own view back, because the empty third page later changes
		// its visibility.
		final View loadMore = list.getAdapter().getView(25, null, list);
		scroll(list, true);
		assertEquals(View.VISIBLE, loadMore.getVisibility()); // asks for page 3, which is empty
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loadMore.getVisibility() == View.GONE;
			}
		});
		assertTrue(list.isShown());
		assertEquals(26, list.getCount());
		// The last child is the load-more row, so the one before it is the oldest post.
		assertEquals("post 1", rows(list, R.id.community_summary).get(list.getChildCount() - 2));

		// taken out of the collects, the community lists know to refresh
		list.getChildAt(list.getChildCount() - 2).findViewById(R.id.collect).performClick();
		// 24 = 25 collected minus the one just taken out.
		until(() -> web.collects.size() == 24 && CommunityController.isDatasetChanged());
	}

	@Test
	public void postDetailPagesCommentsTakesACommentLikesCollectsAndShares() throws Exception {
		login("101", "13800000101", "Ann");
		final Post post = web.addPost("102", "the post", "http://127.0.0.1/v.mp4", "", 30);
		web.collects.add("101 " + post.contentId);
		// 25 comments: the first page shows 20 under the post header, and the second page adds the
		// other 5.
		for (int i = 1; i <= 25; i++) {
			WebService.Comment c = new WebService.Comment();
			c.contentId = post.contentId;
			c.userId = "102";
			c.content = "comment " + i;
			c.createTime = "0";
			web.comments.add(c);
		}
		ListView list = collected();
		// One collected post plus the load-more row.
		until(count(list, 2));
		list.getChildAt(0).findViewById(R.id.comment_btn_layout).performClick();
		CommentActivity detail = next(CommentActivity.class);
		final ListView comments = (ListView) detail.findViewById(R.id.comment_list);
		assertEquals("the post", ((TextView) detail.findViewById(R.id.community_summary)).getText());
		View like = detail.findViewById(R.id.appreciate_btn_layout);
		View collect = detail.findViewById(R.id.collect);
		until(count(comments, 21)); // the post and 20 comments
		assertEquals("comment 25", rows(comments, R.id.comment_content_tv).get(0));
		scroll(comments, true);
		until(count(comments, 26));
		// The header sits at 0 and comments 25…1 fill positions 1…25, so position 25 holds comment
		// 1, the oldest.
		assertEquals("comment 1", ((Comment) comments.getItemAtPosition(25)).getContent());

		// the phone on mobile data, Robolectric's default network: a comment needs no Wi-Fi
		AccountScreensTest.type(detail, R.id.comment_content, "nice");
		detail.findViewById(R.id.comment_submit).performClick();
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// After sending, the list reloads its first page (header + 20), with the new
				// comment at the top under the header.
				return comments.getCount() == 21 && ((Comment) comments.getItemAtPosition(1)).getContent().equals("nice");
			}
		});
		// Index 25 is the 26th entry in web.comments, the one just sent, and it came from user
		// 101.
		assertEquals("101", web.comments.get(25).userId);

		like.performClick();
		// The like count is checked straight after the click, while web.likes is only waited for
		// below.
		assertEquals("1", ((TextView) like.findViewById(R.id.appreciate_total)).getText());
		collect.performClick(); // it was collected: uncollects
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the like and the uncollect have reached the service.
				return web.likes.contains("101 " + post.contentId) && web.collects.isEmpty();
			}
		});
		collect.performClick();
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return web.collects.contains("101 " + post.contentId);
			}
		});

		detail.findViewById(R.id.share_iv).performClick(); // the header's share icon
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// One more request recorded in SENT shows that exactly one share was sent.
				return WeiboShareAPIImpl.SENT.size() == 1;
			}
		});
	}
}
