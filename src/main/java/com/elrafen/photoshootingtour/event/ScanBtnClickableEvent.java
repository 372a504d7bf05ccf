/*
 * An empty class with no fields, so an instance signals only through its type.
 */
package com.elrafen.photoshootingtour.event;

public class ScanBtnClickableEvent {}
