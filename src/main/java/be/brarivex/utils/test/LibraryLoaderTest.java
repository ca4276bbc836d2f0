/*
 * Turns on debug output, then asks LibraryLoader to load the "nativecall" library with the "dll"
 * extension, printing the stack trace of any failure.
 */
package be.brarivex.utils.test;

import be.brarivex.nativecall.LowLevelCalls;
import be.brarivex.utils.Debug;
import be.brarivex.utils.LibraryLoader;

public class LibraryLoaderTest {
    public static void main(String[] args) {
        try {
            Debug.setDebug(true);
            LibraryLoader.loadLib(LowLevelCalls.class.getClassLoader(), "nativecall", "dll");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
