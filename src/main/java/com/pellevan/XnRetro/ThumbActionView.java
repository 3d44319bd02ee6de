/*
 * A horizontal list of effect thumbnails, each with a caption. setImageProcess builds a new
 * adapter with one placeholder per entry of the ImageProcess. It then starts a background task
 * that renders each thumbnail from the source bitmap and places it in the adapter on the UI
 * thread. Clicks, selections and the goPrevious/goNext steps report positions to the registered
 * listeners. setThumbnail should be called first, because the placeholders and the rendering both
 * read the bitmaps it sets.
 */
package com.pellevan.XnRetro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ThumbActionView extends HorizontalListView 
{
	/**
	 * The source image passed to processThumbnail for every position.
	 */
	private Bitmap mBitmap;
	
	private ImageAdapter mThumbAdapter; 
    /**
     * A blank RGB_565 bitmap the same size as the source. Placeholders show it until their
     * thumbnail arrives.
     */
    private Bitmap mNullBitmap;
    private int mThumbWidth = 64;
	
	private OnActionClickListener mOnActionClickListener = null;
	private OnActionSelectListener mOnActionSelectListener = null;
	
	ImageProcess mImageProcess = null;

	public ThumbActionView(Context context)
	{
		super(context);
	}

    public ThumbActionView(Context con, AttributeSet attSet)
    {
        super(con, attSet);
    }

	/**
	 * create() must have run first, because this touches the adapter. Emptying the adapter's list
	 * also makes setPhoto drop any results a running load task still delivers.
	 */
	public void recycle()
	{
		mBitmap = null;
		mThumbAdapter.clean();
		mNullBitmap = null;
	}

	private void create()
	{
		mThumbAdapter = new ImageAdapter(getContext());
		        
		this.setAdapter(mThumbAdapter);
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView parent, View v, int position, long id) 
			{
				if (mOnActionClickListener != null)
					mOnActionClickListener.onActionClicked(position);
			}
		});
		this.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				setSelection(position);
				if (mOnActionSelectListener != null)
					mOnActionSelectListener.onActionSelected(position);
			};

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			};
		});
	}

	public void setThumbnail(Bitmap bm)
	{
		// A null bitmap is ignored, so the earlier source and placeholder bitmaps stay in place.
		if (bm != null)
		{
			mBitmap = bm;
			mNullBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
		}
	}
	
	public void setOnActionClickListener(OnActionClickListener listener)
	{
		mOnActionClickListener = listener;
	}

	public void setOnActionSelectListener(OnActionSelectListener listener)
	{
		mOnActionSelectListener = listener;
	}
	
	public interface OnActionClickListener
	{
		abstract void onActionClicked(int action);
	}
	
	public interface OnActionSelectListener
	{
		abstract void onActionSelected(int action);
	}

	public void goPrevious()
	{
		// Moves to the next higher position and reports it through the click listener, as a tap
		// would. Example: with 14 items at position 13, nothing happens.
		if (getSelectedItemPosition()<getCount()-1)
		{
			int pos = getSelectedItemPosition();
			setSelection(pos+1, true);
			((BaseAdapter) getAdapter()).notifyDataSetChanged();

			if (mOnActionClickListener != null)
				mOnActionClickListener.onActionClicked(pos+1);
			
		}
	}
	public void goNext()
	{
		// Moves one position lower, stopping at 0, and reports the new position through the click
		// listener.
		if (getSelectedItemPosition()>0)
		{
			int pos = getSelectedItemPosition();
			setSelection(pos-1, true);
			((BaseAdapter) getAdapter()).notifyDataSetChanged();

			if (mOnActionClickListener != null)
				mOnActionClickListener.onActionClicked(pos-1);
		}
	}

	private void loadImages()
	{
        new LoadImagesTask().execute();
    }

    private void addImage(LoadedImage... value) 
	{
        for (LoadedImage image : value) 
		{
            // Each published thumbnail replaces the placeholder at its own index, so the order in
            // which thumbnails arrive does not matter.
            mThumbAdapter.setPhoto(image.getIndex(), image);
            mThumbAdapter.notifyDataSetChanged();
        }
    }

	public void setImageProcess(ImageProcess ip)
	{
		mImageProcess = ip;
		// The order matters here. mImageProcess must be set before create(), because the adapter
		// sizes its placeholder list from count(). The adapter must also exist before loadImages()
		// walks it.
		create();
		loadImages();
	}

	public ImageProcess imageProcess()
	{
		return mImageProcess;
	}
	

	private int count()
	{
		// Returns zero when there is no process, which leaves the adapter empty and gives the load
		// task nothing to do.
		return mImageProcess!=null ? mImageProcess.count() : 0;
	}

	class LoadImagesTask extends AsyncTask<Object, LoadedImage, Object> 
	{
		@Override
		protected Object doInBackground(Object... params) 
		{
			// Runs off the UI thread. publishProgress sends each finished thumbnail to
			// onProgressUpdate, which runs on the UI thread.
			for (int i = 0; i < mThumbAdapter.getCount(); i++) 
			{
				Bitmap b = null;
				
				if (mImageProcess!=null)
				{
					b = mImageProcess.processThumbnail(i, mBitmap);
				}

				// When processThumbnail returns null, the placeholder stays at that position.
				if (b!=null)
				{
                	publishProgress(new LoadedImage(i, b, mImageProcess.getLabel(i)));
				}
            }
            return null;
        }

        @Override
        public void onProgressUpdate(LoadedImage... value) 
        {
            addImage(value);
        }

        @Override
        protected void onPostExecute(Object result) 
{
        }
    }


	private static class LoadedImage
	{
		private int mIndex;
		private Bitmap mBitmap;
		/**
		 * Stays null for entries built with the two-argument constructor, which includes every
		 * placeholder.
		 */
		private String mLabel;
		
		LoadedImage()
		{
			mIndex = -1;
			mBitmap = null;
		}
		LoadedImage(int index, Bitmap bitmap)
		{
			mIndex = index;
			mBitmap = bitmap;
		}
		LoadedImage(int index, Bitmap bitmap, String label)
		{
			mIndex = index;
			mBitmap = bitmap;
			mLabel = label;
		}

		public Bitmap getBitmap()
		{
			return mBitmap;
		}
		public int getIndex()
		{
			return mIndex;
		}
		public String getLabel()
		{
			return mLabel;
		}
	}

    public class ImageAdapter extends BaseAdapter 
	{
        private int mGalleryItemBackground;
        private Context mContext;

		private ArrayList<LoadedImage> mPhotos = new ArrayList<LoadedImage>();
		
        public ImageAdapter(Context c) 
		{
            mContext = c;
            
			// Reads the theme's gallery item background, or 0 when it is not set. The TypedArray
			// is recycled right afterwards, as its contract requires.
			TypedArray a = mContext.obtainStyledAttributes(R.styleable.Gallery1);
            mGalleryItemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
            a.recycle();

			// Placeholder entries until the real thumbnails are computed
			for (int i=0;i<count();i++)
				mPhotos.add(new LoadedImage(i, mNullBitmap));
        }

		public void clean()
		{
			mPhotos = new ArrayList<LoadedImage>();
		}

		public void setPhoto(int idx, LoadedImage photo) 
		{
            // Indices past the end are dropped, for example after clean() has emptied the list.
            if (idx < mPhotos.size()) 
			{
                mPhotos.set(idx, photo);
            }
        }

		@Override
		public int getCount() 
		{
            return mPhotos.size();
                        
        }

		@Override
		public Object getItem(int position) 
		{
            // Positions past the end return null instead of throwing.
            if (position>=mPhotos.size())
                return null;
            return mPhotos.get(position);
        }

		@Override
		public long getItemId(int position) 
		{
            return position;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			final LayoutInflater inflater = LayoutInflater.from(mContext);
			View v;
            // Reuses a row view the list hands back, and inflates a new one only when there is
            // none.
            if (convertView == null)
			{
				v = inflater.inflate(R.layout.thumbnail_item, parent, false);
            }
			else
			{
				v = convertView;
			}

			// Any failure while filling the row, such as a missing child view, is caught and the
			// row is returned as it is.
			try
			{
				((ImageView)v.findViewById(R.id.thumb)).setImageBitmap(mPhotos.get(position).getBitmap());
				((TextView)v.findViewById(R.id.thumb_text)).setText(mPhotos.get(position).getLabel());
			}
			catch (Exception e)
			{
			}
			
			
            return v;
        }
    }
	       


}
