package com.youth.sg;

import android.content.Context;
import android.provider.Settings;

public class LibDevice {
	/** The id that the server knows this device by. */
	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
