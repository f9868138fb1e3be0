package com.htc.lib1.cs.httpclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.htc.lib1.cs.ConnectivityHelper;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends HTTP requests on a background thread pool. Every request built by
 * {@link #getRequestBuilder(URL, HttpConnection.HttpInputStreamReader)} carries the client's
 * default request properties and error reader unless the builder overrides them.
 */
public class HttpClient {

    /**
     * Told when a request is done.
     *
     * @param <T> Type of the parsed answer.
     */
    public interface HttpCallback<T> {
        /**
         * @param future The finished request; {@link HttpFuture#getResult(long, TimeUnit)}
         *            returns at once.
         */
        void run(HttpFuture<T> future);
    }

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final Context mContext;
    private final HttpConnection.HttpErrorStreamReader mErrorReader;
    private final Map<String, String> mRequestProperties;

    /**
     * @param context Context used to check the network connection.
     * @param defaultRequestProperties Header fields of every request; {@code null} for none.
     */
    public HttpClient(Context context, Map<String, String> defaultRequestProperties) {
        this(context, null, defaultRequestProperties);
    }

    /**
     * @param context Context used to check the network connection.
     * @param defaultErrorReader Reads the error answers of every request; {@code null} for a
     *            plain {@link HttpException}.
     */
    public HttpClient(Context context, HttpConnection.HttpErrorStreamReader defaultErrorReader) {
        this(context, defaultErrorReader, null);
    }

    /**
     * @param context Context used to check the network connection.
     * @param defaultErrorReader Reads the error answers of every request; {@code null} for a
     *            plain {@link HttpException}.
     * @param defaultRequestProperties Header fields of every request; {@code null} for none.
     */
    public HttpClient(Context context, HttpConnection.HttpErrorStreamReader defaultErrorReader,
            Map<String, String> defaultRequestProperties) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }
        mContext = context;
        mErrorReader = defaultErrorReader;
        mRequestProperties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (defaultRequestProperties != null) {
            mRequestProperties.putAll(defaultRequestProperties);
        }
    }

    /**
     * @param url Address of the request.
     * @param inputReader Parses a successful answer.
     * @return A builder preset with the client's request properties and error reader.
     */
    public <T> HttpRequestBuilder<T> getRequestBuilder(URL url,
            HttpConnection.HttpInputStreamReader<T> inputReader) {
        return new HttpRequestBuilder<T>(url, inputReader);
    }

    /**
     * Sends a GET request; the data writer of the request, if any, is not used.
     *
     * @param request The request.
     * @param callback Told when done; {@code null} for none.
     * @param handler Handler to run the callback on; {@code null} for the main thread.
     * @return The pending answer.
     */
    public <T> HttpFuture<T> get(HttpConnection<T> request, HttpCallback<T> callback,
            Handler handler) {
        return execute(request, "GET", callback, handler);
    }

    /**
     * Sends a POST request with the body of its data writer (empty without one).
     *
     * @param request The request.
     * @param callback Told when done; {@code null} for none.
     * @param handler Handler to run the callback on; {@code null} for the main thread.
     * @return The pending answer.
     */
    public <T> HttpFuture<T> post(HttpConnection<T> request, HttpCallback<T> callback,
            Handler handler) {
        return execute(request, "POST", callback, handler);
    }

    /**
     * Sends a POST request with a string body and reads the answer as a string.
     *
     * @param url Address of the request.
     * @param data Body of the request.
     * @param callback Told when done; {@code null} for none.
     * @param handler Handler to run the callback on; {@code null} for the main thread.
     * @return The pending answer.
     */
    public HttpFuture<String> post(URL url, String data, HttpCallback<String> callback,
            Handler handler) {
        return post(getRequestBuilder(url, new StringInputStreamReader())
                .setDataWriter(new StringOutputStreamWriter(data))
                .build(), callback, handler);
    }

    private <T> HttpFuture<T> execute(final HttpConnection<T> request, final String method,
            HttpCallback<T> callback, Handler handler) {
        HttpFuture<T> future = new HttpFuture<T>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                if (!ConnectivityHelper.get(mContext).isConnected()) {
                    throw new ConnectivityException("No network connection.");
                }
                return request.connect(method);
            }
        }, request, callback, handler);
        sExecutor.execute(future);
        return future;
    }

    /**
     * A request built by {@link HttpRequestBuilder}.
     *
     * @param <T> Type of the parsed answer.
     */
    public static class HttpRequest<T> extends HttpConnection<T> {
        private HttpRequest(URL url, HttpConnection.HttpInputStreamReader<T> inputReader,
                HttpConnection.HttpOutputStreamWriter dataWriter,
                HttpConnection.HttpErrorStreamReader errorReader,
                Map<String, String> requestProperties) {
            super(url, inputReader, dataWriter, errorReader, requestProperties);
        }
    }

    /**
     * Builds an {@link HttpRequest}, starting from the client's request properties and error
     * reader.
     *
     * @param <T> Type of the parsed answer.
     */
    public class HttpRequestBuilder<T> {
        private final URL mUrl;
        private final HttpConnection.HttpInputStreamReader<T> mInputReader;
        private HttpConnection.HttpOutputStreamWriter mDataWriter;
        private HttpConnection.HttpErrorStreamReader mRequestErrorReader = mErrorReader;
        private final Map<String, String> mProperties =
                new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        private HttpRequestBuilder(URL url, HttpConnection.HttpInputStreamReader<T> inputReader) {
            mUrl = url;
            mInputReader = inputReader;
            mProperties.putAll(mRequestProperties);
        }

        /**
         * @param dataWriter Writes the body of a POST request.
         * @return This builder.
         */
        public HttpRequestBuilder<T> setDataWriter(HttpConnection.HttpOutputStreamWriter dataWriter) {
            mDataWriter = dataWriter;
            return this;
        }

        /**
         * @param errorReader Reads the error answers of this request instead of the client's.
         * @return This builder.
         */
        public HttpRequestBuilder<T> setErrorReader(HttpConnection.HttpErrorStreamReader errorReader) {
            mRequestErrorReader = errorReader;
            return this;
        }

        /**
         * @param properties Header fields added to (or replacing) the client's ones.
         * @return This builder.
         */
        public HttpRequestBuilder<T> addRequestProperties(Map<String, String> properties) {
            mProperties.putAll(properties);
            return this;
        }

        /**
         * @return The request.
         */
        public HttpRequest<T> build() {
            return new HttpRequest<T>(mUrl, mInputReader, mDataWriter, mRequestErrorReader,
                    mProperties);
        }
    }

    /**
     * The pending answer of a request.
     *
     * @param <T> Type of the parsed answer.
     */
    public static class HttpFuture<T> extends FutureTask<T> {
        private final HttpConnection<T> mRequest;
        private final HttpCallback<T> mCallback;
        private final Handler mHandler;

        private HttpFuture(Callable<T> callable, HttpConnection<T> request,
                HttpCallback<T> callback, Handler handler) {
            super(callable);
            mRequest = request;
            mCallback = callback;
            mHandler = handler;
        }

        /**
         * Also aborts the exchange in progress.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean cancelled = super.cancel(mayInterruptIfRunning);
            mRequest.disconnect();
            return cancelled;
        }

        @Override
        protected void done() {
            if (mCallback == null) {
                return;
            }
            Handler handler = (mHandler != null ? mHandler : new Handler(Looper.getMainLooper()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.run(HttpFuture.this);
                }
            });
        }

        /**
         * Waits for the answer; if none comes in time, the request is cancelled.
         *
         * @param timeout Longest time to wait.
         * @param unit Unit of {@code timeout}.
         * @return The parsed answer.
         * @throws HttpException If the server answered with a status code outside 2xx.
         * @throws IOException If the exchange failed or the answer could not be parsed.
         * @throws ConnectionException If the request was cancelled or timed out.
         * @throws ConnectivityException If the device has no network connection.
         * @throws InterruptedException If the waiting thread was interrupted.
         */
        public T getResult(long timeout, TimeUnit unit) throws HttpException, IOException,
                ConnectionException, ConnectivityException, InterruptedException {
            try {
                return get(timeout, unit);
            } catch (TimeoutException e) {
                cancel(true);
                throw new ConnectionException("No answer within " + timeout + " " + unit + ".", e);
            } catch (CancellationException e) {
                throw new ConnectionException("The request was cancelled.", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof HttpException) {
                    throw (HttpException) cause;
                } else if (cause instanceof IOException) {
                    throw (IOException) cause;
                } else if (cause instanceof ConnectivityException) {
                    throw (ConnectivityException) cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
    }
}
