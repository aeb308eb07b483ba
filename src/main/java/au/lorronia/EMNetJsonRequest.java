package au.lorronia;

import au.debug.EMException;

import java.io.InputStream;
import java.util.HashMap;

/**
 * The EMNetJsonRequest class.
 * <p>
 *     Use this to get the json result from the given network url.
 * </p>
 * @param <ResultT> The kind of result for the json.
 * @param <RequestT> The kind of result for this request.
 */
public class EMNetJsonRequest<ResultT, RequestT> extends EMDataRequest<ResultT, RequestT> implements EMIInputStreamReader<RequestT> {
    /**
     * Parsed items go to __parseEventListener when it is set, and otherwise to OnItemParsed.
     */
    private final EMJsonParser __parser;
    private EMJsonParser.EMIParseEvent      __parseEventListener;
    private Exception                       __parseError;

    public EMNetJsonRequest(String url){
        super(url);
        __parser = new EMJsonParser(hashMap -> {
            if(__parseEventListener != null){
                __parseEventListener._OnItemParsed(hashMap);
            }
            else{
                OnItemParsed(hashMap);
            }
        }, ex -> EMNetJsonRequest.this.__parseError = ex);

        this.__requestHeaders.put("Content-Type", "application/json;  charset=utf-8");
        // This request reads its own response through _Read.
        this.__responseReader = this;
    }

    @Deprecated
    public EMNetJsonRequest(String url, HashMap<String, ?> params, Object identifier, boolean forceLoad, EMIRequestResultHandler delegate){
        super(url);
        __parser = new EMJsonParser(hashMap -> {
            if(__parseEventListener != null){
                __parseEventListener._OnItemParsed(hashMap);
            }
            else{
                OnItemParsed(hashMap);
            }
        }, ex -> EMNetJsonRequest.this.__parseError = ex);

        this.__requestHeaders.put("Content-Type", "application/json;  charset=utf-8");
        //Fill with the parameters.
        if (params != null)this.__defaultParams.putAll(params);
        this.__identifier = identifier;
        this.__newData = forceLoad;
        this.__delegate = delegate;
        this.__responseReader = this;
    }
    /**
     * @param url The URL to request.
     * @param background Whether the request runs in the background.
     */
    @Deprecated
    public EMNetJsonRequest(String url, boolean background){
        super(url, background);
        __parser = new EMJsonParser(hashMap -> {
            if(__parseEventListener != null){
                __parseEventListener._OnItemParsed(hashMap);
            }
            else{
                OnItemParsed(hashMap);
            }
        }, ex -> EMNetJsonRequest.this.__parseError = ex);

        this.__requestHeaders.put("Content-Type", "application/json;  charset=utf-8");
        this.__responseReader = this;
    }

    /**
     * Sets the identifier of the request, an object (maybe the instance of the caller).
     * <p>
     * This identifier is passed to the delegate when the request ends.</p>
     * @param identifier The identifier of the request
     *
     * @return the EMNetJsonRequest instance for optional continue chain.
     */
    public EMNetJsonRequest<ResultT, RequestT> _SetIdentifier(Object identifier){
        this.__identifier = identifier;
        return this;
    }

    /**
     * Parses the data from an input stream into the single instance of data.
     *
     * @param input    the InputStream instance to parse.
     * @param contentSize the reported response length, or -1 when unknown.
     * @return the parsed data.
     * @throws Exception
     */
    @Override
    public RequestT _Read(InputStream input, int contentSize) throws Exception {
        // The cast to RequestT is unchecked; a mismatch shows up only where the result is used.
        __parseError = null;
        Object parsed = __parser.ParseStream(input);
        // This read's parse error is thrown, so GetData records it as a read error.
        if (__parseError != null) throw __parseError;
        return (RequestT) parsed;
    }

    /**
     * Obtains the exception associated with the request.
     *
     * @return EMException the generated error.
     */
    @Override
    protected EMException GetError() {
        return this.__requestError;
    }

    @Deprecated
    public final EMException _GetError() {
        return this.GetError();
    }

    @Override
    protected void RequestDidEnd(ResultT result) {
        if(this.__delegate != null) {
            try{
                // If the delegate throws, it is called a second time with a null result and the
                // exception. A throw from that second call propagates.
                this.__delegate.RequestEnd(this.__identifier, result, GetError());
            }catch(Exception e) {
                e.printStackTrace();
                this.__delegate.RequestEnd(this.__identifier, null, e);
            }
        }

        // Cleared so the delegate and identifier are not held after the request ends.
        this.__delegate = null;
        this.__identifier = null;
    }

    /**
     * Support for process Json Items near-in-time downloaded
     * @param parseEventListener the function to receive when the item is parsed
     * @return an instance of Itself
     */
    public EMNetJsonRequest<ResultT, RequestT> _OnItemParsed(EMJsonParser.EMIParseEvent parseEventListener){
        // A listener set here takes precedence over OnItemParsed for every later item.
        this.__parseEventListener = parseEventListener;
        return this;
    }

    /**
     * Function to complete in child classes and process Json Items near-in-time downloaded
     * @param jsonItem the Json Item parsed
     * @throws Exception, a exception in the implemented function
     */
    @Deprecated
    protected void OnItemParsed(HashMap<String, Object> jsonItem) throws Exception{}
}
