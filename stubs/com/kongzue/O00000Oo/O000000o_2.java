/*
 * Stand-in for the update description of the kongzue update SDK, which no registry serves: the
 * changelog text, the version name and the download URL that the update dialog O00000Oo_2 shows
 * and opens.
 */
package com.kongzue.O00000Oo;

public class O000000o_2 {
    String info;
    String version;
    String downloadUrl;

    public O000000o_2 O000000o(String info) {
        this.info = info;
        return this;
    }

    public O000000o_2 O00000Oo(String version) {
        this.version = version;
        return this;
    }

    public String O00000Oo() {
        return version;
    }

    public O000000o_2 O00000o0(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }
}
