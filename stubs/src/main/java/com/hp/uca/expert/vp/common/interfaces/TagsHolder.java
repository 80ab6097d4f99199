package com.hp.uca.expert.vp.common.interfaces;

/**
 * Stand-in for the shared library's tags holder.
 */
public interface TagsHolder {
}
