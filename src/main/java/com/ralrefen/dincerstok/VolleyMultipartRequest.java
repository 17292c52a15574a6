/*
 * Builds a multipart/form-data request body by hand for Volley and parses the reply as one JSON
 * object. Subclasses supply text fields through Volley's getParams and file parts through
 * getByteData. getBody writes all text fields, then all file parts, each opened by this request's
 * boundary, and ends with the closing delimiter. The boundary is a per-instance field, so the
 * Content-Type header and the body always agree. Replies are decoded with the header's charset and
 * handed to the listener given at construction.
 */
package com.ralrefen.dincerstok;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class VolleyMultipartRequest extends Request<JSONObject> {

    /**
     * Multipart framing separates header lines and part bodies with CRLF.
     */
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * A random UUID with its hyphens removed adds 32 hex characters after the prefix, which makes
     * a clash with part content unlikely; getBodyContentType and getBody must use the same value,
     * hence a field.
     */
    private final String boundary = "VolleyBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final Response.Listener<JSONObject> listener;

    public VolleyMultipartRequest(int method, String url,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * By default there are no file parts; subclasses override this to map field names to
     * DataParts, and getBody skips a null map.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Volley's getParams returns null unless overridden, in which case no text parts are
        // written.
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Example: a field user=5 gives "--" plus the boundary, then a Content-Disposition
                // line naming "user", a blank line, then "5", each line ending in CRLF.
                write(out, TWO_HYPHENS + boundary + LINE_END);
                write(out, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                write(out, LINE_END);
                write(out, entry.getValue() + LINE_END);
            }
        }

        Map<String, DataPart> data = getByteData();
        if (data != null) {
            for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                DataPart part = entry.getValue();
                write(out, TWO_HYPHENS + boundary + LINE_END);
                // File parts add a filename and a Content-Type line, and their bytes are copied
                // raw between the blank line and the trailing CRLF.
                write(out, "Content-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + part.getFileName() + "\"" + LINE_END);
                write(out, "Content-Type: " + part.getType() + LINE_END);
                write(out, LINE_END);
                byte[] content = part.getContent();
                out.write(content, 0, content.length);
                write(out, LINE_END);
            }
        }

        // The closing delimiter has two hyphens on both sides of the boundary; it is written even
        // with no parts, so the body is then just this line.
        write(out, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
        return out.toByteArray();
    }

    private void write(ByteArrayOutputStream out, String text) {
        // All text, field values and file names included, is encoded as UTF-8.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to utf-8 when the Content-Type header names no charset.
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    /**
     * Holds one file part; the byte array is stored and returned as given, without a copy.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
