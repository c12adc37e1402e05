/*
 * Full-screen camera screen that saves one photo to the path passed in the launching intent's
 * "outputfile" extra and then closes. A tap on the centre of the preview plays a shutter click and
 * asks the preview surface to take a picture with mPictureCallback. The callback hands the bytes
 * to PhotoManager, which writes them on a new thread and posts a runnable back through the same
 * preview view. That runnable sets the result and finishes the activity.
 */
package com.cymelin.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cymelin.misc.PhotoManager;
import com.cymelin.misc.RunnableWithParameters;
import com.cymelin.widgets.PreviewSurface;

import es.bralevan.controledificaciones.R;

public class TakePhoto extends Activity implements View.OnTouchListener{
	
	private PreviewSurface mSurfaceFrame;
	private boolean mPreviewRunning = false;
	/**
	 * Destination path, read once in onCreate; the launching intent must supply it under
	 * "outputfile".
	 */
	private String mOutputFile;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("CtlEdf", "TakePhoto.onCreate");

        Bundle ex = getIntent().getExtras();
        mOutputFile = ex.getString("outputfile");
        
        // Prepare activity
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // requestWindowFeature has to run before setContentView, which comes after it here, or the
        // platform rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
        setContentView(R.layout.camera);
	    mSurfaceFrame = findViewById(R.id.previewFrame);
	    mSurfaceFrame.setOnTouchListener(this);

	    Toast.makeText(TakePhoto.this, R.string.foto_help, Toast.LENGTH_SHORT).show();

	    // Moves the control bar to the top of its parent's drawing order so the preview does not
	    // cover it.
	    View bar = findViewById(R.id.camera_gui_bar);
	    bar.bringToFront();
    }

	private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback(){

		@Override
		public void onPictureTaken(byte[] imageBytes, Camera arg1) {
			
			// With null bytes nothing is saved, and the activity neither sets a result nor
			// finishes, so the user stays on the camera screen.
			if (imageBytes != null) {
				// The write runs on its own thread at JPEG quality 85. The toast, the result and the
				// finish are posted back through mSurfaceFrame once the write is over.
				PhotoManager.SavePhoto(imageBytes, mOutputFile, Bitmap.CompressFormat.JPEG, 85, true, mSurfaceFrame, new RunnableWithParameters(){
					@Override
		            public void run() {
						// PhotoManager's writer always puts "ok" as a Boolean before posting, so
						// this unboxing finds the key on that path.
						boolean ok = (Boolean)mParams.get("ok");
		  				String fullpath = (String)mParams.get("fullpath");
		  				if (ok)
		  					Toast.makeText(TakePhoto.this, R.string.foto, Toast.LENGTH_SHORT).show();
						// RESULT_OK only for a photo that is written.
						Intent returnIntent = new Intent();
						setResult(ok ? RESULT_OK : RESULT_CANCELED, returnIntent);
						finish();
		            }
				});	
			}
		}
		
	};	
	
   	public void playSound(){

   		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, a maximum of 15 gives (int)(15 * 0.85) = 12; the previous level stays in
        // currentVolume and is restored when the click ends.
        final int idealVolume =  (int) (maxVolume * 0.85);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, idealVolume, 0);

        MediaPlayer mp = MediaPlayer.create(this, R.raw.camera_click);

        mp.setOnCompletionListener (new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("CtlEdf", "playSond OnComplete");

                // Frees the player made for this one click, since each accepted tap creates a new
                // one.
                mp.release();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
        });

        mp.start();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		float width = v.getWidth();
		float height = v.getHeight();

		// Only a press inside the central half of the view fires, not a move or a release; for an
		// 800x600 view that means 200 < x < 600 and 150 < y < 450, with the bounds excluded.
		if (event.getAction() == MotionEvent.ACTION_DOWN &&
			event.getX() > width /4 && event.getX() < width * .75 &&
			event.getY() > height /4 && event.getY() < height * .75 )
			{					
				playSound();
				
				Log.d("CtlEdf", "Tomando foto...");
				mSurfaceFrame.takePhoto(mPictureCallback);
				Log.d("CtlEdf", "foto tomada");
				
				// Consumes the touch; touches outside the centre return false and are left to
				// other handlers.
				return true;		
					
			}			
		return false;
	}		
}
