/*
 * Builds outgoing SyncML-style messages of changed POIs and parses the server's replies back into
 * the local store. writeSyncXMLSerializer reads pending rows through a content provider and writes
 * a header with message and session counters, device id and timestamp. It then writes one Sync
 * block per change, carrying the POI as single-line YAML in a Data element, and increments both
 * counters. While parsing a reply, startElement records the command, status code and referenced id
 * in static fields, characters gathers Data text, and endElement at each Status or Data end loads
 * the YAML and applies it through ipoiController before resetting that state. All parse state and
 * the context are static, so every instance shares them and only one parse should run at a time.
 */
package tw.com.velrenia.ipoi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import tw.com.velrenia.rest.RestClient;

public class ipoiSyncMLHandler extends DefaultHandler {

    /**
     * Set by each constructor call and passed to every local delete, so the latest instance's
     * folder applies everywhere.
     */
    private static String SecondFolder;
    private static final String _TAG_SyncML_ = "SyncML";
    private static final String _TAG_SyncHdr_ = "SyncHdr";
    private static final String _TAG_SyncBody_ = "SyncBody";
    private static final String _TAG_Sync_ = "Sync";
    private static final String _TAG_TargetServerURI_ = "TargetServerURI";
    private static final String _TAG_SourceClientURI_ = "SourceClientURI";
    private static final String _TAG_Add_ = "Add";
    private static final String _TAG_Replace_ = "Replace";
    private static final String _TAG_Delete_ = "Delete";
    private static final String _TAG_Status_ = "Status";
    private static final String _TAG_Data_ = "Data";
    private static final String _TAG_Item_ = "Item";

    private static final String _TEXT_TargetServerURI_Cmd_Add_ = "./poi/add";
    private static final String _TEXT_TargetServerURI_Cmd_Replace_ = "./poi/replace";
    private static final String _TEXT_TargetServerURI_Cmd_Delete_ = "./poi/del";

    private static final String _ATTR_MsgID_ = "MsgID";
    private static final String _ATTR_SessionID_ = "SessionID";
    private static final String _ATTR_DeviceID_ = "DeviceID";
    private static final String _ATTR_CmdID_ = "CmdID";
    private static final String _ATTR_Cmd_ = "Cmd";
    private static final String _ATTR_CmdRef_ = "CmdRef";
    private static final String _ATTR_Code_ = "Code";
    private static final String _ATTR_FP_ = "FP";
    private static int MsgID = 1; // MsgID 用來記錄 SyncML 向同步伺服器通訊的訊息編號
    private static int SessionID = 0;
    /**
     * True from a Data start tag until the next Status or Data end, and gates text collection in
     * characters.
     */
    private static boolean bReadDataHead = false;
    private static StringBuffer sbDataBuffer = new StringBuffer();
    /**
     * Holds 1 to 3 for server-initiated Add, Delete or Replace, and 4 to 6 for a Status confirming
     * one of our commands.
     */
    private static int RespCmd = 0;
    private static String RespCode = "";
    private static String RespCmdRef = "";
    /**
     * Last FP value other than "-1" seen on a TargetServerURI while parsing.
     */
    public static String mFP = "0";
    private static final int _CMD_ADD_ = 1;
    private static final int _CMD_REPLACE_ = 3;
    private static final int _CMD_DELETE_ = 2;
    private static final int _CMD_CONFIRM_CMD_ADD_ = 4;
    private static final int _CMD_CONFIRM_CMD_DELETE_ = 5;
    private static final int _CMD_CONFIRM_CMD_REPLACE_ = 6;
    private static final int _CMD_NONE_ = 0;
    public static boolean bUploadPhoto = false;
    private static Context mCTX = null;
    /**
     * Parses Data text; endElement casts the result to ProfilePoiGpsDataData.
     */
    Yaml _yaml = RestClient.typedYaml(ProfilePoiGpsDataData.class);

    /**
     * Overwrites the static context and folder, so they apply to every instance after this call.
     */
    public ipoiSyncMLHandler(String folderName, Context ctx) {
        mCTX = ctx;
        SecondFolder = folderName;
    }

    @Override
    public void startDocument() {

    }

    @Override
    public void endDocument() {

    }

    /**
     * Closes the SyncML root opened by WriteXmlStart and ends the document; the two must be used
     * as a pair.
     */
    public void WriteXmlEnd(XmlSerializer serializer) throws IOException {
        serializer.endTag("", _TAG_SyncML_);
        serializer.endDocument();
    }

    public void WriteXmlStart(XmlSerializer serializer) throws IOException {
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", _TAG_SyncML_);
        serializer.attribute("", "xmlns", "http://www.openmobilealliance.org");
        serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        serializer.attribute("", "xsi:schemaLocation", "http://www.openmobilealliance.org oma_ds.xsd");
        serializer.attribute("", "Version", "2.0");
    }

