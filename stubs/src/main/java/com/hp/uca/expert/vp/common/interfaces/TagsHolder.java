package com.hp.uca.expert.vp.common.interfaces;

/**
 * Stand-in for the shared library's tags holder. It is the common super-interface of a
 * problem's tag getters and declares no member of its own.
 */
public interface TagsHolder {
}
