/*
 * Runs one HTTP request either on an Android AsyncTask or on the calling thread. GET requests send
 * the parameter map as an encoded query string; POST requests send it as a Gson JSON body,
 * optionally wrapped with an upload stream in a multipart body. _Build merges the parameters into
 * __defaultParams and starts GetData, which builds the connection, hands the response stream to
 * __responseReader, and then passes the value it read through a one-shot listener or
 * ExtraBackgroundProcess to produce the result. Each failure is stored with SaveError instead of
 * being thrown, so later stages see null inputs and the delegate receives the last saved error in
 * RequestEnd.
 */
package au.lorronia;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;

import au.debug.EMDebug;
import au.debug.EMException;

import com.google.gson.Gson;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 *
 * Los type params indican:

 <RequestT> -> el tipo de la clase que repsesenta el resultado de la peticion
 <ResultT> -> el tipo de la clase definitiva que se va a devolver en este WS
 */
public abstract class EMDataRequest<ResultT, RequestT> extends AsyncTask<HashMap<String,Object>, Integer, ResultT> {

	/**
	 * The two request-method codes; _requestMethod starts as _POST, and BuildRequestUrl switches
	 * it to _GET when the URL ends with "?".
	 */
	public final static short _GET = 0, _POST = 1;
    public short _requestMethod = _POST;

	/**
	 * Parameters sent with the request; _Build merges caller maps into it, so keys from earlier
	 * _Build calls on the same object remain.
	 */
	protected final HashMap<String,Object> __defaultParams = new HashMap<>();
    /**
     * Notified through RequestEnd after the background run; RequestDidEnd clears it afterwards.
     */
    protected EMIRequestResultHandler<ResultT> __delegate;
    /**
     * One-shot hook set by _DoInBackground; ParseDidEnd uses it instead of ExtraBackgroundProcess
     * and then clears it.
     */
    private IRequesCompleted<ResultT, RequestT> __extraBackgroundListener;
    private EMIRequestResultHandler<Integer> __onProgress;
	protected Object __identifier; //un identificador válido para pasarle al delegado
	protected EMException __requestError; //el error pertinente a la tarea
    private final String requestUrl;
    protected boolean __response = false;
    protected EMIInputStreamReader<RequestT> __responseReader;
    protected final HashMap<String,String> __requestHeaders = new HashMap<>();
    /**
     * Upload source set by _AddStream; when it is non-null, the POST body becomes multipart, and
     * WriteStream closes it after copying.
     */
    private InputStream __inputStream = null;
    private String lineEnd = "\r\n";
    private String twoHyphens = "--";
    /**
     * Multipart boundary; the same value goes into the Content-Type header and into every
     * delimiter line of the body.
     */
    private String __boundary = "*****";
    /**
     * Declared upload size, used only for progress percentages; zero or less disables upload
     * progress.
     */
    private long __totalBytes = 0;
    private String __fileName = null;
    /**
     * Chunk size for chunked streaming mode and for the read buffer in WriteStream.
     */
    private int maxBufferSize = 1024;
    /**
     * Passed as the reset argument to ExtraBackgroundProcess.
     */
    protected boolean __newData = true;
    private boolean __background = true;

    public EMDataRequest(String url) {
        // BuildRequestUrl runs after the field initializers, so it can still override the default
        // _POST.
        requestUrl = BuildRequestUrl(url);
    }

    @Deprecated
    public EMDataRequest(String url, boolean background) {
        requestUrl = BuildRequestUrl(url);
        __background = background;
    }

