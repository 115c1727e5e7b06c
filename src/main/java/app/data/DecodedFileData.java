/*
 * Holds the values decoded from an init file as a mutable bean. The scalar settings go through
 * paired getters and setters. The connectable names and the models sit in lists that are created
 * with the object and handed out live, so a decoder records them by adding to the returned lists.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a decoded init file: the appId it licenses, its version, the allowed package
 * names (comma-separated), the verify mode (0 = check online as well), the global flags and the
 * scale models it knows.
 */
public class DecodedFileData {
    private String appId;
    private int version;
    private String packageNames;
    private int verifyMode;
    private String fmf;
    private int selfhoodMode;
    private String defaultEncryption;
    /**
     * Created empty and never replaced, since neither list has a setter, so getConnectableNames
     * and getModels never return null. Callers add to the returned list itself, not to a copy.
     */
    private List<String> connectableNames = new ArrayList<>();
    private List<Model> models = new ArrayList<>();

    /** One scale model: its id (four hex digits), the name shown for it and its weight precision. */
    public static class Model {
        /**
         * A Model cannot change once built: all three fields are final. They are also public, so
         * the getters below are a convenience only.
         */
        public final String modeId;
        public final String name;
        public final int precision;

        public Model(String modeId, String name, int precision) {
            this.modeId = modeId;
            this.name = name;
            this.precision = precision;
        }

        public String getName() {
            return name;
        }

        public int getPrecision() {
            return precision;
        }
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getPackageNames() {
        return packageNames;
    }

    public void setPackageNames(String packageNames) {
        this.packageNames = packageNames;
    }

    public int getVerifyMode() {
        return verifyMode;
    }

    public void setVerifyMode(int verifyMode) {
        this.verifyMode = verifyMode;
    }

    public String getFmf() {
        return fmf;
    }

    public void setFmf(String fmf) {
        this.fmf = fmf;
    }

    public int getSelfhoodMode() {
        return selfhoodMode;
    }

    public void setSelfhoodMode(int selfhoodMode) {
        this.selfhoodMode = selfhoodMode;
    }

    public String getDefaultEncryption() {
        return defaultEncryption;
    }

    public void setDefaultEncryption(String defaultEncryption) {
        this.defaultEncryption = defaultEncryption;
    }

    public List<String> getConnectableNames() {
        return connectableNames;
    }

    /**
     * Returns the live list, so adding a Model to it is how a model is recorded.
     */
    public List<Model> getModels() {
        return models;
    }

    @Override
    public String toString() {
        // Prints only the number of models, not their content, and leaves out fmf, selfhoodMode,
        // defaultEncryption and the connectable names.
        return "DecodedFileData{appId=" + appId + ", version=" + version + ", packageNames="
                + packageNames + ", verifyMode=" + verifyMode + ", models=" + models.size() + "}";
    }
}
