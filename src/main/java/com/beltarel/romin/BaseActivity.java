/*
 * Gives every screen that extends it one way to get the device position. On first creation it asks
 * for fine and coarse location and shows the tutorial; on later calls it reads a fix only when
 * fine location is granted. The permission answer comes back through onRequestPermissionsResult,
 * which either reads a fix or shows a dialog that can ask again. A fix comes from the last known
 * GPS or network position, or from one fresh update, and is stored in the two coordinate fields
 * before the subclass's saveLocation hook runs.
 */
package com.beltarel.romin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.beltarel.romin.dialog.LocationPermissionAlertDialog;

/**
 * Location handling shared by the screens: asks for the permission, takes a fix into
 * currentLatitude / currentLongitude and hands it to saveLocation().
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Marks this class's permission requests, so onRequestPermissionsResult ignores results that
     * belong to other requests.
     */
    private static final int REQUEST_LOCATION = 101;
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * These stay 0 until a fix arrives.
     */
    protected double currentLatitude, currentLongitude;

    public abstract void showTutorialScreen();

    public abstract void showLocationTurnonAlertMessage();

    public abstract void saveLocation();

    /**
     * isFirst (the activity's onCreate, before its fields are set up) asks for the permission if
     * missing and shows the tutorial; otherwise (each resume) a fix is taken when allowed, so a
     * refusal is not asked again on every resume.
     */
    public void getPermissions(boolean isFirst) {
        // Only fine location is checked, although both permissions are requested.
        boolean granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (isFirst) {
            if (!granted) {
                ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
            }
            // Runs without waiting for the permission answer, which arrives later through
            // onRequestPermissionsResult.
            showTutorialScreen();
        } else if (granted) {
            getLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) {
            return;
        }
        // An empty result array means the request was interrupted, and it is treated as a refusal.
        // Only the first entry, fine location, is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLocation();
        } else {
            LocationPermissionAlertDialog dialog = new LocationPermissionAlertDialog(this);
            dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Asking again brings the new answer back into this same method.
                    ActivityCompat.requestPermissions(BaseActivity.this, LOCATION_PERMISSIONS, REQUEST_LOCATION);
                }
            });
            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * The permission lint is silenced because both callers reach this method only after fine
     * location was granted.
     */
    @SuppressLint("MissingPermission")
    private void getLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With both GPS and network off no fix is possible, so the subclass is asked to prompt the
        // user instead.
        if (!gps && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showLocationTurnonAlertMessage();
            return;
        }
        // The last GPS fix is preferred; the network fix is used only when there is no GPS one.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            setLocation(location);
            return;
        }
        // With no stored fix, one fresh update is asked from GPS when it is on, otherwise from the
        // network. The null looper delivers the callback on the calling thread. Only
        // onLocationChanged acts; the other callbacks are empty.
        locationManager.requestSingleUpdate(gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, null);
    }

    /**
     * Both coordinates are set before saveLocation, so the subclass reads the new pair.
     */
    private void setLocation(Location location) {
        currentLatitude = location.getLatitude();
        currentLongitude = location.getLongitude();
        saveLocation();
    }
}
