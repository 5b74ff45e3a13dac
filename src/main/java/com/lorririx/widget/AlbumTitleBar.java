/*
 * Builds the album title bar by inflating its layout into itself and keeping each child view. The
 * owning screen then drives it through one shared click listener, per-view visibility and
 * background setters, and two group setters. One group setter shows or hides the edit-time buttons
 * together, the other the normal-mode controls. The edit-mode flag is plain state kept for the
 * caller: setting it changes no view, so the caller switches the button groups itself.
 */
package com.lorririx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririx.magiceye.R;

public class AlbumTitleBar extends LinearLayout {
	private LinearLayout navigation;
	private TextView title;
	private ImageView titleArrow;
	/**
	 * These four views are public so callers can reach them directly as well as through the
	 * setters below.
	 */
	public ImageView share;
	public ImageView transfer;
	public Button delete;
	public ImageView checkAll;
	private ImageView edit;
	private Button finish;
	private ImageView divider;
	private ImageView gotoMojing;
	private boolean mEditMode;

	public AlbumTitleBar(Context context) {
		super(context);
		findViewByIds();
	}

	public AlbumTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		findViewByIds();
	}

	@SuppressWarnings("static-access")
	private void findViewByIds() {
		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// With attachToRoot true, the layout's children are added to this bar and the returned
		// group is the bar itself, so the lookups below search its own children.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.album_titlebar,this,true);
		navigation = (LinearLayout) viewGroup.findViewById(R.id.titlebar_navigation);
		title = (TextView) viewGroup.findViewById(R.id.titlebar_title);
		titleArrow = (ImageView) viewGroup.findViewById(R.id.titlebar_title_arrow);
		delete = (Button) viewGroup.findViewById(R.id.titlebar_delete);
		share = (ImageView) viewGroup.findViewById(R.id.titlebar_share);
		transfer = (ImageView) viewGroup.findViewById(R.id.titlebar_transfer);
		checkAll = (ImageView) viewGroup.findViewById(R.id.titlebar_check_all);
		edit = (ImageView) viewGroup.findViewById(R.id.titlebar_edit);
		finish = (Button) viewGroup.findViewById(R.id.titlebar_finish);
		divider = (ImageView) viewGroup.findViewById(R.id.titlebar_divider);
		gotoMojing = (ImageView) viewGroup.findViewById(R.id.goto_mojing);
		mEditMode = false;//默认非编辑模式
	}

	/**
	 * Unlike View.setOnClickListener, this leaves the bar itself without a listener. The one
	 * listener is set on eight child views, so it must tell them apart by view id. The divider and
	 * the gotoMojing image get no listener here.
	 */
	public void setOnclickListener(OnClickListener lis) {
		navigation.setOnClickListener(lis);
		titleArrow.setOnClickListener(lis);
		share.setOnClickListener(lis);
		transfer.setOnClickListener(lis);
		checkAll.setOnClickListener(lis);
		edit.setOnClickListener(lis);
		finish.setOnClickListener(lis);
		delete.setOnClickListener(lis);
	}
	
	public void setArrowVisibility(int visibility){
		titleArrow.setVisibility(visibility);
	}
	
	public void setShareVisibility(int visibility) {
		share.setVisibility(visibility);
	}
	
	public void setTransferVisibility(int visibility) {
		transfer.setVisibility(visibility);
	}
	
	public void setCheckAllVisibility(int visibility) {
		checkAll.setVisibility(visibility);
	}
	
	public void setEditVisibility(int visibility) {
		edit.setVisibility(visibility);
	}
	
	public void setFinishVisibility(int visibility) {
		finish.setVisibility(visibility);
	}
	
	public void setDeleteVisibility(int visibility) {
		delete.setVisibility(visibility);
	}
	
	public void setDividerVisibility(int visibility) {
		divider.setVisibility(visibility);
	}
	
	public void setTitelVisibility(int visibility){
		title.setVisibility(visibility);
	}
	
	public void setGotoMojingVisibility(int visibility){
		gotoMojing.setVisibility(visibility);
	}
	
	/**
	 * Covers delete, share, transfer, check-all, finish and the divider.
	 * setTitleBarNoEditButtonVisibility covers the arrow, edit, title and gotoMojing, and the two
	 * groups share no view. Calling both with opposite values swaps one set for the other.
	 */
	public void setTitleBarEditButtonsVisibility(int visibility) {
		setDeleteVisibility(visibility);
		setShareVisibility(visibility);
		setTransferVisibility(visibility);
		setCheckAllVisibility(visibility);
		setFinishVisibility(visibility);
		setDividerVisibility(visibility);
	}
	
	/**
	 * This sets the edit image's content, while the three setters below replace their views'
	 * backgrounds instead.
	 */
	public void setEditBG(int resId){
		edit.setImageResource(resId);
	}
	
	public void setDeleteBG(int resId){
		delete.setBackgroundResource(resId);
	}
	
	public void setShareBG(int resId){
		share.setBackgroundResource(resId);
	}
	
	public void setTransferBG(int resId){
		transfer.setBackgroundResource(resId);
	}

	public void setTitleBarNoEditButtonVisibility(int visibility){
		setArrowVisibility(visibility);
		setEditVisibility(visibility);
		setTitelVisibility(visibility);
		setGotoMojingVisibility(visibility);
	}
	
		
	public boolean isEditMode() {
		return mEditMode;
	}


	public void setEditMode(boolean flag) {
		mEditMode = flag;
	}

}
