/*
 * Answers whether a display surface is ready; a surface takes one through setReadyState.
 */
package com.pelvaro.client.Ui;

public interface ReadyState
{
    public boolean isReady();
}
