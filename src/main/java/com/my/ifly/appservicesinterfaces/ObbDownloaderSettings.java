/*
 * Holds the progress UI views for an OBB downloader and reads downloader options from a JSON
 * asset. Each static getter calls Load, which opens and parses the asset again on every call. If
 * Load fails, the getter returns its fixed fallback.
 */
package com.my.ifly.appservicesinterfaces;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ObbDownloaderSettings {
    /**
     * Public views, left for the caller to fill in; no code here reads or writes them.
     */
    public TextView MobileInfo;
    public Button WifiButton;
    public Button CellButton;
    public Button PauseButton;
    public ProgressBar ProgressBar;
    public View CellMessage;
    public TextView StatusText;

    /**
     * Looked up in the APK's assets folder, not on external storage.
     */
    private static final String SettingsFilename = "downloader.json";

    /**
     * Returns false when the asset is missing or unparsable, and also when the key is absent,
     * because optBoolean then defaults to false.
     */
    public static Boolean GetEnableObbDownloader(Context context){
        JSONObject json = Load(context);
        if(json != null){
            return json.optBoolean("enableObbDownloader");
        }else{
            return false;
        }
    }

    /**
     * Returns an empty string both when loading fails and when the key is absent, so callers
     * cannot tell the two cases apart.
     */
    public static String GetServiceKey(Context context){
        JSONObject json = Load(context);
        if(json != null){
            return json.optString("serviceKey");
        }else{
            return "";
        }
    }

    /**
     * Returns null on any failure, so callers must null-check the result.
     */
    private static JSONObject Load(Context context){
        AssetManager am = context.getAssets();
        InputStream in = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            in = am.open(SettingsFilename,AssetManager.ACCESS_BUFFER);
            inputStreamReader = new InputStreamReader(in);
            reader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine drops line terminators and the lines are joined without separators; this is
            // harmless for JSON whitespace but would merge lines inside a multi-line string.
            while((line = reader.readLine()) != null){
                stringBuilder.append(line);
            }
            String jsonStr = stringBuilder.toString();
            JSONObject json = new JSONObject(jsonStr);
            return json;
        } catch (Exception e) {
            return null;
        } finally {
            // Each stream is closed in its own try, so a failure closing the reader does not skip
            // closing the inner streams.
            if(reader != null){
                try {
                    reader.close();
                }catch(Exception e){
                    e.getMessage();
                }
            }
            if(inputStreamReader != null){
                try {
                    inputStreamReader.close();
                }catch(Exception e){
                    e.getMessage();
                }
            }
            if(in != null){
                try {
                    in.close();
                }catch(Exception e){
                    e.getMessage();
                }
            }
        }
    }
}
