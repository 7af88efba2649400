/*
 * Feeds a view pager one image fragment per URL. Each fragment gets the shared listener and its
 * own index, so it can ask for the photo viewer at that index.
 */
package com.dalnorio.book4time.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.dalnorio.book4time.fragments.FittedImageFragment;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {
	private final String[] mUrls;
	private final PhotoViewerListener mListener;
	
	public ImagePagerAdapter(FragmentManager fm, String[] urls, PhotoViewerListener listener) {
		super(fm);
		this.mUrls = urls;
		this.mListener = listener;
	}

	@Override
	public Fragment getItem(int position) {
		FittedImageFragment imageFragment = FittedImageFragment.newInstance(mUrls[position]);
		imageFragment.setListener(mListener, position);
		return imageFragment;
	}

	@Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and rebuild its pages on every data change.
        return POSITION_NONE;
    }
	
	@Override
	public int getCount() {
		return mUrls.length;
	}
	
	// -----------------------------
	// interfaces
	// -----------------------------
	public interface PhotoViewerListener {
		public void showPhotoViewer(int index);
	}
}
