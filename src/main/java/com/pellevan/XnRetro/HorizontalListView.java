package com.pellevan.XnRetro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal strip of adapter items, one of them selected.
 */
public class HorizontalListView extends Gallery
{
	public HorizontalListView(Context context)
	{
		super(context);
	}

	public HorizontalListView(Context con, AttributeSet attSet)
	{
		super(con, attSet);
	}
}
