/*
 * Streams one UTF-8 JSON value into nested HashMaps, ArrayLists and Strings, and reports each
 * object to a listener with its depth as it finishes. GetParsedObject dispatches on the next token
 * and recurses through GetObject and GetArray, and each of these adds one to the depth it passes
 * down. Any exception, including one thrown by the listener, stops parsing, goes to HandleError
 * and yields null; the reader is closed either way.
 */
package au.lorronia;

import android.util.JsonReader;
import android.util.JsonToken;

import au.quatetia.EMDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMJsonParser {
    public interface AUIParseEvent {
        void _OnItemParsed(Map<String, Object> dic,int level) throws Exception;
    }
    public interface AUIParseError {
        void _OnError(Exception e);
    }

    private final AUIParseEvent __listener;
    private final AUIParseError __errorListener;

    /**
     * Used only to enrich the log entry when an array item parses to null.
     */
    private String __description = null;
    /**
     * Without an error listener, failures are only printed.
     */
    public EMJsonParser(AUIParseEvent listener) {
        this.__listener = listener;
        this.__errorListener = null;
    }

    public EMJsonParser(AUIParseEvent listener, AUIParseError errorListener) {
        this.__listener = listener;
        this.__errorListener = errorListener;
    }

    public void SetDescription(String description) { __description = description; }


    public Object ParseStream(InputStream inputStream) {
        JsonReader inputJSONReader;

        Object result = null;

        // Only the first JSON value is read; anything after it is left unread.
        try { inputJSONReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8")); } catch (UnsupportedEncodingException e) {
            HandleError(e);
            return null;
        }

        // Closing the JsonReader in finally also closes the wrapped input stream.
        try { result = GetParsedObject(inputJSONReader, 0); } catch (Exception e) {
            HandleError(e);
        } finally { CloseReader(inputJSONReader); }

        return result;
    }

    /**
     * Can run twice for one parse: once for the parse failure and again if closing fails.
     */
    private void HandleError(Exception e) {
        e.printStackTrace();

        if (__errorListener != null) __errorListener._OnError(e);
    }

    private void CloseReader(JsonReader reader) {
        try { reader.close(); } catch (IOException e) { HandleError(e); }
    }

    /**
     * Depth grows by two per nested object because GetObject passes level + 1 on. In
     * {"a":{"b":[{}]}} the outer map is reported at 0, the "a" map at 2, and the empty map in the
     * array at 5. Booleans become "1" or "0", numbers come back as their text via nextString, and
     * JSON null gives null.
     */
    private Object GetParsedObject(JsonReader reader, int level) throws Exception {
        JsonToken token = reader.peek();
        Object object = null;

        if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            HashMap<String, ?> map = GetObject(reader, level + 1);

            // The listener receives the map before endObject, even when the map is empty.
            if (__listener != null) __listener._OnItemParsed(
                    (HashMap) map, level);

            // An empty object is returned as null
            if (!map.isEmpty()) { object = map;}

            reader.endObject();
        } else if (token == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            object = GetArray(reader, level + 1);
            reader.endArray();
        } else if (token == JsonToken.BOOLEAN) {
            object = (reader.nextBoolean()) ? "1" : "0";
        } else if (token == JsonToken.NULL) {
            reader.skipValue();
        } else {
            object = reader.nextString();
        }
        return object;
    }

    /**
     * Values that parse to null, from JSON null or an empty object, are still stored under their
     * key; a repeated key keeps its last value.
     */
    private HashMap<String, ?> GetObject(JsonReader reader, int level) throws Exception {
        HashMap<String, Object> object = new HashMap<>();

        while(reader.hasNext()) {
            String name = reader.nextName();
            Object parsedValue = null;

            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                parsedValue = GetArray(reader, level + 1);
                reader.endArray();
            } else {
                parsedValue = GetParsedObject(reader, level + 1);
            }

            object.put(name, parsedValue);

        }
        return object;
    }

    /**
     * Items that parse to null are dropped and logged, so [1, null, {}] becomes ["1"]; when a
     * description is set, the log entry is an error that carries it.
     */
    private List GetArray(JsonReader reader, int level) throws Exception {
        List   object = new ArrayList();

        while (reader.hasNext()) {
            Object parsedValue = GetParsedObject(reader, level + 1);

            if (parsedValue != null) object.add(parsedValue);
            else if (__description != null) EMDebug._E(getClass().getName(), new Exception(__description), "Array item is null!");
            else EMDebug._W(getClass().getName(),"Array item is null!");
        }

        return object;
    }
}
