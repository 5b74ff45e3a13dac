package com.lorririx.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 网络图片的加载（Universal Image Loader）
 */
public class ImageLoaderUtil {

	/**
	 * 加载中、地址为空和加载失败时都显示resId，并缓存到内存和磁盘
	 */
	public static DisplayImageOptions.Builder getDefaultImageBuilder(int resId) {
		return new DisplayImageOptions.Builder().showImageOnLoading(resId)
				.showImageForEmptyUri(resId).showImageOnFail(resId)
				.cacheInMemory(true).cacheOnDisk(true);
	}

	public static void displayImage(ImageView imageView, String url, DisplayImageOptions options) {
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
