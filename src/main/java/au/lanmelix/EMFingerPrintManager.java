/*
 * Wraps fingerprint authentication on API 23 and later. Init checks permission and enrolled
 * fingerprints, creates an AES key in the Android keystore under the given alias that needs user
 * authentication, and wraps an encrypt-mode cipher on it in a crypto object. Auth then starts a
 * scan with that object, and this class, as the authentication callback, passes success, failures
 * with tries left, and errors to the handler. Init must run before Auth, and if key or cipher
 * setup fails, Auth does nothing.
 */
package au.lanmelix;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class EMFingerPrintManager extends FingerprintManager.AuthenticationCallback
{
    /**
     * Init's result. ALL_OK does not promise a crypto object, because key or cipher failures still
     * return ALL_OK.
     */
    public enum  STATUS_CODE  {PERMISSION_NO_GRANTED, NO_FINGERPRINTS_FOUND, ALL_OK}
    /**
     * Null until Init builds a cipher; Auth does nothing while it is null.
     */
    private FingerprintManager.CryptoObject __CRYPTO_OBJECT;
    private FingerprintManager              __FINGERPRINT_MANAGER;
    private EMIFingerPrintHandler           __HANDLER;
    private Context                         __CONTEXT;
    /**
     * Counts failed scans since the last Auth, which resets it to zero.
     */
    private int                             __RETRIES;
    private String                          __FINGER_KEY;



    public STATUS_CODE Init(String p_FingerKey, Context p_Context, EMIFingerPrintHandler p_FingerPrintHandler)
    {
        this.__FINGER_KEY       = p_FingerKey;
        this.__CONTEXT          = p_Context;
        this.__HANDLER          = p_FingerPrintHandler;
        STATUS_CODE l_RetValue = STATUS_CODE.ALL_OK;

        this.__FINGERPRINT_MANAGER = (FingerprintManager)this.__CONTEXT.getSystemService(Context.FINGERPRINT_SERVICE);

        // Permission is checked first, so a denied permission is reported even when no
        // fingerprints are enrolled.
        if(this.__CONTEXT.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
        {
            if(this.__FINGERPRINT_MANAGER.hasEnrolledFingerprints())
            {
                // Each Init generates a key under the same alias, which replaces any key already
                // stored there.
                Cipher l_Cipher = this.InitCipher(this.GenerateKey());

                if(l_Cipher != null)
                    this.__CRYPTO_OBJECT =new FingerprintManager.CryptoObject(l_Cipher);
            }
            else
                l_RetValue = STATUS_CODE.NO_FINGERPRINTS_FOUND;
        }
        else
            l_RetValue = STATUS_CODE.PERMISSION_NO_GRANTED;

        return l_RetValue;
    }

    /**
     * Every checked failure is swallowed here; the caller sees problems only as a null cipher
     * later.
     */
    private KeyStore GenerateKey()
    {
        KeyStore       l_KeyStore   = null;
        KeyGenerator   l_KeyGenerator;
        try
        {
            l_KeyStore = KeyStore.getInstance("AndroidKeyStore");
            l_KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            // An AndroidKeyStore instance must be loaded, with a null parameter, before its
            // entries can be used.
            l_KeyStore.load(null);


            // Requiring user authentication makes the key usable only after a scan succeeds, which
            // is why the cipher travels inside the CryptoObject.
            l_KeyGenerator.init(new KeyGenParameterSpec.Builder(this.__FINGER_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                                       .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                                       .setUserAuthenticationRequired(true)
                                                       .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                                       .build());

            l_KeyGenerator.generateKey();
        }
        catch(KeyStoreException ex_KSE)              {}
        catch (NoSuchAlgorithmException ex_NSAE)     {}
        catch (NoSuchProviderException ex_NSPE)      {}
        catch (InvalidAlgorithmParameterException ex_IAPE){}
        catch (CertificateException ex_CE)           {}
        catch (IOException ex_IO)                    {}

       return l_KeyStore;
    }

    /**
     * Loads the key under the same alias and prepares an AES/CBC/PKCS7 encrypt cipher; any failure
     * leaves the result null.
     */
    private Cipher InitCipher(KeyStore p_KeyStore)
    {
        Cipher    l_Cipher = null;

        try
        {
            p_KeyStore.load(null);
            SecretKey l_KeySecret = (SecretKey)p_KeyStore.getKey(this.__FINGER_KEY, null);
            l_Cipher              = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                                                     + KeyProperties.BLOCK_MODE_CBC         + "/"
                                                     + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // No IV is given, so the keystore-backed cipher chooses one itself in encrypt mode.
            l_Cipher.init(Cipher.ENCRYPT_MODE, l_KeySecret);
        }
        catch (NoSuchAlgorithmException ex_NSAE){}
        catch (NoSuchPaddingException ex_NSPE)  {}
        catch (KeyStoreException ex_KSE)        {}
        catch (CertificateException ex_CE)      {}
        catch (UnrecoverableKeyException ex_UKE){}
        catch (IOException ex_IO)               {}
        catch (InvalidKeyException ex_IKE)      {}

        return l_Cipher;
    }

    @Override
    public void onAuthenticationFailed()
    {
        // The first failure reports 4 tries left and the fourth reports 1; the fifth and later
        // failures call the handler no more.
        this.__RETRIES++;
        if(this.__RETRIES < 5)
            this.__HANDLER.onFingerPrintFailed(5 - this.__RETRIES);

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        this.__HANDLER.onFingerPrintOk();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {
        // Errors go straight to the handler with the system message text, and no retry count is
        // kept for them.
        this.__HANDLER.onFingerPrintError(errMsgId, errString.toString());
    }

    /**
     * Does nothing if Init produced no crypto object or if the permission has since been revoked.
     */
    public void Auth()
    {
        if(this.__CRYPTO_OBJECT != null)
        {
            this.__RETRIES = 0;
            CancellationSignal l_CancellationSignal = new CancellationSignal();

            if (this.__CONTEXT.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
                this.__FINGERPRINT_MANAGER.authenticate(this.__CRYPTO_OBJECT, l_CancellationSignal, 0, this, null);
        }
    }

}
