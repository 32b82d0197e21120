/*
 * Declares an empty abstract class with no members in this package.
 */
package com.garnevel.carglass.task;

public abstract class TaskEngine$$ExternalSyntheticApiModelOutline0 {
}