    /**
     * Only records state; all database work waits for endElement.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attrs) {
        String TmpStr;
        // The qualified name may be empty depending on the parser's namespace settings, so
        // localName is the fallback.
        if (name.length() > 0)
            TmpStr = name;
        else
            TmpStr = localName;

        if (TmpStr.equalsIgnoreCase(_TAG_TargetServerURI_)) {
            // An FP of "-1" or a missing FP keeps the previous mFP.
            if (null != attrs.getValue(_ATTR_FP_) && !attrs.getValue(_ATTR_FP_).equalsIgnoreCase("-1")) {
                mFP = attrs.getValue(_ATTR_FP_);
            }
        }

        if (TmpStr.equalsIgnoreCase(_TAG_Status_)) {
            // Clears fields first so values from an earlier Status cannot carry over into this
            // one.
            RespCmd = _CMD_NONE_;
            RespCode = "";
            RespCmdRef = "";
            if (null != attrs.getValue(_ATTR_Cmd_)) {
                if (attrs.getValue(_ATTR_Cmd_).equalsIgnoreCase(_TAG_Add_))
                    RespCmd = _CMD_CONFIRM_CMD_ADD_;
                if (attrs.getValue(_ATTR_Cmd_).equalsIgnoreCase(_TAG_Replace_))
                    RespCmd = _CMD_CONFIRM_CMD_REPLACE_;
                if (attrs.getValue(_ATTR_Cmd_).equalsIgnoreCase(_TAG_Delete_))
                    RespCmd = _CMD_CONFIRM_CMD_DELETE_;
            }
            if (null != attrs.getValue(_ATTR_Code_)) {
                RespCode = attrs.getValue(_ATTR_Code_);
            }
            if (null != attrs.getValue(_ATTR_CmdRef_)) {
                RespCmdRef = attrs.getValue(_ATTR_CmdRef_);
            }
        }
        if (TmpStr.equalsIgnoreCase(_TAG_Add_))
            RespCmd = _CMD_ADD_;
        if (TmpStr.equalsIgnoreCase(_TAG_Replace_))
            RespCmd = _CMD_REPLACE_;
        if (TmpStr.equalsIgnoreCase(_TAG_Delete_))
            RespCmd = _CMD_DELETE_;

        // Starts a fresh buffer; text seen outside a Data element is never collected.
        if (TmpStr.equalsIgnoreCase(_TAG_Data_)) {
            sbDataBuffer.setLength(0);
            bReadDataHead = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        String TmpStr;
        if (name.length() > 0)
            TmpStr = name;
        else
            TmpStr = localName;
        // Handles a command when its Data or its Status closes; state is reset afterwards so one
        // command is applied once.
        if (TmpStr.equalsIgnoreCase(_TAG_Status_) || TmpStr.equalsIgnoreCase(_TAG_Data_)) {
            ProfilePoiGpsDataData poi = null;
            // A Status with no Data leaves poi null, so only the branches that use RespCmdRef
            // alone run without data.
            if (bReadDataHead) {
                String TmpSData = sbDataBuffer.toString();
                poi = (ProfilePoiGpsDataData) _yaml.load(TmpSData);
            }
            if (RespCmd == _CMD_CONFIRM_CMD_ADD_) {
                Log.e("iPOI Sync", "_CMD_CONFIRM_CMD_ADD_");
                // CmdRef is treated as a local id: the row is updated with the returned data and
                // status none, then its photo list, only if it still exists locally.
                if (0 < ipoiController.QueryPOICount(null, RespCmdRef, mCTX)) {
                    ipoiController.UpdatePOIByProfilePoiGpsDataData(poi, _CMD_NONE_, RespCmdRef, mCTX);
                    ipoiController.UpdatePhotoList(poi, RespCmdRef, mCTX);
                }
            } else if (RespCmd == _CMD_CONFIRM_CMD_REPLACE_) {
                Log.e("iPOI Sync", "_CMD_CONFIRM_CMD_REPLACE_");
                // Code 209.1 inserts the returned record as a new row, 209.2 overwrites the row
                // named by CmdRef, and any other code sets that row's status to none.
                if (RespCode.equalsIgnoreCase("209.1")) {
                    ipoiController.AddPOI(poi, _CMD_NONE_, null, mCTX, null);
                }
                else if (RespCode.equalsIgnoreCase("209.2")) {
                    ipoiController.UpdatePOIByProfilePoiGpsDataData(poi, _CMD_NONE_, RespCmdRef, mCTX);
                } else {
                    if (0 < ipoiController.QueryPOICount(null, RespCmdRef, mCTX)) {
                        ipoiController.UpdatePOIStatus(_CMD_NONE_, null, RespCmdRef, mCTX);
                    }
                }

            } else if (RespCmd == _CMD_CONFIRM_CMD_DELETE_) {
                Log.e("iPOI Sync", "_CMD_CONFIRM_CMD_DELETE_");

                // Code 211.2 overwrites the row with the returned data; any other code removes the
                // local row and uses SecondFolder.
                if (RespCode.equalsIgnoreCase("211.2")) {
                    ipoiController.UpdatePOIByProfilePoiGpsDataData(poi, _CMD_NONE_, RespCmdRef, mCTX);
                } else {
                    if (0 < ipoiController.QueryPOICount(null, RespCmdRef, mCTX)) {
                        ipoiController.DeletePoiByLID(RespCmdRef, SecondFolder, mCTX);
                    }
                }
            } else if (RespCmd == _CMD_ADD_) {
                Log.e("iPOI Sync", "_CMD_ADD_");
                // Server pushes are matched on the server id, so a repeated Add updates the
                // existing row instead of inserting a duplicate.
                if (0 < ipoiController.QueryPOICount(poi.id.toString(), null, mCTX))
                    ipoiController.UpdatePOIByProfilePoiGpsDataData(poi, _CMD_NONE_, null, mCTX);
                else
                    ipoiController.AddPOI(poi, _CMD_NONE_, null, mCTX, null);
            } else if (RespCmd == _CMD_REPLACE_) {
                Log.e("iPOI Sync", "_CMD_REPLACE_");

                if (0 < ipoiController.QueryPOICount(poi.id.toString(), null, mCTX)) {
                    ipoiController.UpdatePOIByProfilePoiGpsDataData(poi, _CMD_NONE_, null, mCTX);
                } else {
                    ipoiController.AddPOI(poi, _CMD_NONE_, null, mCTX, null);
                }
            } else if (RespCmd == _CMD_DELETE_) {
                Log.e("iPOI Sync", "_CMD_DELETE_");
                // A delete for a server id with no local row is ignored.
                if (0 < ipoiController.QueryPOICount(poi.id.toString(), null, mCTX))
                    ipoiController.DeletePoiByPID(poi.id.toString(), SecondFolder, mCTX);
            } else if (RespCmd == _CMD_NONE_) {
                Log.e("iPOI Sync", "_CMD_NONE_");
            } else {
                Log.e("iPOI Sync", "Unknow _CMD_");
            }
            RespCmd = _CMD_NONE_;
            RespCode = "";
            RespCmdRef = "";
            sbDataBuffer.setLength(0);
            bReadDataHead = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may split one text node over several calls, so pieces are appended rather
        // than replaced.
        if (bReadDataHead) {
            Log.e("SAXParser", "InPut = " + new String(ch, start, length));
            sbDataBuffer.append(ch, start, length);
        }

    }

    /**
     * sDeviceInfo goes into DeviceID and sTimestamp into the FP attribute of the header; the
     * constructor must have set the context first.
     */
    public String writeSyncXMLSerializer(String sDeviceInfo, String sTimestamp) throws IOException {
        String[] Columns = null;
        String Selection = null;
        String[] Selectionargs = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        this.WriteXmlStart(serializer);
        serializer.startTag("", _TAG_SyncHdr_);
        serializer.attribute("", _ATTR_MsgID_, String.valueOf(MsgID));
        serializer.attribute("", _ATTR_SessionID_, String.valueOf(SessionID));
        serializer.attribute("", _ATTR_DeviceID_, sDeviceInfo);
        serializer.startTag("", _TAG_TargetServerURI_);
        serializer.text("http://sync.example/myPois/sync");
        serializer.endTag("", _TAG_TargetServerURI_);
        serializer.startTag("", _TAG_SourceClientURI_);

        serializer.attribute("", _ATTR_FP_, sTimestamp);
        serializer.text("Acme/myPois");
        serializer.endTag("", _TAG_SourceClientURI_);
        serializer.endTag("", _TAG_SyncHdr_);
        serializer.startTag("", _TAG_SyncBody_);
        List<LocalProfilePoiGpsDataData> mPOIList = new ArrayList<LocalProfilePoiGpsDataData>();
        mPOIList.clear();
        Uri CONTENT_URI_QUERY_STATUS_CHANGE_DATA = Uri
                .parse("content://com.quaravel.syncpoi.MelriDorPoiProvider/QUERY_STATUS_CHANGE_DATA");
        // Pending rows come from a content provider rather than from ipoiDatabaseHelper directly.
        Cursor results = mCTX.getContentResolver().query(CONTENT_URI_QUERY_STATUS_CHANGE_DATA, Columns, Selection, Selectionargs, null);
        int iCount = results.getCount();
        // With no pending rows the body is left empty but the message is still written and the
        // counters still advance.
        if (iCount > 0) {
            results.moveToFirst();
            for (int i = 0; i < iCount; i++) {
                LocalProfilePoiGpsDataData POIData = new LocalProfilePoiGpsDataData();
                POIData.LocalID = String.valueOf(results.getInt(results.getColumnIndex("IPOI_LID")));
                POIData.PoiData = (ProfilePoiGpsDataData) ipoiDatabaseHelper.deserializeObject(results.getBlob(results
                        .getColumnIndex("IPOI_DATA")));
                POIData.ChangeStatus = results.getInt(results.getColumnIndex("IPOI_CHANGE"));
                // a delete of a record the server never received is handled locally
                if (POIData.ChangeStatus == _CMD_DELETE_) {
                    // With no server id, the row is deleted locally and never added to the list.
                    if (null == POIData.PoiData.id) {
                        ipoiController.DeletePoiByLID(POIData.LocalID, SecondFolder, mCTX);
                        // Every branch advances the cursor once, keeping row i and loop step i in
                        // line.
                        results.moveToNext();
                    } else {
                        mPOIList.add(POIData);
                        results.moveToNext();
                    }
                } else {
                    mPOIList.add(POIData);
                    results.moveToNext();
                }
            }

            // Example: pending rows LID 7 with status 1 and LID 9 with status 2 and a server id
            // give Sync CmdID 0 with Add CmdID 7, then Sync CmdID 1 with Delete CmdID 9.
            for (int i = 0; i < mPOIList.size(); i++) {
                String TmpTargetServerURIStr = "";
                String TmpCmdStr = "";
                switch (mPOIList.get(i).ChangeStatus) {
                    case _CMD_ADD_:
                        TmpCmdStr = _TAG_Add_;
                        TmpTargetServerURIStr = _TEXT_TargetServerURI_Cmd_Add_;
                        break;
                    case _CMD_REPLACE_:
                        TmpCmdStr = _TAG_Replace_;
                        TmpTargetServerURIStr = _TEXT_TargetServerURI_Cmd_Replace_;
                        break;
                    case _CMD_DELETE_:
                        TmpCmdStr = _TAG_Delete_;
                        TmpTargetServerURIStr = _TEXT_TargetServerURI_Cmd_Delete_;
                        break;
                    // Any change value other than 1, 2 or 3 throws, so no message is returned for
                    // this call.
                    default:
                        throw new IllegalArgumentException("TmpTargetServerURIStr No Command");
                }
                serializer.startTag("", _TAG_Sync_);
                serializer.attribute("", _ATTR_CmdID_, String.valueOf(i));
                serializer.startTag("", _TAG_TargetServerURI_);

                serializer.text(TmpTargetServerURIStr);

                serializer.endTag("", _TAG_TargetServerURI_);
                serializer.startTag("", _TAG_SourceClientURI_);
                serializer.text("Acme/myPois");

                serializer.endTag("", _TAG_SourceClientURI_);
                serializer.startTag("", TmpCmdStr);
                // The inner CmdID is the local id, matching how endElement looks up CmdRef as a
                // local id.
                serializer.attribute("", _ATTR_CmdID_, String.valueOf(mPOIList.get(i).LocalID));
                serializer.startTag("", _TAG_Item_);
                serializer.startTag("", _TAG_Data_);
                // Flow style, double-quoted scalars and no line splitting keep each POI compact;
                // the replace calls below remove the remaining line breaks.
                DumperOptions dumperOptions = new DumperOptions();
                dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
                dumperOptions.setAllowUnicode(true);
                dumperOptions.setPrettyFlow(true);
                dumperOptions.setSplitLines(false);
                dumperOptions.setLineBreak(DumperOptions.LineBreak.UNIX);
                dumperOptions.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
                Yaml dumper = new Yaml(dumperOptions);
                serializer.text(dumper.dump(mPOIList.get(i).PoiData).replace("\r", "").replace("\n", ""));
                serializer.endTag("", _TAG_Data_);
                serializer.endTag("", _TAG_Item_);
                serializer.endTag("", TmpCmdStr);
                serializer.endTag("", _TAG_Sync_);
            }
        }
        // The cursor is closed whether or not any rows were found.
        results.close();
        serializer.endTag("", _TAG_SyncBody_);
        this.WriteXmlEnd(serializer);
        Log.e("writeSyncXMLSerializer", writer.toString());
        // The counters are static, so they advance per message across all instances and only after
        // a message is fully built.
        MsgID++;
        SessionID++;
        return (writer.toString());
    }

}
