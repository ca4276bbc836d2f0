/*
 * STAND-IN for the native-call library's Java side, which is not part of this project:
 * LibraryLoaderTest uses only the class loader of this class.
 */
package be.brarivex.nativecall;

public class LowLevelCalls {
}
