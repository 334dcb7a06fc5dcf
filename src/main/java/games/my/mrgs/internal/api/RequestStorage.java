/*
 * Persists the pending HttpRequest queue to one file under the writable app path. write turns each
 * request into JSON with ApiUtils, joins them into one JSONArray and passes the text through
 * MRGS.encode with a key derived from ENCRIPT_BUFFER; read reverses these steps. Both methods are
 * synchronized on the instance, so one storage object never reads and writes the file at the same
 * time.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Storage for client requests
 * Provides methods for read and write of list request
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RequestStorage {

    public RequestStorage() {
    }

    public static final int[] ENCRIPT_BUFFER = new int[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    @NonNull
    public synchronized List<HttpRequest> read() {
        List<HttpRequest> requests = new ArrayList<>();

        byte[] buffer = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "request_buf.buf");
        if (buffer != null) {
            byte[] keyBuffer = encryptString(ENCRIPT_BUFFER).getBytes();
            byte[] decodeBuffer = MRGS.decode(buffer, keyBuffer);
            if (decodeBuffer != null) {
                try {
                    String json = new String(decodeBuffer, Charset.forName("utf-8"));
                    JSONArray array = new JSONArray(json);

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            requests.add(ApiUtils.fromJson(array.getJSONObject(i)));
                        } catch (Exception e) {
                            Log.e("MRGService", e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
        }

        return requests;
    }

    /**
     * Overwrites the whole file with the given list; requests that fail to serialize are logged
     * and left out, and an empty list writes an empty array.
     */
    public synchronized void write(@NonNull List<HttpRequest> requests) throws IOException {
        JSONArray array = new JSONArray();
        for (HttpRequest request : requests) {
            try {
                array.put(ApiUtils.toJson(request));
            } catch (JSONException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }

        byte[] keyBuffer = encryptString(ENCRIPT_BUFFER).getBytes();
        byte[] encodedBuffer = MRGS.encode(array.toString().getBytes(), keyBuffer);

        String fileName = MRGSFileManager.getWritableAppPath() + "request_buf.buf";
        MRGSFileManager.writeFile(encodedBuffer, fileName);
    }

    @NonNull
    private String encryptString(int[] buffer) {
        String key = "";
        for (int i = 0; i < buffer.length; i++) {
            key = key + (char) (buffer[i] ^ (i + 39));
        }
        return key;
    }

}
