/*
 * Static helpers used across the app. It converts dates to and from text through shared formatters
 * and reads and writes files and bitmaps, including copying from a content URI and downscaling a
 * photo to a pixel budget. It also shows centred alert dialogs, fades views in and out while
 * switching their visibility when a fade ends, and writes JSON backups through StorageManager.
 * Smaller text helpers join lists, build slugs, compute MD5 hex and compare dates.
 */
package es.bralevan.controledificaciones;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import es.bralevan.controledificaciones.model.dao.obra;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Utils {
	/**
	 * These formatters are static and shared by every call. They use the device's default locale
	 * and time zone; only dfISOb has its zone set, and only while parsing.
	 */
	static final SimpleDateFormat dfSimple = new SimpleDateFormat("dd/MM/yyyy");
	static final SimpleDateFormat dfHuman = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	static final SimpleDateFormat dfOrderable = new SimpleDateFormat("yyyyMMdd HHmmss");
	static final SimpleDateFormat dfISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
	static final SimpleDateFormat dfISOb = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Tries the numeric-offset ISO form first and falls back to the literal 'Z' form read as UTC.
	 * Null input or text matching neither form returns null; only the second failure is logged.
	 */
	public static Date getDateFromISOString(String iso_date)
	{
		if(iso_date == null)
			return null;
		try
		{
			return dfISO.parse(iso_date);
		} catch (ParseException e1) {
			/* Posible formato con UTC */
			try {
				// The literal 'Z' in the pattern carries no offset, so without this zone the time
				// would be read in the device's zone. The setting stays on the shared formatter.
				dfISOb.setTimeZone(TimeZone.getTimeZone("UTC"));
				return dfISOb.parse(iso_date);
			} catch (ParseException e) {
				Log.e("Date Parse exception", "Error", e);
			}
			return null;
		}
	}
	public static String getDateTimeAsISOString(Date date)
	{
		return dfISO.format(date);
	}
	public static String getTimeAsString(Date date)
	{
		return dfOrderable.format(date);
	}
	public static String getDateTimeAsHumanString(Date date)
	{
		return dfHuman.format(date);
	}
	public static String getDateAsSimpleString(Date date)
	{
		return dfSimple.format(date);
	}
	
	public static Date dateOnlyFromSimpleString(String str) {
		try {
			return dfSimple.parse(str);
		} catch (ParseException e) {
			return null;
		}
	}
	
	public static Date dateFromHumanString(String human_date)
	{
		try {
			return dfHuman.parse(human_date);
		} catch (ParseException e) {
			return null;
		}
	}
	
	/**
	 * album becomes one subfolder of the base. mkdir creates only that last level and its result
	 * is ignored, so the File is returned even if it doesn't exist.
	 */
	public static File getAlbumDir(String album, boolean mkdirs) {
		File storageDir = App.getInstance().getApplicationContext()
				.getExternalFilesDir(null);
	    if(storageDir == null) {
	    	storageDir = App.getInstance().getApplicationContext().getFilesDir();
	    }
	    if(album != null)
	    	storageDir = new File(storageDir.getAbsolutePath()+"/"+album);
	    if(mkdirs && (storageDir.exists() == false))
	    	storageDir.mkdir();

	    return storageDir;	
	}
	
	/**
	 * Copies what uri holds into dst. A failed copy removes dst, tells the user and returns false.
	 */
	public static boolean copyToFile(Context ctx, Uri uri, File dst) {
		// FileNotFoundException from either open is an IOException, so a destination that can't be
		// created also ends in the catch. The loop copies 4096-byte chunks until read returns -1.
		try (InputStream in = ctx.getContentResolver().openInputStream(uri);
			 FileOutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			return true;
		} catch (IOException e) {
			dst.delete();
			showErrorPopup(ctx, "No se pudo copiar el documento");
			return false;
		}
	}

	/**
	 * The parent is created one level deep with mkdir. A missing file location is rethrown
	 * unchecked, while an IOException from close propagates. The result is compress's own success
	 * flag.
	 */
	public static boolean writeImageFile(Bitmap bmp, File imageFile,
			Bitmap.CompressFormat format, int quality)
			throws IOException {
		File dir = imageFile.getParentFile();
		if (dir.exists() == false)
			dir.mkdir();
		try {
			FileOutputStream fos = new FileOutputStream(imageFile);
			boolean ret = bmp.compress(format, quality, fos);
			fos.close();
			return ret;
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The arguments are height first, then width. A 400x200 bitmap resized to height 100 and width
	 * 200 gets scale 0.5 on both axes, and the matrix produces the new bitmap.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		if (bm == null)
			return null;
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	/**
	 * Works in two stages. First it reads only the bounds and decodes with an integer
	 * inSampleSize, then it resizes exactly to about MAX_PIXELS. For 4000x3000 and a 1,000,000
	 * budget: desiredHeight is sqrt(1e6/1.333) = 866 and scaleFactor is 3. The decoder rounds that
	 * to the power of two 2, giving 2000x1500, and the second stage brings it to 1154x866.
	 */
	public static Bitmap resizeImage(File fotoFile, long MAX_PIXELS) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fotoFile.getAbsolutePath(), options);
		Bitmap mBitmapScaled = null;

		if (options.outHeight * options.outWidth > MAX_PIXELS) {
			int desiredHeight;
			float aspectRatio = (float) options.outWidth
					/ (float) options.outHeight;

			// Height that keeps the aspect ratio within MAX_PIXELS
			desiredHeight = (int) Math.sqrt((double) MAX_PIXELS / aspectRatio);

			int scaleFactor = (int) ((float) options.outHeight / desiredHeight);
			// A factor of 0 or 1 would not shrink the image, so the file is decoded at full size.
			if (scaleFactor > 1) {
				options.inSampleSize = scaleFactor;
				options.inJustDecodeBounds = false;
				mBitmapScaled = BitmapFactory.decodeFile(
						fotoFile.getAbsolutePath(), options);
			} else {
				mBitmapScaled = BitmapFactory.decodeFile(fotoFile
						.getAbsolutePath());
			}
		} else
			mBitmapScaled = BitmapFactory.decodeFile(fotoFile.getAbsolutePath());

		/* Ahora escalamos */
		if (mBitmapScaled != null) {
			Log.d("CtlEdf",
					"Image size = " + mBitmapScaled.getWidth() + "x"
							+ mBitmapScaled.getHeight());

			// Subsampling only steps in integer factors, so the bitmap can still exceed the
			// budget. Here it is scaled to the exact height and width that keep the aspect ratio.
			if ((mBitmapScaled.getWidth() * mBitmapScaled.getHeight()) > MAX_PIXELS) {
				double aspectRatio = (float) mBitmapScaled.getWidth()
						/ (float) mBitmapScaled.getHeight();
				int newHeight = (int) Math.sqrt(MAX_PIXELS
						/ aspectRatio);
				int newWidth = (int) (aspectRatio * newHeight);
				Log.d("CtlEdf", "NEW Image size = " + newWidth + "x"
						+ newHeight);

				mBitmapScaled = Utils.getResizedBitmap(mBitmapScaled, newHeight,
						newWidth);
			}
		}
		return mBitmapScaled;
	}
	
	/**
	 * Comprar hands the context to App.goToShop and Cancelar just dismisses. builder.show()
	 * creates the dialog, and the message view only exists after that, so centring must follow it.
	 */
	public static void showFullVersionAlert(final Context ctxInside, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctxInside);

		builder.setTitle("Control de Edificaciones").setMessage(msg)
				.setPositiveButton("Comprar", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("CtlEdf", "Se quiere comprar la app");
						App.getInstance().goToShop(ctxInside);
					}
				}).setNegativeButton("Cancelar", null)
				.setInverseBackgroundForced(true);
		AlertDialog ad = builder.show();
		TextView tv = ad.findViewById(android.R.id.message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		ad.show();
	}
	
	public static void showErrorPopup(Context ctxInside, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctxInside);

		builder.setTitle("Control de Edificaciones").setMessage(msg)
				.setPositiveButton("Aceptar", null);
		AlertDialog ad = builder.show();
		TextView tv = ad.findViewById(android.R.id.message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		ad.show();
	}
	
	/**
	 * Alphas of 0.5 or more fade in and lower ones fade out. An INVISIBLE view starts at alpha 0
	 * so it appears from transparent. A fade-out runs only on a VISIBLE view and ends INVISIBLE. A
	 * GONE view with a high alpha has its alpha animated but stays GONE.
	 */
	public static void animateAlpha(final View view, float finalAlpha) {
		if(finalAlpha >= 0.5f) {
			if(view.getVisibility() == View.INVISIBLE) {
				view.setAlpha(0.0f);
				view.setVisibility(View.VISIBLE);
				ViewPropertyAnimator anim = view.animate();
                anim.alpha(finalAlpha);
                anim.setDuration(300);
                // This clears any hide listener a fade-out left on the view's animator, so the new
                // fade isn't followed by a hide.
                anim.setListener(null);
			}
			else {
				ViewPropertyAnimator anim = view.animate();
                // Cleared before alpha(), which cancels a running fade-out and so would run its
                // hide listener.
                anim.setListener(null);
                anim.alpha(finalAlpha);
                anim.setDuration(300);
			}
		}
		else {
			if(view.getVisibility() == View.VISIBLE)
			{
				ViewPropertyAnimator anim = view.animate();
	             anim.alpha(finalAlpha);
	             anim.setDuration(300);
	             anim.setListener(new Animator.AnimatorListener() {
	            	 // init() gives the anonymous listener the view it must hide, and returns the
	            	 // listener so it can be passed inline.
	            	 View the_view;
	            	 public Animator.AnimatorListener init(View the_view) {
	            		 this.the_view = the_view;
	            		 return this;
	            	 }
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						// Animator calls onAnimationEnd after a cancel too, so a fade-out cut
						// short still hides the view unless its listener was cleared first.
						the_view.setVisibility(View.INVISIBLE);
						
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationStart(Animator arg0) {
						
					} 
	             }.init(view));
			}
		}
	}
	
	/**
	 * Works like animateAlpha, but a view hidden as GONE can also fade back in, and a finished
	 * fade-out leaves the view GONE instead of INVISIBLE.
	 */
	public static void animateAlphaToGone(final View view, float finalAlpha) {
		if(finalAlpha >= 0.5f) {
			// A view that is still VISIBLE (maybe fading out to GONE) is re-animated toward
			// finalAlpha by animateAlpha.
			if((view.getVisibility() == View.INVISIBLE) ||
					(view.getVisibility() == View.GONE))	{
				view.setAlpha(0.0f);
				view.setVisibility(View.VISIBLE);
				ViewPropertyAnimator anim = view.animate();
                anim.alpha(finalAlpha);
                anim.setDuration(300);
                anim.setListener(null);
			}
			else
				animateAlpha(view, finalAlpha);
		}
		else {
			if(view.getVisibility() == View.VISIBLE)
			{
				ViewPropertyAnimator anim = view.animate();
	             anim.alpha(finalAlpha);
	             anim.setDuration(300);
	             anim.setListener(new Animator.AnimatorListener() {
	            	 View the_view;
	            	 public Animator.AnimatorListener init(View the_view) {
	            		 this.the_view = the_view;
	            		 return this;
	            	 }
					@Override
					public void onAnimationCancel(Animator arg0) {
						
					}
					@Override
					public void onAnimationEnd(Animator arg0) {
						the_view.setVisibility(View.GONE);
						
					}
					@Override
					public void onAnimationRepeat(Animator arg0) {
						
					}
					@Override
					public void onAnimationStart(Animator arg0) {
						
					} 
	             }.init(view));
			}
		}
	}
	
	/**
	 * Writes the work's JSON to bkps/<nombre>.bkp2 under the base, overwriting any earlier backup
	 * with the same name. The absolute path goes through the null-prefix overload, so it is used
	 * as is. It returns that path, or null if the file couldn't be opened or written.
	 */
	public static String createBackupObra(obra modelo) {
		StorageManager sm = StorageManager.getManager();
		File fDir = sm.createDirectoryIfNotExists("bkps", true);
		File fout = new File(fDir, modelo.nombre+".bkp2");
		JSONObject json = modelo.getJSONObject();
		String outFile = fout.getAbsolutePath();
		FileOutputStream fos = sm.openFileForWritting(outFile);
		
		if(fos != null) {
			try {
				fos.write(json.toString().getBytes());
			} catch (IOException e) {
				Log.d("CtlEdf", "IO error" +e);
				return null;
			}
			finally {
				try {
					fos.close();
				}
				catch(Exception e) {
					
				}
			}
		}
		// Null when the file couldn't be opened or written.
		return fos != null ? fout.getAbsolutePath() : null;
	}
	
	/**
	 * Each call overwrites the single file dbbkps/database.dbbkp with the whole database as JSON.
	 */
	public static String createDatabaseBackup() {
		StorageManager sm = StorageManager.getManager();
		String json = App.getInstance().getDatabaseAsJson();
		File fDir = sm.createDirectoryIfNotExists("dbbkps", true);
		File fout = new File(fDir, "database.dbbkp");
		String outFile = fout.getAbsolutePath();
		FileOutputStream fos = sm.openFileForWritting(outFile);
		
		if(fos != null) {
			try {
				fos.write(json.getBytes());
			} catch (IOException e) {
				Log.d("CtlEdf", "IO error" +e);
				// Null for a failed write, as for a stream that couldn't be opened.
				return null;
			}
			finally {
				try {
					fos.close();
				}
				catch(Exception e) {
					
				}
			}
		}
		return fos != null ? fout.getAbsolutePath() : null;
	}
	
	/**
	 * Glue is added only once the builder holds text, so an empty first item drops a separator:
	 * "," with ["", "b"] gives "b". Items are appended as strings, so a null item appears as
	 * "null".
	 */
	public static String join(String glue, List<Object> objects) {
		StringBuilder sb = new StringBuilder();
		for(Object item : objects) {
			if(sb.length() > 0) sb.append(glue);
			sb.append(item);
		}
		return sb.toString();
	}
	
	/**
	 * WHITESPACE turns each whitespace character into "-" and NONLATIN then strips everything but
	 * word characters and hyphens. "Casa Norte 2" becomes "casa-norte-2", and two spaces in a row
	 * become "--".
	 */
	private static final Pattern NONLATIN = Pattern.compile("[^\\w-]");
	private static final Pattern WHITESPACE = Pattern.compile("[\\s]");
	public static String toSlug(String input) {
	  String nowhitespace = WHITESPACE.matcher(input).replaceAll("-");
	  String normalized = Normalizer.normalize(nowhitespace, Normalizer.Form.NFD);
	  String slug = NONLATIN.matcher(normalized).replaceAll("");
	  return slug.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Times are compared at whole-second precision, so 1500 ms and 1999 ms compare equal. Integer
	 * division truncates toward zero, so -500 ms and 500 ms also compare equal.
	 */
	public static int compareTruncatedDates(Date a, Date b) {
		long sA = a.getTime()/1000;
		long sB = b.getTime()/1000;
		if(sA < sB) return -1;
		else if(sA > sB) return 1;
		return 0;
	}
	/**
	 * An MD5 digest is 16 bytes, so the loop formats one block of 32 lowercase hex digits. Masking
	 * with 0xff turns each signed byte into 0..255 for %02x. If MD5 is unavailable the result is
	 * "ERROR".
	 */
	public static String md5(String input) {
		String result = input;
		MessageDigest digest = null;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(input.getBytes());
			byte[] mdbytes = digest.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mdbytes.length; i+=16) {
				sb.append(String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
						mdbytes[i+0] & 0xff,
						mdbytes[i+1] & 0xff,
						mdbytes[i+2] & 0xff,
						mdbytes[i+3] & 0xff,
						mdbytes[i+4] & 0xff,
						mdbytes[i+5] & 0xff,
						mdbytes[i+6] & 0xff,
						mdbytes[i+7] & 0xff,
						mdbytes[i+8] & 0xff,
						mdbytes[i+9] & 0xff,
						mdbytes[i+10] & 0xff,
						mdbytes[i+11] & 0xff,
						mdbytes[i+12] & 0xff,
						mdbytes[i+13] & 0xff,
						mdbytes[i+14] & 0xff,
						mdbytes[i+15] & 0xff
						));
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			result = "ERROR";
		}
		return result;
	}

}
