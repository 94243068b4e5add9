/*
 * Single callback whose boolean result answers the closeConfirm request.
 */
package com.pelvaro.client.Ui;

public interface CloseConfirm {

   boolean closeConfirm();

}
