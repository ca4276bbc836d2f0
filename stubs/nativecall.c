/*
 * STAND-IN for the native-call library "nativecall.dll", which is not part of this project.
 * Built as a shared library under that name (see the README), it gives LibraryLoaderTest a real
 * native library to find on the class path and load; it has no functions.
 */
