/*
 * Holds seven version strings filled one by one through setters; each stays null until set, and
 * none is checked or parsed.
 */
package com.cylalix.smartpos.tysmartposapi.pos;

/**
 * Versions of the Android system, the boot loader, the custom build, the POS service, the
 * security chip software and its parameters.
 */
public class DeviceVersion {

    private String androidVersion;
    /**
     * Spelled bootVerion to match setBootVerion, so a rename has to change both together.
     */
    private String bootVerion;
    private String customVersion;
    private String posServiceVersion;
    private String softVersion;
    private String subVersion;
    /**
     * Stored as a single string; any structure inside it is left to whoever sets it.
     */
    private String paramsInfo;

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setBootVerion(String bootVerion) {
        this.bootVerion = bootVerion;
    }

    public void setCustomVersion(String customVersion) {
        this.customVersion = customVersion;
    }

    /**
     * posServiceVersion is the one value here that can be read back through a getter.
     */
    public String getPosServiceVersion() {
        return posServiceVersion;
    }

    public void setPosServiceVersion(String posServiceVersion) {
        this.posServiceVersion = posServiceVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public void setSubVersion(String subVersion) {
        this.subVersion = subVersion;
    }

    public void setParamsInfo(String paramsInfo) {
        this.paramsInfo = paramsInfo;
    }
}
