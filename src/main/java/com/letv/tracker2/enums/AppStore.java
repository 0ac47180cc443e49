package com.letv.tracker2.enums;

/**
 * The store an application was installed from; its name is sent.
 */
public enum AppStore {
	googlemarket, wandoujia
}
