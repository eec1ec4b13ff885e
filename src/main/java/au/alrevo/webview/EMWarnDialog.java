/*
 * Full-screen dialog that shows either a loading spinner or a connection error with a reload
 * button. SUCCESS_CODE means loading: the spinner shows and the text and button hide. Any other
 * code shows a Spanish message chosen from the WebViewClient error constants, with a generic
 * fallback. _Show must be used before _ShowDetails, because show() runs onCreate on first display,
 * and onCreate is where the views are found.
 */
package au.alrevo.webview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quametro.android_utilities.R;

public class EMWarnDialog extends Dialog {

    /**
     * CONSTANTES
     */
    public static final int SUCCESS_CODE = 1000;

    /**
     * VARIABLES PRIVADAS
     */
    private Context _context;
    private OnClick _listener;

    private TextView _txtErrorDecription;
    private Button _btnReload;
    private ProgressBar _pgrBar;

    public EMWarnDialog(Context context, OnClick listener) {
        super(context, R.style.Dialog);

        _context = context;
        _listener = listener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.ly_warn_dialog);

        _txtErrorDecription = findViewById(R.id.txtDescriptionError);
        _btnReload = findViewById(R.id.btnReload);
        _pgrBar = findViewById(R.id.progReload);

        // The listener given to the constructor must be non-null, because each click calls it
        // directly.
        _btnReload.setOnClickListener((v)->{
            _listener.OnReload();
        });

        // Set after the content view, so the dialog covers the whole screen instead of wrapping
        // its layout.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }


    public void _Show(int intErrorCode){
        this.show();

        _ShowDetails(intErrorCode);
    }

    public void _ShowDetails(int intErrorCode) {
        int errorVisibility = intErrorCode == SUCCESS_CODE ? View.GONE : View.VISIBLE;
        int progressVisibility = intErrorCode == SUCCESS_CODE ? View.VISIBLE : View.GONE;
        String description = intErrorCode == SUCCESS_CODE ? "" : GetDescription(intErrorCode);

        _txtErrorDecription.setText(description);
        _txtErrorDecription.setVisibility(errorVisibility);
        _btnReload.setVisibility(errorVisibility);
        _pgrBar.setVisibility(progressVisibility);
    }

    /**
     * Only four codes have their own text; every other error code gets the generic connection
     * message.
     */
    private String GetDescription(int intErrorCode) {
        switch (intErrorCode) {
            case WebViewClient.ERROR_AUTHENTICATION:
                return "¡Error de autenticación!";

            case WebViewClient.ERROR_CONNECT:
                return "¡Error al conectar!";

            case WebViewClient.ERROR_TIMEOUT:
                return "¡Tiempo de conexión agotado!";

            case WebViewClient.ERROR_HOST_LOOKUP:
                return "¡Sin acceso a internet!";

            default:
                return "¡Error de conexión!";
        }
    }

    /**
     * Left empty so the back key cannot dismiss the dialog; it only goes away through code such as
     * dismiss().
     */
    @Override
    public void onBackPressed() {
    }

    public interface OnClick{
        void OnReload();
    }
}
