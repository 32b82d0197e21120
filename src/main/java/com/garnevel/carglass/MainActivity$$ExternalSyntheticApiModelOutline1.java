/*
 * Empty abstract class with no members, state or behaviour.
 */
package com.garnevel.carglass;

public abstract class MainActivity$$ExternalSyntheticApiModelOutline1 {}
