/*
 * Checked exception that carries a numeric code and a list of error strings along with its
 * message.
 */
package com.quaravel.account;

import java.util.List;

public class AccountException extends Exception
{
    private int code;
    private List<String> errors;

    /**
     * Package-private, so only this package creates it; the list is stored as passed in.
     */
    AccountException(int code, String message, List<String> errors)
    {
        super(message);

        this.code = code;
        this.errors = errors;
    }

    public int getCode() { return code; }
    public List<String> getErrors() { return errors; }
}
