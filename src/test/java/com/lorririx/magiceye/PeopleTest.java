/*
 * Tests the follows list, user search, paging, a user's page with its posts, collect, follow and
 * unfollow, and deleting from one's own page. Each test logs in as 101, seeds the web service,
 * builds the first screen and reaches the others with next. Waits use small polling conditions
 * with until. Follows are kept as "follower followee" strings such as "101 102", and collects as
 * "user contentId", so checks read the service's sets directly.
 */
package com.lorririx.magiceye;

import static com.lorririx.StandIns.until;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.web.WebService.Post;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends Screens {

	/**
	 * True when the textId views of the laid-out rows read exactly texts, in order. rows skips
	 * children without that view, so a load-more row does not count.
	 */
	private static Callable<Boolean> shows(final ListView list, final int textId, final String... texts) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(list, textId).equals(Arrays.asList(texts));
			}
		};
	}

	/**
	 * Polls for the pair being present when yes is true, or absent when false. The same helper
	 * therefore waits for a follow as well as an unfollow.
	 */
	private static Callable<Boolean> follows(final String pair, final boolean yes) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return web.follows.contains(pair) == yes;
			}
		};
	}

	/** The first row offers no follow. */
	private static Callable<Boolean> followed(final ListView found) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the first row is checked, so the searched user must be listed first. Its
				// relation view having no click listener stands for "already followed".
				return !found.getChildAt(0).findViewById(R.id.concern_relation).hasOnClickListeners();
			}
		};
	}

	@Test
	public void followsListSearchByPhoneOrNicknameAndFollow() throws Exception {
		login("101", "13800000101", "Ann");
		web.addUser("102", "13800000102", "Bob", "");
		web.addUser("103", "13800000103", "Carl", "");
		web.follows.add("101 102");
		ConcernActivity concerns = Robolectric.buildActivity(ConcernActivity.class).setup().get();
		// Only Bob is listed: Carl exists but the seed has only the 101→102 follow.
		until(shows((ListView) concerns.findViewById(R.id.concern_person_list_view), R.id.nickname, "Bob"));

		concerns.findViewById(R.id.titlebar_add).performClick();
		AddConcernActivity search = next(AddConcernActivity.class);
		EditText keyword = (EditText) search.findViewById(R.id.keyword_text);
		ListView found = (ListView) search.findViewById(R.id.concern_person_list_view);
		// Setting the keyword alone runs the search, as the wait for Carl shows without any button
		// tap. A full phone number matches exactly one user.
		keyword.setText("13800000103");
		until(shows(found, R.id.nickname, "Carl"));
		found.getChildAt(0).findViewById(R.id.concern_relation).performClick();
		until(follows("101 103", true));
		// Following is checked twice: first on the service, then on the row, which updates only
		// after the reply.
		until(followed(found));

		keyword.setText("Bo");
		// "Bo" matches Bob, followed from the seed, so his row offers no follow as soon as it
		// appears.
		until(shows(found, R.id.nickname, "Bob"));
		assertTrue(followed(found).call());

		web.addUser("104", "13800000104", "Bobby", "");
		search.findViewById(R.id.search_button).performClick(); // searches "Bo" again
		// Bobby was added after the last search, so he appears only because the button ran the
		// search again.
		until(shows(found, R.id.nickname, "Bob", "Bobby"));
		assertFalse(search.isFinishing());
	}

	@Test
	public void followsListAppendsTheNextPageAtItsEnd() throws Exception {
		login("101", "13800000101", "Ann");
		for (int i = 0; i < 25; i++) {
			// Ids run from "20" to "224", all followed by 101. That makes 25 follows against a
			// first page of 20.
			web.addUser("2" + i, "139000002" + i, "U" + i, "");
			web.follows.add("101 2" + i);
		}
		ConcernActivity concerns = Robolectric.buildActivity(ConcernActivity.class).setup().get();
		ListView people = (ListView) concerns.findViewById(R.id.concern_person_list_view);
		// The list counts 20 after the first page, and 25 once scrolling to the end has loaded the
		// remaining 5.
		until(count(people, 20));
		scroll(people, true);
		until(count(people, 25));
	}

	@Test
	public void userPageShowsProfileAndPostsFollowsAndUnfollows() throws Exception {
		login("101", "13800000101", "Ann");
		web.addUser("102", "13800000102", "Bob", "");
		web.addPost("102", "first", "http://127.0.0.1/1.jpg", "", 0);
		final Post second = web.addPost("102", "second", "http://127.0.0.1/2.mp4", "", 12);
		web.follows.add("101 102");
		ConcernActivity concerns = Robolectric.buildActivity(ConcernActivity.class).setup().get();
		ListView people = (ListView) concerns.findViewById(R.id.concern_person_list_view);
		until(shows(people, R.id.nickname, "Bob"));
		people.performItemClick(people.getChildAt(0), 0, 0);

		UserDetailActivity page = next(UserDetailActivity.class);
		final TextView concerned = (TextView) page.findViewById(R.id.user_detail_total_concern);
		// "second" was added after "first" and is listed above it, so the page puts the later post
		// on top.
		until(shows((ListView) page.findViewById(R.id.personal_ugc_list), R.id.community_summary, "second", "first"));
		assertEquals("Bob", ((TextView) page.findViewById(R.id.nickname)).getText());
		// The count drops to 0 on unfollow and returns to 1 on follow, so it counts the users
		// following the page's owner.
		assertEquals(page.getString(R.string.total_concern, 1), concerned.getText());
		((ListView) page.findViewById(R.id.personal_ugc_list)).getChildAt(0).findViewById(R.id.collect).performClick();
		until(new Callable<Boolean>() { // kept for the one logged in, not the page's owner
			@Override
			public Boolean call() {
				return web.collects.contains("101 " + second.contentId);
			}
		});

		page.findViewById(R.id.concern).performClick(); // followed: asks first
		// Confirming in the dialog is what unfollows; without this tap the follow stays.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		until(follows("101 102", false));
		until(shows(concerned, page.getString(R.string.total_concern, 0)));

		Thread.sleep(600); // a second tap within 500 ms is taken for the same one
		page.findViewById(R.id.concern).performClick();
		until(follows("101 102", true));
		until(shows(concerned, page.getString(R.string.total_concern, 1)));
	}

	private static Callable<Boolean> shows(final TextView view, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getText().toString().equals(text);
			}
		};
	}

	@Test
	public void ownPageDeletesAPost() throws Exception {
		login("101", "13800000101", "Ann");
		final Post gone = web.addPost("101", "mine", "http://127.0.0.1/1.jpg", "", 0);
		web.addPost("101", "kept", "http://127.0.0.1/2.jpg", "", 0);
		UserDetailActivity page = Robolectric.buildActivity(UserDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("userId", "101"))
				.setup().get();
		ListView posts = (ListView) page.findViewById(R.id.personal_ugc_list);
		// "kept" was added after "mine" and is listed first, so child 1 is the row for "mine".
		until(shows(posts, R.id.community_summary, "kept", "mine"));
		assertEquals("Ann", ((TextView) page.findViewById(R.id.my_nickname)).getText());
		View delete = posts.getChildAt(1).findViewById(R.id.personal_ugc_delete);
		// The delete button shows because the page's "userId" extra is the logged-in user's own
		// id.
		assertTrue(delete.isShown());
		delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
		until(shows(posts, R.id.community_summary, "kept"));
		// The post is gone from the service, not just from the list, so the delete reached the web
		// service.
		assertFalse(web.posts.containsKey(gone.contentId));
	}
}
