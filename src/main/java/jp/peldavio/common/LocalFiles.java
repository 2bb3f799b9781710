/*
 * Downloads sound or movie files into the app's private storage and reads stored files back as a
 * Bitmap or a raw FileDescriptor. A file is saved under the same name it is later read and deleted
 * by.
 */
package jp.peldavio.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class LocalFiles {
	// ダウンロードした音源,動画をプライベートフォルダにセーブ
	public static void download(Context c, String fileName){
		String urlType = "sound";
		// Any name containing ".mp4" anywhere, such as "a.mp4.mp3", is fetched from the movie
		// path.
		if(fileName.contains(".mp4")){
			urlType = "movie";
		}
		String url= "http://cdn.app.example/" + urlType +"/"+fileName;

		OutputStream os = null;
		InputStream is = null;

		try{
			is = new URL(ServerSetting.url(url)).openStream();
			os = c.openFileOutput(fileName, Context.MODE_PRIVATE);

			byte[] buf = new byte[4096];
			int readBytes = -1;
			// read returns -1 at end of stream, and a 0-byte read writes nothing.
			while((readBytes = is.read(buf)) >= 0){
				os.write(buf, 0, readBytes);
			}
			os.flush();

			// On success the streams are closed here. The catch block closes them only when an
			// exception occurs.
			os.close();
			is.close();
		}catch(Exception e){
			e.printStackTrace();
			try{
				if(os != null) os.close();
				if(is != null) is.close();
			}catch(Exception e2){
				e2.printStackTrace();
			}
			// openFileOutput truncates any existing file, so a failure after it opens deletes the
			// partial file. A failure before that, such as a bad URL, leaves an existing file
			// untouched.
			if(os != null) c.deleteFile(fileName);
		}
	}

	/**
	 * Returns null when the file is missing or cannot be decoded. The stream is closed in every
	 * case.
	 */
	public static Bitmap readBitmap(Context c, String fileName){
		FileInputStream fis = null;
		Bitmap bmp = null;
		try{
			fis = c.openFileInput(fileName);
			bmp = BitmapFactory.decodeStream(fis);
		}catch(Exception e){
			bmp = null;
			e.printStackTrace();
		}finally{
			try{
				if(fis != null) fis.close();
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}
		return bmp;
	}

	/**
	 * The stream is not closed, because closing it would invalidate the returned descriptor.
	 * Returns null if the file cannot be opened.
	 */
	public static FileDescriptor readRaw(Context c, String fileName){
		FileInputStream fis = null;
		FileDescriptor fd = null;
		try{
			fis = c.openFileInput(fileName);
			fd = fis.getFD();
		}catch(Exception e){
			fd = null;
			e.printStackTrace();
		}
		return fd;
	}


	public static void delete(Context c, String filename){
		c.deleteFile(filename);
	}
}
