package io.flutter.plugins.baidu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;

import java.util.List;

/**
 * The phone's sensors the cloud phone opens (state 1) or closes (state 0), other than the camera
 * and microphone requests the player handles itself. 201 is location: while open, each fix is sent
 * to the cloud phone through the player's DeviceControl (as sendLocation sends it) and kept as
 * pre_location ("longitude,latitude") for the next connection; closing stops the updates. Closing
 * 211 (microphone) or 212 (camera) needs nothing here; any other sensor is only logged.
 */
public class HardwareManager {
    private static final String TAG = "HardwareManager";
    private static final int SENSOR_LOCATION = 201;

    private final GgyCloudPhoneActivity mActivity;
    private final LocationManager mLocationManager;
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendLocation(location);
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
    };

    public HardwareManager(GgyCloudPhoneActivity activity) {
        mActivity = activity;
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerHardwareState(int sensorId, int state) {
        Log.e(TAG, "registerHardwareState " + sensorId + ";" + state);
        if (sensorId == SENSOR_LOCATION) {
            if (state == 1) {
                PermissionUtils.permission(PermissionConstants.getPermissions(PermissionConstants.LOCATION))
                        .callback(new PermissionUtils.FullCallback() {
                            @Override
                            public void onGranted(List<String> permissionsGranted) {
                                startLocation();
                            }

                            @Override
                            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                                Log.e(TAG, "location permission denied");
                            }
                        })
                        .request();
            } else {
                mLocationManager.removeUpdates(mLocationListener);
            }
        } else if (sensorId != 211 && sensorId != 212) {
            Log.e(TAG, "unsupported sensor " + sensorId + " state " + state);
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocation() {
        if (!PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.isProviderEnabled(provider)) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null) {
                    sendLocation(last);
                }
                mLocationManager.requestLocationUpdates(provider, 1000L, 0f, mLocationListener);
            }
        }
    }

    private void sendLocation(Location location) {
        float longitude = (float) location.getLongitude();
        float latitude = (float) location.getLatitude();
        SPUtils.getInstance().put("pre_location", longitude + "," + latitude);
        if (mActivity.mDeviceControl != null) {
            mActivity.mDeviceControl.sendSensorInputData(201, 201, longitude, latitude, 0, 0, 0, 0, 0, 0);
        }
    }
}
