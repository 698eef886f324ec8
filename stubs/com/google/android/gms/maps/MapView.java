// Stand-in for com.google.android.gms.maps.MapView of the Google Maps SDK.
// Not the real library: a plain view with a light solid background that draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A view that holds one {@link GoogleMap}. */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFECEAE4);
    }

    /**
     * Hands the map to the callback later on the main thread. It is posted to the main
     * looper (not View.post) so it also arrives when the view is never attached to a window.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        // Needs no forwarded lifecycle calls, unlike the SDK's MapView.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
