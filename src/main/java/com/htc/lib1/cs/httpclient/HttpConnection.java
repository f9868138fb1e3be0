package com.htc.lib1.cs.httpclient;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One HTTP exchange over {@link HttpURLConnection}: sends the request properties and, for POST,
 * the body of the data writer; a 2xx answer is parsed by the input reader, any other answer is
 * turned into an {@link HttpException} by the error reader (a plain {@link HttpException} with
 * the status code when there is none).
 *
 * @param <T> Type of the parsed answer.
 */
public class HttpConnection<T> {

    /**
     * Turns the error answer of a request into an exception, which it returns.
     */
    public interface HttpErrorStreamReader {
        /**
         * @param statusCode HTTP status code of the answer.
         * @param responseHeader Header fields of the answer.
         * @param errorStream Body of the answer; empty if the answer has none.
         * @return The exception to throw to the caller of the request.
         */
        HttpException readFrom(int statusCode, Map<String, List<String>> responseHeader,
                BufferedInputStream errorStream);
    }

    /**
     * Parses the body of a successful answer.
     *
     * @param <T> Type of the parsed answer.
     */
    public interface HttpInputStreamReader<T> {
        /**
         * @param statusCode HTTP status code of the answer.
         * @param responseHeader Header fields of the answer.
         * @param inputStream Body of the answer.
         * @return The parsed answer.
         * @throws IOException If the body cannot be read or parsed.
         */
        T readFrom(int statusCode, Map<String, List<String>> responseHeader,
                BufferedInputStream inputStream) throws IOException;
    }

    /**
     * Writes the body of a POST request.
     */
    public interface HttpOutputStreamWriter {
        /**
         * @return Content type of the body, sent unless the request properties set one.
         */
        String getContentType();

        /**
         * @param outputStream Stream of the request body.
         * @throws IOException If writing fails.
         */
        void writeTo(OutputStream outputStream) throws IOException;
    }

    private HtcLogger mLogger = new CommLoggerFactory(this).create();
    private final URL mUrl;
    private final HttpInputStreamReader<T> mInputReader;
    private final HttpOutputStreamWriter mDataWriter;
    private final HttpErrorStreamReader mErrorReader;
    private final Map<String, String> mRequestProperties;
    private volatile HttpURLConnection mConnection;

    /**
     * @param url Address of the request.
     * @param inputReader Parses a successful answer.
     * @param dataWriter Writes the body of a POST request; {@code null} for none.
     * @param errorReader Reads error answers; {@code null} for a plain {@link HttpException}.
     * @param requestProperties Request header fields; {@code null} for none.
     */
    protected HttpConnection(URL url, HttpInputStreamReader<T> inputReader,
            HttpOutputStreamWriter dataWriter, HttpErrorStreamReader errorReader,
            Map<String, String> requestProperties) {
        if (url == null) {
            throw new IllegalArgumentException("'url' is null.");
        }
        if (inputReader == null) {
            throw new IllegalArgumentException("'inputReader' is null.");
        }
        mUrl = url;
        mInputReader = inputReader;
        mDataWriter = dataWriter;
        mErrorReader = errorReader;
        mRequestProperties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (requestProperties != null) {
            mRequestProperties.putAll(requestProperties);
        }
    }

    /**
     * Performs the exchange on the calling thread.
     *
     * @param method "GET" or "POST"; only POST sends the body of the data writer.
     * @return The parsed answer.
     * @throws HttpException If the status code is not 2xx.
     * @throws IOException If the exchange fails or the answer cannot be parsed.
     */
    T connect(String method) throws HttpException, IOException {
        mLogger.debugS(method, " ", mUrl);
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        mConnection = connection;
        try {
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> property : mRequestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                if (mDataWriter != null && !mRequestProperties.containsKey("Content-Type")) {
                    connection.setRequestProperty("Content-Type", mDataWriter.getContentType());
                }
                OutputStream out = connection.getOutputStream();
                try {
                    if (mDataWriter != null) {
                        mDataWriter.writeTo(out);
                    }
                } finally {
                    out.close();
                }
            }

            int statusCode = connection.getResponseCode();
            Map<String, List<String>> responseHeader = connection.getHeaderFields();
            mLogger.debug(method, " ", mUrl.getPath(), ": ", statusCode);
            if (statusCode >= 200 && statusCode < 300) {
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    return mInputReader.readFrom(statusCode, responseHeader, in);
                } finally {
                    in.close();
                }
            }

            InputStream errorStream = connection.getErrorStream();
            BufferedInputStream in = new BufferedInputStream(
                    errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]));
            try {
                if (mErrorReader == null) {
                    throw new HttpException(statusCode, connection.getResponseMessage());
                }
                throw mErrorReader.readFrom(statusCode, responseHeader, in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Aborts the exchange in progress, if any; its {@link #connect(String)} then fails with an
     * {@link IOException}.
     */
    void disconnect() {
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
