/*
 * Holds the configuration for the process: options and per-SDK keys read from the MRGService.xml
 * asset, module parameter copies supplied in code, and an encrypted copy of the options kept in
 * shared preferences. readXmlConfig opens the asset and parse drives the Options and ExternalSDK
 * deserializers in document order. saveSettings writes the current options, and latestOptions
 * falls back to that stored copy when none are in memory.
 */
package games.my.mrgs.internal.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSSettings {

    private static final MRGSSettings DEFAULT = new MRGSSettings();
    private static final String TAG = MRGSSettings.class.getSimpleName();

    @NonNull
    private final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams = new HashMap<>();

    @Nullable
    private MRGServiceParams serviceParams;

    @NonNull
    private Map<String, JSONObject> xmlParams = new HashMap<>();

    @VisibleForTesting
    MRGSSettings() {
    }

    @NonNull
    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    /**
     * Returns true only when parsing succeeds; a missing asset is logged at debug level and any
     * other error at error level, both giving false.
     */
    public boolean readXmlConfig(@NonNull Context context, @NonNull String appId, @NonNull String appSecret) {
        try {
            final AssetManager assetManager = context.getAssets();
            return parse(assetManager.open("MRGService.xml"), appId, appSecret);
        } catch (IOException ex) {
            MRGSLog.d(TAG + " couldn't check the MRGService.xml - " + ex.getMessage());
        } catch (Throwable ex) {
            MRGSLog.error(TAG + " MRGService.xml other error - " + ex.getMessage());
        }
        return false;
    }

    /**
     * Expects MRGService as root with Options as its first child and ExternalSDK as the next
     * element; nextTag skips whitespace between them, and any other order fails a require.
     */
    private boolean parse(@NonNull InputStream is, @NonNull String appId, @NonNull String appSecret) throws XmlPullParserException, IOException {
        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        final XmlPullParser parser;

        parser = factory.newPullParser();

        parser.setInput(new InputStreamReader(is));
        try {
            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, null, "MRGService");
            parser.nextTag();

            // "Options" section
            serviceParams = OptionsXmlDeserializer.newInstance(appId, appSecret).deserialize(parser);
            // Options are already stored by this point, so a failure in ExternalSDK leaves
            // serviceParams set while xmlParams keeps its previous value.
            parser.nextTag();

            // external sdk keys
            xmlParams = ExternalSDKDeserializer.newInstance().deserialize(parser);
        } catch (Exception ex) {
            // Any parse error, including a missing or unknown platform thrown by
            // OptionsXmlDeserializer, is recorded as an integration problem for MRGService.xml.
            MRGSLog.error(ex);
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", ex.getLocalizedMessage());
            return false;
        } finally {
            is.close();
        }

        return true;
    }

    @Nullable
    public MRGServiceParams getOptions() {
        return serviceParams;
    }

    @Nullable
    public MRGServiceParams latestOptions(@NonNull Context context) {
        // Reads the field without the lock and locks only when no options exist, rereading inside
        // so that a single thread loads the stored copy.
        MRGServiceParams result = serviceParams;
        if (result == null) {
            synchronized (this) {
                result = serviceParams;
                if (result == null) {
                    // A null result is not cached, so later calls try the preferences again.
                    serviceParams = result = readLatestOptions(context);
                }
            }
        }
        return result;
    }

    @Nullable
    private MRGServiceParams readLatestOptions(@NonNull Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("MRGService", Context.MODE_PRIVATE);
        final String encrypted = prefs.getString("service_params", null);
        // Reverses saveSettings: Base64 text from the MRGService preferences is decoded, decrypted
        // with the same derived key and parsed as JSON; an absent or empty value means nothing was
        // saved.
        if (MRGSStringUtils.isEmpty(encrypted)) {
            return null;
        }
        final byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
        final String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        final byte[] decrypted = MRGS.decode(data, key.getBytes());

        try {
            final JSONObject json = new JSONObject(new String(decrypted));
            return MRGServiceParams.from(json);
        } catch (JSONException e) {
            MRGSLog.d("MRGService#readLatestOptions: " + e);
        }
        return null;
    }

    public void setOptions(@NonNull MRGServiceParams serviceParams) {
        this.serviceParams = serviceParams;
    }

    @NonNull
    public Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> getExtSdkOptions() {
        // Returns the internal map itself, not a copy.
        return modulesParams;
    }

    public void setExtSdkOptions(@Nullable List<MRGSModuleParams> modulesParams) {
        // Adds entries without clearing old ones; a null or empty list changes nothing, and null
        // elements are skipped.
        if (modulesParams == null || modulesParams.isEmpty()) {
            return;
        }

        for (MRGSModuleParams module : modulesParams) {
            if (module != null) {
                // Stores copy() of the module rather than the caller's object; a later module of
                // the same class replaces the earlier one.
                this.modulesParams.put(module.getClass(), module.copy());
            }
        }
    }

    @NonNull
    public Map<String, JSONObject> getXmlParams() {
        return xmlParams;
    }

    public void saveSettings(@NonNull Context context) {
        // Writes nothing when no options are set; apply() queues the write asynchronously.
        if (serviceParams != null) {
            try {
                final String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
                final byte[] encrypted = MRGS.encode(serviceParams.toJson().toString().getBytes(), key.getBytes());
                final String data = Base64.encodeToString(encrypted, Base64.DEFAULT);
                final SharedPreferences prefs = context.getSharedPreferences("MRGService", Context.MODE_PRIVATE);
                prefs.edit().putString("service_params", data).apply();
            } catch (JSONException e) {
                MRGSLog.d("MRGService#saveSettings: " + e);
            }
        }
    }
}
