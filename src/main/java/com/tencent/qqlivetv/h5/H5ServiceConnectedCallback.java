/*
 * Lets the page owner react when its service binding comes up or drops.
 */
package com.tencent.qqlivetv.h5;

/**
 * Told when the H5 service that H5TVAPIClinetProxy binds is connected or lost.
 */
public interface H5ServiceConnectedCallback {

	void connected();

	void disConnected();
}
