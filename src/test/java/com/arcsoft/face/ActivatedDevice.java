/*
 * Sets FaceEngine's package-private static flag, reachable only from the same package; engines
 * already initialised keep their state until their next init.
 */
package com.arcsoft.face;

/**
 * For the tests alone: marks the device that the face-engine stand-in runs on as activated, or not,
 * as its owner's activation with the vendor's own keys would. A test calls it before the repository,
 * the service or FaceDatabaseManage initialises an engine.
 */
public class ActivatedDevice {
    public static void set(boolean activated) {
        FaceEngine.deviceActivated = activated;
    }
}
