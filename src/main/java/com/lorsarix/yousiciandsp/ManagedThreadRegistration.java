package com.lorsarix.yousiciandsp;

/**
 * Native bridge for registering threads with JUCE.
 */
public final class ManagedThreadRegistration {
    
    /**
     * Registers the currently running thread with JUCE.
     */
    public static native void registerCurrentThread();
    
}
