/*
 * Runs as a started Android service that keeps the device location in PrefLibTV as latitude and
 * longitude strings. onCreate picks one source: the GPS provider if the device has it, else the
 * network provider, else a Google Play services client whose onConnected reads the fused last
 * location and starts fused updates. It also seeds storage from the first last-known fix among
 * enabled providers. Every path ends in updateLocation, and onDestroy unregisters the platform
 * listeners and disconnects the client.
 */
package com.galvevik.sdk.core.control;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.galvevik.sdk.core.model.PrefLibTV;
import com.galvevik.sdk.util.Utils;

import java.util.List;

public class ServiceLocationMpos extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {
    private static final String TAG = "MyServiceLocation";
    Location mLastKnownLocation;
    GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.LOGW(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, so tracking
        // resumes without the caller starting it again.
        return START_STICKY;
    }

    /**
     * Minimum time in milliseconds and minimum distance in meters between platform provider
     * updates.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10f;
    private LocationManager mLocationManager = null;
    FusedLocationProviderClient mFusedLocationProviderClient;
    String channelId;
    int defaultNotifyId = 111;
    String contentTile = "Getting your location";


    @Override
    public void onCreate() {
        Utils.LOGD(TAG, "onCreate: service");
        // Channel id and location manager are set up first, because the code below uses
        // mLocationManager directly.
        initNotificationChannelId();
        initializeLocationManager();
        try {
            // Slot 0 is always filled and slot 1 only when GPS is absent; onDestroy walks both
            // slots and skips nulls.
            mLocationListeners[0] = new LocationListener("gps");
            if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                Utils.LOGD(TAG, "onCreate: ---> GPS_PROVIDER");
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } else {
                mLocationListeners[1] = new LocationListener("network");
                if (mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                    Utils.LOGD(TAG, "onCreate: ---> NETWORK_PROVIDER");
                    mLocationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                            mLocationListeners[1]);
                } else {
                    Utils.LOGD(TAG, "onCreate: viva GoogleApiClient");
                    // Fallback when neither platform provider exists: connect runs asynchronously,
                    // and the request built next is what onConnected passes to
                    // requestLocationUpdates.
                    mGoogleApiClient = new GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this).build();

                    mGoogleApiClient.connect();
                    createLocationRequest();
                }
            }

            // Seeding from a cached fix fills storage before the first update arrives; a
            // SecurityException from registration above skips this step too, since the whole block
            // shares one catch.
            Location location = getLastLocation();
            if (null != location) {
                updateLocation(location);
            }
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore",
                    ex);
        }
    }

    private void initNotificationChannelId() {
        // The channel id is the package name prefixed with notify, so it differs per app.
        channelId = "notify" + getPackageName();
    }

    /**
     * On Android O and later a notification needs a registered channel, so the channel is created
     * before the builder uses its id.
     */
    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Mpos channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        return notificationBuilder.setOngoing(true)
                .setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    private Location getLastLocation() {
        Location result = null;
        try {
            // Without fine or coarse permission no lookup is tried and null is returned.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            List<String> providerList = mLocationManager.getProviders(true);
            // Providers are tried in the order getProviders returns them and the first non-null
            // fix is returned; if all are null the result stays null.
            for (int i = 0; i < providerList.size(); i++) {
                Location bestLocation = mLocationManager.getLastKnownLocation(providerList.get(i));
                if (null == bestLocation) {
                    result = bestLocation;
                } else {
                    return bestLocation;
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and null is returned.
            Utils.LOGE("Exception", "getLastLocation", ex);
        }
        return result;
    }

    private void initializeLocationManager() {
        // Created once from the application context and reused afterwards.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Null fixes are ignored; each coordinate is stored separately through Double.toString, so
     * readers get text such as 10.5 rather than a number.
     */
    private void updateLocation(Location currentLocation) {
        Utils.LOGW(TAG, "updateLocation: location=" + ((currentLocation == null) ? "null" : "not null"));
        if (currentLocation != null) {
            PrefLibTV.setLatitude(getApplicationContext(), Double.toString(currentLocation.getLatitude()));
            PrefLibTV.setLongtitude(getApplicationContext(), Double.toString(currentLocation.getLongitude()));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service runs only through start requests.
        return null;
    }

    LocationListener[] mLocationListeners = new LocationListener[2];

    /**
     * Platform listener that keeps a copy of the latest fix and forwards it to updateLocation; its
     * other callbacks are empty.
     */
    private class LocationListener implements android.location.LocationListener {
        Location mLastLocation;


        LocationListener(String provider) {
            // Starts as an empty fix tagged with the provider name; set() overwrites it with each
            // real fix.
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            mLastLocation.set(location);
            updateLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each registered platform listener is removed; a failure on one is logged and the loop
        // goes on to the next.
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                if (mLocationListeners[i] != null) {
                    try {
                        mLocationManager.removeUpdates(mLocationListeners[i]);
                    } catch (Exception ex) {
                        Utils.LOGW(TAG, "fail to remove location listners, ignore"
                                + ex.getMessage());
                    }
                }
            }
        }

        // Fused updates exist only once the client has connected; a client still connecting is
        // disconnected too, so it never reaches onConnected.
        if (mGoogleApiClient != null) {
            if (mFusedLocationProviderClient != null) {
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            }
            mGoogleApiClient.disconnect();
        }
    }

    protected void createLocationRequest() {
        // Fused updates target every 10000 ms, may arrive as often as every 1000 ms, and ask for
        // high accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Utils.LOGI(TAG, "onConnected: ");
        // Only fine location permission is checked, so with coarse permission alone neither the
        // last location nor updates are requested.
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        boolean isPermissionGranted = ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (isPermissionGranted) {
            try {
                // Reads the cached fused fix asynchronously; a successful task may still carry a
                // null location, which is skipped.
                mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
                    Utils.LOGD(TAG, "onComplete: success get location");
                    if (task.isSuccessful()) {
                        mLastKnownLocation = task.getResult();
                        if (mLastKnownLocation != null) {
                            updateLocation(mLastKnownLocation);
                        }
                    } else {
                        Utils.LOGI(TAG, "Current location is null. Using defaults.");
                        Utils.LOGI(TAG, "Exception: %s" + task.getException());
                    }
                });

                // Updates go to mLocationCallback on the looper of the thread running onConnected.
                mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                Utils.LOGD(TAG, "onConnected: end setup------");
            } catch (SecurityException e) {
                Utils.LOGI("Exception: %s", e.getMessage());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension and connection failure are only logged; no reconnect is attempted here.
        Utils.LOGD(TAG, "onConnectionSuspended: ---->" + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Utils.LOGD(TAG, "onConnectionFailed: ----->>" + connectionResult.getErrorMessage());
    }

    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // An empty batch is logged and otherwise ignored.
            List<Location> locationList = locationResult.getLocations();
            Utils.LOGD(TAG, "onLocationResult: --------" + locationList.size());
            if (locationList.size() > 0) {
                //The last location in the list is the newest
                Location location = locationList.get(locationList.size() - 1);
                Utils.LOGI(TAG, "Location: " + location.getLatitude() + " " + location.getLongitude());
                updateLocation(location);
            }
        }
    };

    @Override
    public void onLocationChanged(Location location) {
        // Fixes delivered through the Play services listener interface are stored the same way as
        // the others.
        updateLocation(location);
    }
}
