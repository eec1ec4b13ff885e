/*
 * Downloads a response body into memory as a ByteArrayOutputStream. Both constructors install a
 * response reader that copies the stream while reporting progress. The buffer then becomes the
 * request value, which a background listener can turn into ResultT.
 */
package au.lorronia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EMFileDownloader<ResultT> extends EMDataRequest<ResultT, ByteArrayOutputStream> {

    @Deprecated
    public EMFileDownloader(String url, boolean background) {
        super(url, background);
        // Only the deprecated constructor sets this JSON Content-Type header.
        __requestHeaders.put("Content-Type", "application/json;  charset=utf-8");
        _SetResponseReader((stream, responseLength, contentType)->{
            return Read(stream, responseLength, contentType);
        });
    }

    protected ByteArrayOutputStream ReadRequestStream(InputStream stream, int responseLength) {
        long total = 0;
        byte[] data = new byte[4096];
        int count;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while ((count = stream.read(data)) != -1) {
                // Stops early when the task is cancelled and returns null, so ParseDidEnd falls
                // back to the default result.
                if (isCancelled()) {
                    stream.close();
                    return null;
                }
                total += count;
                if (responseLength > 0) {
                    // Integer percentage of the reported length: 8192 of 16384 bytes gives 50. The
                    // same value may repeat across chunks, and an unknown length of -1 turns
                    // progress off.
                    publishProgress((int) ((total * 100) / responseLength));
                }
                output.write(data, 0, count);
            }
        } catch (IOException e) {
            // Read errors are printed rather than passed to SaveError, so the callback sees a null
            // result without an error from this step.
            e.printStackTrace();
            return null;
        }
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return output;
    }

    public EMFileDownloader(String url) {
        super(url);
        _SetResponseReader((stream, responseLength, contentType)->{
            return Read(stream, responseLength, contentType);
        });
    }

    private ByteArrayOutputStream Read(InputStream inputStream, int responseLength, String contentType) throws Exception {
        return ReadRequestStream(inputStream, responseLength);
    }
}
