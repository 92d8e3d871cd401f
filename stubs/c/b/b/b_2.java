// Stand-in for the download/request helper's request: a file download (GET with query parameters) or a form POST
// answered with JSON, both carried out asynchronously by okhttp3.
package c.b.b;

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

import org.json.JSONException;
import org.json.JSONObject;

import c.b.d.a_2;
import c.b.f.d_2;
import c.b.f.e_2;
import c.b.f.g_2;

public class b_2 {

    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();
    /** JSON answers reach the listener on the main thread: the callers show toasts from it. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final File file;
    private final Map<String, String> params = new LinkedHashMap<>();
    private String tag;
    private OkHttpClient client = DEFAULT_CLIENT;
    private e_2 progressListener;

    private b_2(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public b_2 a(e_2 listener) {
        progressListener = listener;
        return this;
    }

    public void a(final d_2 listener) {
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
                listener.a();
            }
        });
    }

    public void a(final g_2 listener) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            listener.a(new a_2("bad url: " + url));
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
                MAIN.post(() -> listener.a(new a_2(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        MAIN.post(() -> listener.a(new a_2("HTTP " + response.code())));
                        return;
                    }
                    json = new JSONObject(body.string());
                } catch (IOException | JSONException e) {
                    MAIN.post(() -> listener.a(new a_2(e)));
                    return;
                }
                MAIN.post(() -> listener.a(json));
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
                    progressListener.a(done, total);
                }
            }
        }
    }

    /** Download request builder. */
    public static class j {
        private final b_2 request;

        public j(String url, String dirPath, String fileName) {
            request = new b_2(url, new File(dirPath, fileName));
        }

        public j a(String tag) {
            request.tag = tag;
            return this;
        }

        public j a(String name, String value) {
            request.params.put(name, value);
            return this;
        }

        public j a(f_2 priority) {
            return this;
        }

        public j a(OkHttpClient client) {
            request.client = client;
            return this;
        }

        public b_2 a() {
            return request;
        }
    }

    /** Form POST request builder. */
    public static class k {
        private final b_2 request;

        public k(String url) {
            request = new b_2(url, null);
        }

        public k a(String tag) {
            request.tag = tag;
            return this;
        }

        public k a(String name, String value) {
            request.params.put(name, value);
            return this;
        }

        public k a(f_2 priority) {
            return this;
        }

        public b_2 a() {
            return request;
        }
    }
}
