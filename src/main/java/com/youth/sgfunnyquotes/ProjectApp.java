/*
 * Application class for this package; everything comes from SigaApp.
 */
package com.youth.sgfunnyquotes;

import com.youth.sg.SigaApp;

public class ProjectApp extends SigaApp {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
