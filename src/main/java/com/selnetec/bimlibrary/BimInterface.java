/*
 * Contract a host implements so plugins can launch activities for results, register to receive
 * them, and reach the hosting Activity and Context.
 */
package com.selnetec.bimlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface BimInterface {
    public abstract void startActivityForResult (BimPlugin command, Intent intent, int requestCode);
    public abstract void setActivityResultCallback (BimPlugin plugin);
    public abstract Activity getActivity();
    public Context getContext();
}
