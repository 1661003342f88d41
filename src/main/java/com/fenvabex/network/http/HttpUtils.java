/*
 * Runs HTTP calls through one lazily built Retrofit service with the RxJava2 adapter and reports
 * each result to a callback. post sends a JSON body and turns the reply into T with
 * callback.convert. get streams a reply into the callback's file and reports progress along the
 * way. start files each call's observer under the caller's tag in mRequests before subscribing,
 * and finish takes it out when the call ends. cancelRequestByTag disposes all of a tag's observers
 * at once.
 */
package com.fenvabex.network.http;

import com.fenvabex.network.callback.Callback;
import com.fenvabex.network.callback.FileCallBack;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Requests run on the io scheduler and answer on the main thread; a non-2xx answer reaches
 * onFailure as retrofit2.HttpException. Call it from the main thread.
 */
public class HttpUtils {
    /**
     * Content type of every post body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static HttpUtils sInstance;

    private final HttpService mService;
    /**
     * Maps each tag to the observers of its calls still running; a tag's entry is removed once its
     * last call ends.
     */
    private final Map<Object, CompositeDisposable> mRequests = new HashMap<>();

    interface HttpService {
        @POST
        Observable<ResponseBody> post(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody body);

        @Streaming
        @GET
        Observable<ResponseBody> get(@Url String url, @HeaderMap Map<String, String> headers);
    }

    private HttpUtils() {
        // Every url is absolute (@Url), so the base url is never used.
        mService = new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(HttpService.class);
    }

    public static synchronized HttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new HttpUtils();
        }
        return sInstance;
    }

    /**
     * If the tag is cancelled before the reply arrives, neither onSuccess nor onFailure runs,
     * because a disposed observer gets no further events.
     */
    public <T> void post(final Object tag, String url, HttpRequest request, final Callback<T> callback) {
        DisposableObserver<T> observer = new DisposableObserver<T>() {
            @Override
            public void onNext(T data) {
                callback.onSuccess(data);
            }

            @Override
            public void onError(Throwable e) {
                // The entry is dropped before the callback runs, so a cancelRequestByTag made from
                // inside onFailure no longer reaches this call.
                finish(tag, this);
                callback.onFailure(e);
            }

            @Override
            public void onComplete() {
                finish(tag, this);
            }
        };
        // Filed before subscribing; callbacks arrive later on the main thread, so finish finds
        // this entry unless the tag was cancelled.
        start(tag, observer);
        mService.post(url, request.getHeaderParams(), RequestBody.create(JSON, request.getBodyParams()))
                .map(new Function<ResponseBody, T>() {
                    @Override
                    public T apply(ResponseBody body) throws Exception {
                        // Runs on the io thread because it sits above observeOn; body.string reads
                        // the whole reply into memory and closes it.
                        return callback.convert(body.string());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public void get(final Object tag, String url, HttpRequest request, final FileCallBack callBack) {
        // A null request means no headers.
        Map<String, String> headers = request == null ? new HashMap<String, String>() : request.getHeaderParams();
        // each item is {bytes written, total size}
        DisposableObserver<long[]> observer = new DisposableObserver<long[]>() {
            @Override
            public void onNext(long[] progress) {
                // For example, {512, 2048} gives 0.25; a length the server does not send arrives
                // as total -1 and gives 0.
                callBack.onDownProgress(progress[1] > 0 ? (float) progress[0] / progress[1] : 0f, progress[1]);
            }

            @Override
            public void onError(Throwable e) {
                finish(tag, this);
                callBack.onFailure(e);
                callBack.onComplete();
            }

            @Override
            public void onComplete() {
                finish(tag, this);
                callBack.onSuccess(callBack.getFile());
                callBack.onComplete();
            }
        };
        // Called at once on the calling thread, before the request is subscribed.
        callBack.onStart();
        start(tag, observer);
        mService.get(url, headers)
                .flatMap(new Function<ResponseBody, ObservableSource<long[]>>() {
                    @Override
                    public ObservableSource<long[]> apply(final ResponseBody body) {
                        return Observable.create(new ObservableOnSubscribe<long[]>() {
                            @Override
                            public void subscribe(ObservableEmitter<long[]> emitter) {
                                try {
                                    writeFile(body, callBack.getFile(), emitter);
                                    emitter.onComplete();
                                } catch (IOException e) {
                                    // tryOnError drops the error if the observer is already
                                    // disposed, instead of routing it to RxJavaPlugins.
                                    emitter.tryOnError(e);
                                }
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    private static void writeFile(ResponseBody body, File file, ObservableEmitter<long[]> emitter) throws IOException {
        file.getParentFile().mkdirs();
        long total = body.contentLength();
        long written = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            // Stops reading once the observer is disposed; the bytes written so far stay in the
            // file.
            while (!emitter.isDisposed() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                // Progress is sent only when the whole percent changes. With a total of 1,000,000
                // and full 8192-byte reads, 8192 bytes give 0 (sent, since lastPercent starts at
                // -1), 16384 give 1 (sent) and 24576 give 2, so at most 101 updates are sent. With
                // an unknown length only the first chunk is reported.
                int percent = total > 0 ? (int) (written * 100 / total) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    emitter.onNext(new long[]{written, total});
                }
            }
        }
    }

    /**
     * Disposed observers receive nothing further, so a cancelled download gets none of onFailure,
     * onSuccess or onComplete.
     */
    public void cancelRequestByTag(Object tag) {
        CompositeDisposable requests = mRequests.remove(tag);
        if (requests != null) {
            requests.dispose();
        }
    }

    private void start(Object tag, Disposable request) {
        CompositeDisposable requests = mRequests.get(tag);
        if (requests == null) {
            requests = new CompositeDisposable();
            mRequests.put(tag, requests);
        }
        requests.add(request);
    }

    private void finish(Object tag, Disposable request) {
        CompositeDisposable requests = mRequests.get(tag);
        if (requests != null) {
            // Unlike remove, delete takes the observer out without disposing it, which is enough
            // since it is already ending.
            requests.delete(request);
            if (requests.size() == 0) {
                mRequests.remove(tag);
            }
        }
    }
}
