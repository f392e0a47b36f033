package com.nanigans.android.sdk;

/**
 * Stand-in for the Nanigans SDK's event parameter, which no registry serves: a name and a value.
 */
public class NanigansEventParameter {
    public final String name;
    public final String value;

    public NanigansEventParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
