// Stand-in for the OneDrive SDK's request Option (a name and a value).
package com.onedrive.sdk.options;

public class Option {
    private final String name, value;

    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
