/*
 * Marks URL errors as parse errors, and its private constructor means that only code inside this
 * class can create one.
 */
package com.valvonex.libndy;

public final class UrlException extends ParseException
{
    /**
     * Constructor inaccessible.
     */

    private UrlException(String message)
    {
        super (message);
    }
}
