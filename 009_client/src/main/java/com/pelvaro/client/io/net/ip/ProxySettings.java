/*
 * Callbacks for status messages, errors, start, finish and percent progress.
 */
package com.pelvaro.client.io.net.ip;

public interface ProxySettings {

	void onMessage(String message);

	void onError(String message);

	void onStart();

	void onFinish();

	void onProgress(int percent);

}
