/*
 * Declares an empty final class with no fields or methods.
 */
package fr.beldelin.wear.watch.frameworkwear.interactivearea;

public final class InteractiveAreaComplication$$ExternalSyntheticApiModelOutline0 {}
