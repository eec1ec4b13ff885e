/*
 * Checks the web page activity: its layout web view and camera image files, how a file-picker
 * result is handed to the page's waiting callback, and what the page's JavaScript interface does
 * for toasts, file picking and dialing. Each test runs on an activity built fresh in setUp. The
 * result tests set the callback fields directly before calling onActivityResult, as a picker would
 * have left them.
 */
package au.alrevo.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.raldezo.delivery.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import testing.FreshProcess;

@RunWith(RobolectricTestRunner.class)
public class EMJSViewControllerTest {
    private EMJSViewController page;

    @Before
    public void setUp() {
        FreshProcess.start();
        // setup() takes the activity through create, start and resume, so the layout and its web
        // view exist before any test reads them.
        page = Robolectric.buildActivity(EMJSViewController.class).setup().get();
    }

    @Test
    public void itsWebViewComesFromTheLayoutAndImagesGoUnderTheAppFolder() throws Exception {
        assertEquals(R.id.webView, page.__webview.getId());
        File image = page.createImageFile();
        assertTrue(image.exists());
        // The name must be JPEG_, eight digits, an underscore, six digits, an underscore, an
        // optional run of digits and then .jpg.
        assertTrue(image.getName().matches("JPEG_\\d{8}_\\d{6}_\\d*\\.jpg"));
        assertEquals("Delivery Assistant", image.getParentFile().getName());
    }

    @Test
    public void fileResultReachesThePageCallbackOnce() {
        AtomicReference<Uri[]> received = new AtomicReference<>();
        Uri one = Uri.parse("content://docs/1"), two = Uri.parse("content://docs/2");

        page.mUploadMsgArray = received::set;
        page.onActivityResult(EMJSViewController.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, received.get());
        // Delivery clears the callback, so a later result cannot reach the same page callback
        // twice; that is why it is set again before each case below.
        assertNull(page.mUploadMsgArray);

        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        several.setClipData(clip);
        page.mUploadMsgArray = received::set;
        page.onActivityResult(EMJSViewController.REQUEST_SELECT_FILE, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{one, two}, received.get());

        page.mUploadMsgArray = received::set;
        page.mCameraPhotoPath = "file:/photos/JPEG_1.jpg";
        // With a null intent, the stored camera path is parsed into the single Uri that is
        // delivered.
        page.onActivityResult(EMJSViewController.REQUEST_SELECT_FILE, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse("file:/photos/JPEG_1.jpg")}, received.get());

        page.mUploadMsgArray = received::set;
        page.onActivityResult(EMJSViewController.REQUEST_SELECT_FILE, Activity.RESULT_CANCELED, null);
        // A cancel still calls the callback, with null, which overwrites the earlier array held in
        // received.
        assertNull(received.get());

        AtomicReference<Uri> single = new AtomicReference<>();
        page.showAttachmentDialog(single::set);
        page.onActivityResult(EMJSViewController.FILECHOOSER_RESULTCODE, Activity.RESULT_OK, new Intent().setData(two));
        assertEquals(two, single.get());
        assertNull(page.mUploadMsg);
    }

    @Test
    public void javaScriptInterfaceToastsPicksFilesAndDials() {
        EMJSViewController.EMWebViewJavaScriptInterface js = page.new EMWebViewJavaScriptInterface(page);
        js.makeToast("Guardado", true);
        assertEquals("Guardado", ShadowToast.getTextOfLatestToast());

        js.loadFile();
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        assertEquals(EMJSViewController.FILECHOOSER_RESULTCODE, picker.requestCode);

        while (shadowOf(page).getNextStartedActivity() != null) ;
        // Whatever loadFile started was drained just above, so the next started activity read
        // comes from _MakeCall; its tel field becomes a tel: URI.
        js._MakeCall("{\"tel\":\"5551234\"}");
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5551234"), dial.getData());

        // Cut-off JSON starts no activity and throws nothing out of the call.
        js._MakeCall("{\"telefono\":");
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
