/*
 * Provides a device identifier cached in a static field and in the default SharedPreferences, and
 * sends route requests between two coordinates. _FindIMEI checks memory, then the stored
 * preferences, then a debug string resource, and only then the TelephonyManager, which needs
 * READ_PHONE_STATE; a value found there is saved for later calls. _FindRoutes and _FindRoutesSync
 * build the same parameter map and EMNetJsonRequest subclass, differing only in running through
 * AsyncTask execute or on the calling thread.
 */
package au.lorronia;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import au.debug.EMDebug;

import com.elevenminds.android_utilities.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;

/**
 * Maneja los mecanismos para conseguir directamete informacion que no necesita
 * de parametros o bases de datos...
 */
public class EMGeneralInfo {

    /**
     * Process-wide cache; once it is set, _FindIMEI returns it without checking the permission
     * again.
     */
    private static String __IMEI;
    private static final String __IMEI_LABEL = "__IMEI_LABEL";

	public static String _FindIMEI(Context activityContext) {

        if (__IMEI != null) {

            return __IMEI;
        } else {

            // try locally
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
            __IMEI = prefs.getString(__IMEI_LABEL, null);

            if (__IMEI != null) {

                return __IMEI;
            } else {

                // get it from the resources as a debug feature
                String debugImei = activityContext.getResources().getString(R.string.em_imei_debug);
                // A non-empty debug resource takes precedence over the device value and is not
                // written to preferences.
                if (debugImei.length() > 0) {

                    EMDebug._E(EMGeneralInfo.class.getName(), "Using debug IMEI:" + debugImei);
                    __IMEI = debugImei;
                    return __IMEI;
                }
            }
        }

        // Reached only when memory, preferences and the debug resource gave nothing, so __IMEI is
        // null here, and without the permission that null is returned.
        if (ActivityCompat.checkSelfPermission(activityContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityContext);
            TelephonyManager mngr = (TelephonyManager) activityContext.getSystemService(Context.TELEPHONY_SERVICE);

            if (mngr == null) {

                EMDebug._A(EMGeneralInfo.class.getName(), "No TelephonyManager found");
                return null;
            }

            // From Android O onward, the manager offers getImei, with getMeid as the fallback when
            // it returns null; older versions use getDeviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // get the value from the manager if not saved
                __IMEI = mngr.getImei();

                if (__IMEI == null) {
                    __IMEI = mngr.getMeid();
                }
            } else {

                __IMEI = mngr.getDeviceId();
            }

            if (__IMEI != null) {

                prefs.edit().putString(__IMEI_LABEL, __IMEI).apply();
            }
        } else {

            EMDebug._E(EMGeneralInfo.class.getName(), "Permission denied for deviceID");
        }

        return __IMEI;
    }

    public static void _FindRoutes(String url, LatLng origen, LatLng destino, HashMap<String,Object> params, EMDataRequest.EMIRequestResultHandler listener) {

        HashMap<String,Object> prms = new HashMap<>();
        if (params != null && params.size() > 0) prms.putAll(params);

        // Each point is sent as a two-element [latitude, longitude] array and overwrites any
        // caller parameter with the same key.
        prms.put("origen", new double[]{origen.latitude, origen.longitude});
        prms.put("destino", new double[]{destino.latitude, destino.longitude});

        EMNetJsonRequest<List<HashMap<String, Object>>, Object> request;
        request = new EMNetJsonRequest<List<HashMap<String, Object>>, Object>(url, prms, null, true, listener) {
            @Override
            protected List<HashMap<String, Object>> ExtraBackgroundProcess(Object response, Object sender, boolean reset) {

                List<HashMap<String,Object>> list = null;

                if (response != null && response instanceof List<?>) {

                    list = (List<HashMap<String,Object>>)response;
                }

                if (response != null && response instanceof HashMap<?,?>) {

                    EMDebug._A(getClass().getName(), "Server error:" + response);
                }

                return list;
            }
        };

        request.execute();
    }

    public static List<HashMap<String,Object>> _FindRoutesSync(String url, LatLng origen, LatLng destino, HashMap<String,Object> params) {

        HashMap<String,Object> prms = new HashMap<>();
        if (params != null && params.size() > 0) prms.putAll(params);

        prms.put("origen", new double[]{origen.latitude, origen.longitude});
        prms.put("destino", new double[]{destino.latitude, destino.longitude});

        EMNetJsonRequest<List<HashMap<String, Object>>, Object> request;
        request = new EMNetJsonRequest<List<HashMap<String, Object>>, Object>(url, prms, null, true, null) {
            @Override
            protected List<HashMap<String, Object>> ExtraBackgroundProcess(Object response, Object sender, boolean reset) {

                List<HashMap<String,Object>> list = null;

                if (response != null && response instanceof List<?>) {

                    list = (List<HashMap<String,Object>>)response;
                }

                if (response != null && response instanceof HashMap<?,?>) {

                    EMDebug._A(getClass().getName(), "Server error:" + response);
                }

                return list;
            }
        };

        // _GetData runs the request on the calling thread and blocks until parsing ends; Android
        // forbids network access on the main thread.
        return request._GetData();
    }
}
