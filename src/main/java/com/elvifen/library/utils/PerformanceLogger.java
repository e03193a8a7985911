/*
 * Measures and exports timings: start and end calls build PerformanceLogMessage entries in a
 * static table keyed first by description and then by type, logging each step, and
 * writePerformanceMetricToFile turns the table into XML in performance_log.xml under the app's
 * external files directory. A separate list gathers network log strings that writeNetworkLog
 * writes to network_log.txt. init must supply a Context before any file method runs; until then
 * those methods hit a null context, log the exception and write nothing. Each write clears its
 * table or list afterwards, whether or not the write succeeded.
 */
package com.elvifen.library.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class PerformanceLogger {
    private static PerformanceLogger instance = null;
    /**
     * Set only by init and read only by the three file methods, which all resolve their file under
     * getExternalFilesDir(null).
     */
    private static Context context;

    /**
     * Gates only timeStamp, startTimeStamp and the endTimeStamp overloads; addNetworkLog and the
     * write methods ignore it.
     */
    public static boolean isPerformanceLogEnabled = true;

    /**
     * Markers that writeXml looks for inside a description to split it into a description element
     * plus a url or entity_id element.
     */
    public static String URL = "url=";
    public static String ENTITY_ID = "entityID=";

    /**
     * Outer key is the description, inner key is the type. The start methods put a fresh inner
     * table for the description, so a new start with the same description but another type
     * replaces the earlier entry.
     */
    private static Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable = new Hashtable<String, Hashtable<String, PerformanceLogMessage>>();
    private static List<String> networkLog = new ArrayList<String>();

    private PerformanceLogger() {
    }

    public static void init(Context context) {
        PerformanceLogger.context = context;
    }

    /**
     * Records a point event: start and end run back to back, so the total is close to 0 ms, and
     * any existing entry for this description is replaced.
     */
    public static void timeStamp(String type, String description) {
        if (isPerformanceLogEnabled) {
            PerformanceLogMessage plm = new PerformanceLogMessage(type, description);
            plm.start();
            plm.end();
            Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
            hashTable.put(type, plm);
            _hashTable.put(description, hashTable);
            DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s timestamp %s", type, description, plm.getEndTime());
        }
    }

    /**
     * The entry is stored before start() runs; its end time keeps the "Empty" sentinel until a
     * matching endTimeStamp call.
     */
    public static void startTimeStamp(String type, String description) {
        if (isPerformanceLogEnabled) {
            PerformanceLogMessage plm = new PerformanceLogMessage(type, description);
            Hashtable<String, PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
            hashTable.put(type, plm);
            _hashTable.put(description, hashTable);
            plm.start();
            DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s start %s", type, description, plm.getStartTime());
        }
    }

    /**
     * Completes an entry only when both the description and the type match a stored entry;
     * otherwise nothing happens. A second call overwrites the end time, and the total is still
     * measured from the original start.
     */
    public static void endTimeStamp(String type, String description) {
        if (isPerformanceLogEnabled) {
            if (_hashTable.containsKey(description)) {
                Hashtable<String, PerformanceLogMessage> hashTable = _hashTable.get(description);
                if (hashTable.containsKey(type)) {
                    PerformanceLogMessage plm = hashTable.get(type);
                    plm.end();
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", type, description, plm.getEndTime());
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", type, description, plm.getTotalTime());
                }
            }
        }
    }

    /**
     * Same lookup as the two-argument version, but also stores the cache value and response code,
     * which writeXml emits only when the cache value is non-empty.
     */
    public static void endTimeStamp(String type, String description, String xcache, int responseCode) {
        if (isPerformanceLogEnabled) {
            if (_hashTable.containsKey(description)) {
                Hashtable<String, PerformanceLogMessage> hashTable = _hashTable.get(description);
                if (hashTable.containsKey(type)) {
                    PerformanceLogMessage plm = hashTable.get(type);
                    plm.end(xcache, responseCode);
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", type, description, plm.getEndTime());
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", type, description, plm.getTotalTime());
                }
            }
        }
    }

    public static void addNetworkLog (String log) {
        // Stores a copy of the text; a null log throws a NullPointerException here.
        networkLog.add(new String(log));
    }

    /**
     * Removes the XML file and empties the timing table. If resolving the path throws, the catch
     * skips the clear, so the entries are kept.
     */
    public static void deletePerformanceMetricFile() {
        //Delete performance metrics file
        try {
            File f = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
            if (f.exists()) {
                f.delete();
            }
            _hashTable.clear();
        }
        catch(Exception e){
            Log.e("PerformanceLogger", "Exception:", e);
        }
    }

    /**
     * Overwrites performance_log.xml with the XML form of every stored entry; the clear at the end
     * runs after any failure too, so entries from a failed write are lost.
     */
    public static void writePerformanceMetricToFile() {
        //Write performance metrics to file
        try {
            File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");

            //If file does not exists, then create it
            file.createNewFile();
            // writeXml wraps its failures in a RuntimeException, which the final catch below logs.
            String str = writeXml(_hashTable);
            byte[] b = new String(str).getBytes();

            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(b);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (IOException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        }
        catch(Exception e){
            Log.e("PerformanceLogger", "Exception:", e);
        }

        _hashTable.clear();
    }

    //Write network log to file
    public static void writeNetworkLog() {

        // Writes every collected network string to network_log.txt and then empties the list, even
        // when the write failed.
        try {
            File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "network_log.txt");

            //If file does not exists, then create it
            file.createNewFile();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);

            for (String element : networkLog) {
                // writeUTF puts a two-byte length before each string's modified UTF-8 bytes, so
                // the file holds length-prefixed records, not text lines; DataInputStream.readUTF
                // reads them back. A string longer than 65535 encoded bytes throws, and the catch
                // ends the write.
                out.writeUTF(element);
            }

            byte[] b = baos.toByteArray();

            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(b);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        } catch (IOException e) {
            Log.e("PerformanceLogger", "Exception:", e);
        }
        catch(Exception e){
            Log.e("PerformanceLogger", "Exception:", e);
        }
        networkLog.clear();
    }

    //Write metrics to file XML format
    private static String writeXml(Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable)
    {
        // Builds the document in memory: a performance root with one logs element per message, in
        // Hashtable iteration order and not in the order the entries were added.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "performance");

            Set<Map.Entry<String, Hashtable<String, PerformanceLogMessage>>> entries = _hashTable.entrySet();

            for (Map.Entry<String, Hashtable<String, PerformanceLogMessage>> entry : entries) {
                Hashtable<String, PerformanceLogMessage> hashTable = entry.getValue();

                Set<Map.Entry<String, PerformanceLogMessage>> plmEntries = hashTable.entrySet();
                for (Map.Entry<String, PerformanceLogMessage> plmEntry : plmEntries) {
                    PerformanceLogMessage plm = plmEntry.getValue();

                    // Fills a missing end time with the start time so that time_stamp_end always
                    // has text; this changes the stored message itself.
                    if(plm.getEndTime().isEmpty()) {
                        plm._endTime = plm._startTime;
                    }

                    serializer.startTag("", "logs");
                    serializer.startTag("", "action");
                    serializer.text(plm.getAction());
                    serializer.endTag("", "action");
                    String desc = plm.getDescription();

                    // ENTITY_ID takes precedence over URL. The text before the marker becomes the
                    // description and the text after it becomes the id. For example, "load
                    // entityID=42" gives "load " and "42". A description ending in the marker
                    // gives an empty id.
                    if (desc.contains(ENTITY_ID)) {
                        serializer.startTag("", "description");
                        serializer.text((desc.split(ENTITY_ID))[0]);
                        serializer.endTag("", "description");

                        serializer.startTag("", "entity_id");
                        // The -1 limit keeps a trailing empty element, so index 1 exists when the
                        // description ends with the marker. With two markers only the text between
                        // the first and second is kept.
                        serializer.text((desc.split(ENTITY_ID, -1))[1]);
                        serializer.endTag("", "entity_id");
                    } else if (desc.contains(URL)) {
                        serializer.startTag("", "description");
                        // Same split as the entity case, using the URL marker.
                        serializer.text((desc.split(URL))[0]);
                        serializer.endTag("", "description");

                        serializer.startTag("", "url");
                        serializer.text((desc.split(URL, -1))[1]);
                        serializer.endTag("", "url");
                    } else {
                        serializer.startTag("", "description");
                        serializer.text(desc);
                        serializer.endTag("", "description");
                    }

                    // The cache value is set only by the four-argument end, so entries completed
                    // any other way have no x_cache element.
                    String xcache = plm.getXCache();
                    if (xcache != null && !xcache.isEmpty()) {
                        serializer.startTag("", "x_cache");
                        serializer.text(xcache);
                        serializer.endTag("", "x_cache");
                    }

                    String responseCode = Integer.toString(plm.getResponseCode());
                    // Also gated on the cache value, so a response code is written only alongside
                    // a non-empty x_cache; otherwise the stored code, 0 by default, is left out.
                    if (xcache != null && !xcache.isEmpty()) {
                        serializer.startTag("", "response_code");
                        serializer.text(responseCode);
                        serializer.endTag("", "response_code");
                    }

                    serializer.startTag("", "time_stamp_start");
                    serializer.text(plm.getStartTime());
                    serializer.endTag("", "time_stamp_start");

                    serializer.startTag("", "time_stamp_end");
                    serializer.text(plm.getEndTime());
                    serializer.endTag("", "time_stamp_end");

                    // Text from getTotalTime, either "<n> ms", "0" or an empty string when the
                    // stored times fail to parse.
                    serializer.startTag("", "total_time");
                    serializer.text(plm.getTotalTime());
                    serializer.endTag("", "total_time");

                    serializer.endTag("", "logs");
                }
            }

            serializer.endTag("", "performance");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            // Rethrown unchecked so that writePerformanceMetricToFile's generic catch handles it.
            Log.e("PerformanceLogger", "Exception:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Times are kept as formatted strings, which getTotalTime parses back, and as millisecond
     * values, from which it computes the total. All four format patterns must stay identical.
     */
    static class PerformanceLogMessage {
        String _action;
        String _description;
        String _startTime;
        String _endTime;
        String _xCache;
        int _responseCode;
        /**
         * Epoch milliseconds taken from the same Date as the formatted strings; getTotalTime
         * subtracts these values.
         */
        long _startMillis;
        long _endMillis;

        PerformanceLogMessage(String action, String description) {
            _action = action;
            _description = description;
            // The "Empty" sentinel makes getTotalTime report "0" until one of the end methods
            // runs.
            _endTime = "Empty";
        }

        void start() {
            Date now = new Date();
            _startMillis = now.getTime();
            // The h field is the 1-12 hour of the day and the pattern has no am/pm field; the
            // total is computed from the millisecond values, not from these strings.
            _startTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(now);
        }

        void end() {
            Date now = new Date();
            _endMillis = now.getTime();
            _endTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(now);
        }

        /**
         * Same as end() plus the cache value and response code that writeXml may emit.
         */
        void end(String xcache, int responseCode) {
            Date now = new Date();
            _endMillis = now.getTime();
            _endTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(now);
            _xCache = xcache;
            _responseCode = responseCode;
        }

        String getAction() {
            return _action;
        }

        String getStartTime() {
            return _startTime;
        }

        String getEndTime() {
            return _endTime;
        }

        /**
         * Parses the start string, and the end string when one is set, only so that malformed text
         * falls into the catch and leaves the result empty. The total is the absolute difference
         * of the millisecond values: for example, start 1000 and end 1250 gives "250 ms".
         */
        String getTotalTime() {
            String strTime = "";
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS");
            try {
                Date d1 = formatter.parse(_startTime);

                if (_endTime.equals("Empty")) {
                    strTime = "0";
                }
                else {
                    Date d2 = formatter.parse(_endTime);
                    long diff = Math.abs(_startMillis - _endMillis);
                    strTime = diff + " ms";
                }
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            return strTime;
        }

        String getDescription() {
            return _description;
        }

        String getXCache() {
            return _xCache;
        }

        int getResponseCode() {
            return _responseCode;
        }

    }
}
