package com.youth.sg;

import android.app.Application;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Application shared by the apps of this family: sets up the ImageLoader that every screen uses,
 * with a memory cache and the disk cache that Save and Share copy images from.
 */
public class SigaApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
			.memoryCache(new LruMemoryCache(4 * 1024 * 1024))
			.diskCacheSize(50 * 1024 * 1024)
			.build();
		ImageLoader.getInstance().init(config);
	}
}
