/*
 * Hosts a WebView activity and hands the results of file choosers back to the page's pending
 * upload callbacks. onCreate inflates ac_webview and keeps the WebView. showAttachmentDialog
 * stores a single-URI callback and starts a content chooser under FILECHOOSER_RESULTCODE.
 * onActivityResult then gives the chosen URIs, or null, to the callback that matches the request
 * code and clears it, so each callback is completed once. The inner JavaScript interface lets page
 * scripts show toasts, open the same chooser and open the dialer.
 */
package au.alrevo.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import au.alrevo.EMPermissionsController;

import com.quametro.android_utilities.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EMJSViewController extends EMPermissionsController{

    protected WebView __webview;
    /**
     * Used as the single result when a REQUEST_SELECT_FILE result comes back OK without an intent,
     * as a camera capture may return no data.
     */
    protected  String mCameraPhotoPath;
    /**
     * Pending callbacks for the single-URI and multi-URI cases; onActivityResult completes each
     * one once and then sets it to null.
     */
    protected ValueCallback<Uri>mUploadMsg;
    protected ValueCallback<Uri[]>mUploadMsgArray;
    protected final static int FILECHOOSER_RESULTCODE = 1;
    protected final static int REQUEST_SELECT_FILE = 100;


    int __widthContainer = 0;
    boolean pendingFlag   = false;

    // --- Métodos de ciclo de vida ---

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView (R.layout.ac_webview);

        __webview = findViewById(R.id.webView);
    }
    /**
     * Returns null when the folder cannot be created. createTempFile adds a unique part between
     * the "JPEG_" + yyyyMMdd_HHmmss + "_" prefix and ".jpg", so two calls in the same second still
     * get different files.
     */
    protected File createImageFile() throws IOException {
        if (!_CreateDirectory())
            return null;

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getDir();
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
    /**
     * Returns true when the folder already exists or mkdirs creates it, and false only when
     * creation fails.
     */
    private boolean _CreateDirectory() {
        if (!getDir().exists()) {
            if (!getDir().mkdirs()) {
                _PrintI("NO se creo");
                return false;
            }
        }
        _PrintI("DirectorioCreado");
        return true;
    }
    /**
     * A folder named by the app_name string at the root of external storage; it is rebuilt on each
     * call, not cached.
     */
    private File getDir() {
        File sdDir = Environment.getExternalStorageDirectory();
        return new File(sdDir, this.getResources().getString(R.string.app_name));
    }
    /**
     * Single-URI variant. It uses FILECHOOSER_RESULTCODE, which onActivityResult here routes to
     * mUploadMsg.
     */
    protected void showAttachmentDialog(ValueCallback<Uri>msg)
    {
        mUploadMsg = msg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(
                Intent.createChooser(i, "Choose type of attachment"),
                EMJSViewController.FILECHOOSER_RESULTCODE);
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent intent) {
        // The multi-URI and the single-URI callbacks are completed here. Every other request goes
        // to super.
        if (requestCode == REQUEST_SELECT_FILE && mUploadMsgArray != null) {
            Uri[] data = null;
            if (resultCode == RESULT_OK) {
                // With no intent, the camera path is the only possible result; if that is also
                // null, data stays null and the callback sees a cancel.
                if (intent == null) {
                    if (mCameraPhotoPath != null) data = new Uri[]{Uri.parse(mCameraPhotoPath)};
                } else {
                    // A single data URI wins over clip data; clip data is read only for
                    // multi-selection, and each of its items becomes one URI in order.
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        data = new Uri[]{Uri.parse(dataString)};
                    } else if (intent.getClipData() != null) {
                        List<Uri> listUri = new ArrayList<>();
                        for (int cont = 0; cont < intent.getClipData().getItemCount(); cont++)
                            listUri.add(intent.getClipData().getItemAt(cont).getUri());
                        data = listUri.toArray(new Uri[listUri.size()]);

                    }
                }

            }
            // data is still null on cancel or on an OK result with nothing in it, so the page is
            // always answered before the callback is dropped.
            mUploadMsgArray.onReceiveValue(data);
            mUploadMsgArray = null;
        }else if (requestCode == FILECHOOSER_RESULTCODE && mUploadMsg != null) {
            // Completed with null on cancel, like the multi-URI callback.
            mUploadMsg.onReceiveValue(resultCode == RESULT_OK && intent != null ? intent.getData() : null);
            mUploadMsg = null;
        }else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
    /**
     * Inner, not static, so its methods can call the outer activity's startActivity and _PrintE.
     */
    public class EMWebViewJavaScriptInterface {

        InputMethodManager imm = null;
        private Context __context;

        /*Instantiate the interface and set the context*/

        public EMWebViewJavaScriptInterface(Context c) {
            // The context must be an Activity, because loadFile casts it to start the chooser.
            __context = c;
        }

        /*Show a toast from the web page*/
        @JavascriptInterface
        public void makeToast(String toast, boolean longToast) {

            Toast.makeText (__context, toast, longToast?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();

        }

        /**
         * The result arrives in the activity's onActivityResult under FILECHOOSER_RESULTCODE and
         * reaches the page only if mUploadMsg was set before.
         */
        @JavascriptInterface
        public void loadFile() {

            Intent chooseFile = new Intent (Intent.ACTION_GET_CONTENT);

            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

            chooseFile.setType("*/*");

            ((Activity)__context).startActivityForResult(Intent.createChooser(chooseFile, "Choose type of attachment"), EMJSViewController.FILECHOOSER_RESULTCODE);
        }
        /**
         * Expects JSON such as {"tel":"123"}, which becomes the URI tel:123. ACTION_DIAL only
         * opens the dialer with the number; a missing "tel" key or malformed JSON throws
         * JSONException, which is printed and ignored.
         */
        @JavascriptInterface
        public void _MakeCall(String strJson) {

            _PrintE(strJson);

            try {
                JSONObject jsonPArams = new JSONObject(strJson);
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:"+ jsonPArams.get("tel").toString()));
                startActivity(phoneIntent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
