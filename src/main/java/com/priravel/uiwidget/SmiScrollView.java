package com.priravel.uiwidget;

import android.content.Context;
import android.widget.ScrollView;

/**
 * ScrollView that keeps its scroll bar shown, so the dialog's list visibly scrolls.
 */
public class SmiScrollView extends ScrollView
{
	public SmiScrollView(Context context)
	{
		super(context);
		setScrollbarFadingEnabled(false);
	}
}
