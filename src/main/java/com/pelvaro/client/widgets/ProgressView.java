package com.pelvaro.client.widgets;

import java.awt.event.ActionListener;

/**
 * This interface defines the common interface for the progress dialog.
 */
public interface ProgressView
{
    /**
     * Update progress bar & optional detail message.
     * @param percent progress to display
     * @param detail message to display
     */
    void setProgress(int percent, String detail);
    
    /**
     * Update detail message.
     * @param detail message to display
     */
    void setMessage(String detail);
    
    /**
     * Close the progress view.
     */
    void close();
    
    /**
     * Register an action listener such as a cancel button.
     */
    void addCancelListener(ActionListener listener);
    
    /**
     * Display the progress view.
     */
    void display();
}
