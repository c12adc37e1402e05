package com.cymelin.misc;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import es.bralevan.controledificaciones.Utils;

import java.io.File;
import java.io.IOException;

public class PhotoManager {
	
	/**
	 * Writes a bitmap to a file. If only encoded bytes were given, it decodes them first.
	 */
	public static class ImageWriter implements Runnable {
			
		private byte[] 			mImageBytes = null;
		private Bitmap 			mBmp = null;
		private RunnableWithParameters mCallback = null;
		private View			mCallbackView;

		private int mQuality;
		private CompressFormat mFormat;
		private File mFile;
		private boolean mbDaniosT;

		public ImageWriter(File file, CompressFormat format, int quality){
			mQuality = quality;
			mFormat = format;
			mFile = file;
		}

		public ImageWriter setImage(byte[] bytes){
			mImageBytes = bytes;
			return this;
		}

		public ImageWriter setBitmap(Bitmap bitmap){
			mBmp = bitmap;
			return this;
		}

		public ImageWriter setPostCallback(RunnableWithParameters callback, View callbackView){
			mCallback = callback;
			mCallbackView = callbackView;
			return this;
		}

		public void run(){
			// A bitmap set through setBitmap takes precedence over the bytes.
			if (mBmp == null && mImageBytes != null)
				mBmp = BitmapFactory.decodeByteArray(mImageBytes, 0, mImageBytes.length);
				
			boolean ok;
			try {
				ok = Utils.writeImageFile(mBmp, mFile, mFormat, mQuality);
			} catch (IOException | RuntimeException e) {
				Log.d("CtlEdf", "Error salvando imagen " + mFile.getAbsolutePath(), e);
				ok = false;
			}
				
			// The callback receives "ok" and "fullpath"; a failed write (also one that
			// cannot open the file) posts it with "ok" false.
			if (mCallback != null) {
				mCallback.put("ok",ok);
				mCallback.put("fullpath", mFile.toString());
				// callbackView must be non-null whenever a callback is set. The callback runs
				// on that view's thread.
				mCallbackView.post(mCallback);
			}
		}
	}

	private static ImageWriter prepareSavePhoto(String outputFile, CompressFormat format, int quality, View callbackView, RunnableWithParameters runnable){

		File fileFullImagePath = new File(outputFile);

		return new ImageWriter(fileFullImagePath, format, quality)
			.setPostCallback(runnable, callbackView);
	}

	/**
	 * Always returns true. The real write result reaches the caller only through the callback's
	 * "ok" entry.
	 */
	private static boolean runWrite(ImageWriter writer, boolean async){
		// Each asynchronous call starts its own thread, so concurrent writes have no ordering.
		if (async)
			(new Thread(writer)).start();
		else
			writer.run();

		return true;
	}

	/**
	 * Salva una imagen en un archivo.
	 *
	 * @param data
	 * 		byte[] con la imagen codificada, decodificable por BitmapFactory
	 * @param outputFile
	 * 		ruta al archivo de salida
	 * @param format	
	 * 		debe ser un miembro de CompressFormat
	 * @param quality 
	 * 		calidad usada por CompressFormat
	 * @param async
	 * 		true si la ejecución es async.
	 * @param callbackView
	 * 		vista en cuyo hilo se publica el callback
	 * @param runnable
	 * 		Callback que será llamado luego de finalizar el proceso.
	 */
	public static boolean SavePhoto(byte[] data, String outputFile, CompressFormat format, int quality, boolean async, View callbackView, RunnableWithParameters runnable){		
		ImageWriter writer = prepareSavePhoto(outputFile, format, quality, callbackView, runnable);
		writer.setImage(data);

		return runWrite(writer, async);
	}

	public static boolean SavePhoto(Bitmap data, String outputFile, CompressFormat format, int quality, boolean async, View callbackView, RunnableWithParameters runnable){		
		ImageWriter writer = prepareSavePhoto(outputFile, format, quality, callbackView, runnable);
		writer.setBitmap(data);

		return runWrite(writer, async);
	}

}
