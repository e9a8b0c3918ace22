/*
 * Alert dialog that copies the system UI visibility flags of the activity that created it onto its
 * own window each time it is shown, so bars the activity has hidden stay hidden while the dialog
 * is up. Every constructor stores the activity for that purpose.
 */
package com.priravel.uiwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

public class SmiAlertDlg extends AlertDialog
{
	private Activity	mActivity	= null;

	/**
	 * Without a theme argument the dialog uses the dark Holo theme.
	 */
	public SmiAlertDlg(Activity act)
	{
		super(act, AlertDialog.THEME_HOLO_DARK);
		mActivity = act;
	}

	public SmiAlertDlg(Activity act, int theme)
	{
		super(act, theme);
		mActivity = act;
	}

	public SmiAlertDlg(Activity act, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		super(act, cancelable, cancelListener);
		mActivity = act;
	}

	@Override
	protected void finalize() throws Throwable
	{
		mActivity = null;
		super.finalize();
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
		// Focusability is restored only after the flags are copied, so from here on the dialog can
		// take key input focus.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
