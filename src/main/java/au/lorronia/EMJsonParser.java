/*
 * Converts a JSON stream into plain Java values: objects become HashMaps, arrays become
 * ArrayLists, booleans become "1" or "0", and numbers and strings become Strings. GetParsedObject,
 * GetObject and GetArray recurse into one another, and every object at any depth is passed to the
 * EMIParseEvent listener once fully read, inner objects before the ones that contain them. Errors
 * are printed and sent to the optional EMIParseError listener, and ParseStream then returns null.
 */
package au.lorronia;

import android.util.JsonReader;
import android.util.JsonToken;

import au.debug.EMDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EMJsonParser {


    public interface EMIParseEvent {
        void _OnItemParsed(HashMap<String,Object> item) throws Exception;
    }

    public interface EMIParseError {
        void _OnError(Exception exception);
    }

    private final EMIParseEvent __listener;
    private final EMIParseError __errorListener;

    public EMJsonParser(EMIParseEvent listener) {

        __listener = listener;
        __errorListener = null;
    }

    public EMJsonParser(EMIParseEvent listener, EMIParseError errorListener) {

        __listener = listener;
        __errorListener = errorListener;
    }

    public Object ParseStream(InputStream stream) {

        Object result = null;
        JsonReader reader;

        try {

            // The stream is decoded as UTF-8; CloseReader closes the JsonReader, which also closes
            // the underlying stream.
            reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {

            HandleError(e);
            return null;
        }

        try {

            result = GetParsedObject(reader);
        } catch (Exception e) {

            HandleError(e);
        } finally {

            CloseReader(reader);
        }

        return result;
    }

    private void HandleError(Exception exception) {

        exception.printStackTrace();

        if (__errorListener != null) {

            __errorListener._OnError(exception);
        }
    }

    private void CloseReader(JsonReader reader) {

        try {

            reader.close();
        } catch (IOException e) {
            HandleError(e);
        }
    }

    /**
     * Expects the reader to be at the start of a value and consumes that whole value.
     */
    private Object GetParsedObject(JsonReader reader) throws Exception {

        Object result = null;

        JsonToken token = reader.peek();

        if (token == JsonToken.BEGIN_OBJECT) {

            reader.beginObject();

            HashMap<String,?> current = GetObject(reader);

            if (current != null) {

                if (__listener != null) __listener._OnItemParsed((HashMap)current);
                // The listener still sees an empty object, but an empty object is returned as
                // null, so its parent stores null or GetArray drops it.
                if (!current.isEmpty()) result = current;
            } else {

                EMDebug._E(getClass().getName(), "Parsed object is null!");
            }

            reader.endObject();
        } else if (token == JsonToken.BEGIN_ARRAY) {

            reader.beginArray();

            result = GetArray(reader);

            reader.endArray();
        } else if (token == JsonToken.BOOLEAN) {

            // For example, true becomes "1" and false becomes "0".
            result = (reader.nextBoolean()?"1":"0");
        } else if (token == JsonToken.NULL) {

            reader.skipValue();
            result = null;
        } else {

            // nextString also accepts numbers, so 3.50 comes back as the text "3.50" with its
            // original digits.
            result = reader.nextString();
        }

        return result;
    }

    private HashMap<String,?> GetObject(JsonReader reader) throws Exception {

        HashMap<String,Object> object = new HashMap<>();

        while (reader.hasNext()) {

            String name = reader.nextName();

            Object value;

            JsonToken token = reader.peek();

            // Arrays are opened here directly, which gives the same result as going through
            // GetParsedObject.
            if (token == JsonToken.BEGIN_ARRAY) {

                reader.beginArray();

                value = GetArray(reader);

                reader.endArray();
            } else {

                value = GetParsedObject(reader);
            }

            // Duplicate names keep the last value.
            object.put(name, value);
        }

        return object;
    }

    private List GetArray(JsonReader reader) throws Exception {

        List result = new ArrayList();

        while (reader.hasNext()) {

            Object current = GetParsedObject(reader);

            // Null items, from JSON null and from empty objects, are left out, so the indices can
            // differ from those in the source array.
            if (current != null) {

                result.add(current);
            } else {

                EMDebug._E(getClass().getName(), "Array item is null!");
            }
        }

        return result;
    }
}
