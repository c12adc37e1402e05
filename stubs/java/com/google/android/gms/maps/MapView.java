// Stand-in for Google Maps (play-services-maps) MapView. Without Google Play services the real view
// shows nothing, so this one is a plain view of its GoogleMap: the visible area with its markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    final GoogleMap map = new GoogleMap(this);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(Color.RED);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    // The stand-in holds no tiles, renderer or saved camera, so these lifecycle calls have nothing
    // to do, except onDestroy, which stops the location updates of the my-location layer.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /** Draws the area of the last camera update, north up, with each marker as a dot and its title. */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8E4D8);
        LatLngBounds b = map.visible;
        if (b == null)
            return;
        float r = 6 * getResources().getDisplayMetrics().density;
        for (Marker m : map.markers) {
            float x = (float) ((m.getPosition().longitude - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude) * getWidth());
            float y = (float) ((b.northeast.latitude - m.getPosition().latitude) / (b.northeast.latitude - b.southwest.latitude) * getHeight());
            canvas.drawCircle(x, y, r, paint);
            if (m.getTitle() != null)
                canvas.drawText(m.getTitle(), x + 2 * r, y + r, paint);
        }
    }
}
