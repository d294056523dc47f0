package com.youth.sg;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery images as the server's JSON names them, and the file copy behind Save and Share.
 */
public class LibImg {
	public static class cImg {
		public int id;
		public String url;
		/** The image's rating. */
		public int rv;
	}

	public static String ImgToJson(List<cImg> arImg) {
		return new Gson().toJson(arImg);
	}

	/** The list is an ArrayList, so callers can go on appending to it. */
	public static List<cImg> ImgFromJson(String jsonImg) {
		return new Gson().fromJson(jsonImg, new TypeToken<ArrayList<cImg>>() {}.getType());
	}

	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
