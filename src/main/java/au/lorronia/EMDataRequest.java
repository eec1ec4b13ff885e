/*
 * Runs one HTTP request and turns its response into a typed result, either on an AsyncTask worker
 * or synchronously on the calling thread. Callers configure it through chained setters, then call
 * _Build, which merges parameters into __defaultParams and leads to GetData. GetData opens the
 * connection (BuildRequest, plus BuildBody and WriteStream for POST and multipart uploads), hands
 * the body to the response reader, and passes the value through ParseDidEnd, where an optional
 * background listener can reshape it. Failures are not thrown but stored as a coded EMException,
 * which reaches both the listener and the final callback.
 */
package au.lorronia;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;

import au.quatetia.EMDebug;
import au.quatetia.EMException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class EMDataRequest<ResultT, RequestT> extends AsyncTask<HashMap<String, Object>, Integer, ResultT>  {
    /**
     * Returned by ParseDidEnd whenever the parsed value ends up null, which includes the failure
     * paths.
     */
    protected ResultT __defaultResult;
    /**
     * Holds only the latest failure, since SaveError overwrites it. For example, a stream error 9
     * followed by a throwing listener leaves error 14.
     */
    private EMException __requestError;
    protected boolean __response = false;
    protected EMIRequestResultHandler<ResultT> __delegate;
    private EMIRequestResultHandler<Integer> __onProgress;
    /**
     * Values for _requestMethod. BuildRequest sends GET only for _GET and uses POST with a body
     * otherwise.
     */
    public static final short _GET = 0;
    public static final short _POST = 1;
    protected final HashMap<String, String> __requestHeaders = new HashMap<String, String>();
    /**
     * Field initializers run before the constructor body, so BuildRequestUrl can still switch this
     * to _GET.
     */
    public short _requestMethod = _POST; //request method 1 como default
    private InputStream __inputStream = null;
    private String lineEnd = "\r\n";
    private String twoHyphens = "--";
    /**
     * The boundary is fixed, so the same text appears in the Content-Type header and in every part
     * that BuildBody and WriteStream write.
     */
    private String __fileName, __fieldName = "file", __boundary = "*****";
    /**
     * Expected upload size used for progress. With 0, WriteStream publishes no progress.
     */
    private long __totalBytes = 0;
    private boolean __isMultipart;
    /**
     * Serves both as the chunk size for chunked streaming and as the copy buffer size in
     * WriteStream.
     */
    private int __maxBufferSize=1024;
    protected boolean __newData = true;
    protected Object __identifier;
    private EMIInputStreamReader<RequestT> __responseReader;
    private IRequesCompleted<ResultT, RequestT> __extraBackgroundListener;
    /**
     * Call site captured at construction, so a failure later logged from the worker thread points
     * back to where the request was created.
     */
    private final StackTraceElement[] __startStack;
    /**
     * Parameters actually sent. _Build merges the caller's map into this one, and doInBackground
     * ignores its own argument in favour of it.
     */
    protected final HashMap<String, Object> __defaultParams = new HashMap<String, Object>();

    /**
     * True runs through AsyncTask.execute. False makes _Build call GetData directly and return its
     * value.
     */
    private boolean __background = true;
    private final String requestUrl;

    private StackTraceElement[] GetInitialStack(){
        List<StackTraceElement> stackTraceList = new ArrayList<>();
        // Frame 0 is this method and constructor frames are named <init>, so the filter drops the
        // constructors and remove(0) drops this method. The result starts at the code that called
        // new.
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            if (!stackTraceElement.getMethodName().equals("<init>")) {
                stackTraceList.add(stackTraceElement);
            }
        }
        stackTraceList.remove(0);
        return stackTraceList.toArray(new StackTraceElement[0]);
    }

    /**
     * Called with the identifier, the result and the stored error. onProgressUpdate also uses it
     * to deliver a percentage with a null error.
     */
    public interface EMIRequestResultHandler<ResultT> {
        void RequestEnd(Object identifier, ResultT results, Object error);
    }

    /**
     * Marker type only. ParseDidEnd checks for IRequesCompletedOld and otherwise casts to
     * IRequesCompletedV2.
     */
    public interface IRequesCompleted<ResultT, RequestT> {

    }

    public interface IRequesCompletedOld<ResultT, RequestT> extends IRequesCompleted<ResultT, RequestT>  {
        ResultT _DoInBackgroundOld(RequestT serverResponse, Object identifier, EMException requestError) throws Exception;
    }

    public interface IRequesCompletedV2<ResultT, RequestT> extends IRequesCompleted<ResultT, RequestT>  {
        ResultT _DoInBackground(RequestT serverResponse, String contentType, Object identifier, EMException requestError) throws Exception;
    }

    public EMDataRequest(String url) {
        __startStack = GetInitialStack();
        requestUrl = BuildRequestUrl(url);
    }

    @Deprecated
    public EMDataRequest(String url, boolean background) {
        __startStack = GetInitialStack();
        requestUrl = BuildRequestUrl(url);
        __background = background;
    }

    public EMDataRequest<ResultT, RequestT> _SetBackgound(boolean b) {
        __background = b;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _SetIdentifier(Object identifier) {
        __identifier = identifier;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _SetResponseReader(EMIInputStreamReader<RequestT> responseReader) {
        __responseReader = responseReader;
        return this;
    }

    /**
     * Turns on multipart mode and queues a file part. A null or blank fileName becomes the current
     * date text, a null fieldName keeps the default field name, and totalBytes of 0 or less
     * disables progress.
     */
    public EMDataRequest<ResultT, RequestT> _AddStream(InputStream inS, String fileName, String fieldName, long totalBytes){
        __inputStream = inS;
        _MultipartMode();
        __totalBytes = totalBytes;
        EMDebug._I(getClass().getName(), "size:" + __totalBytes);
        __fileName = fileName;
        if(__fileName == null || __fileName.trim().length() < 1) {__fileName = new Date()+"";}
        if(fieldName != null) {__fieldName = fieldName;}
        return this;
    }

    /**
     * Can also be called alone to send form fields without a file. BuildBody then writes only
     * those fields and the closing boundary.
     */
    public EMDataRequest<ResultT, RequestT> _MultipartMode() {
        __isMultipart = true;
        __requestHeaders.put("Connection", "Keep-Alive");
        __requestHeaders.put("Content-Type", "multipart/form-data;boundary="+__boundary);
        return this;
    }

    /**
     * A trailing question mark switches the request to GET. For example, a URL ending in "search?"
     * is stored without the mark and the method becomes _GET.
     */
    private String BuildRequestUrl(String url) {
        if (url.endsWith("?")) {
            url = url.substring(0, url.length() - 1);
            _requestMethod =  _GET;
        }
        return url;
    }

    /**
     * putAll replaces existing keys, so a Content-Type passed here after _MultipartMode overrides
     * the multipart header.
     */
    public final void _SetRequestHeaders(HashMap<String, String> requestHeaders) {
        this.__requestHeaders.putAll(requestHeaders);
    }
    
    private HttpURLConnection BuildRequest(HashMap<String, Object> params) {
        HttpURLConnection connection;
        // Hook that runs before the parameters are serialized, so subclasses can still change
        // headers, the method or __defaultParams.
        PrepareRequest();
        String paramsTxt = BuildParams(params);
        String paramsToAppend = "";
        if (paramsTxt != null && !paramsTxt.equals("")) paramsToAppend = "?";
        // Only GET puts parameters in the URL. The "?" is added only when BuildParams produced
        // text, so an empty map leaves the URL unchanged.
        String fullPath = requestUrl + (_requestMethod == _GET ? paramsToAppend + (paramsTxt == null ? "" : paramsTxt) : "");
        EMDebug._I("" + requestUrl);
        try {
            connection = (HttpURLConnection) new URL(fullPath).openConnection();
            // The connect timeout is fixed at 3000 ms. The read timeout is set only when the
            // shared setting is positive.
            connection.setConnectTimeout(3000);
            if (EMGeneralInfo._REQUEST_TIMEOUT_READ > 0) connection.setReadTimeout(EMGeneralInfo._REQUEST_TIMEOUT_READ);
        } catch (MalformedURLException e) {
            // Codes 1 to 3 mark failures before anything is sent. Returning null makes GetData
            // skip reading and go straight to ParseDidEnd.
            SaveError(new EMException(1, e.getMessage(), e.getCause()));
            return null;
        } catch (IOException e) {
            SaveError(new EMException(2, e.getMessage(), e.getCause()));
            return null;
        }
        // Output has to be enabled before BuildBody calls getOutputStream.
        connection.setDoOutput(_requestMethod == _POST);
        try {
            connection.setRequestMethod(_requestMethod == _GET ? "GET" : "POST");
        } catch (ProtocolException e) {
            SaveError(new EMException(3, e.getMessage(), e.getCause()));
            return null;
        }
        // Headers must be set before BuildBody opens the output stream, because the connection is
        // connected at that point and no longer accepts request properties.
        for (String key : __requestHeaders.keySet()) {
            connection.setRequestProperty(key, __requestHeaders.get(key));
        }
        if (_requestMethod != _GET && !BuildBody(connection, params)) return null;
        return connection;
    }

    private boolean BuildBody(HttpURLConnection connection, HashMap<String, Object> params) {
        OutputStream wr;
        // Chunked streaming sends the upload in pieces instead of buffering it, and it must be set
        // before the output stream is opened.
        if (__isMultipart) {
            connection.setChunkedStreamingMode(__maxBufferSize);
            connection.setDoInput(true);
        }
        try {
            wr = connection.getOutputStream();
        } catch (IOException e) {
            SaveError(new EMException(4, e.getMessage(), e.getCause()));
            return false;
        }
        if (__isMultipart) {
            if (params != null) {
                try {
                    // Each parameter becomes its own form-data part: a boundary line, a
                    // Content-Disposition naming the key, a blank line, the value, then a line
                    // end.
                    for (String key : params.keySet()) {
                        EMDebug._I(getClass().getName(), twoHyphens + __boundary + lineEnd);
                        wr.write((twoHyphens + __boundary + lineEnd).getBytes());
                        wr.write(("Content-Disposition: form-data; name=\"" + key + "\"").getBytes());
                        wr.write((lineEnd + lineEnd).getBytes());
                        Object getValue = params.get(key);
                        String value;
                        // Strings are written as they are, and Long, Integer, Float and Double
                        // through string concatenation. Anything else goes out as Gson JSON, so 5
                        // is written as 5 and a list of two ids as a JSON array.
                        if (getValue instanceof String) {
                            value = (String)getValue;
                        } else if ((getValue instanceof Long) || (getValue instanceof Integer) || (getValue instanceof Float) || (getValue instanceof Double)) {
                            value = getValue+"";
                        }
                        else {
                            value = new Gson().toJson(getValue);
                        }
                        wr.write(value.getBytes("UTF8"));
                        wr.write(lineEnd.getBytes());
                    }
                } catch (IOException e) {
                    SaveError(new EMException(6, e.getMessage(), e.getCause()));
                    return false;
                }
            }
        } else {
            if (params != null) {
                try {
                    // A non-multipart body is the whole parameter map as one JSON object.
                    wr.write(StringParamsFromMap(params).getBytes("UTF8"));
                } catch (IOException e) {
                    SaveError(new EMException(6, e.getMessage(), e.getCause()));
                    return false;
                }
            }
        }
        try {
            if (__isMultipart) {
                // The file part follows the form fields. The closing boundary, with trailing
                // hyphens, is written even when no stream was added.
                if (__inputStream != null && !WriteStream(__inputStream, wr)) return false;
                wr.write((twoHyphens + __boundary + twoHyphens + lineEnd).getBytes());
            }
            wr.flush();
            wr.close();
        } catch (IOException e) {
            SaveError(new EMException(8, e.getMessage(), e.getCause()));
            return false;
        }
        return true;
    }

    private String BuildParams(HashMap<String, Object> params){
        if(_requestMethod == _GET){
            // An empty map gives no query text.
            if(params.size()==0){return "";}
            Uri.Builder builder = new Uri.Builder();
            for(String key : params.keySet()){
                Object value = params.get(key);
                // Arrays and Iterables are joined with commas before encoding, so [3, 4] under the
                // key ids becomes ids=3,4 before percent encoding. Other values use their string
                // form.
                builder.appendQueryParameter(key, value instanceof Object[] ? TextUtils.join(",", (Object[]) value) : (value instanceof Iterable ? TextUtils.join(",", (Iterable) value) : value+""));
            }
            return builder.build().getEncodedQuery()+"";
        }
        // For POST this is the same JSON text that BuildBody writes.
        return StringParamsFromMap(params);
    }

    /**
     * Writes the file part header, then copies the stream in chunks of at most __maxBufferSize
     * bytes, reporting progress. Copying stops at the end of the stream.
     */
    private boolean WriteStream(InputStream inputStream, OutputStream out) {
        int bytesRead;
        byte[] buffer = new byte[__maxBufferSize];
        DataOutputStream outputStream = new DataOutputStream(out);
        // Starting at -1 makes 0 the first percentage that can be published.
        int lastProgressPos = -1;
        long totalBytesRead = 0;
        try {
            EMDebug._I(getClass().getName(), "Add content info............");
            outputStream.writeBytes(twoHyphens + __boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+__fieldName+"\"; filename=\""+__fileName+"\"" + lineEnd);
            outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            outputStream.writeBytes(lineEnd);
        } catch (IOException e) {
            SaveError(new EMException(0, "Error al escribir stream"));
            return false;
        }
        try {
            // Reads until read returns -1. A read of 0 bytes simply loops again.
            while (true) {
                bytesRead = inputStream.read(buffer, 0, __maxBufferSize);
                if(bytesRead < 0){break;}
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead+=bytesRead;
                if(__totalBytes > 0){
                    double percentCompleted = ((double)totalBytesRead/__totalBytes)*100;
                    // Rounded percentage minus one, so values run from 0 to 99. With __totalBytes
                    // 2048 and 1024-byte chunks, the first chunk is 50 percent and publishes 49,
                    // and the second is 100 and publishes 99.
                    int progressInt = ((int) (Math.round(percentCompleted))) - 1;
                    // Publishes only when the value grows, so each percentage is sent at most
                    // once.
                    if(progressInt>lastProgressPos){
                        lastProgressPos = progressInt;
                        publishProgress(lastProgressPos);
                    }
                }
            }
        } catch (IOException e) {
            SaveError(new EMException(6, e.getMessage(), e.getCause()));
            try { __inputStream.close(); } catch (IOException ignored) { }
            return false;
        }
        try {
            outputStream.writeBytes(lineEnd);
            // The stream given to _AddStream is closed here on success, and in the catch above
            // when a read fails.
            __inputStream.close();
        } catch (IOException e) {
            SaveError(new EMException(6, e.getMessage(), e.getCause()));
            return false;
        }
        return true;
    }

    /**
     * Expects the reader to be already inside a JSON object. It consumes the remaining fields and
     * returns an exception carrying the "message" field, or a default text when that field is
     * absent.
     */
    protected Exception BuildJsonError(JsonReader reader) throws Exception {
        String message = "Error recibido desde el servidor";
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("message")) {
                message = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        return new Exception(message);
    }

    protected void SaveError(EMException exception) {
        __requestError = exception;
    }

    public EMDataRequest<ResultT, RequestT>_SetCallback(EMIRequestResultHandler<ResultT> result) {
        this.__delegate = result;
        return this;
    }

    @Override
    protected ResultT doInBackground(HashMap<String, Object>... params) {
        // Raises the worker thread's priority before the blocking network work.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // The varargs argument is ignored. GetData reads __defaultParams, which is the same map
        // that execute received.
        return GetData();
    }

    @Override
    protected void onPostExecute(ResultT result) {
        // Runs on the main thread after doInBackground. In synchronous mode this step never runs,
        // so the callback set by _SetCallback is not invoked.
        RequestDidEnd(result);
    }

    @Deprecated
    public final ResultT _GetData() {
        return GetData();
    }

    /**
     * Always reaches ParseDidEnd, even when the connection or stream could not be opened. The
     * background listener then sees a null response together with the stored error.
     */
    protected ResultT GetData() {
        RequestT response = null;
        InputStream dataStream;
        HttpURLConnection connection;
        String contentType = null;
        connection = BuildRequest(__defaultParams);
        if (connection != null) {
            dataStream = GetStreamFromRequest(connection);
            if (dataStream != null) {
                response = null;
                ParseBegan();
                try {
                    contentType = connection.getContentType();
                    // Without a response reader this call fails inside the try and is stored as
                    // error 9. The content length is -1 when the server sends none.
                    response = __responseReader._Read(dataStream, connection.getContentLength(), contentType);
                } catch (Exception e) {
                    SaveError(new EMException(9,  e.getMessage(), e.getCause()));
                }
            }
        }
        ResultT parsed = ParseDidEnd(response, contentType);
        // The logged exception carries the construction-time stack, so the warning shows where the
        // request was created rather than the worker frames.
        if (__requestError != null) {
            Exception e = new Exception(__requestError.getMessage(), __requestError);
            e.setStackTrace(__startStack);
            EMDebug._W(e, null);
        }
        return parsed;
    }

    protected ResultT ParseDidEnd(RequestT parsed, String contentType) {
        if (__extraBackgroundListener != null) {
            try {
                // Old listeners receive no content type, and any other listener type is treated as
                // V2. The returned value is cast through RequestT into ResultT without a check, so
                // its real type must match ResultT.
                if (__extraBackgroundListener instanceof IRequesCompletedOld) {
                    parsed = (RequestT) ((IRequesCompletedOld<ResultT, RequestT>) __extraBackgroundListener)._DoInBackgroundOld(parsed, __identifier, GetError());
                } else {
                    parsed = (RequestT) ((IRequesCompletedV2<ResultT, RequestT>) __extraBackgroundListener)._DoInBackground(parsed,  contentType, __identifier, GetError());
                }
            } catch (Exception ex) {
                // A throwing listener stores error 14 and leads to the default result.
                SaveError(new EMException(14,  ex.getMessage(), ex.getCause()));
                parsed = null;
            }
            // Cleared so the listener runs at most once for this instance.
            __extraBackgroundListener = null;
        }
        return parsed == null ? __defaultResult : (ResultT)parsed;
    }

    protected EMException GetError() {
        return __requestError;
    }

    protected void RequestDidEnd(ResultT parsed) {
        if (__delegate != null) {
            __delegate.RequestEnd(__identifier, parsed, __requestError);
        }
        // Clearing the delegate and identifier means the callback fires only once and both objects
        // can be released.
        __delegate = null;
        __identifier = null;
    }

    private InputStream GetStreamFromRequest(HttpURLConnection connection) {
        if (connection != null) {
            try {
                // An HTTP error status makes getInputStream throw. Both branches store error 9,
                // the first with a fixed message.
                return connection.getInputStream();
            } catch (FileNotFoundException e) {
                SaveError(new EMException(9, "URL not found", e.getCause()));
            } catch (IOException e) {
                SaveError(new EMException(9, e.getMessage(), e.getCause()));
            }
        }
        return null;
    }

    @SafeVarargs
    public final ResultT _Build(Map<String, Object>... dataParams) {
        Map<String, Object> extraParams = null;
        ResultT data = null;
        // Only the first map is used, and its entries overwrite matching keys in __defaultParams.
        if (dataParams != null) if (dataParams.length > 0) extraParams = dataParams[0];
        if (extraParams != null) __defaultParams.putAll(extraParams);
        if (__background) {
            // Asynchronous: returns null at once and the result arrives through the callback.
            // AsyncTask allows execute only once per instance.
            this.execute(__defaultParams);
        } else {
            // Synchronous: blocks the calling thread for the whole network exchange.
            data = GetData();
        }
        return data;
    }

    protected void PrepareRequest() {};

    protected void ParseBegan() {

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public EMDataRequest<ResultT, RequestT> _OnProgress(EMIRequestResultHandler<Integer> onProgress) {
        __onProgress = onProgress;
        return this;
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        super.onProgressUpdate(values);
        if(__onProgress != null) {
            // Forwards only the first progress value, together with the identifier and a null
            // error.
            __onProgress.RequestEnd(__identifier, values[0], null);
        }
    }

    @Deprecated
    public EMDataRequest<ResultT, RequestT> _DoInBackground(IRequesCompletedOld<ResultT, RequestT> doInBackGround) {
        __extraBackgroundListener = doInBackGround;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _DoInBackground(IRequesCompletedV2<ResultT, RequestT> doInBackGround) {
        __extraBackgroundListener = doInBackGround;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _SetDefaultResult(ResultT result) {
        this.__defaultResult = result;
        return this;
    }

    private String StringParamsFromMap(Map<String, Object> params){
        if (params == null || params.size() == 0) {
            return "";
        } else {
            // serializeNulls keeps keys whose value is null, so {a=null} is sent as {"a":null}
            // rather than {}.
            Gson g = new GsonBuilder().serializeNulls().create();
            return g.toJson(params);
        }
    }
}
