/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.garnevel.carglass;

public abstract class ExternalBackport {}
