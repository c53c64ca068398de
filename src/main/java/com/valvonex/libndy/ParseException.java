/*
 * Carries a parse error message, and toString returns only that message, which is null for the
 * no-argument constructor.
 */
package com.valvonex.libndy;

public class ParseException extends Exception
{
    private String message;

    public ParseException() {
    }

    public ParseException(String message) {
        super(message);
        this.message = message;
    }

    public String toString() {
        return message;
    }
}
