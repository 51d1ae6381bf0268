package com.pridatra;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Base64;

import com.pridatra.internal.JDrive;
import com.pridatra.internal.Log;
import com.pridatra.model.Response;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.DeflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports memory figures as strings or JSON and can upload a heap dump in chunks to busUrl. The
 * String[] params of the protected methods are never read.
 */
public class MemoryMonitor {

    private final String TAG = "MemoryMonitor";
    private static Object heapLock = new Object();
    private AbstractDriveManager driveManager;
    private String busUrl;
    private Context context;
    private String workingDirectory;
    private volatile boolean isTransmitHeapDumpInProgress = false;

    MemoryMonitor(AbstractDriveManager driveManager, Context context,String busUrl, String workingDirectory) {
        this.driveManager = driveManager;
        this.busUrl = busUrl;
        this.context = context;
        this.workingDirectory = workingDirectory;
    }

    /**
     * Call for checking for low memory on the device.
     *
     * @param params
     *        No parameters are required for this method.
     * @return "true" if the system reports low memory
     *
     */
    protected synchronized String isSystemMemoryLow(String[] params)
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null)
        {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            return Boolean.toString(memoryInfo.lowMemory);
        }
        return Boolean.toString(true); //  if you can't find suitable method to check the memory report as low memory.
    }

    protected synchronized String getTotalMemoryKilobytes(String[] params)
    {
        Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);
        // Total PSS of this process, in kilobytes.
        return Integer.toString(mi.getTotalPss());
    }

    protected synchronized String getMemoryStats(String[] params) {
        return getOverallMemoryProfile().toString();
    }

    /**
     * Dumps the heap to a file in the working directory and transmits it to the bus
     * as deflate-compressed, base64-encoded chunks.
     * @param params
     * @return an error message, or an empty string
     */
    protected String transmitHeapDump(String[] params) {
        // Rejects a call while a dump is being sent. Every exit after the flag is set clears it
        // again.
        synchronized (heapLock) {
            if(isTransmitHeapDumpInProgress)
                return "A process is already running for heap dump";
            isTransmitHeapDumpInProgress = true;
        }

        // The millisecond timestamp names the file and is sent as both dumpid and TS, which ties
        // all chunks of one dump together.
        final String dumpId = Long.toString(new java.util.Date().getTime());
        final String heapDumpFile = "heap_" + dumpId + ".log";

        java.io.File heapDumpLog = new java.io.File(workingDirectory, heapDumpFile);
        try {
            Debug.dumpHprofData(heapDumpLog.getCanonicalPath());
        } catch (IOException e) {
            String errMsg = "Unable to write heap dump to: " + heapDumpLog.getAbsolutePath();
            Log.exception(TAG, errMsg);
            Log.exception(TAG, "File write exception\n" + e);
            isTransmitHeapDumpInProgress = false;
            return errMsg;
        }

        // Each chunk holds up to 700000 deflated bytes. Only multiples of 3 are encoded, which
        // keeps '=' padding out of every chunk but the last, so the concatenated chunks form one
        // valid base64 stream. A full read of 700000 bytes encodes 699999 bytes (933332 chars) and
        // carries 1 byte over.
        byte[] buffer = new byte[700000];
        DeflaterInputStream diStream = null;
        try {
            // Missing id or token keys become empty strings through optString.
            JSONObject j = new JSONObject(JDrive.instance().execute("(lst 'credential')",""));
            String id = j.optString("id");
            String token = j.optString("token");

            JSONObject jPost = new JSONObject();
            JSONObject jEvent = new JSONObject();
            jEvent.put("eventType", "ping");
            jEvent.put("trigger", "heapdump");
            jEvent.put("dumpid", dumpId);
            jEvent.put("content", "<content_placeholder>");
            jEvent.put("lastPiece", false);
            jEvent.put("TS", dumpId);

            JSONObject jInstall = new JSONObject();
            jInstall.put("iid", this.driveManager.getInstallationId());
            jPost.put("install", jInstall);
            FileInputStream fi = new FileInputStream(heapDumpLog);
            diStream = new DeflaterInputStream(fi);
            int bytesRead = diStream.read(buffer, 0, buffer.length);
            int overLap = 0;
            int i = 0;
            while(bytesRead != -1)
            {
                // The carried bytes sit at the start of the buffer, so adding them gives the count
                // of valid bytes.
                bytesRead += overLap;
                // Encode only whole 3-byte groups; the remainder is carried over to the next chunk.
                overLap = bytesRead % 3;
                String compressed = Base64.encodeToString(buffer, 0, bytesRead - overLap, Base64.NO_WRAP);
                for (int j2 = 0; j2 < overLap; ++j2)
                {
                    buffer[j2] = buffer[bytesRead - (overLap - j2)];
                }
                // This reads ahead before posting, so lastPiece can be set on the chunk that
                // really is the last. New data lands after the carried bytes.
                bytesRead = diStream.read(buffer,overLap, buffer.length - overLap);
                // All data is consumed. Add the remaining bytes also to base64 encoded string.
                if (bytesRead == -1) {
                    jEvent.put("lastPiece", true);
                    if (overLap > 0)
                        compressed = compressed + Base64.encodeToString(buffer, 0, overLap, Base64.NO_WRAP);
                }
                // jEvent is reused for every chunk, so index and lastPiece are updated in place.
                // The first index is 0.
                jEvent.put("index", i++);
                JSONArray jEvents = new JSONArray();
                jEvents.put(jEvent);
                jPost.put("events", jEvents);
                // The chunk is spliced into the serialized text in place of the placeholder.
                // NO_WRAP base64 has no quotes, backslashes or line breaks, so the result stays
                // valid JSON.
                String postData = jPost.toString().replace("<content_placeholder>", compressed);

                Response response = this.driveManager.getNetworkProvider().postSync(busUrl, postData, id, token);
                if (response.status != HttpURLConnection.HTTP_OK) {
                    Log.warn(TAG, "Transmitting heap dump " + dumpId + " chunk " + i + " failed with code " + response.status + " and body: " + response.body);
                    // Stops at the first failed chunk. The file is still deleted below, and the
                    // method still returns an empty string.
                    break;
                }
            }
        } catch (Exception e) {
            Log.exception(TAG, "Failed during transmit of heap dump\n" + e);
        }
        finally {
            isTransmitHeapDumpInProgress = false;

            try {
                // Closing the deflater stream also closes the underlying file stream.
                if(diStream != null) diStream.close();
            } catch (IOException e) {
                Log.exception(TAG, "Failure closing heap dump input stream.\n" + e);
            }
        }

        try {
            // The file is deleted whether or not the transfer succeeded.
            if(!heapDumpLog.delete())
                Log.warn(TAG, "Did not delete any heap dump file after transmission.");
        } catch (Exception e) {
            Log.exception(TAG, "Failure deleting heap dump file.\n" + e);
        }
        return "";
    }

    /**
     * Collects the memory information of each running process on the host device,
     * sorted by total PSS.
     */

    private JSONArray getMemoryUsageStatistics()
    {
        JSONArray arrMemStats = new JSONArray();
        try
        {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses == null)
                runningProcesses = new ArrayList<ActivityManager.RunningAppProcessInfo>();
            int[] runningProcessesIds = new int[runningProcesses.size()];
            int i = 0;
            for (ActivityManager.RunningAppProcessInfo p : runningProcesses) {
                runningProcessesIds[i++] = p.pid;
            }
            // The result is in the same order as the pid array, so index i pairs each process with
            // its memory info.
            android.os.Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(runningProcessesIds);
            Gson gson = new Gson();
            final List<JSONObject> dataList = new ArrayList<JSONObject>();
            for(i =0 ; i < runningProcesses.size(); i++)
            {
                ActivityManager.RunningAppProcessInfo rpi = runningProcesses.get(i);
                android.os.Debug.MemoryInfo meminfo = memInfo[i];

                JSONObject jso =  new JSONObject();
                JSONObject jProcInfo =  new JSONObject(gson.toJson(rpi));
                JSONObject jMemInfo =  new JSONObject(gson.toJson(meminfo));
                jso.put("pid",rpi.pid);
                jso.put("totalPSS", meminfo.getTotalPss());
                jso.put("processName", rpi.processName);
                jso.put("processInfo", jProcInfo);
                jso.put("memInfo", jMemInfo);
                dataList.add(jso);
            }

            // sort descending order of their heap size.
            Collections.sort(dataList, new Comparator<JSONObject>(){
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    // A missing totalPSS makes the pair compare as equal instead of aborting the
                    // sort.
                    try {
                        if(lhs.getInt("totalPSS") < rhs.getInt("totalPSS"))
                            return 1;
                        if(lhs.getInt("totalPSS") == rhs.getInt("totalPSS"))
                            return 0;
                    } catch (Exception e) {
                        return 0;
                    }
                    return -1;
                }
            });
            // On any failure the method returns the empty array created above.
            arrMemStats = new JSONArray(dataList);
        }
        catch (Exception e)
        {
            Log.exception(TAG, "Unable to extract memory-usage-statistics for device.\n" + e);
        }
        return arrMemStats;
    }

    /*
    This method extracts the list of running services of the Host Application and convert it to JSONArray
     */
    private JSONArray getHostAppRunningServices()
    {
        // This stays null on failure. JSONObject.put with a null value removes the key, so the
        // profile then has no hostAppRunningServices.
        JSONArray arrHostAppRunningServices = null;
        try
        {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Lists at most 30 services.
            List<ActivityManager.RunningServiceInfo> listRunningServices = am.getRunningServices(30);
            if (listRunningServices == null)
                listRunningServices = new ArrayList<ActivityManager.RunningServiceInfo>();

            Gson gson = new Gson();
            String jsonStr = gson.toJson(listRunningServices);
            arrHostAppRunningServices = new JSONArray(jsonStr);
        }
        catch (Exception e)
        {
            Log.exception(TAG, "Unable to extract running-services-information from device.\n" + e);
        }
        return arrHostAppRunningServices;
    }

    private JSONObject getHostAppMemStat() {
        // This stays null on a JSON error, which leaves hostAppMemStat out of the profile.
        JSONObject meminfo = null;
        try {
            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);

            Gson gson = new Gson();
            String jsonStr = gson.toJson(mi);
            meminfo = new JSONObject(jsonStr);
            meminfo.put("totalPSS", mi.getTotalPss());
        }catch(JSONException e) {
            Log.exception(TAG, "Unable to extract memory-usage-statistics.\n" + e);
        }

        return meminfo;
    }

    private JSONObject getOverallMemoryProfile() {
        JSONObject jOverallMemProfilingData = new JSONObject();
        try {
            jOverallMemProfilingData.put("hostAppMemStat", getHostAppMemStat());
            jOverallMemProfilingData.put("hostAppRunningServices", getHostAppRunningServices());
            // Thread.activeCount() is an estimate for the current thread group, not for the whole
            // process.
            jOverallMemProfilingData.put("hostAppThreadCount", Thread.activeCount());
            jOverallMemProfilingData.put("memoryStatistics",getMemoryUsageStatistics());
        } catch (JSONException e) {
            Log.exception(TAG, "Unable to extract memory profile for device.\n" + e);
        }
        return jOverallMemProfilingData;
    }
}
