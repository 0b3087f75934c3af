/*
 * Generic callback taking any number of untyped arguments.
 */
package com.selmera.jushaadsdk.sdk;

public interface MyCallBack {
	void execute(Object... objs);
}
