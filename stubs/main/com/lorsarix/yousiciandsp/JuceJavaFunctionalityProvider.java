package com.lorsarix.yousiciandsp;

import android.content.Context;

/**
 * Stand-in for the Java side of the native JUCE library, which is not rebuilt here.
 */
public class JuceJavaFunctionalityProvider {
    public JuceJavaFunctionalityProvider(Context context) {
    }
}
