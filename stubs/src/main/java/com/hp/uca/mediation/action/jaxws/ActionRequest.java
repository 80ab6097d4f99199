package com.hp.uca.mediation.action.jaxws;

/**
 * Stand-in for the engine's action request. Only its nested command type is used.
 */
public class ActionRequest {

    /** One named command of an action, with its value. */
    public static class Command {

        private final String name;
        private final String value;

        public Command(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() { return name; }

        public String getValue() { return value; }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
