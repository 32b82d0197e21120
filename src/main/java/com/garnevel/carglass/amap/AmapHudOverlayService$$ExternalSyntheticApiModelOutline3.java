/*
 * Empty abstract class that declares nothing beyond its own name.
 */
package com.garnevel.carglass.amap;

public abstract class AmapHudOverlayService$$ExternalSyntheticApiModelOutline3 {
}
