/*
 * Checks two parts of EMGeneralInfo under Robolectric. The first is how _FindIMEI depends on the
 * phone-state permission and keeps the first value it reads. The second is how route lookups post
 * two points to the local web server and turn its reply into a list of route maps, both
 * synchronously and through a delegate.
 */
package au.lorronia;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import au.lorronia.stub.WebServiceStub;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static au.lorronia.EMNetJsonRequestTest.Await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EMGeneralInfoTest {

    @Test
    public void imeiNeedsThePermissionThenComesFromTheDeviceAndIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setImei("490154203237518");
        // Before READ_PHONE_STATE is granted, the test expects null even though the shadow
        // telephony manager already holds a value.
        assertNull(EMGeneralInfo._FindIMEI(app));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("490154203237518", EMGeneralInfo._FindIMEI(app));
        // Once read, the value is stored under "__IMEI_LABEL" in the default shared preferences.
        assertEquals("490154203237518", PreferenceManager.getDefaultSharedPreferences(app).getString("__IMEI_LABEL", null));

        // Changing the device value afterwards leaves the answer as it was, so later calls return
        // the stored value instead of asking the device again.
        shadowOf(telephony).setImei("000000000000000");
        assertEquals("490154203237518", EMGeneralInfo._FindIMEI(app));
    }

    @Test
    public void routesForTwoPointsComeFromTheServerAndAnObjectReplyGivesNull() throws Exception {
        WebServiceStub server = new WebServiceStub();
        try {
            String url = server._Url("/routes");
            List<HashMap<String, Object>> routes = EMGeneralInfo._FindRoutesSync(url, new LatLng(1, 2), new LatLng(3, 4), null);
            assertEquals(1, routes.size());
            // Coordinates come back as lists of text such as "1.0", because numbers in the reply
            // are parsed into strings.
            assertEquals(Arrays.asList("1.0", "2.0"), routes.get(0).get("origen"));
            assertEquals(Arrays.asList("3.0", "4.0"), routes.get(0).get("destino"));
            // "distancia" is the stub's great-circle distance in metres from (1, 2) to (3, 4),
            // about 314.5 km. It arrives as a string, which is why it is parsed here and compared
            // within 0.5 km.
            assertEquals(314.5, Double.parseDouble((String) routes.get(0).get("distancia")) / 1000, 0.5);

            List<Object[]> calls = new ArrayList<>();
            EMGeneralInfo._FindRoutes(url, new LatLng(1, 2), new LatLng(3, 4), null,
                    (source, response, error) -> calls.add(new Object[]{source, response, error}));
            // Index 1 of the recorded call is the response, and it must equal the synchronous
            // result.
            assertEquals(routes, Await(calls)[1]);

            // /echo answers a JSON object rather than an array, and the test expects null for
            // that.
            assertNull(EMGeneralInfo._FindRoutesSync(server._Url("/echo"), new LatLng(1, 2), new LatLng(3, 4), null));
        } finally {
            server._Stop();
        }
    }
}
