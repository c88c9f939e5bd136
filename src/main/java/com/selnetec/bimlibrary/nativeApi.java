/*
 * Declares an empty class whose only constructor takes no arguments and does nothing.
 */
package com.selnetec.bimlibrary;

public class nativeApi{

    public nativeApi(){

    }
}
