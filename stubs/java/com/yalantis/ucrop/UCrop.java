// Stand-in for uCrop (com.yalantis.ucrop.UCrop), which is not served. There is no crop screen: start
// crops at once, centred to the aspect ratio and scaled down to the maximum size, writes the JPEG
// to the destination file Uri and hands the fragment the result uCrop's activity would return
// (REQUEST_CROP, RESULT_OK and the output Uri), on the main looper.
package com.yalantis.ucrop;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

    final Uri source;
    final Uri destination;
    float aspectX, aspectY;
    int maxWidth, maxHeight;

    UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    public void start(Context context, final Fragment fragment) {
        final Intent data = new Intent();
        int resultCode = Activity.RESULT_OK;
        try {
            crop();
            data.putExtra(EXTRA_OUTPUT_URI, destination);
        } catch (IOException e) {
            data.putExtra(EXTRA_ERROR, e);
            resultCode = RESULT_ERROR;
        }
        final int code = resultCode;
        new Handler(Looper.getMainLooper()).post(() -> fragment.onActivityResult(REQUEST_CROP, code, data));
    }

    public static Uri getOutput(Intent intent) {
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    void crop() throws IOException {
        Bitmap image = BitmapFactory.decodeFile(source.getPath());
        if (image == null)
            throw new IOException("Cannot decode " + source);
        int w = image.getWidth(), h = image.getHeight();
        int cropW = w, cropH = h;
        if (w * aspectY > h * aspectX)
            cropW = Math.round(h * aspectX / aspectY);
        else
            cropH = Math.round(w * aspectY / aspectX);
        float scale = Math.min(1f, Math.min((float) maxWidth / cropW, (float) maxHeight / cropH));
        Bitmap cropped = Bitmap.createScaledBitmap(Bitmap.createBitmap(image, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH),
                Math.round(cropW * scale), Math.round(cropH * scale), true);
        try (FileOutputStream out = new FileOutputStream(destination.getPath())) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
