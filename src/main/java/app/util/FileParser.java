/*
 * Turns decoded init-file text into a DecodedFileData in one pass. Every JSON error is folded into
 * a null result, so callers only check for null.
 */
package app.util;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.DecodedFileData;

/**
 * Reads a decoded init file. The decoded text is a JSON object:
 * {"appId": "...", "version": 3, "packageNames": "a.b,c.d", "verifyMode": 1, "fmf": "...",
 * "selfhoodMode": 0, "defaultEncryption": "...", "connectableNames": ["..."],
 * "models": [{"modeId": "0001", "name": "...", "precision": 2}]}.
 * Null, text that is not such an object, or an object without appId gives null.
 */
public final class FileParser {

    private FileParser() {
    }

    public static DecodedFileData parse(String source) {
        if (source == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(source);
            DecodedFileData data = new DecodedFileData();
            // getString throws when appId is missing, and the catch turns that into null; the
            // other top-level keys are optional.
            data.setAppId(json.getString("appId"));
            // optInt gives 0 for a missing or non-numeric key.
            data.setVersion(json.optInt("version"));
            data.setPackageNames(json.optString("packageNames", ""));
            data.setVerifyMode(json.optInt("verifyMode"));
            data.setFmf(json.optString("fmf", ""));
            data.setSelfhoodMode(json.optInt("selfhoodMode"));
            data.setDefaultEncryption(json.optString("defaultEncryption", ""));
            JSONArray names = json.optJSONArray("connectableNames");
            // A missing array leaves the list empty; the null check sits in the loop condition.
            for (int i = 0; names != null && i < names.length(); i++) {
                data.getConnectableNames().add(names.getString(i));
            }
            JSONArray models = json.optJSONArray("models");
            for (int i = 0; models != null && i < models.length(); i++) {
                // A model entry that is not an object, or that lacks modeId, throws and so rejects
                // the whole file.
                JSONObject model = models.getJSONObject(i);
                // These defaults match the name and precision of DEFAULT_MODEL.
                data.getModels().add(new DecodedFileData.Model(model.getString("modeId"),
                        model.optString("name", "Scale"), model.optInt("precision", 1)));
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
