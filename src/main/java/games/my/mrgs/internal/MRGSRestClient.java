/*
 * Sends one HTTP GET, POST or DELETE request over HttpURLConnection to a fixed URL and keeps the
 * outcome in fields for later reads. Callers add params and headers and may set timeouts or an
 * output stream, then call Execute. openConnection configures the connection. performRequest then
 * adds headers, writes a form or multipart body through addBodyIfExists when params or files
 * exist, and reads the status, message, body and headers. An IOException during the exchange is
 * not thrown out: it is stored for isTimeout and passed to the optional HostProvider. Params,
 * headers and response headers build up across calls on the same instance.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSRestClient {
    /**
     * Each constant's toString is the HTTP method name that the perform methods pass to
     * setRequestMethod.
     */
    public enum RequestMethod {
        GET {
            @NonNull
            @Override
            public String toString() {
                return "GET";
            }
        },
        POST {
            @NonNull
            @Override
            public String toString() {
                return "POST";
            }
        },
        DELETE {
            @NonNull
            @Override
            public String toString() {
                return "DELETE";
            }
        }
    }

    /**
     * Each constant's toString is the Content-Type value for the body; getBodyContentType appends
     * the boundary for MULTIPART, and addBodyIfExists writes no body bytes for PLAIN.
     */
    public enum POSTType {
        PLAIN {
            @NonNull
            @Override
            public String toString() {
                return "text/plain";
            }
        },
        FORM {
            @NonNull
            @Override
            public String toString() {
                return "application/x-www-form-urlencoded";
            }
        },
        MULTIPART {
            @NonNull
            @Override
            public String toString() {
                return "multipart/form-data; charset=utf-8";
            }
        }
    }

    private final String url;
    /**
     * Empty when the constructor got null; then openConnection leaves the connection's default
     * socket factory in place.
     */
    private final Optional<SSLSocketFactory> sslFactory;
    /**
     * Told about each IOException from a request, together with the URL; when null, failures are
     * only stored.
     */
    @Nullable
    private final HostProvider hostProvider;
    /**
     * Body fields kept in insertion order; duplicates are kept, and each becomes its own form pair
     * or multipart part.
     */
    private final List<MRGSPair<String, String>> params = new ArrayList<>();
    private final List<MRGSPair<String, String>> headers = new ArrayList<>();
    /**
     * Pairs of part name and file path; each file is read from disk into its own multipart part.
     */
    private final List<MRGSPair<String, String>> files = new ArrayList<>();
    /**
     * When present, a 200 response body is copied here instead of into response, which then keeps
     * its earlier value.
     */
    private Optional<OutputStream> outputStream = Optional.empty();
    /**
     * Holds the first value of each response header and is appended to on every request; it is set
     * to null when a non-IO failure occurs.
     */
    private List<MRGSPair<String, String>> responseHeaders = new ArrayList<>();
    /**
     * Set only from a 200 body when no output stream is present; other codes leave it as it was,
     * which is null before any such call.
     */
    private String response;
    private String message;
    private int responseCode;
    /**
     * Milliseconds, applied to each connection in openConnection: by default 30 s to connect and
     * 35 s between reads.
     */
    private int timeoutConnection = 30000;
    private int timeoutSocket = 35000;
    /**
     * The last IOException caught by performRequest; a later successful call does not reset it.
     */
    private IOException exception;
    /**
     * Fixed at construction from the current time, so every multipart request of this instance
     * uses the same separator, e.g. mrgsclient-123.
     */
    private final String boundary = "mrgsclient-" + System.currentTimeMillis();

    public MRGSRestClient(@NonNull String url) {
        this(url, null);
    }

    public MRGSRestClient(@NonNull String url, @Nullable SSLSocketFactory sslFactory) {
        this(url, sslFactory, null);
    }

    public MRGSRestClient(@NonNull String url, @Nullable SSLSocketFactory sslFactory, @Nullable HostProvider hostProvider) {
        this.url  = url;
        this.sslFactory = Optional.ofNullable(sslFactory);
        this.hostProvider = hostProvider;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage()
    {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * True only when the stored exception is a SocketTimeoutException, which HttpURLConnection
     * raises for both connect and read timeouts.
     */
    public boolean isTimeout() {
        return exception instanceof SocketTimeoutException;
    }

    public void AddParam(String name, String value)
    {
        params.add(new MRGSPair<>(name, value));
    }

    public void AddHeader(String name, String value)
    {
        headers.add(new MRGSPair<>(name, value));
    }

    public void setConnectionTimeout(int timeout) {
        timeoutConnection = timeout;
    }

    public void setSocketTimeout(int timeout) {
        timeoutSocket = timeout;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = Optional.of(outputStream);
    }

    /**
     * POST always sends a multipart body, so no form body can be reached from here. The
     * IOExceptions thrown come from building the URL, opening the connection or setting the
     * method, not from the exchange itself.
     */
    public void Execute(RequestMethod method) throws IOException
    {
        switch (method) {
            case GET:
                performGET(method);
                break;
            case POST:
                performPOST(method, POSTType.MULTIPART);
                break;
            case DELETE:
                performDELETE(method);
                break;
            default:
                break;
        }
    }

    /**
     * GET and DELETE use PLAIN, so any params added for them set a text/plain Content-Type but
     * write no body bytes.
     */
    private void performGET(RequestMethod method) throws IOException{
        HttpURLConnection connection = openConnection(new URL(this.url));
        connection.setRequestMethod(method.toString());

        performRequest(connection, POSTType.PLAIN);
    }

    private void performDELETE(RequestMethod method) throws IOException{
        HttpURLConnection connection = openConnection(new URL(this.url));
        connection.setRequestMethod(method.toString());

        performRequest(connection, POSTType.PLAIN);
    }

    private void performPOST(RequestMethod method, POSTType requestPostType) throws UnsupportedEncodingException, MalformedURLException, IOException{
        HttpURLConnection connection = openConnection(new URL(this.url));
        connection.setRequestMethod(method.toString());

        performRequest(connection, requestPostType);
    }

    private void performRequest(HttpURLConnection connection, POSTType requestPostType)
    {
        MRGSLog.vp("MRGSRestClient performRequest: " + connection.getURL());

        // Headers go on before addBodyIfExists opens the output stream, because request properties
        // can't be changed once the connection is connected.
        for (MRGSPair<String, String> entry : headers) {
            connection.addRequestProperty(entry.first, entry.second);
        }

        InputStream responseStream = null;
        try {
            // Write errors are logged inside addBodyIfExists, so the request still goes on to read
            // a status.
            addBodyIfExists(connection, requestPostType);

            this.responseCode = connection.getResponseCode();
            // getResponseCode returns -1 when the reply isn't valid HTTP; turning that into an
            // IOException sends it down the stored-exception path.
            if (this.responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            this.message = connection.getResponseMessage();

            // Only an exact 200 reads the body; a 201, a 204 or any error status leaves response
            // and the output stream untouched.
            if (this.responseCode == 200) // HTTP 200 == OK
            {
                MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();
                responseStream = connection.getInputStream();
            }

            if (responseStream != null) {
                if (outputStream.isPresent()) {
                    MRGSStreamUtils.copy(responseStream, outputStream.get());
                } else {
                    this.response = convertStreamToString(responseStream);
                }
            }

            // The status line comes back under a null key and is skipped; for a repeated header
            // only the first listed value is kept.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null)
                    this.responseHeaders.add(new MRGSPair(header.getKey(), (header.getValue()).get(0)));
            }
        }
        catch (IOException exception){
            this.exception = exception;
            if (this.hostProvider != null) {
                this.hostProvider.onHandle(this.url, exception);
            }
        }
        catch(Throwable e){
            MRGSLog.error(e.getMessage(), e);
            response = null;
            this.responseHeaders = null;
        }
        finally{
            // Runs on every path, so the stream is closed and the connection released even when
            // reading fails.
            try{
                if (responseStream != null)
                {
                    responseStream.close();
                }
                connection.disconnect();
            }
            catch (Exception e){
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = createConnection(url);

        int timeoutConnection = this.timeoutConnection;
        connection.setConnectTimeout(timeoutConnection);
        int timeoutSocket = this.timeoutSocket;
        connection.setReadTimeout(timeoutSocket);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        final String protocol = url.getProtocol();
        // The SSL factory applies only to https URLs; for http it is ignored.
        if ("https".equals(protocol) && sslFactory.isPresent()){
            HttpsURLConnection conn = (HttpsURLConnection)connection;
            conn.setSSLSocketFactory(sslFactory.get());
        }

        return connection;
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Copies the process-wide follow-redirects setting onto this connection.
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    private String getBodyContentType(POSTType type) {
        if (type == POSTType.MULTIPART) {
            // For example: multipart/form-data; charset=utf-8;boundary=mrgsclient-123.
            return type.toString() + ";boundary=" + boundary;
        }
        return type.toString();
    }

    private void addBodyIfExists(HttpURLConnection connection, POSTType requestPostType) {
        // With no params and no files, no Content-Type is added and the output stream is never
        // opened.
        if (params.size() > 0 || files.size() > 0) {
            connection.setDoOutput(true);

            connection.addRequestProperty("Content-Type", getBodyContentType(requestPostType));

            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream(connection.getOutputStream());
                switch (requestPostType) {
                    case FORM:
                        addFormBody(wr);
                        break;
                    case MULTIPART:
                        addMultipartBody(wr);
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                MRGSLog.error("Error adding POST body", e);
            } finally {
                // Closing the stream ends the body before performRequest asks for the response
                // code.
                if (wr != null) {
                    try {
                        wr.flush();
                        wr.close();
                    } catch (IOException e) {
                        MRGSLog.error(e);
                    }
                }
            }
        }
    }

    /**
     * Pairs are joined as name=value separated by &, written as given with no URL encoding; e.g.
     * (a,1),(b,2) gives a=1&b=2. writeBytes writes only the low byte of each char.
     */
    private void addFormBody(DataOutputStream wr) throws IOException {
        Iterator<MRGSPair<String, String>> paramIterator = params.iterator();
        if (paramIterator.hasNext()) {
            MRGSPair<String, String> entry = paramIterator.next();
            wr.writeBytes(entry.first);
            wr.writeBytes("=");
            wr.writeBytes(entry.second);
            while (paramIterator.hasNext()) {
                entry = paramIterator.next();
                wr.writeBytes("&");
                wr.writeBytes(entry.first);
                wr.writeBytes("=");
                wr.writeBytes(entry.second);
            }
        }
    }

    /**
     * Writes the text parts, then the file parts, then the closing delimiter whose trailing two
     * dashes end the multipart body.
     */
    private void addMultipartBody(DataOutputStream wr) throws IOException {
        writeMultipartText(wr);
        writeMultipartFiles(wr);
        wr.writeBytes("--" + boundary + "--\r\n");
    }

    /**
     * Each part is a delimiter line, a Content-Disposition line with the name, a blank line, then
     * the value in UTF-8. The value goes through getBytes because writeBytes would keep only the
     * low byte of each char.
     */
    private void writeMultipartText(DataOutputStream wr) throws IOException {
        for (MRGSPair<String, String> entry : params) {
            wr.writeBytes("--" + boundary + "\r\n");
            wr.writeBytes("Content-Disposition: form-data; name=\"" + entry.first + "\"\r\n");
            wr.writeBytes("\r\n");
            wr.write((entry.second + "\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /**
     * Each file is sent as application/octet-stream under the last segment of its path. If a file
     * is missing, FileInputStream throws; addBodyIfExists logs that, and the body ends where
     * writing stopped.
     */
    private void writeMultipartFiles(DataOutputStream wr) throws IOException {
        for (MRGSPair<String, String> file : files) {
            String attachmentName = file.first;
            File attachment = new File(file.second);
            BufferedInputStream attachmentToStream = new BufferedInputStream(new FileInputStream(attachment));

            wr.writeBytes("--" + boundary + "\r\n");
            wr.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachment.getName() + "\"\r\n");
            wr.writeBytes("Content-Type: application/octet-stream\r\n");
            wr.writeBytes("\r\n");
            MRGSStreamUtils.copy(attachmentToStream, wr);
            wr.writeBytes("\r\n");

            attachmentToStream.close();
        }
    }

    /**
     * Line breaks are dropped: "a\nb" becomes "ab". The result is also trimmed, and a read error
     * is raised rather than returning whatever was read up to that point.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        /*
         * To convert the InputStream to String we use the BufferedReader.readLine()
         * method. We iterate until the BufferedReader return null which means
         * there's no more data to read. Each line will appended to a StringBuilder
         * and returned as String.
         */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder builder = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            android.util.Log.e("MRGService", e.getMessage(), e);
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                android.util.Log.e("MRGService", e.getMessage(), e);
            }
        }

        return builder.toString().trim();
    }
}
