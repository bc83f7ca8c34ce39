package org.selroria.libs;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/*
 * usage:
 * 
 * post multiPart data: 
 *  .addParam(k, v);
 *  .addFile(k, file);
 *  .addFile(k, bytes, fileName);
 *  or pass key,value,key,value... to the constructor (String/File/Bitmap/byte[] values)
 *   
 * post String data as multiPart: call .forceMultiPart() first.
 * 
 * GET : use the constructor without params; files are ignored
 * POST: plain params are sent as form data unless a multiPart builder exists
 * 
 * */
public class MultiPartRequest<T> extends Request<T> {
    static public boolean LOG_ENABLED = false;
    private MultipartEntityBuilder builder;
    private HttpEntity entity;
    private Response.Listener<T> listener;
    private Map<String, String> params;// holding plain values only

    private Map<String, String> headers;

    /**
     * Copies every param collected so far into the new builder as a UTF-8 text part, so values
     * added before the first file are not lost. Runs only once, because the builder then stays
     * non-null.
     */
    private void initBuilder() {
        if (builder == null) {// very basic setup
            builder = MultipartEntityBuilder.create();

            ContentType ct = ContentType.create("text/plain", Consts.UTF_8);
            for (String key : params.keySet())
                builder.addTextBody(key, params.get(key), ct);
        }
    }

    /**
     * The built entity is cached and reused until a file is added. A rebuild picks a new multipart
     * boundary, so the Content-Type and the body must come from the same build.
     */
    private HttpEntity getEntity() {
        if (entity == null && builder != null)
            entity = builder.build();
        return entity;
    }

    public MultiPartRequest<T> forceMultiPart() {
        initBuilder();
        return this;
    }

