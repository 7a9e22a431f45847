/*
 * Empty abstract base type that declares no members.
 */
package com.miberen.mapapp;

public abstract class BaseMarker {
}
