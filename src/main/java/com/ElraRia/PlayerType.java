/*
 * Names the single play mode, STREAM, for remote tracks.
 */
package com.ElraRia;

/** How the podcast screens play remote tracks. */
public enum PlayerType {
    STREAM
}
