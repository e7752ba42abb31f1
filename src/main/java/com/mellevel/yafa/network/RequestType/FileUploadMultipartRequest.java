/*
 * Sends a POST whose body is a multipart form built with OkHttp: an optional JSON part made from
 * the given object, plus one part for each file. Volley asks for the content type and the body
 * separately. Both come from the same cached multipart body, so the boundary in the header matches
 * the one in the bytes. The two constructors differ only in how the response is delivered: one
 * reports an empty response, the other parses it into the given type.
 */
package com.mellevel.yafa.network.RequestType;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.mellevel.yafa.enums.HttpMethod;
import com.mellevel.yafa.helper.GsonUtil;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleyBaseRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLConnection;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;

public class FileUploadMultipartRequest<T> extends VolleyBaseRequest<T> {
    private static final MediaType jsonMediaType =
            MediaType.parse("application/json");
    /**
     * May be null, in which case no JSON part is added.
     */
    private final Object jsonObject;
    private final File[] files;
    /**
     * Built lazily on first use by getMultipartBody and reused after that. Each build picks a new
     * random boundary, so rebuilding between the content-type call and the body call would make
     * the two disagree.
     */
    private RequestBody multipartBody;

    public FileUploadMultipartRequest(String url, Object jsonObject, EmptyResponseImpl.OnEmptyResponseListener listener,
                                      ErrorListenerImpl.CustomErrorListener errorListener, File... files) {
        super(HttpMethod.POST, url, listener, new ErrorListenerImpl(errorListener));
        this.jsonObject = jsonObject;
        this.files = files;
    }

    public FileUploadMultipartRequest(String url, Object jsonObject, Type type, Response.Listener listener, ErrorListenerImpl.CustomErrorListener errorListener, File... files) {
        super(HttpMethod.POST, url, type, listener, new ErrorListenerImpl(errorListener));
        this.jsonObject = jsonObject;
        this.files = files;
    }

    /**
     * Returns the multipart content type of this request
     *
     * @return Multipart content type including the boundary
     */
    @Override
    public String getBodyContentType() {
        return getMultipartBody().contentType().toString();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        Buffer buffer = new Buffer();
        try {
            // If writing fails, the error is only logged and whatever bytes already reached the
            // buffer are returned.
            getMultipartBody().writeTo(buffer);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return buffer.readByteArray();
    }

    // Builds the multipart body once (json part plus one part per file) and caches it
    private RequestBody getMultipartBody() {
        if(multipartBody == null){
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            if (jsonObject != null)
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=json-part"),
                        RequestBody.create(jsonMediaType, GsonUtil.toJsonObject(jsonObject).toString()));

            // Every file goes under the same field name "files-part". With no files and a null
            // jsonObject, build() throws, because OkHttp rejects a multipart body with no parts.
            for (File file : files) {
                // For example "photo.jpg" maps to "image/jpeg". A name whose extension is not
                // recognised gives null and falls back to octet-stream.
                String mimeType = URLConnection.guessContentTypeFromName(file.getName());
                if (mimeType == null)
                    mimeType = "application/octet-stream";
                builder.addFormDataPart("files-part", file.getName(), RequestBody.create(MediaType.parse(mimeType), file));

            }

            multipartBody = builder.build();
        }

        return multipartBody;
    }


}
