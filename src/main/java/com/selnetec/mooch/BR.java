/*
 * Holds the single integer constant _all, set to zero.
 */
package com.selnetec.mooch;

public class BR {
  public static final int _all = 0;
}
