/*
 * Edits the draft of a new post that is kept in shared preferences: a thumbnail, the media path, a
 * duration, where the media came from, and the words. The screen only records choices. Sending
 * sets a flag and closes, and uploading is left to other code reading the same keys. Picking media
 * goes round through SelectContentActivity and comes back as a new instance of this screen.
 */
package com.lorririx.magiceye;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.widget.IssueNewContentTitleBar;

/**
 * A new post: the media picked in SelectContentActivity (the "respath" bundle: thumbnailpath,
 * respath, duration, status 0 phone / 1 camera) and the words. The draft is kept in the prefs
 * that CommunityFragment and ProcessUploadFileService read; send sets "localupload" (1 upload
 * the phone's file, 2 download the camera's first) and CommunityFragment starts the upload.
 */
public class IssueNewContentActivity extends BaseFragmentActivity implements View.OnClickListener {

	private SharedPreferencesUtil sp;
	private EditText mWords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.issue_new_content_frame);
		sp = new SharedPreferencesUtil(this);

		Bundle bundle = getIntent().getBundleExtra("respath");
		// Without the bundle, the media already stored in the prefs is shown unchanged.
		if (bundle != null) {
			sp.setString("thumbnailpath", bundle.getString("thumbnailpath"));
			// "respath" is read as a Serializable cast to String and stored under "resourcepath",
			// the key that send checks.
			sp.setString("resourcepath", (String) bundle.getSerializable("respath"));
			sp.setString("duration", bundle.getString("duration"));
			sp.setInt("select_status", bundle.getInt("status"));
		}

		IssueNewContentTitleBar titleBar = (IssueNewContentTitleBar) findViewById(R.id.issue_titlebar);
		titleBar.setTitle(getString(R.string.issue_new_content));
		titleBar.setOnclickListener(this);
		mWords = (EditText) findViewById(R.id.new_content_words);
		// Restores words saved by an earlier instance of this screen.
		mWords.setText(sp.getString("words", ""));
		ImageView thumbnail = (ImageView) findViewById(R.id.new_content_thumbnail);
		thumbnail.setOnClickListener(this);
		ImageLoaderUtil.displayImage(thumbnail, sp.getString("thumbnailpath", ""),
				ImageLoaderUtil.getDefaultImageBuilder(R.drawable.video_pic_default).build());
		((TextView) findViewById(R.id.new_content_duration)).setText(sp.getString("duration", ""));
	}

	@Override
	public void onClick(View v) {
		// The words are saved on every click, back included, so the text survives any way of
		// leaving.
		sp.setString("words", mWords.getText().toString());
		switch (v.getId()) {
		case R.id.new_content_thumbnail:
			// the picked media comes back in a new IssueNewContentActivity
			gotoSelectContentActivity();
			// This instance closes, so only the new one remains.
			finish();
			break;
		case R.id.titlebar_send:
			// An empty path means no media was picked, and the screen stays open.
			if (StringUtils.isEmpty(sp.getString("resourcepath", ""))) {
				Toast.makeText(this, R.string.select_content, Toast.LENGTH_SHORT).show();
			} else {
				// Example: status 0 (or none stored) gives 1; 1 gives 2.
				sp.setInt("localupload", sp.getInt("select_status", 0) == 0 ? 1 : 2);
				finish();
			}
			break;
		default:
			onBackPressed();
			break;
		}
	}
}
