/*
 * Declares an empty abstract class with no members in this package.
 */
package com.garnevel.carglass.amap;

public abstract class AmapRelayNoti$$ExternalSyntheticApiModelOutline2 {}
