/*
 * Checked exception whose detail string is kept apart from getMessage, which stays null.
 */
package com.pelvaro.client;

public class ClientException extends Exception {
	private String message;

	public ClientException(String detail) {
		message = detail;
	}

	public String getDetail() {
		return message;
	}
}
