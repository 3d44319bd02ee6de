package com.pellevan.XnRetro;

import android.graphics.Bitmap;

/**
 * A list of effects, one entry per position, each with a label.
 */
public abstract class ImageProcess
{
	public abstract int count();

	public abstract String getLabel(int position);

	/**
	 * Returns the picture with entry position applied, or null where it fails.
	 */
	public abstract Bitmap process(int position, Bitmap source);

	public Bitmap processThumbnail(int position, Bitmap thumb)
	{
		return process(position, thumb);
	}
}
