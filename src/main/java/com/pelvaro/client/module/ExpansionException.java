/*
 * Unchecked exception thrown for corrupt or illegal expansion input; every message is prefixed
 * with a fixed banner line.
 */
package com.pelvaro.client.module;

class ExpansionException extends IllegalStateException
{
	private static final String MESSAGE_PREFIX 
    	= "***Unrecoverable error in expansion.***\n";
    	
    public ExpansionException(String message) {
        super( MESSAGE_PREFIX + message );
    }
}
