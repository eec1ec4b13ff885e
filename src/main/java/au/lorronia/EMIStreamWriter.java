/*
 * Generic holder for an InputStream-subtype field that starts as null.
 */
package au.lorronia;

import java.io.InputStream;

public class EMIStreamWriter <ParamT extends InputStream>{

    ParamT inputStream = null;
    public void _Write() {

    }
}
