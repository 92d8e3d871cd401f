// Stand-in for the download/request helper's request: a file download (GET with query parameters) or a form POST
// answered with JSON, both carried out asynchronously by okhttp3.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {

    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();
    /** JSON answers reach the listener on the main thread: the callers show toasts from it. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final File file;
    private final Map<String, String> params = new LinkedHashMap<>();
    private Object tag;
    private OkHttpClient client = DEFAULT_CLIENT;
    private DownloadProgressListener progressListener;

    private ANRequest(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void startDownload(final DownloadListener listener) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            return;
        }
        HttpUrl.Builder withQuery = parsed.newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            withQuery.addQueryParameter(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(withQuery.build()).tag(tag).build();
        client.newCall(request).enqueue(new Callback() {
            // A failed download calls no listener method in this stub, whereas the library reports
            // the failure through the listener's onError.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    save(body);
                }
                // Runs on the okhttp thread, whereas the library delivers download callbacks on
                // the main thread. An unsuccessful HTTP status returns above, so it reports
                // neither completion nor an error.
                listener.onDownloadComplete();
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            listener.onError(new ANError("bad url: " + url));
            return;
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : params.entrySet()) {
            form.add(field.getKey(), field.getValue());
        }
        Request request = new Request.Builder().url(parsed).tag(tag).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> listener.onError(new ANError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        MAIN.post(() -> listener.onError(new ANError("HTTP " + response.code())));
                        return;
                    }
                    json = new JSONObject(body.string());
                } catch (IOException | JSONException e) {
                    MAIN.post(() -> listener.onError(new ANError(e)));
                    return;
                }
                MAIN.post(() -> listener.onResponse(json));
            }
        });
    }

    private void save(ResponseBody body) throws IOException {
        long total = body.contentLength();
        file.getParentFile().mkdirs();
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (progressListener != null) {
                    progressListener.onProgress(done, total);
                }
            }
        }
    }

    /** Download request builder. */
    public static class DownloadBuilder {
        private final ANRequest request;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            request = new ANRequest(url, new File(dirPath, fileName));
        }

        public DownloadBuilder setTag(Object tag) {
            request.tag = tag;
            return this;
        }

        public DownloadBuilder addQueryParameter(String name, String value) {
            request.params.put(name, value);
            return this;
        }

        /**
         * The priority is ignored in this stub, while the library queues requests by it.
         */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            request.client = client;
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    /** Form POST request builder. */
    public static class PostRequestBuilder {
        private final ANRequest request;

        public PostRequestBuilder(String url) {
            request = new ANRequest(url, null);
        }

        public PostRequestBuilder setTag(Object tag) {
            request.tag = tag;
            return this;
        }

        public PostRequestBuilder addBodyParameter(String name, String value) {
            request.params.put(name, value);
            return this;
        }

        /**
         * Priority is ignored here as well.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }
}
