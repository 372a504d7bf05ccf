/*
 * An empty class whose instances carry no data; only its type conveys anything.
 */
package com.elrafen.photoshootingtour.event;

public class NotificationEvent {}
