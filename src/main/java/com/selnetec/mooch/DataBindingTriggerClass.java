/*
 * Declares an empty public class with just a no-argument constructor.
 */
package com.selnetec.mooch;

@SuppressWarnings("unused")
public class DataBindingTriggerClass {
  public DataBindingTriggerClass() {
  }
}
