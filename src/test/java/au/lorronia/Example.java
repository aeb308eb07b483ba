/*
 * Runs each part of the library once against a local WebServiceStub and prints the results. It
 * saves and loads a contacts table through EMLocalRequest, then makes a synchronous JSON post, a
 * multipart upload, a download of the uploaded file and a route lookup. Every network call uses
 * _SetBackgound(false) or the synchronous route call, so results return in order on the test
 * thread with no looper to idle.
 */
package au.lorronia;

import au.lorronia.stub.WebServiceStub;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The example: does the host app's part under Robolectric and prints what each part of the library gives.
 * Left out of the default test run; started with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        WebServiceStub server = new WebServiceStub();

        // Opens the library database against Robolectric's application before any table call.
        EMLocalRequest._Setup(RuntimeEnvironment.getApplication());
        HashMap<String, String> fields = new HashMap<>();
        fields.put("id", "INTEGER PRIMARY KEY");
        fields.put("name", "TEXT");
        EMLocalRequest._CreateTable("contacts", fields);
        HashMap<String, Object> ann = new HashMap<>(), bob = new HashMap<>();
        ann.put("id", 1);
        ann.put("name", "Ann");
        bob.put("id", 2);
        bob.put("name", "Bob");
        // Saves both rows with null as the field list; the load below prints what was stored.
        EMLocalRequest._Save("contacts", Arrays.asList(ann, bob), null);
        System.out.println("Saved and loaded: " + EMLocalRequest._Load("contacts"));

        HashMap<String, Object> params = new HashMap<>();
        params.put("greeting", "hello");
        Object reply = new EMNetJsonRequest<Object, Object>(server._Url("/echo"))._SetBackgound(false)._Build(params);
        System.out.println("JSON request reply: " + reply);

        byte[] file = "a small file".getBytes(StandardCharsets.UTF_8);
        // Uploads note.txt with the same params, so the server keeps its bytes for the download
        // below.
        Object upload = new EMNetJsonRequest<Object, Object>(server._Url("/upload"))
                ._AddStream(new ByteArrayInputStream(file), "note.txt", file.length)._SetBackgound(false)._Build(params);
        System.out.println("Upload reply: " + upload);

        // With background off, the downloader's _Build returns the ByteArrayOutputStream itself,
        // decoded here as UTF-8.
        ByteArrayOutputStream download = new EMFileDownloader(server._Url("/files/note.txt"))._SetBackgound(false)._Build();
        System.out.println("Downloaded: " + download.toString("UTF-8"));

        // The stub answers one route between the two points, carrying its great-circle distance in
        // metres.
        List<HashMap<String, Object>> routes = EMGeneralInfo._FindRoutesSync(server._Url("/routes"),
                new LatLng(-33.87, 151.21), new LatLng(-37.81, 144.96), null);
        System.out.println("Routes: " + routes);

        server._Stop();
    }
}
