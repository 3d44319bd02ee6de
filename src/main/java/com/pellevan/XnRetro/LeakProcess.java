/*
 * Passes the AssetManager to FileImageProcess and fills the inherited mList with a fixed list of
 * texture image paths. The first entry is an empty path, which getLabel names "None".
 */
package com.pellevan.XnRetro;

import android.content.res.AssetManager;

public class LeakProcess extends FileImageProcess 
{
	LeakProcess(AssetManager assets)
	{
		super(assets);

		// The order of this array sets each label's number, so adding or reordering paths
		// renumbers the "Leak n" labels after index 0.
		mList = new String[] {
													   "",
													   "Texture/AgedandCracklingEffect-3.jpg", 
													   "Texture/Bokeh-2.jpg",
													   "Texture/Bokeh-4.jpg",
													   "Texture/box5.jpg",
													   "Texture/Dirty Wall-2.jpg",
													   "Texture/Enchanted Bokeh 2.jpg",
													   "Texture/Frosted Glass Bokeh.jpg",
													   "Texture/GF-4.jpg",
													   "Texture/Light Leak (4).jpg",
													   "Texture/Light Leak (25).jpg",
													   "Texture/Light Leak (52).jpg",
													   "Texture/Light Leak (54).jpg",
													   "Texture/Light Leak (55).jpg",
					};
	}

	@Override
	public String getLabel(int position)
	{
		// Example: position 0 gives "None" and position 4 gives "Leak 4".
		if (position == 0)
			return "None";
		return "Leak "+position;
	}
}
