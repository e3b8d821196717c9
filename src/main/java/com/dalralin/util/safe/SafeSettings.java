/*
 * Marks settings as Activatable and keeps one mutable static int, starting at zero.
 */
package com.dalralin.util.safe;

public class SafeSettings implements Activatable{
   public static int sharedValue = 0;
}
