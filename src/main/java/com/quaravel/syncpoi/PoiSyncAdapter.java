/*
 * Runs the background sync for accounts of type "com.quaravel.wsfms", choosing among three request
 * kinds named in the sync extras: an official-account post, a POI exchange sent and parsed as XML,
 * and a photo download into local storage. onPerformSync sends a start broadcast, drops the
 * database helper and XML handler left by the previous run, and performs the chosen request over
 * RestClient. Once a run passes the account check, its finally block always sends an OK or a
 * Failed broadcast. The POI path keeps a numeric counter in the "PREFERENCES" shared preferences
 * between runs and, after a parsed response, uploads queued photos. isInsideFolder keeps photo
 * paths under the photo root, and showToast moves user messages onto the main looper because sync
 * runs on a worker thread.
 */
package com.quaravel.syncpoi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.quaravel.account.MelriDorAccountAuthenticator;
import com.quaravel.services.R;

import com.quaravel.environment.ServiceUrls;
import app.log.Logger;
import tw.com.velrenia.rest.RestClient;
import tw.com.velrenia.storage.FileUtils;
import tw.com.velrenia.storage.PathConstants;
import tw.com.velrenia.storage.SpaceAwarePathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import tw.com.velrenia.ipoi.ipoiController;
import tw.com.velrenia.ipoi.ipoiDatabaseHelper;
import tw.com.velrenia.ipoi.ipoiSyncMLHandler;

/**
 * Sync adapter whose fields outlive a single onPerformSync call, so each run must reset what the
 * previous run left behind.
 */
