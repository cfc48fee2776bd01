package com.arcsoft.face;

/**
 * Stand-in for the vendor face SDK: what FaceEngine.getVersion is given to fill; nothing reads it.
 */
public class VersionInfo {
}
