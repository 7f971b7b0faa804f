/*
 * Declares the calls the page makes on the TVAPI object. Each call receives the page's JSON
 * argument and answers with a code/msg/data JSON string.
 */
package com.tencent.qqlivetv.h5;

/**
 * The page methods of the TVAPI object. Each takes the page's JSON and returns the
 * H5Utils.getJSAPIReturnMsg JSON.
 */
public interface H5TVAPINonCommJsInterface {

	String showToast(String json);

	String hideLoading(String json);

	String showLoading(String json);

	String closePage(String json);

	String closeActivity(String json);

	String startProjectionConnect(String json);

	String screenCap(String json);

	String openProjection(String json);

	String onLoadProcess(String json);
}