public class PoiSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Used for content queries, broadcasts, the package manager and the main looper that toasts
     * are posted to.
     */
    private final Context context;
    /**
     * Created fresh for each IPOI run and closed at the start of the next run, not at the end of
     * the current one.
     */
    ipoiDatabaseHelper databaseHelper = null;
    /**
     * Serializes the outgoing sync XML and also receives the SAX events of both the sync response
     * and the photo-upload responses; its mFP value becomes the next stored counter.
     */
    ipoiSyncMLHandler syncHandler = null;
    /**
     * Base URLs for the IPOI and photo requests, refreshed from ServiceUrls at the start of every
     * qualifying run.
     */
    String ipoiUrl = "";
    String photoUrl = "";
    /**
     * Base URL for the official-account request.
     */
    String officialAccountUrl = "";

    public PoiSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        // The handler maps AccountInfo status codes to toasts, with 403 meaning the login failed
        // and 401 meaning the mailbox still needs validation.
        new SyncMessageHandler(this);
        this.context = context;
        AccountManager.get(context);

    }

    /**
     * Reads the request kind and save folder from extras, then runs one of three branches inside a
     * single try. Each branch either sets paserOK or leaves it false, and the finally block turns
     * that flag into the result broadcast and the success toast.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult){
        // A missing request key, or any other account type, makes the whole method return without
        // sending any broadcast.
        String currentRequest = extras.getString("com.quaravel.syncpoi.MelriDorPoiProvider_SyncRequest_");
        String folderName = extras.getString("Sync_SaveFolder");
        if (account.type.equalsIgnoreCase("com.quaravel.wsfms") && currentRequest != null) {

            //test hook: an existing /loser file forces a failure of the POI sync
            String fakeLoserPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/loser";
            // The file is only checked in the IPOI branch, after the sync request has already been
            // posted.
            File fakeLoser = new File(fakeLoserPath);

            ipoiUrl = ServiceUrls.getWsfmsUrl(context);
            photoUrl = ServiceUrls.getResourceUrl(context);
            // Listeners receive this start broadcast before any network work, and it is always
            // followed by an OK or Failed broadcast from the finally block.
            context.sendBroadcast(new Intent("com.quaravel.syncpoi.MelriDorPoiProvider_Start_"));
            //=====SyncDb=====
            if (databaseHelper != null) {
                databaseHelper.close();
                databaseHelper = null;
            }
            if (syncHandler != null) {
                syncHandler = null;
            }

            // Starts as a non-OK code so that a branch that never reads a response cannot look
            // successful.
            int httpCode = HttpURLConnection.HTTP_BAD_REQUEST;
            //httpCode = 401 -> Verified Mail
            //httpCode = 200 -> SUCCESS
            boolean paserOK = false;
            // Kept outside the try so the finally block can disconnect whichever connection a
            // branch opened.
            RestClient syncHttpConnection = null;

            try
            {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(getContext().TELEPHONY_SERVICE);
                // Supplies versionCode and versionName for the User-Agent; a lookup failure falls
                // into the generic catch and ends in the Failed broadcast.
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if(currentRequest.equalsIgnoreCase("com.quaravel.syncpoi.MelriDorPoiProvider_Sync_OfficalAccount_"))
                {//official account request
                    syncHttpConnection = new RestClient(context);
                    syncHttpConnection.setBaseUrlAndTimeout(officialAccountUrl, 5 * 60);
                    String syncClient = "NONE";
                    if (extras.getString("Request from ") != null) {
                        syncClient = extras.getString("Request from ");
                    }
                    // The header joins package, version and requesting client; versionCode 12,
                    // versionName "1.4" and no "Request from " extra give "<package> r12
                    // v1.4;NONE".
                    syncHttpConnection.addHeader("User-Agent", context.getPackageName() + " r" + String.valueOf(info.versionCode) + " v" + info.versionName + ";" + syncClient);
                    //=======Read Official Account FP_TIMESTAMP========
                    String Timestamp_OfficalAccount = "0";
                    Timestamp_OfficalAccount = getContext().getSharedPreferences("PREFERENCES",getContext().MODE_PRIVATE).getString("FP_OFFICAL_ACCOUNT_TIMESTAMP", "0");
                    //=======Read Data Form Server=====================
                    syncHttpConnection.postRaw("", "");
                    httpCode = syncHttpConnection.getResponseCode();
                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        syncHttpConnection.getInputStream();
                    }
                }
                else
                {
                    // Drops the cached token first so blockingGetAuthToken asks the authenticator
                    // again instead of returning a cookie that may have expired.
                    AccountManager.get(context).invalidateAuthToken("com.quaravel.wsfms", AccountManager.get(context).peekAuthToken(account, ""));


                    //=============IPOI(POI SYNC)========================================
                    //use authentication
                    String authToken = AccountManager.get(context).blockingGetAuthToken(account, "", true);

                    // A null token skips both the IPOI and photo branches, so paserOK stays false
                    // and the run reports Failed.
                    if (authToken != null) {
                        if (currentRequest.equalsIgnoreCase("com.quaravel.syncpoi.MelriDorPoiProvider_SyncIPOI_")) {
                            // Opens the local "ipoiDB" database at version 1 for this run.
                            databaseHelper = new ipoiDatabaseHelper(getContext(), "ipoiDB", null, 1);
                            // The same handler builds the request body below and later parses the
                            // server reply, so it must exist before the post.
                            syncHandler = new ipoiSyncMLHandler(folderName, getContext());
                            //--------Do Sync-----------------------------
                            syncHttpConnection = new RestClient(context);
                            syncHttpConnection.setBaseUrlAndTimeout(ipoiUrl, 5 * 60);
                            String syncClient = "NONE";
                            if (extras.getString("Request from ") != null) {
                                syncClient = extras.getString("Request from ");
                            }
                            syncHttpConnection.addHeader("User-Agent", context.getPackageName() + " r" + String.valueOf(info.versionCode) + " v" + info.versionName + ";" + syncClient);
                            //=======Cookie============================================================
                            syncHttpConnection.addHeader("Cookie", authToken);
                            //=======Read last FP_TIMESTAMP====================================
                            String Timestamp = "0";
                            // The counter is stored as a string and parsed with Integer.valueOf; a
                            // non-numeric stored value throws and ends in the generic catch.
                            Timestamp = getContext().getSharedPreferences("PREFERENCES", getContext().MODE_PRIVATE).getString("FP_TIMESTAMP", "0");
                            // Any row returned here means local changes are pending, and the sent
                            // counter is raised by one; a stored "5" with pending rows is sent as
                            // "6", without them as "5".
                            Cursor data = context.getContentResolver().query(Uri.parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_STATUS_CHANGE_DATA"), null, null, null, null);
                            if (data != null) {
                                if (data.getCount() > 0) {
                                    //have new data to be transfer, need to add Timestamp
                                    Timestamp = String.valueOf(Integer.valueOf(Timestamp).intValue() + 1);
                                }
                                data.close();
                            }
                            //使用879215678792156-BRAND-PRODUCT當作Device ID
                            String syncmlMac = "879215678792156";
                            String syncmlUniqueIdentifier = "";
                            // The identifier uses a fixed prefix plus Build.BRAND and
                            // Build.PRODUCT, so BRAND "acme" and PRODUCT "x1" give
                            // "<prefix>-acme-x1" and two devices of the same model send the same
                            // value.
                            syncmlUniqueIdentifier = syncmlMac + "-" + Build.BRAND + "-" + Build.PRODUCT;
                            syncHttpConnection.postObject("20130412/myPois/sync", syncHandler.writeSyncXMLSerializer(syncmlUniqueIdentifier, Timestamp));

                            // A first run with no pending changes sends "0" and stores "1" at
                            // once, before the response is checked; a successful parse then
                            // overwrites it with mFP.
                            if (Integer.valueOf(Timestamp).intValue() == 0) {
                                getContext().getSharedPreferences("PREFERENCES", getContext().MODE_PRIVATE).edit().putString("FP_TIMESTAMP", "1").commit();
                            }
                            // The response code is read before the hook check, so the server has
                            // already processed the sync when the forced exception sends the run
                            // to Failed.
                            httpCode = syncHttpConnection.getResponseCode();
                            if(fakeLoser.exists()){
                                throw new Exception("Fake Error!");
                            }
                            if (httpCode == HttpURLConnection.HTTP_OK) {
                                SAXParserFactory factory = SAXParserFactory.newInstance();
                                //no external entities in server responses
                                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                SAXParser parser = factory.newSAXParser();
                                InputStream inputStream = syncHttpConnection.getInputStream();

                                // Parsing fills syncHandler, including mFP; an exception here
                                // skips the counter update below and leaves paserOK false.
                                parser.parse(inputStream, syncHandler);
                                //save new FP_TIMESTAMP for next time
                                String newTime = String.valueOf(Integer.valueOf(syncHandler.mFP));
                                // The counter is written only after parse returns, so a failed
                                // parse keeps the previous value for the next run.
                                getContext().getSharedPreferences("PREFERENCES", getContext().MODE_PRIVATE).edit().putString("FP_TIMESTAMP", newTime).commit();
                                paserOK = true;
                            }
                            else if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                //mail not verified
                                showToast(getContext().getString(R.string.melridor_goose_emailbox_need_validation), 1);
                            } else {
                                // The error body, if any, is read off the connection and then
                                // discarded before the generic failure toast is shown.
                                if (syncHttpConnection.getErrorStream() != null) {
                                    readStream(syncHttpConnection.getErrorStream());
                                }
                                showToast(getContext().getString(R.string.melridor_goose_add_account_validate_param_failed), 1);
                            }
                            // This sync connection is closed here and again in the finally block.
                            syncHttpConnection.disconnect();

                            //upload the photos waiting in the local upload list
                            if (paserOK) {
                                // Queued photos are uploaded only after the sync reply parsed, on
                                // a separate connection that reuses ipoiUrl and the cookie but
                                // sets no User-Agent.
                                Cursor photoList = ipoiController.QueryUpPhotoList(context);
                                if (photoList != null) {
                                    RestClient uploadConnection = new RestClient(context);
                                    uploadConnection.setBaseUrlAndTimeout(ipoiUrl, 5 * 60);
                                    uploadConnection.addHeader("Cookie", authToken);
                                    // The cursor is stepped by count with moveToNext at the end of
                                    // every pass, so rows whose PHOTO_PID is null are passed over
                                    // and stay queued.
                                    photoList.moveToFirst();
                                    for (int index = 0; index < photoList.getCount(); index++) {
                                        String photoPid = photoList.getString(photoList.getColumnIndex("PHOTO_PID"));
                                        if (photoPid != null) {
                                            // The file is looked up from its PHOTO_PATH under
                                            // "MelriDorPhoto/<PHOTO_LID>" in the save folder; an
                                            // exception from the upload or response code leaves
                                            // the loop and reaches the outer catch.
                                            uploadConnection.uploadFile("20130412/myPois/photoUpload/" + photoPid, FileUtils.findFile(photoList.getString(photoList.getColumnIndex("PHOTO_PATH")), "MelriDorPhoto" + PathConstants.SEPARATOR + photoList.getString(photoList.getColumnIndex("PHOTO_LID")), extras.getString("Sync_SaveFolder"), getContext()));
                                            if (uploadConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                InputStream uploadStream = uploadConnection.getInputStream();
                                                SAXParserFactory uploadFactory = SAXParserFactory.newInstance();
                                                uploadFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                                uploadFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                                SAXParser uploadParser = uploadFactory.newSAXParser();
                                                try {
                                                    // A row leaves the upload list only after its
                                                    // response parses; a parse failure is caught here so
                                                    // the remaining photos are still tried, and that row
                                                    // stays queued for the next sync.
                                                    uploadParser.parse(uploadStream, syncHandler);
                                                    ipoiController.DeletePhotoListByFileName(photoList.getString(photoList.getColumnIndex("PHOTO_PATH")), context);
                                                } catch (Exception uploadException) {
                                                    uploadException.printStackTrace();
                                                }
                                            }
                                        }
                                        photoList.moveToNext();
                                    }
                                    photoList.close();
                                    uploadConnection.disconnect();
                                }
                            }
                        } else {//Photo
                            if (currentRequest.equalsIgnoreCase("com.quaravel.syncpoi.MelriDorPoiProvider_SyncPhoto_") && authToken != null) {
                                // The extras carry a length plus indexed entries, where entry 0 is
                                // the folder name and entries 1 onward are photo paths; length 3
                                // yields [folder, path1, path2]. Length 0 makes the read of entry
                                // 0 throw, which ends in Failed.
                                String[] SyncLocalPhotoList = new String[extras.getInt("com.quaravel.syncpoi.MelriDorPoiProvider_SyncLocalPhotoListLen_")];
                                for (int index = 0; index < SyncLocalPhotoList.length; index++) {
                                    SyncLocalPhotoList[index] = extras.getString("com.quaravel.syncpoi.MelriDorPoiProvider_SyncLocalPhotoList_" + String.valueOf(index));
                                }
                                syncHttpConnection = new RestClient(context);
                                syncHttpConnection.setBaseUrlAndTimeout(photoUrl, 5 * 60);
                                //if "exists" skip this
                                String photoRootPath = SpaceAwarePathFinder.findDirWithSpace(1L, getContext()) + PathConstants.SEPARATOR + "MelriDorPhoto";
                                String photoFolderPath = photoRootPath + PathConstants.SEPARATOR + SyncLocalPhotoList[0];
                                File photoFolder = new File(photoFolderPath);
                                // The folder name comes from extras, so a value such as "../other"
                                // that resolves outside the photo root stops the run with an
                                // IOException.
                                if (!isInsideFolder(new File(photoRootPath), photoFolder)) {
                                    throw new IOException("Invalid photo folder: " + SyncLocalPhotoList[0]);
                                }
                                if (!photoFolder.exists()) {
                                    photoFolder.mkdirs();
                                }
                                for (int index = 1; index < SyncLocalPhotoList.length; index++) {
                                    // Keeps the text after the last '/', so "a/b/c.jpg" gives
                                    // "c.jpg"; with no slash lastIndexOf returns -1 and the whole
                                    // string is kept.
                                    String fileName = SyncLocalPhotoList[index].substring(SyncLocalPhotoList[index].lastIndexOf("/") + 1, SyncLocalPhotoList[index].length());
                                    String photoFile = FileUtils.findFile(fileName, "MelriDorPhoto" + PathConstants.SEPARATOR + SyncLocalPhotoList[0], folderName, getContext());
                                    // Downloads only photos not already found locally, and only
                                    // when the resolved target stays directly inside photoFolder,
                                    // so a name like ".." is refused.
                                    if (photoFile == null && isInsideFolder(photoFolder, new File(photoFolder, fileName))) {
                                        String referer = "NONE";
                                        // The whole entry is URL-encoded twice with the
                                        // single-argument encoder, so a space becomes "+" and then
                                        // "%2B", and "/" becomes "%2F" and then "%252F".
                                        syncHttpConnection.downloadFile(photoUrl + "/app/get/res/" + URLEncoder.encode(URLEncoder.encode(SyncLocalPhotoList[index])), authToken, context.getPackageName() + " r" + String.valueOf(info.versionCode) + " v" + info.versionName + ";" + referer, photoFolder + PathConstants.SEPARATOR + fileName);
                                    }
                                }
                                // Set once the loop ends without an exception; outcomes of single
                                // downloads do not change it.
                                paserOK = true;
                            }
                        }
                    }
                }

            }
            catch (SocketTimeoutException timeoutException)
            {
                //==== Result Intent: Failed, sent in finally=================
                paserOK = false;
                timeoutException.printStackTrace();
                // This catch must come before the generic one because SocketTimeoutException is
                // itself an Exception.
                showToast(getContext().getString(R.string.ids_ipoi_SocketTomeOut),1);
                String errMessage = "";
                for(int i = 0; i < timeoutException.getStackTrace().length ; i++){
                    errMessage += (timeoutException.getStackTrace()[i].toString() + "\n");
                }
            }
            catch (Exception exception)
            {
                //==== Result Intent: Failed, sent in finally=================
                paserOK = false;

                exception.printStackTrace();
                String errMessage = "";
                for(int i = 0; i < exception.getStackTrace().length ; i++){
                    errMessage += (exception.getStackTrace()[i].toString() + "\n");
                }
                // The toast text is a fixed label followed by the joined stack frames.
                showToast("原因:" + errMessage,1);
            }
            finally
            {
                // Covers the exception paths where a branch opened a connection but never reached
                // its own disconnect.
                if (syncHttpConnection != null) {
                    syncHttpConnection.disconnect();
                }
                //==== Send Result Intent=================
                if(paserOK)
                {
                    // OK is broadcast only when paserOK was set and no exception followed. That
                    // happens after a parsed IPOI sync or a completed photo loop, never for the
                    // official-account request.
                    context.sendBroadcast(new Intent("com.quaravel.syncpoi.MelriDorPoiProvider_OK_"));
                    //==== Notify user result================
                    if(currentRequest.equalsIgnoreCase("com.quaravel.syncpoi.MelriDorPoiProvider_SyncIPOI_"))
                    {
                        // A null repeat count makes showToast show the message once.
                        showToast(getContext().getResources().getString(R.string.ids_ipoi_sync_OK), null);
                    }
                    else if(currentRequest.equalsIgnoreCase("com.quaravel.syncpoi.MelriDorPoiProvider_SyncPhoto_"))
                    {
                        showToast(getContext().getResources().getString(R.string.ids_ipoi_sync_Download_Photo_OK), null);
                    }
                }
                else{
                    // Sent for every run that passes the account check without setting paserOK,
                    // including the official-account request and a missing token.
                    context.sendBroadcast(new Intent("com.quaravel.syncpoi.MelriDorPoiProvider_Failed_"));
                }
            }
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments, so "MelriDorPhoto/../x" resolves outside the
     * base and fails the test. getCanonicalPath can throw IOException, which the caller passes on
     * to its generic catch.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator is appended before the prefix test so that a sibling such as
        // "MelriDorPhotoX" is not taken as inside "MelriDorPhoto". The check is skipped when the base
        // already ends in a separator, as a filesystem root does.
        return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Reads until end of stream and joins the lines with their terminators dropped, so "a\nb"
     * returns "ab"; the stream is left open for the caller.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
    /**
     * Posts the toasts to the main looper because the sync thread cannot show them itself. A null
     * repeatTime shows one toast, a count n queues n identical toasts, and 0 shows none; without a
     * main looper nothing is shown.
     */
    void showToast(final String message, final Integer repeatTime) {
        final android.os.Looper mMainLooper = context.getMainLooper();

        if (mMainLooper!= null) {

            new Handler(mMainLooper).post(new Runnable() {

                @Override
                public void run() {
                    if(repeatTime==null)
                    {
                        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        for(int i=0;i<repeatTime;i++)
                        {
                            android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

}