    public EMDataRequest<ResultT, RequestT> _SetBackgound(boolean isBackground) {
        __background = isBackground;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _SetResponseReader(EMIInputStreamReader<RequestT> reader) {
        __responseReader = reader;
        return this;
    }

    public EMDataRequest<ResultT, RequestT> _AddStream(InputStream input, String name, long size) {
        __inputStream = input;
        // These headers are applied to the connection in BuildRequest, so _AddStream must be
        // called before _Build.
        __requestHeaders.put("Connection", "Keep-Alive");
        __requestHeaders.put("Content-Type", "multipart/form-data;boundary=" + __boundary);
        __totalBytes = size;
        EMDebug._E(getClass().getName(), "size:" + __totalBytes);
        __fileName = name;
        // A null or blank name falls back to the current Date's string form as the uploaded
        // filename.
        if (__fileName == null || __fileName.trim().length() < 1) {
            __fileName = "" + new Date();
        }
        return this;
    }

    private String BuildRequestUrl(String url) {
        String resultURL = url;
        if (url.endsWith("?")) {
            resultURL = resultURL.replace("?", "");
            _requestMethod = _GET;
        }
        return resultURL;
    }

	public final void _SetRequestHeaders(HashMap<String, String> extraHeaders) {
		__requestHeaders.putAll(extraHeaders);
	}

    private HttpURLConnection BuildRequest(HashMap<String, Object> parameters) {

        HttpURLConnection urlConnection = null;

        // PrepareRequest runs before BuildParams, so a subclass can still change __defaultParams,
        // the headers or the method.
        PrepareRequest();

        String requestBody = BuildParams(parameters);

        // if _GET, change the URL
        String requestURL = requestUrl + (_requestMethod == _GET ? ( "?"+requestBody) : "");
        // For GET, the encoded query is appended after "?"; for POST, the URL stays as is and the
        // JSON goes in the body.
        EMDebug._W(getClass().getName(), requestURL);

        try {

            URL url = new URL(requestURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connection timeout of 5000 ms; no read timeout is set here.
            urlConnection.setConnectTimeout(5000);

        } catch (MalformedURLException e) {

            SaveError(new EMException(1, "BuildRequest: URL incorrecta", e));
            return null;
        } catch (IOException e) {

            SaveError(new EMException(2, "BuildRequest: Error al intentar abrir la conexion", e));
            return null;
        }

        // Output is enabled only for POST, since only POST writes a body.
        urlConnection.setDoOutput(_requestMethod == _POST);

        try {

            urlConnection.setRequestMethod(_requestMethod == _GET ? "GET" : "POST");
        } catch (ProtocolException e) {

            SaveError(new EMException(3, "BuildRequest: Error al establecer el metodo de peticion", e));
            return null;
        }

        // Headers are set before BuildBody opens the output stream, because HttpURLConnection
        // rejects request properties once connected.
        for (String key : __requestHeaders.keySet()) {

            urlConnection.setRequestProperty(key, __requestHeaders.get(key));
        }

        if (_requestMethod != _GET) {

            // A false result means BuildBody saved an error; returning null makes GetData skip
            // reading and go straight to ParseDidEnd.
            if (!BuildBody(urlConnection, requestBody)) return null;
        }

        return urlConnection;
    }

    private boolean BuildBody(HttpURLConnection urlConnection, String postParams) {

        if (__inputStream != null) {

            // Chunked streaming stops HttpURLConnection from buffering the whole upload in memory
            // to compute Content-Length.
            urlConnection.setChunkedStreamingMode(maxBufferSize);
            urlConnection.setDoInput(true);
        }

        byte[] postData = null;

        // An empty parameter map gives an empty string, so postData stays null and neither a
        // params part nor any JSON is written.
        if (postParams.length() > 0) {

            try {

                postData = postParams.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {

                SaveError(new EMException(5, "BuildBody: Error en estructura de parametros", e));
                return false;
            }
        }

        OutputStream os;

        try {

            os = urlConnection.getOutputStream();
        } catch (IOException e) {

            SaveError(new EMException(4, "BuildBody: Error al recuperar el canal para escribir", e));
            return false;
        }

        // With both an upload and parameters, the JSON is sent as a form-data part named "params"
        // ahead of the file part; the blank line separates its header from its content.
        if (__inputStream != null && postData != null) {

            try {

                EMDebug._E(getClass().getName(), twoHyphens + __boundary + lineEnd);
                os.write((twoHyphens + __boundary + lineEnd).getBytes());
                os.write("Content-Disposition: form-data; name=\"params\"".getBytes());
                os.write((lineEnd + lineEnd).getBytes());
            } catch (IOException e) {

                SaveError(new EMException(6, "BuildBody: Error al escribir los parametros de la peticion", e));
                return false;
            }
        }

        if (postData != null) {

            try {

                EMDebug._E(getClass().getName(), postParams);

                os.write(postData);
            } catch (IOException e) {

                SaveError(new EMException(6, "BuildBody: Error al escribir los parametros de la peticion", e));
                return false;
            }
        }

        try {

            // This CRLF ends the "params" part, or precedes the first boundary when there are no
            // parameters; WriteStream then adds the file part, and the "--*****--" line closes the
            // multipart body.
            if (__inputStream != null) {

                os.write(lineEnd.getBytes());

                if (!WriteStream(__inputStream, os)) {

                    return false;
                }

                os.write((twoHyphens + __boundary + twoHyphens + lineEnd).getBytes());
            }

            os.flush();
            os.close();
        } catch (IOException e) {

            SaveError(new EMException(8, "BuildBody: Eror al cerrar canal de escritura", e));
            return false;
        }

        return true;
    }

    /**
     * Returns the encoded query for GET or a JSON object of the map for POST; for example, a map
     * of id to 5 becomes the query "id=5" or the body {"id":5}.
     */
    private String BuildParams(HashMap<String,Object> params) {

        if (_requestMethod == _GET) {

            Uri.Builder builder = new Uri.Builder();

            for (String key : params.keySet()) {

                builder.appendQueryParameter(key, "" + params.get(key));
            }

            Uri uri = builder.build();
            String query = "" + uri.getEncodedQuery();

            EMDebug._W(getClass().getName(), query);

            return query;
        } else {

            String params2Json = "";

            // An empty map yields "" rather than "{}", which BuildBody treats as having no body
            // parameters.
            if (params.size() > 0) {

                Gson gson = new Gson();
                params2Json = gson.toJson(params);
            }

            return params2Json;
        }
    }

    /**
     * Writes the file part's headers and a blank line, then copies the stream in maxBufferSize
     * chunks, publishing progress as it goes.
     */
    private boolean WriteStream(InputStream inputStream, OutputStream os) {

        byte[] buffer = new byte[maxBufferSize];

        DataOutputStream dos = new DataOutputStream(os);
        long totalBytesWritten = 0;
        int lastPercent = -1;
        int iBytes;

        try {

            EMDebug._W(getClass().getName(), "Add content info............");

            dos.writeBytes(twoHyphens + __boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + __fileName + "\"" + lineEnd);
            dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
            dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
            dos.writeBytes(lineEnd);
        } catch (IOException e) {

            e.printStackTrace();
            SaveError(new EMException(6, "WriteStream: Error al procesar stream", e));
            return false;
        }

        try {

            // Reads until the end of the stream, since available() may give 0 before it.
            while ((iBytes = inputStream.read(buffer, 0, maxBufferSize)) != -1) {

                dos.write(buffer, 0, iBytes);
                totalBytesWritten += iBytes;

                // Progress is one less than the rounded percentage and is published only when it
                // rises; for example, 2048 total bytes gives 49 after the first 1024-byte chunk
                // and 99 after the second.
                if (__totalBytes > 0) {

                    double percent = totalBytesWritten;
                    percent = (percent / __totalBytes)*100;

                    int currentPercent = (int) Math.round(percent) - 1;

                    if (currentPercent > lastPercent) {

                        publishProgress(currentPercent);
                        lastPercent = currentPercent;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

            SaveError(new EMException(6, "WriteStream: Error al procesar stream", e));
            return false;
        }

        try {

            // send multipart form data necesssary after file data...
            dos.writeBytes(lineEnd);

            // close streams
            __inputStream.close();
        } catch (IOException e) {

            e.printStackTrace();
            SaveError(new EMException(6, "WriteStream: Error al finalizar escritura de stream", e));
            return false;
        }

        return true;
    }

    /**
     * Expects the reader to be positioned inside an object already. It takes the "message" field's
     * string, skips the other values and returns an Exception rather than throwing it, falling
     * back to the generic message when no "message" is present.
     */
    protected Exception BuildJsonError(JsonReader reader) throws Exception {

        String message = "Error recibido desde el servidor";

        while (reader.hasNext()) {

            if (reader.nextName().equals("message")) {

                message = reader.nextString();
            } else {

                reader.skipValue();
            }
        }

        return new Exception(message);
    }

	private InputStream GetStreamFromRequest(HttpURLConnection urlConnection) {
		InputStream inputStream = null;
		if (urlConnection != null) {
			try {
				// getInputStream throws for HTTP error statuses, so such responses are saved as
				// error 9 and their body is not read.
				inputStream = urlConnection.getInputStream();
			} catch (IOException e) {

                SaveError(new EMException(9, "StreamRequest: Error al extraer los datos de respuesta", e));
			}
		}
		return inputStream;
	}

	/**
	 * Used both by the background path and by the synchronous _Build and _GetData paths.
	 */
	protected ResultT GetData() {

		/* Construir el request */
		HttpURLConnection urlConnection = BuildRequest(__defaultParams);

		RequestT read = null;
		ResultT resultado = null;

		if (urlConnection != null) {
			/* Get the stream */
			InputStream instream = GetStreamFromRequest(urlConnection);

			if (instream != null) {

                ParseBegan();

				try {

					// __responseReader must be set beforehand; it receives the raw stream and the
					// Content-Length, which is -1 when the server sends none.
					read = __responseReader._Read(instream, urlConnection.getContentLength());

				} catch (Exception e) {

                    SaveError(new EMException(9, "GetData: Error al leer los datos recibidos", e));
				}
			}
		}

		try {
			// ParseDidEnd runs even when building or reading failed, so subclasses and listeners
			// receive a null value and can check GetError.
			resultado = ParseDidEnd(read, __requestError);
		} catch (Exception e) {

            SaveError(new EMException(14, "ParseDidEnd: Error al procesar los datos recuperados", e));
		}

		if (__requestError != null) {
			__requestError.printStackTrace();
		}

		return resultado;
	}

    protected void ParseBegan() {}

	private ResultT ParseDidEnd(RequestT request, EMException requestError) throws Exception {

        __requestError = requestError;
        ResultT result;

        IRequesCompleted<ResultT, RequestT> intListener;

        if ((intListener = __extraBackgroundListener) != null) {

            result = intListener._DoInBackground(request, __identifier, GetError());
            // Clearing the listener limits it to a single run; later runs fall back to
            // ExtraBackgroundProcess.
            __extraBackgroundListener = null;
        } else {

            result = ExtraBackgroundProcess(request, __identifier, __newData );
        }

		return result;
	}

    protected void PrepareRequest() {}

	@Deprecated
	protected ResultT ExtraBackgroundProcess(RequestT request, Object sender, boolean reset) throws Exception {
		// The default result is an unchecked cast of the value read, valid only when ResultT and
		// RequestT match.
		return (ResultT)request;
	}

	protected EMException GetError() {
		return __requestError;
	}

	/**
	 * Overwrites any earlier error, so only the last failure is kept.
	 */
	protected void SaveError(EMException error) {
		__requestError = error;
	}

	public EMDataRequest<ResultT, RequestT> _SetCallback(EMIRequestResultHandler delegado) {
		__delegate = delegado;
		return this;
	}

	@Override
	protected ResultT doInBackground(HashMap<String, Object>... arg0) {

		// The varargs map is ignored because GetData reads __defaultParams, which _Build passed to
		// execute anyway.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		/* Se saca la data */
		return GetData();
	}

	@Override
	protected void onPostExecute(ResultT result) {
		RequestDidEnd(result);
	}

	protected void RequestDidEnd(ResultT item) {
		// The delegate and identifier are cleared after notifying, so a second RequestDidEnd call
		// notifies nobody.
		if (__delegate != null) __delegate.RequestEnd(__identifier, item, __requestError);
		__delegate = null;
		__identifier = null;
	}

	// -------------------- INTERFACES ----------------------------------//
	public interface EMIRequestResultHandler<T> {
		/**
		 * source is __identifier; error is the saved EMException, or null.
		 */
		void RequestEnd(Object source, T response, Object error);
	};

	public interface IRequesCompleted<ResultT, RequestT> {
		/**
		 * Receives the value read, __identifier and the saved error, and returns the final result;
		 * an exception thrown here is saved as error 14.
		 */
		ResultT _DoInBackground(RequestT response, Object sender, EMException errorInspector) throws Exception;
	}

	@SafeVarargs
	public final ResultT _Build(HashMap<String, Object>... params) {

		HashMap<String, Object> p = null;

		// Only the first map is used; any further maps are ignored.
		if (params != null && params.length > 0) {
			p = params[0];
		}

		if (p != null) {
			__defaultParams.putAll(p);
		}

        ResultT result = null;

		// In synchronous mode, the result is returned directly; in background mode, this returns
		// null at once, and the result reaches the delegate through onPostExecute. AsyncTask
		// allows execute only once per instance.
		if (!__background) {

			result = GetData();
		} else {

			execute(__defaultParams);
		}

        return result;
	}

    @Deprecated
    public final ResultT _GetData() {
        // Runs the request on the calling thread without notifying the delegate.
        return GetData();
    }

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}

	public EMDataRequest<ResultT, RequestT> _OnProgress(EMIRequestResultHandler<Integer> progressHandler) {
		__onProgress = progressHandler;
		return this;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

        // Progress goes through the same handler type as results, with __identifier as the source
        // and a null error.
        if (__onProgress != null) __onProgress.RequestEnd(__identifier, values[0], null);
	}

    public EMDataRequest<ResultT, RequestT> _DoInBackground(IRequesCompleted<ResultT, RequestT> listener) {
        __extraBackgroundListener = listener;
        return this;
    }

}
