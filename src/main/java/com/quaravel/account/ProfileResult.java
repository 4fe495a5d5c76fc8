package com.quaravel.account;

/**
 * Outcome of an Ultima subscribe or trial-user request: the status and the raw response body.
 */
public class ProfileResult
{
    public final int httpStatusCode;
    public final String respMsgBody;

    /**
     * Package-private like AccountInfo. The body is kept as raw text for the caller to parse.
     */
    ProfileResult(int httpStatusCode, String respMsgBody)
    {
        this.httpStatusCode = httpStatusCode;
        this.respMsgBody = respMsgBody;
    }
}
