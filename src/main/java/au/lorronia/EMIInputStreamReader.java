/*
 * Contract for reading a T from a stream of given size and encoding.
 */
package au.lorronia;

import java.io.InputStream;

public interface EMIInputStreamReader<T> {
    T _Read(
        InputStream inputStream, int streamSize, String stringEncoding
    ) throws Exception;
}
