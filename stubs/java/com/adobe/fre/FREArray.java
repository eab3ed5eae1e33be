// Stand-in for the Adobe AIR runtime's FREArray: an ActionScript Array of FREObjects.
package com.adobe.fre;

public class FREArray extends FREObject {

    private final FREObject[] items;

    private FREArray(FREObject[] items) {
        super(null);
        this.items = items;
    }

    // host side
    public static FREArray newArray(FREObject... items) {
        return new FREArray(items.clone());
    }

    public long getLength() {
        return items.length;
    }

    public FREObject getObjectAt(long index) {
        return items[(int) index];
    }
}
