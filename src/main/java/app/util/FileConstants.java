/*
 * Process-wide copy of the accepted init file. setFileData replaces it as a whole, and other code
 * reads the public static fields directly. getModelInfo is the lookup for a scale model.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.DecodedFileData;

/**
 * The data of the init file accepted last (see BleApi.parseConfigFile): the appId it licenses, its
 * version, the global flags, the Bluetooth names allowed to connect (empty means any) and the
 * scale models by model id. Until a file is accepted, appId is null and matches no appId.
 */
public final class FileConstants {
    /** Entry answered for a model id the init file does not list. */
    public static final DecodedFileData.Model DEFAULT_MODEL = new DecodedFileData.Model("0000", "Scale", 1);

    public static String appId;
    public static int fileVersion;
    /**
     * Starts as an empty string, like the collections below, so readers need no null checks before
     * a file is accepted; only appId starts null.
     */
    public static String fmf = "";
    public static int selfhoodMode;
    public static String defaultEncryption = "";
    public static List<String> connectableNames = new ArrayList<>();
    public static Map<String, DecodedFileData.Model> models = new HashMap<>();

    private FileConstants() {
    }

    public static void setFileData(DecodedFileData data) {
        appId = data.getAppId();
        fileVersion = data.getVersion();
        fmf = data.getFmf();
        selfhoodMode = data.getSelfhoodMode();
        defaultEncryption = data.getDefaultEncryption();
        // Copied into a new list, so later changes to the parser's list do not reach here.
        connectableNames = new ArrayList<>(data.getConnectableNames());
        // Built aside and assigned in one step; a repeated modeId keeps the last entry.
        Map<String, DecodedFileData.Model> byId = new HashMap<>();
        for (DecodedFileData.Model model : data.getModels()) {
            byId.put(model.modeId, model);
        }
        models = byId;
    }

    public static DecodedFileData.Model getModelInfo(String modeId) {
        DecodedFileData.Model model = models.get(modeId);
        // An unknown id answers DEFAULT_MODEL, never null.
        return model == null ? DEFAULT_MODEL : model;
    }
}
