package au.lanmelix;

/**
 * Receives the outcome of EMFingerPrintManager.Auth.
 */
public interface EMIFingerPrintHandler
{
    void onFingerPrintOk();

    /**
     * @param p_Remaining attempts left
     */
    void onFingerPrintFailed(int p_Remaining);

    void onFingerPrintError(int p_ErrorId, String p_Message);
}
