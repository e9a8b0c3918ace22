/*
 * Dialog whose content is a fixed-size vertical column that callers fill with text views and
 * scrollable radio groups. The size is fixed at construction, either as a share of the activity's
 * visible window frame or as pixel values the caller gives, and init builds the column once from
 * it. addTextView and addScrollableRadioGroup then append to that column in call order and return
 * the new view for the caller to fill. show copies the activity's system UI visibility the same
 * way SmiAlertDlg does.
 */
package com.priravel.uiwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SmiScrollAlertDlg extends AlertDialog
{
	private Activity		mActivity		= null;
	private LinearLayout	mOuterLayout	= null;
	private int				mDialogWidth	= 0;
	private int				mDialogHeight	= 0;

	/**
	 * The size is 35% by 40% of the activity's visible frame, truncated to int; a 1280x720 frame
	 * gives a 448x288 column.
	 */
	public SmiScrollAlertDlg(Activity act)
	{
		super(act);
		mActivity = act;
		Rect rect = new Rect();
		mActivity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(rect);
		mDialogWidth = (int) (rect.width() * 0.35f);
		mDialogHeight = (int) (rect.height() * 0.4f);
		init();
	}

	/**
	 * This constructor and the cancelable one use 30% by 25% of the visible frame, so a 1000x800
	 * frame gives 300x200.
	 */
	public SmiScrollAlertDlg(Activity act, int theme)
	{
		super(act, theme);
		mActivity = act;
		Rect rect = new Rect();
		mActivity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(rect);
		mDialogWidth = (int) (rect.width() * 0.30f);
		mDialogHeight = (int) (rect.height() * 0.25f);
		init();
	}

	/**
	 * The width and height are taken as given pixel values, with no reference to the screen.
	 */
	public SmiScrollAlertDlg(Activity act, int dlg_width, int dlg_height)
	{
		super(act);
		mActivity = act;
		mDialogWidth = dlg_width;
		mDialogHeight = dlg_height;
		init();
	}

	public SmiScrollAlertDlg(Activity act, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		super(act, cancelable, cancelListener);
		mActivity = act;
		Rect rect = new Rect();
		mActivity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(rect);
		mDialogWidth = (int) (rect.width() * 0.30f);
		mDialogHeight = (int) (rect.height() * 0.25f);
		init();
	}

	@Override
	protected void finalize() throws Throwable
	{
		mActivity = null;
		super.finalize();
	}

	/**
	 * Must run after mDialogWidth and mDialogHeight are set, because the column's layout params
	 * are fixed here; both add methods rely on mOuterLayout being created here. The FrameLayout
	 * wrapper is what becomes the dialog view, with the sized column as its only child.
	 */
	private void init()
	{
		FrameLayout fl = new FrameLayout(mActivity);
		mOuterLayout = new LinearLayout(mActivity);
		mOuterLayout.setOrientation(LinearLayout.VERTICAL);
		mOuterLayout.setLayoutParams(new ViewGroup.LayoutParams(
				mDialogWidth, mDialogHeight));
		fl.addView(mOuterLayout);

		setView(fl);
	}

	/**
	 * Each text view spans the column width with 10-pixel margins at 18sp, and stacks below
	 * whatever was added before.
	 */
	public TextView addTextView()
	{
		TextView tv = new TextView(mActivity);
		tv.setTextSize(18.0f);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.setMargins(10, 10, 10, 10);
		tv.setLayoutParams(llp);
		mOuterLayout.addView(tv);

		return tv;
	}

	/**
	 * The radio group is placed inside a SmiScrollView, so a list taller than the fixed column
	 * height can scroll; the caller adds buttons to the returned group.
	 */
	public RadioGroup addScrollableRadioGroup()
	{
		SmiScrollView sv = new SmiScrollView(mActivity);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.setMargins(10, 10, 10, 10);
		sv.setLayoutParams(llp);
		RadioGroup rg = new RadioGroup(mActivity);
		rg.setLayoutParams(new RadioGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sv.addView(rg);
		mOuterLayout.addView(sv);

		return rg;
	}

	@Override
	public void show()
	{
		// show unfocused first so the activity's system UI visibility can be copied onto the dialog
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        if(mActivity!=null){
            getWindow().getDecorView().setSystemUiVisibility(mActivity.getWindow().getDecorView().getSystemUiVisibility());		
        }
		// Clearing the flag after the copy lets the dialog take key input focus again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
