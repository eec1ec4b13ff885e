/*
 * Chrome client that asks about geolocation, forwards page console messages to a remote log and
 * serves page file inputs with the camera or an image picker. The constructor empties its private
 * temp image folder. onShowFileChooser stores the page callback and a FileProvider URI for a new
 * temp JPEG in the static fields, then starts an activity under request code 1. The hosting
 * activity's onActivityResult reads those statics to complete the upload. The context must be an
 * Activity.
 */
package au.alrevo.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import au.lorronia.EMGeneralInfo;
import au.quatetia.EMDebug;

import java.io.File;
import java.io.IOException;

public class EMWebChromeClient extends WebChromeClient {

    /*
    *CONSTANTES
     */

    public static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * VARIABLES PUBLICAS
     */
    public static ValueCallback<Uri[]> mUploadMessages;
    /**
     * Static, so the activity's onActivityResult can read them without a reference to this client;
     * only one upload can be pending at a time.
     */
    public static Uri mCapturedImageURI;

    /**
     * VARIABLES PROTEGIDAS
     */
    protected Context ctx;

    private final String folderTempImages = "appImages";

    public EMWebChromeClient(Context ctx) {
        this.ctx = ctx;
        EmptyFolderTempFiles();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The decision is passed with retain set to false, so the page's origin is asked again on
        // its next request; cancelling the dialog counts as a denial.
        new AlertDialog.Builder(ctx)
                .setMessage("¿Permitir que " + origin + " acceda a tu ubicación?")
                .setPositiveButton("Permitir", (dialog, which) -> callback.invoke(origin, true, false))
                .setNegativeButton("Denegar", (dialog, which) -> callback.invoke(origin, false, false))
                .setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                .show();
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        // Returning true marks the message as handled, so ignored messages are neither logged nor
        // printed by the WebView.
        if (IgnoreConsoleMessage(message)) {
            return true;
        }

        // TIP and LOG levels, and any other level, fall through to "I".
        String strLevel = message.messageLevel() == ConsoleMessage.MessageLevel.ERROR ? "E" :
                message.messageLevel() == ConsoleMessage.MessageLevel.WARNING ? "W" :
                        message.messageLevel() == ConsoleMessage.MessageLevel.DEBUG ? "D" : "I";

        EMDebug._SendLog(message.message(), "W E B - (" + message.lineNumber() + ")", strLevel, EMGeneralInfo.GetUUID(ctx), message.sourceId(), EMGeneralInfo._GetISODate());

        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Without camera permission the chooser never opens, and the page's request is cancelled.
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(ctx, "No tienes permisos de cámara", Toast.LENGTH_SHORT).show();
            filePathCallback.onReceiveValue(null);
            return true;
        }

        // Replaces any earlier pending callback; the activity completes and clears it when the
        // result comes back.
        mUploadMessages = filePathCallback;
        return OpenImageChooser(fileChooserParams.isCaptureEnabled());
    }

    /**
     * With capture enabled the camera opens directly; otherwise the chooser offers the image
     * picker, with the camera added as an extra option. Any exception, such as a failure to create
     * or share the temp file, is printed, and false is returned.
     */
    private boolean OpenImageChooser(boolean isCaptureEnabled) {
        try {

            mCapturedImageURI = GetUriFile(CreateTempFile());

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
            // Lets the camera app write into the app-private file behind the content URI.
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            final Intent attachIntent = new Intent(Intent.ACTION_GET_CONTENT);
            attachIntent.addCategory(Intent.CATEGORY_OPENABLE);
            attachIntent.setType("image/*");

            final Intent chooserIntent = Intent.createChooser(attachIntent, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            ((Activity) ctx).startActivityForResult(isCaptureEnabled ? captureIntent : chooserIntent, EMWebChromeClient.FILECHOOSER_RESULTCODE);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Makes a file named IMG_ plus the current milliseconds, a unique suffix and .jpg under
     * filesDir/appImages. A single mkdir is enough because filesDir already exists. Returns null
     * if the folder or the file cannot be created.
     */
    private File CreateTempFile() {
        String imageName = "IMG_" + System.currentTimeMillis();
        File imagePath = new File(ctx.getFilesDir().getAbsoluteFile().getPath() + File.separator, folderTempImages);
        File destinationDirectory = new File(imagePath.getAbsolutePath() + File.separator);

        if (!destinationDirectory.exists()) {
            if (!destinationDirectory.mkdir())
                return null;
        }

        try {
            return File.createTempFile(imageName, ".jpg", destinationDirectory);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Clears the leftover images from earlier captures. Only files are deleted; the appImages
     * folder itself and any subfolders are kept.
     */
    public void EmptyFolderTempFiles() {
        File imagesPath = new File(ctx.getFilesDir().getAbsoluteFile().getPath() + File.separator, folderTempImages);
        File imageDestinationPath = new File(imagesPath.getAbsolutePath() + File.separator);

        if(imageDestinationPath.exists()) {
            DeleteRecursiveFile(imageDestinationPath);
        }
    }

    private void DeleteRecursiveFile(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursiveFile(child);
            }
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * A content URI from the app's FileProvider, so the camera app may write the private file.
     */
    protected Uri GetUriFile(File file) {
        // The authority is the package name plus ".fileprovider", which must match the provider
        // that the app declares.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
    }

    /**
     * Hook for subclasses: returning true drops the message before it is logged.
     */
    public boolean IgnoreConsoleMessage(ConsoleMessage message) {
        return false;
    }

}
