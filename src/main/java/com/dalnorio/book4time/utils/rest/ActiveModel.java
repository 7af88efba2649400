package com.dalnorio.book4time.utils.rest;

import com.dalnorio.book4time.model.APIConstants;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * ActiveModel is an object that provides communication between an Object and its coinciding Views
 */
public abstract class ActiveModel implements RestClient.RestObjectInterface {
    /**
     * The client is created lazily and released once every outstanding response has arrived.
     */
    private RestClient rc;
    /**
     * Held weakly so the model does not keep the listener alive. Callbacks are skipped once it is
     * collected.
     */
    private WeakReference<ActiveModelInterface> delegate;
    /**
     * Number of requests sent but not yet answered. Success and failure both decrement it.
     */
    private int count = 0;
    private final HashMap<String, String> mHeaders = new HashMap<String, String>();

    public interface ActiveModelInterface {

        /**
         * Successful response for a specific request tag
         * @param tag
         * @param data
         */
        public void onRequestSuccess (String tag, Object data);

        /**
         * Failed response for a specific request tag
         * @param tag
         */
        public void onRequestFail(String tag, int code, String error);
    }

    /**
     * Sets the reference for the delegation to look to
     * @param reference
     */
    public void setListener (ActiveModelInterface reference){
        // clean() also drops the current RestClient, so changing the listener resets the client. A
        // null reference just clears the old one.
        clean();

        if (reference != null) {
            delegate = new WeakReference<ActiveModelInterface>(reference);
        }
    }

    /**
     * Adds a header for the RestClient to send out with future requests
     * @param key
     * @param value
     */
    protected void addHeader (String key, String value) {
        // Headers accumulate in the map and go out with every later request() call.
        mHeaders.put(key, value);
    }

    /**
     * Handles sending requests
     * @param requestId unique ID to identify onDataReceived
     * @param requestType GET, POST, etc
     * @param urlString base url of the request
     * @param path path of the request
     * @param query query of the request
     * @param payload body of the request
     * @param type type of object to receive in return
     */
    protected void request(String requestId, String requestType, String urlString,
                           String path, String query, String payload, String type) {

        if (rc == null) {
            rc = new RestClient(this);
        }

        // These three are rewritten on every request, overriding any addHeader value under the
        // same keys.
        mHeaders.put(APIConstants.HEADER_ACCOUNT_TOKEN, APIConstants.getAccountToken());
        mHeaders.put(APIConstants.HEADER_BOOKING_SOURCE, APIConstants.ANDROID_BOOKING_SOURCE);
        mHeaders.put(APIConstants.HEADER_DEVICE_TYPE, APIConstants.ANDROID_DEVICE_ID);

        rc.setHeaders(mHeaders);
        rc.sendRequest(requestId, requestType, urlString, path, query, payload, type);
        count++;
    }

    /**
     * Handles sending requests on the executor thread pool
     * @param requestId unique ID to identify onDataReceived
     * @param requestType GET, POST, etc
     * @param urlString base url of the request, spaces are encoded
     * @param path path of the request
     * @param query query of the request
     * @param payload body of the request
     * @param type type of object to receive in return
     */
    protected void executorRequest(String requestId, String requestType, String urlString,
                                   String path, String query, String payload, String type) {
        if (rc == null) {
            rc = new RestClient(this);
        }

        // Only spaces are encoded. Headers are not passed to the client on this path.
        urlString = urlString.replace(" ", "%20");

        rc.sendExecutorRequest(requestId, requestType, urlString, path, query, payload, type);
        count++;
    }

    /**
     * Resets the state of the model
     */
    public void clean () {
        if (rc != null) {
            rc.clean();
            rc = null;
        }
        // The client's clean() cancels the outstanding requests, so none of them is answered.
        count = 0;

        if (delegate != null) {
            delegate.clear();
            delegate = null;
        }
    }

    /**
     * Interface method for RestClient to easily hook into
     * @param tag
     * @param payload
     * @return
     */
    @Override
    public Object onDataReceived (String tag, Object payload) {
        return onData(tag, payload);
    }

    /**
     * Interface method for parsing server response based on the tag
     * @param tag
     * @param data
     * @return
     */
    protected abstract Object onData (String tag, Object data);

    /**
     * Interface method for RestClient to report a successful response
     * @param tag
     * @param data
     */
    @Override
    public void onSuccessfulResponse (String tag, final Object data) {
        if (delegate != null && delegate.get() != null) {
            delegate.get().onRequestSuccess(tag, data);
        }

        // Example: two requests sent makes count 2. After both responses it is 0, and the client
        // is cleaned and set to null. The next request creates a new one.
        count--;

        if (count == 0) {
            rc.clean();
            rc = null;
        }
    }

    /**
     * Interface method for RestClient to report a failed response
     * @param tag
     * @param statusCode
     * @param payload
     */
    @Override
    public void onFailedResponse(String tag, int statusCode, String payload) {
        // A failure with a null tag is not forwarded but still counts as answered.
        if (tag != null) {
            if (delegate != null && delegate.get() != null) {
                delegate.get().onRequestFail(tag, statusCode, payload);
            }
        }

        count--;

        if (count == 0) {
            rc.clean();
            rc = null;
        }
    }
}
