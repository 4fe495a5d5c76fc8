/*
 * Turns sync result messages into user-facing toasts: a RESULT_IND message whose AccountInfo
 * reports HTTP 403 or 401 shows a long login-failure or mailbox-validation toast through the
 * owning adapter.
 */
package com.quaravel.syncpoi;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quaravel.account.AccountInfo;
import com.quaravel.account.ResultType;
import com.quaravel.services.R;

import tw.com.velrenia.log.DebugLog;

class SyncMessageHandler extends Handler {

    /**
     * Adapter that supplies the context for string lookup and displays the toasts.
     */
    final PoiSyncAdapter owner;
    
    SyncMessageHandler(PoiSyncAdapter owner) {
        this.owner = owner;
    }
    
    @Override
    public void handleMessage(Message msg) {

        DebugLog.logDebug("SyncAdapter", "handleMessage - message = "+ResultType.nameForOrdinal(msg.what));
        if(msg.obj != null)
            DebugLog.logDebug("SyncAdapter", "              - message body = "+msg.obj);
        
        if (msg.what == ResultType.RESULT_IND.ordinal()){
            // msg.obj is cast without a type check, so a RESULT_IND message must carry an
            // AccountInfo; any other status code shows nothing.
            if(((AccountInfo)msg.obj).httpStatusCode==403){
                owner.showToast(owner.getContext().getString(R.string.melridor_goose_login_failure),Toast.LENGTH_LONG);
            }
            else if(((AccountInfo)msg.obj).httpStatusCode==401){
                owner.showToast(owner.getContext().getString(R.string.melridor_goose_emailbox_need_validation),Toast.LENGTH_LONG);
            }
        }
            
        else
            assert false;
    }

}
