/*
 * Localized exception that ties a failure to the module it came from. It keeps the cause and its
 * message, records the module's name as detail, and builds a user-facing label from resource
 * strings. Subclasses that implement Marker, such as FatalModuleException, are labelled fatal, and
 * only the others get the continue-disabled text.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.util.LocalizedException;
import com.pelvaro.client.util.Marker;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ModuleException
extends LocalizedException
{
	private String	detail;

	/**
	 * module must not be null because its name is read; a null message from e is passed on to the
	 * superclass unchanged.
	 */
	protected ModuleException(Throwable e, ModuleBase module) {
		super(e.getMessage(), e, null);

		detail = module.getName();
	}

    public String getDetail( ) {
        return detail;
    }

    protected String describeWithClassName( ) {
        return getClass( ).getName( ) + ": " + detail;
    }

    public String getLabel() {
        ResourceBundle texts = LocaleManager.engineStrings;
        String labelText = texts.getString( "EXC_FROM_MODULE" );
        Object[] params = {
            this instanceof Marker
            ? texts.getString( "EXC_FATAL_EXCEPTION" ) : texts.getString( "EXC_EXCEPTION" ),
            getDetail( )
        };
        // The trailing {0} is appended after formatting, so it remains a literal placeholder in
        // the returned label.
        labelText = MessageFormat.format( labelText, params ) + "\n\n{0}";
        if ( !( this instanceof Marker ) ) {
            labelText = labelText + texts.getString( "EXC_CONTINUE_DISABLED" );
        }
        return LocalizedException.escapeQuotes( labelText );
    }
}
