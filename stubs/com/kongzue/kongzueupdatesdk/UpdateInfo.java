/*
 * Stand-in for the update description of the kongzue update SDK, which no registry serves: the
 * changelog text, the version name and the download URL that the update dialog UpdateUtil shows
 * and opens.
 */
package com.kongzue.kongzueupdatesdk;

public class UpdateInfo {
    String info;
    String version;
    String downloadUrl;

    public UpdateInfo setInfo(String info) {
        this.info = info;
        return this;
    }

    public UpdateInfo setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public UpdateInfo setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }
}
