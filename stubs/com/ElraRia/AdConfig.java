/*
 * One placement value, CONTENT.
 */
package com.ElraRia;

/**
 * Stand-in for the ad service's settings, which this build cannot have: the placements the
 * screens ask the AdLoader stand-in for.
 */
public class AdConfig {

    public enum AdPlacement {
        CONTENT
    }
}
