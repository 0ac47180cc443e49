/*
 * Holds one shared constant, an intent action string for a single-install event.
 */
package com.letv.euitransfer.appdata;

public class AloneAppConfig {
    public static final String INSTALL_ONE_ACTION = "intent_one_installed";
}
