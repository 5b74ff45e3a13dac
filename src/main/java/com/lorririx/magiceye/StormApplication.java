/*
 * Publishes the application instance and the screen size once, at startup, and sets up the image
 * loader before any screen runs. It creates a location listener that is not started. While callers
 * keep it started, each network fix is geocoded on a pool thread, and the first address line is
 * stored in mLocation.
 */
package com.lorririx.magiceye;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.lorririx.log.Log;
import com.lorririx.utils.ThreadPoolManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * The application: a reachable instance for the code that has no Context at hand, the
 * screen size that the screens lay themselves out by, and the phone's location (mLocation,
 * kept up to date by mLocationClient while it is started), which is given to a camera when it
 * is bound.
 */
public class StormApplication extends Application {

    private static final String TAG = StormApplication.class.getSimpleName();

    /**
     * Set in onCreate, which runs before any activity. getInstance() returns null before then.
     */
    private static StormApplication sInstance;

    /**
     * Read once in onCreate, in pixels, for the orientation the app started in.
     */
    public int mScreenWidth;
    public int mScreenHeight;
    /** The address of the phone's last known location, or null. */
    public String mLocation;
    /**
     * Created in onCreate but never started here. Callers must pair start() and stop().
     */
    public LocationClient mLocationClient;

    public static StormApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mLocationClient = new LocationClient();
        // The splash and the menu show network images before any screen sets the loader up.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Follows the network location while started and writes its address into mLocation.
     */
    public class LocationClient implements LocationListener {

        public void start() {
            try {
                // Asks for an update at most every 60 s (60 * 1000 ms) with no minimum distance.
                // Delivery goes to the main looper, so start() also works from a thread without a
                // looper.
                getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        60 * 1000, 0, this, Looper.getMainLooper());
            } catch (RuntimeException e) {
                // no permission or no network provider: mLocation stays as it is
                Log.i(TAG, "location start", e);
            }
        }

        public void stop() {
            // Stops delivery. mLocation keeps its last address.
            getLocationManager().removeUpdates(this);
        }

        @Override
        public void onLocationChanged(final Location location) {
            // Geocoding may go to the network, so it runs off the main thread.
            ThreadPoolManager.getExecutor("location").execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Asks for at most one address, and only its first line is kept.
                        List<Address> addresses = new Geocoder(StormApplication.this)
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            // A failed or empty lookup leaves the previous address in place.
                            mLocation = addresses.get(0).getAddressLine(0);
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "geocode", e);
                    }
                }
            });
        }

        private LocationManager getLocationManager() {
            return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
