/*
 * Tests the EMNetJsonRequest builder chain and EMFileDownloader against a MockWebServer.
 * callback() asserts that it runs on the main looper, stores the result and the error, and sets
 * the called flag that AppStart.await polls. Requests run in the background by default and report
 * through that callback, while _SetBackgound(false) makes _Build return the answer directly. The
 * tests cover JSON POST bodies, GET query strings, minimum-status refusals, tracking of a maximum
 * key value, multipart upload with progress, error defaults and file download.
 */
package au.lorronia;

import static org.junit.Assert.*;

import android.os.Looper;

import au.quatetia.EMException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.FreshProcess;

import stubs.AppStart;

@RunWith(RobolectricTestRunner.class)
public class EMNetJsonRequestTest {
    private final MockWebServer server = new MockWebServer();
    private final AtomicReference<Object> result = new AtomicReference<>();
    private final AtomicReference<Object> error = new AtomicReference<>();
    private boolean called;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private <R> EMDataRequest.EMIRequestResultHandler<R> callback() {
        return (id, res, err) -> {
            // Fails the test if a result is ever delivered off the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            result.set(res);
            error.set(err);
            called = true;
        };
    }

    private HashMap<String, Object> params(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void postsTheMapAsJsonAndDeliversTheParsedAnswerToListenerAndCallback() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1.50,\"b\":[{\"c\":true},{}],\"d\":null}"));
        AtomicReference<Object> inBackground = new AtomicReference<>();
        new EMNetJsonRequest<Object, HashMap<String, Object>>(server.url("/api").toString())
                ._SetCallback(callback())
                ._DoInBackground((response, contentType, id, err) -> {
                    // The background step should run off the main thread; if it runs on main,
                    // "main" is stored and the assertSame below fails.
                    inBackground.set(Looper.myLooper() == Looper.getMainLooper() ? "main" : response);
                    return response;
                })
                ._Build(params("user", "ana", "n", 2));

        assertTrue(AppStart.await(() -> called));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // The parameter map is posted as a JSON body, and Gson reads 2 back as 2.0.
        assertEquals(Map.of("n", 2.0, "user", "ana"), new com.google.gson.Gson().fromJson(request.getBody().readUtf8(), Map.class));
        Map<String, Object> answer = (Map<String, Object>) result.get();
        // Parsed values keep their text form: 1.50 stays "1.50", true becomes "1", the empty
        // object {} is left out of the list, and "d" is kept with a null value.
        assertEquals("1.50", answer.get("a"));
        assertEquals(Arrays.asList(Map.of("c", "1")), answer.get("b"));
        assertTrue(answer.containsKey("d") && answer.get("d") == null);
        // The object returned by the background step is the same one that reaches the callback.
        assertSame(answer, inBackground.get());
        assertNull(error.get());
    }

    @Test
    public void getPutsTheParametersInTheQueryWhenTheUrlEndsInQuestionMark() throws Exception {
        server.enqueue(new MockResponse().setBody("[\"x\"]"));
        // A URL ending in "?" switches the request to GET with the parameters in the query: "a b"
        // decodes back intact, the list becomes "1,2", and the body is empty.
        Object answer = new EMNetJsonRequest<Object, Object>(server.url("/find").toString() + "?")
                ._SetBackgound(false)
                ._Build(params("q", "a b", "ids", Arrays.asList(1, 2)));

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("a b", request.getRequestUrl().queryParameter("q"));
        assertEquals("1,2", request.getRequestUrl().queryParameter("ids"));
        assertEquals(0, request.getBodySize());
        assertEquals(Arrays.asList("x"), answer);
    }

    @Test
    public void minimumStatusRefusesALowStatusWithTheDefaultResult() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"1\"}"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"3\"}"));
        EMNetJsonRequest<Object, Object> low = new EMNetJsonRequest<>(server.url("/s").toString());
        // A status of "1" is below the minimum of 2, so the default result arrives with an
        // EMException of code 14.
        low._SetMinStatus(2, "status")._SetDefaultResult("default")._SetCallback(callback())._Build();
        assertTrue(AppStart.await(() -> called));
        assertEquals("default", result.get());
        assertEquals(14, ((EMException) error.get())._GetCode());

        Object passed = new EMNetJsonRequest<Object, Object>(server.url("/s").toString())
                ._SetMinStatus(2, "status")._SetBackgound(false)._Build();
        // A status of "3" passes, and the whole parsed map is returned.
        assertEquals(Map.of("status", "3"), passed);
    }

    @Test
    public void startValueKeepsTheLargestNumberOfTheKey() {
        server.enqueue(new MockResponse().setBody("[{\"id\":\"5\"},{\"id\":\"12\"},{\"id\":\"9\"}]"));
        EMNetJsonRequest<Object, Object> request = new EMNetJsonRequest<>(server.url("/ids").toString());
        List<Map<String, Object>> items = new ArrayList<>();
        request._SetStartValue(2, 0L, "id")._OnItemParsed((item, level) -> items.add(item))._SetBackgound(false)._Build();

        assertEquals(3, items.size());
        // Every item is parsed, and the maximum is taken numerically: 12 wins, although "9" is the
        // larger string.
        assertEquals(12L, request._GetMaxValue());
    }

    @Test
    public void multipartUploadSendsTheFieldsAndTheStreamWithProgress() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":\"1\"}"));
        byte[] file = new byte[3000];
        Arrays.fill(file, (byte) 'z');
        List<Integer> progress = new ArrayList<>();
        // Reads come in pieces of 700 bytes, and available() says nothing until the end.
        ByteArrayInputStream stream = new ByteArrayInputStream(file) {
            public synchronized int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 700)); }
            public synchronized int available() { return 0; }
        };
        // Because available() returns 0, the total for progress comes from the length passed to
        // _AddStream, 3000 here.
        new EMNetJsonRequest<Object, Object>(server.url("/up").toString())
                ._SetCallback(callback())
                ._OnProgress((id, percent, err) -> progress.add(percent))
                ._AddStream(stream, "photo.jpg", "archivo", file.length)
                ._Build(params("pedido", 42));

        assertTrue(AppStart.await(() -> called));
        String body = server.takeRequest().getBody().readUtf8();
        // Each parameter goes in its own form-data part, and the stream goes in a part named by
        // the field with the file name.
        assertTrue(body.contains("name=\"pedido\"\r\n\r\n42\r\n"));
        assertTrue(body.contains("name=\"archivo\"; filename=\"photo.jpg\""));
        assertTrue(body.contains(new String(file)));
        // The body ends with the closing boundary "*****", which shows that parts use that
        // boundary.
        assertTrue(body.endsWith("--*****--\r\n"));
        assertEquals(Map.of("ok", "1"), result.get());
        // The last reported upload percentage is 99.
        assertEquals(Integer.valueOf(99), progress.get(progress.size() - 1));
    }

    @Test
    public void serverErrorAndBadJsonGiveTheDefaultResultAndTheSavedError() throws Exception {
        // The first request gets a 500 answer and the second gets truncated JSON; both end with
        // the default result.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{}"));
        server.enqueue(new MockResponse().setBody("{\"a\":"));
        new EMNetJsonRequest<Object, Object>(server.url("/e").toString())
                ._SetDefaultResult("none")._SetCallback(callback())._Build();
        assertTrue(AppStart.await(() -> called));
        assertEquals("none", result.get());
        // A 500 status gives an EMException with code 9.
        assertEquals(9, ((EMException) error.get())._GetCode());

        // The flag is reset so that the await waits for the second request's callback.
        called = false;
        new EMNetJsonRequest<Object, Object>(server.url("/e").toString())
                ._SetDefaultResult("none")._SetCallback(callback())._Build();
        assertTrue(AppStart.await(() -> called));
        assertEquals("none", result.get());
        assertNotNull(error.get());
    }

    @Test
    public void fileDownloaderReadsTheWholeBodyWithProgress() throws Exception {
        byte[] data = new byte[10000];
        Arrays.fill(data, (byte) 7);
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(data)));
        List<Integer> progress = new ArrayList<>();
        new EMFileDownloader<ByteArrayOutputStream>(server.url("/file").toString())
                ._OnProgress((id, percent, err) -> progress.add(percent))
                ._SetCallback(callback())
                ._Build();

        assertTrue(AppStart.await(() -> called));
        assertArrayEquals(data, ((ByteArrayOutputStream) result.get()).toByteArray());
        // The whole 10000-byte body reaches the output stream, and progress ends at 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }
}
