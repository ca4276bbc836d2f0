/*
 * Declares a public class with no fields or methods.
 */
package be.brarivex.sign.shared;

public class GUIFileHierarchyTree
{}
