package com.selnetec.mooch.PLUGINS.Echo;

import com.selnetec.bimlibrary.BimPlugin;

/** A service plugin for the tests: execute and both keep the data they run with. */
public class service extends BimPlugin {
    public static String executed;

    public void execute(String data) {
        executed = data;
    }

    public void both(String first, String second) {
        executed = first + " " + second;
    }
}
