package com.selnetec.mooch.PLUGINS.Echo;

import com.selnetec.bimlibrary.BimPlugin;

/** A service plugin for the tests: execute keeps the data it runs with. */
public class service extends BimPlugin {
    public static String executed;

    public void execute(String data) {
        executed = data;
    }
}
