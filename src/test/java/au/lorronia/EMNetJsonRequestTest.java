/*
 * Runs EMNetJsonRequest and EMFileDownloader against one local WebServiceStub shared by the class.
 * Requests are built with chained setters and started by _Build or _GetData. With background on,
 * the result reaches a delegate as (source, response, error), and Await idles the main looper
 * until it arrives. With _SetBackgound(false), _Build returns the result on the calling thread
 * instead. The tests cover JSON posts, query GETs, the parse hooks, error codes, multipart uploads
 * with progress and byte-exact downloads.
 */
package au.lorronia;

import android.os.Looper;
import android.util.JsonReader;

import au.debug.EMException;
import au.lorronia.stub.WebServiceStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EMNetJsonRequestTest {

    /**
     * Shared by all tests; files uploaded to it stay there until stopServer.
     */
    private static WebServiceStub server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new WebServiceStub();
    }

    @AfterClass
    public static void stopServer() {
        server._Stop();
    }

    /** Idles the main looper, as the app's main thread would, until the delegate has been called. */
    static Object[] Await(List<Object[]> calls) throws InterruptedException {
        // Waits at most 1000 rounds of 10 ms, about ten seconds, and runs whatever the request
        // posted to the main looper in each round. Only the first recorded call is returned.
        for (int i = 0; i < 1000 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("the delegate was not called", calls.isEmpty());
        return calls.get(0);
    }

    static HashMap<String, Object> Params(String key, Object value) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    private static byte[] Bytes(int size) {
        byte[] data = new byte[size];
        // Fills each byte with i * 31 cut to a byte, so the values vary and a shifted or dropped
        // chunk shows up; for i = 9, 279 wraps to 23.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31);
        return data;
    }

    @Test
    public void asyncRequestPostsParamsAsJsonAndAnswersTheDelegate() throws Exception {
        List<Object[]> calls = new ArrayList<>();
        // With no trailing "?", params go out as a JSON POST body, and the identifier comes back
        // as the delegate's first argument.
        new EMNetJsonRequest<Object, Object>(server._Url("/echo"))
                ._SetIdentifier("login")
                ._SetCallback((source, response, error) -> calls.add(new Object[]{source, response, error}))
                ._Build(Params("user", "ann"));

        Object[] call = Await(calls);
        assertEquals("login", call[0]);
        Map<?, ?> reply = (Map<?, ?>) call[1];
        assertEquals("POST", reply.get("method"));
        assertEquals(Params("user", "ann"), reply.get("params"));
        // A successful call passes null as the error.
        assertNull(call[2]);
    }

    @Test
    public void syncRequestsAnswerOnTheCallersThreadAndATrailingQuestionMarkSendsAQuery() {
        // A URL ending in "?" turns the request into a GET with params in the query. "a b&c" comes
        // back intact, so the space and the ampersand are encoded on the way out.
        Map<?, ?> get = (Map<?, ?>) new EMNetJsonRequest<Object, Object>(server._Url("/echo?"))
                ._SetBackgound(false)._Build(Params("q", "a b&c"));
        assertEquals("GET", get.get("method"));
        assertEquals(Params("q", "a b&c"), get.get("params"));

        // _GetData with no params still posts.
        Map<?, ?> post = (Map<?, ?>) new EMNetJsonRequest<Object, Object>(server._Url("/echo"))._GetData();
        assertEquals("POST", post.get("method"));
    }

    @Test
    public void parseHooksSeeEachObjectAndShapeTheResult() throws Exception {
        List<HashMap<String, Object>> items = new ArrayList<>();
        // _OnItemParsed receives each parsed JSON object, and whatever _DoInBackground returns
        // replaces the parsed reply as the request's result.
        Object shaped = new EMNetJsonRequest<Object, Object>(server._Url("/echo?"))
                ._OnItemParsed(items::add)
                ._DoInBackground((response, sender, error) -> "shaped " + ((Map<?, ?>) response).get("method"))
                ._SetBackgound(false)._Build(Params("k", "v"));
        assertEquals("shaped GET", shaped);
        // The reply {"method":"GET","params":{"k":"v"}} holds two objects, reported inner first:
        // params, then the root.
        assertEquals(2, items.size());
        assertEquals(Params("k", "v"), items.get(0));

        // Without the listeners, a subclass's OnItemParsed and ExtraBackgroundProcess take their place.
        List<HashMap<String, Object>> subclassItems = new ArrayList<>();
        Object extra = new EMNetJsonRequest<Object, Object>(server._Url("/echo")) {
            @Override
            protected void OnItemParsed(HashMap<String, Object> jsonItem) {
                subclassItems.add(jsonItem);
            }

            @Override
            protected Object ExtraBackgroundProcess(Object request, Object sender, boolean reset) {
                return "extra " + ((Map<?, ?>) request).get("method");
            }
        }._GetData();
        assertEquals("extra POST", extra);
        // Posting without params makes the echo reply's params null, so only the root object
        // reaches OnItemParsed.
        assertEquals(1, subclassItems.size());

        JsonReader reader = new JsonReader(new StringReader("{\"code\":3,\"message\":\"denied\"}"));
        // BuildJsonError reads the remaining members of an already opened object, and the test
        // expects the "message" member as the exception message.
        reader.beginObject();
        assertEquals("denied", new EMNetJsonRequest<Object, Object>(server._Url("/echo")).BuildJsonError(reader).getMessage());
    }

    @Test
    public void unreachableServerBadUrlHttpErrorAndMalformedReplyReachTheDelegateAsEMException() throws Exception {
        // Uploads the cut-off text {"a": as bad.json, so /files/bad.json later serves malformed
        // JSON.
        new EMNetJsonRequest<Object, Object>(server._Url("/upload"))
                ._AddStream(new ByteArrayInputStream("{\"a\":".getBytes()), "bad.json", 0)._SetBackgound(false)._Build();
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String[] urls = {"http://127.0.0.1:" + closedPort + "/echo", "no scheme", server._Url("/missing"), server._Url("/files/bad.json")};
        // The EMException code each URL must yield, matched by index: a refused connection, an
        // unparseable URL, an HTTP 404 and a malformed reply.
        int[] codes = {4, 1, 9, 9};

        for (int i = 0; i < urls.length; i++) {
            List<Object[]> calls = new ArrayList<>();
            new EMNetJsonRequest<Object, Object>(urls[i])
                    ._SetCallback((source, response, error) -> calls.add(new Object[]{source, response, error}))
                    ._Build();

            Object[] call = Await(calls);
            assertNull(urls[i], call[1]);
            assertEquals(urls[i], codes[i], ((EMException) call[2])._code);
        }

        // A request read again after a malformed reply parses the new one.
        EMNetJsonRequest<Object, Object> reused = new EMNetJsonRequest<>(server._Url("/files/bad.json"));
        // The first read of the malformed file gives null.
        assertNull(reused._GetData());
        new EMNetJsonRequest<Object, Object>(server._Url("/upload"))
                ._AddStream(new ByteArrayInputStream("{\"a\":1}".getBytes()), "bad.json", 0)._SetBackgound(false)._Build();
        // After bad.json is replaced with valid JSON, the same request object parses it, so a
        // failed parse leaves no state behind; the number 1 arrives as "1".
        assertEquals(Params("a", "1"), reused._GetData());
    }

    @Test
    public void uploadSendsParamsThenTheFileAsMultipartWithRisingProgress() throws Exception {
        byte[] data = Bytes(5000);
        List<Object[]> calls = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        // Params go as the "params" part and the stream as the "file" part under the given name.
        new EMNetJsonRequest<Object, Object>(server._Url("/upload"))
                ._AddStream(new ByteArrayInputStream(data), "photo.bin", data.length)
                ._OnProgress((source, percent, error) -> progress.add(percent))
                ._SetCallback((source, response, error) -> calls.add(new Object[]{source, response, error}))
                ._Build(Params("album", "trip"));

        Map<?, ?> reply = (Map<?, ?>) Await(calls)[1];
        assertEquals(Params("album", "trip"), reply.get("params"));
        assertEquals("photo.bin", reply.get("name"));
        assertEquals("5000", reply.get("size"));
        // Each progress value is above the last one, and an upload ends at 99 rather than 100.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1));
        assertEquals(Integer.valueOf(99), progress.get(progress.size() - 1));

        // Even with a stream that reports 0 available bytes and a declared length of 0, all 5000
        // bytes arrive, so the upload reads to the end of the stream.
        Map<?, ?> dated = (Map<?, ?>) new EMNetJsonRequest<Object, Object>(server._Url("/upload"))
                ._AddStream(new ByteArrayInputStream(data) {
                    @Override
                    public synchronized int available() {
                        return 0; // as network streams may report before their end
                    }
                }, " ", 0)._SetBackgound(false)._Build();
        assertEquals("5000", dated.get("size"));
        // The blank name " " is replaced by one the test expects to end with the current year.
        assertTrue((String) dated.get("name"), ((String) dated.get("name")).endsWith("" + Calendar.getInstance().get(Calendar.YEAR)));
        // Built with no params, so no params part reaches the server.
        assertNull(dated.get("params"));
    }

    @Test
    public void downloaderReturnsExactlyTheServedBytesWithProgress() throws Exception {
        byte[] data = Bytes(20000);
        // Stores 20000 bytes as song.bin, so the downloader has a file of known content to fetch.
        new EMNetJsonRequest<Object, Object>(server._Url("/upload"))
                ._AddStream(new ByteArrayInputStream(data), "song.bin", data.length)._SetBackgound(false)._Build();

        List<Object[]> calls = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        new EMFileDownloader(server._Url("/files/song.bin"))
                ._OnProgress((source, percent, error) -> progress.add(percent))
                ._SetCallback((source, response, error) -> calls.add(new Object[]{source, response, error}))
                ._Build();

        // The delegate's response is a ByteArrayOutputStream holding every served byte, and
        // download progress ends at 100.
        assertArrayEquals(data, ((ByteArrayOutputStream) Await(calls)[1]).toByteArray());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }
}
