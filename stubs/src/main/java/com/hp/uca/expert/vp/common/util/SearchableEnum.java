package com.hp.uca.expert.vp.common.util;

/**
 * Stand-in for the shared library's enum search.
 */
public final class SearchableEnum {

    private SearchableEnum() {
    }

    /**
     * @return the constant of the enum whose name equals the trimmed value, case ignored; null when
     *         the value is null or matches no constant
     */
    public static <T extends Enum<T>> T search(Class<T> enumClass, String value) {
        if (value == null) {
            return null;
        }
        final String name = value.trim();
        for (T constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name)) {
                return constant;
            }
        }
        return null;
    }
}
