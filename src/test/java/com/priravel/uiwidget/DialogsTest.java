/*
 * Robolectric tests showing SmiAlertDlg and SmiScrollAlertDlg over an activity whose decor view
 * has fullscreen and hidden-navigation flags. Each test checks that the dialog window ends up with
 * exactly the same system UI flags. The scroll dialog test also checks the layout it builds: the
 * text view and a radio group share one outer container sized to the width and height passed in.
 */
package com.priravel.uiwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * The flags are compared for equality, so the dialog must copy them without adding or dropping
	 * any.
	 */
	private static final int UI = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

	private Activity activity() {
		// setup() drives the activity through create, start and resume, so its window and decor
		// view exist before the flags are set.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		act.getWindow().getDecorView().setSystemUiVisibility(UI);
		return act;
	}

	@Test
	public void alertDialogShowsWithActivitySystemUi() {
		SmiAlertDlg dlg = new SmiAlertDlg(activity());
		dlg.setMessage("message");
		dlg.show();
		assertTrue(dlg.isShowing());
		assertEquals(UI, dlg.getWindow().getDecorView().getSystemUiVisibility());
	}

	@Test
	public void scrollDialogHoldsTextAndRadioGroupInScrollView() {
		SmiScrollAlertDlg dlg = new SmiScrollAlertDlg(activity(), 400, 300);
		TextView tv = dlg.addTextView();
		tv.setText("choose");
		RadioGroup rg = dlg.addScrollableRadioGroup();
		for (int i = 0; i < 20; i++) {
			RadioButton rb = new RadioButton(dlg.getContext());
			rb.setText("item " + i);
			rg.addView(rb);
		}
		dlg.show();
		assertTrue(dlg.isShowing());
		assertEquals(UI, dlg.getWindow().getDecorView().getSystemUiVisibility());
		// The outer container is the text view's direct parent and must carry the 400 x 300 size
		// given to the constructor.
		ViewGroup outer = (ViewGroup) tv.getParent();
		assertEquals(400, outer.getLayoutParams().width);
		assertEquals(300, outer.getLayoutParams().height);
		// The radio group sits one level below the outer container, inside the intermediate view
		// that makes it scroll.
		assertSame(outer, rg.getParent().getParent());
	}
}
