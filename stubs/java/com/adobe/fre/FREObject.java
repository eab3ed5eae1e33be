// Stand-in for the Adobe AIR runtime's FREObject: an ActionScript value (String or int here)
// handed between ActionScript and the extension. Reading it as the wrong type throws, as AIR does.
package com.adobe.fre;

public class FREObject {

    private final Object value;

    protected FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public String getAsString() {
        // AIR throws FRETypeMismatchException here, while this stub throws IllegalStateException.
        if (!(value instanceof String)) {
            throw new IllegalStateException("FREObject is not a String: " + value);
        }
        return (String) value;
    }

    public int getAsInt() {
        if (!(value instanceof Integer)) {
            throw new IllegalStateException("FREObject is not an int: " + value);
        }
        return (Integer) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