    public MultiPartRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.params = new LinkedHashMap<String, String>();
        Log.v("DIZ", String.format("GET %s ...", url));
    }

    public MultiPartRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params;
        if (this.params == null)
            this.params = new LinkedHashMap<String, String>();
    }

    /**
     * Takes key,value,key,value... and throws on an odd count. A pair with a null key or null
     * value is skipped.
     */
    public MultiPartRequest(String url, Response.Listener<T> listener, Response.ErrorListener errorListener, Object... nameValues) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        params = new LinkedHashMap<String, String>();

        if (nameValues.length % 2 != 0)
            throw new IllegalArgumentException("nameValues should be paired. key,value,key,value...");

        for (int i = 0; i < nameValues.length; i = i + 2) {
            Object key = nameValues[i];
            Object value = nameValues[i + 1];

            if (key == null || value == null)
                continue;// build a wrong parameters, just ignore it.

            // value may be String/Number/Boolean/File/byte[]/Bitmap
            if (value instanceof File)
                addFile(key.toString(), (File) value);
            else if (value instanceof Bitmap) {// default transfer as UPLOAD.JPG
                // A Bitmap is sent as JPEG at quality 90, named upload.jpg.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ((Bitmap) value).compress(Bitmap.CompressFormat.JPEG, 90, baos);
                addFile(key.toString(), baos.toByteArray(), "upload.jpg");
            } else if (value instanceof byte[])
                addFile(key.toString(), (byte[]) value, null);// use default
                                                              // filename: file.bin
            else
                addParam(key.toString(), value.toString());
            // normal key-value pair.
        }
    }

    /**
     * Expects an even count: an odd count makes nameValues[i + 1] throw
     * ArrayIndexOutOfBoundsException. File and byte[] values are dropped, and everything else is
     * stored via toString().
     */
    private static Map<String, String> toParamMap(Object... nameValues) {
        Map<String, String> values = new LinkedHashMap<String, String>();

        for (int i = 0; i < nameValues.length; i = i + 2) {
            Object key = nameValues[i];
            Object value = nameValues[i + 1];

            if (key == null || value == null)
                continue;
            if (value instanceof File || value instanceof byte[])
                continue;// skip files
            else
                values.put(key.toString(), value.toString());
        }
        return values;
    }

    /**
     * Example: "/p" with {a=1, b=2} gives "/p?a=1&b=2", and "/p?x=0" gives "/p?x=0&a=1&b=2". A
     * null or empty map returns the url unchanged.
     */
    private static String appendParamToUrl(String url, Map<String, String> params) {
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String key : params.keySet()) {
                sb.append('&');
                sb.append(key);
                sb.append('=');
                sb.append(params.get(key));// values are not url encoded
            }
            if (url.contains("?"))// assume url already contains query
                url = url + sb.toString();
            else
                url = url + "?" + sb.substring(1);
        }
        return url;
    }

    /**
     * Ignored for GET. A null fileName is sent as "file.bin". Clearing entity makes the next
     * getEntity() rebuild with this part.
     */
    public void addFile(String name, byte[] data, String fileName) {
        if (getMethod() == Method.GET) {
            Log.w("DIZ", "should not call addFile(n,b) for HTTP GET");
            return;// should not do this for HTTP GET
        }

        initBuilder();
        builder.addBinaryBody(name, data, ContentType.DEFAULT_BINARY, fileName == null ? "file.bin" : fileName);
        entity = null;// reset it
    }

    public void addFile(String name, File file) {
        if (getMethod() == Method.GET) {
            Log.w("DIZ", "should not call addFile(n,v) for HTTP GET");
            return;// should not do this for HTTP GET
        }

        initBuilder();
        builder.addBinaryBody(name, file);
        entity = null;// reset it
    }

    public void addParam(String name, String value) {
        // Recorded before the GET check, so getParams() always sees it.
        params.put(name, value);

        // initBuilder() copies params only when the builder is created, so later params must be
        // mirrored into the builder here.
        if (builder != null) {// exists once files were added or multiPart was forced
            if (getMethod() == Method.GET) {
                Log.w("DIZ", "should not call addParam(k,v) for HTTP GET");
                return;// should not do this for HTTP GET
            }
            builder.addTextBody(name, value, ContentType.create("text/plain", Consts.UTF_8));
        }
    }

    public void addHeader(String name, String value) {
        if (headers == null)
            headers = new HashMap<String, String>();
        headers.put(name, value);
    }

    public void addHeaders(Map<String, String> extraHeaders) {
        if (extraHeaders == null || extraHeaders.size() == 0)
            return;
        if (headers == null)
            headers = new HashMap<String, String>();
        headers.putAll(extraHeaders);
    }

    /**
     * Once any header is added, this map replaces the default headers entirely.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers == null ? super.getHeaders() : headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;// just return key-value parameters
    }

    /**
     * Decodes the raw body with the charset from the response headers and hands the String over as
     * T. The cast is unchecked, so T must accept a String. Any decoding failure reaches the error
     * listener as a ParseError.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            if (LOG_ENABLED)
                Log.v("DIZ", String.format("Response : %s", json));

            // the raw response string is delivered as <T>
            return Response.success((T) json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        // With an entity, the value includes the multipart boundary.
        if (getEntity() != null)
            return entity.getContentType().getValue();

        return super.getBodyContentType();
    }

    /**
     * compose the request body data. With a multiPart builder the built entity is written out,
     * otherwise the key-value params are sent as form data (x-www-form-urlencoded).
     * 
     * @return
     * @throws AuthFailureError when the multiPart entity cannot be written (e.g. an added file is gone)
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        if (LOG_ENABLED)
            Log.v("DIZ", String.format("%s %s with params[%s] ...", getMethod() == Method.GET ? "GET" : "POST", getUrl(), params.toString()));
        // If writing the entity fails, the request fails (its error listener is told) rather than
        // sending the form-encoded params under the multipart content type.
        if (getEntity() != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                getEntity().writeTo(bos);
                return bos.toByteArray();
            } catch (Exception e) {
                VolleyLog.e(e, "Failed write multi-Part data.");
                throw new AuthFailureError("Failed write multi-Part data.", e);
            }
        }
        return super.getBody();
    }
};
