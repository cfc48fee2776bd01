/*
 * Declares four codes only, where the vendor's ErrorInfo has many.
 */
package com.arcsoft.face;

/**
 * Stand-in for the vendor face SDK, which no registry serves (native code under a licence): the
 * result codes of FaceEngine. MOK is success; the other codes are this stand-in's own.
 */
public class ErrorInfo {
    public static final int MOK = 0;
    public static final int MERR_INVALID_PARAM = 2;
    public static final int MERR_ACTIVATION_REFUSED = 90001;
    public static final int MERR_NOT_ACTIVATED = 90002;
}
