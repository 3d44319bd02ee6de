/*
 * A horizontal LinearLayout that fills itself with the toolbar layout when it is built from XML.
 */
package com.pellevan.XnRetro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class MyToolbar extends LinearLayout
{

	public MyToolbar(Context context)
	{
		super(context);
	}

    public MyToolbar(Context con, AttributeSet attSet)
    {
        super(con, attSet);

        setOrientation(LinearLayout.HORIZONTAL);
		
        LayoutInflater li = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children directly to it. The
        // one-argument constructor does neither step, so that toolbar stays empty and keeps the
        // default orientation.
        li.inflate(R.layout.toolbar, this);
    }
}
