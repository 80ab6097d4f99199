package com.hp.uca.expert.vp.im.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the shared library's list of key/value configuration entries.
 */
public class KeyValues {

    private final List<KeyValue> kv = new ArrayList<KeyValue>();

    /** @return the entries (mutable, in order) */
    public List<KeyValue> getKv() {
        return kv;
    }
}
