package com.hp.uca.expert.vp.im.config;

/**
 * Stand-in for the shared library's key/value configuration entry.
 */
public class KeyValue {

    private String key;
    private String value;

    /** @return the key */
    public String getKey() {
        return key;
    }

    /** Sets the key. */
    public void setKey(String key) {
        this.key = key;
    }

    /** @return the value */
    public String getValue() {
        return value;
    }

    /** Sets the value. */
    public void setValue(String value) {
        this.value = value;
    }
}
