/*
 * Appearance placement choices; NONE signs without any visible appearance.
 */
package com.torranor.core.digitalSign;

public enum VisibleSignatureType {
    NONE,
    AT_THE_END,
    PRE_FIX,
    CUSTOM;
}
