package com.quaravel.account;

import tw.com.velrenia.data.ProfileSummaryData;
import tw.com.velrenia.data.StringMessageData;

/**
 * Outcome of a login or registration request, posted to the handler as RESULT_IND.
 */
public class AccountInfo
{
    public final int httpStatusCode;
    public final ProfileSummaryData profileSummaryData;
    public final StringMessageData messageData;

    /**
     * Package-private, so only classes in this package build one. The fields are final, but the
     * data objects they point to keep public, writable fields.
     */
    AccountInfo(int httpStatusCode, ProfileSummaryData profileSummaryData, StringMessageData messageData)
    {
        this.httpStatusCode = httpStatusCode;
        this.profileSummaryData = profileSummaryData;
        this.messageData = messageData;
    }
}
