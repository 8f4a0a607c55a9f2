package com.prilevik;

/**
 * Stand-in for the VR system's callback type that PvrManager registers by name. Nothing calls a
 * member of it, so it has none.
 */
public interface PvrCallback {
}
