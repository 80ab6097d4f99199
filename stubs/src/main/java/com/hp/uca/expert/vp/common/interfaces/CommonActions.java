package com.hp.uca.expert.vp.common.interfaces;

/**
 * Stand-in for the shared library's common actions.
 */
public interface CommonActions {

    /** The kinds of action a supported-actions implementation can prepare. */
    enum ActionReference {
        CREATE, TERMINATE, HANDLE, RELEASE, CLOSE, CLEAR, DELETE, SETATTR, ACK, UNACK, GROUP, UNGROUP, SETHISTORY
    }

    /** An attribute name and the value to set. */
    class KV {
        private final String key;
        private final String value;

        /** Creates the pair. */
        public KV(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /** @return the attribute name */
        public String getKey() {
            return key;
        }

        /** @return the attribute value */
        public String getValue() {
            return value;
        }
    }
}
