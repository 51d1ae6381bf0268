/*
 * Collects static helpers for a driver app: a connectivity check, parsers that turn the server's
 * "key::value###" and "name=value,...|..." text into maps and Vehicle objects, alert dialogs, a
 * config lookup, and a three-stage screenshot upload. In that upload, takeScreenshot draws the
 * given view to a PNG on external storage and shows the shared progress dialog.
 * ProcessScreenshotImage then reads the file back downsampled, Base64-encodes it on a worker
 * thread and builds the request for the logged-in user. Finally saveAccidentImage posts it,
 * deletes the file and reports the outcome. The static pdia dialog is the state these stages
 * share, and user-facing text follows the "language" preference in "DataStore", where "0" picks
 * the first (non-"_esp") text.
 */
package com.bralanex.driverapp.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.bugfender.sdk.Bugfender;
import com.bralanex.driverapp.App;
import com.bralanex.driverapp.CreatePostString;
import com.bralanex.driverapp.CustomHttpClient;
import com.bralanex.driverapp.R;
import com.bralanex.driverapp.activity.LoginActivity;
import com.bralanex.driverapp.activity.MainActivity;
import com.bralanex.driverapp.activity.SplashScreenActivity;
import com.bralanex.driverapp.db.DBHelper;
import com.bralanex.driverapp.pojo.DriverPojo;
import com.bralanex.driverapp.pojo.User;
import com.bralanex.driverapp.pojo.Vehicle;
import com.bralanex.driverapp.service.PridatraServiceHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Utils {
    /**
     * Shared by takeScreenshot and both upload tasks, which cancel or dismiss it when the flow
     * ends. A new dialog is made only when this is null or not showing, so a screenshot taken
     * while one is still showing reuses the visible dialog.
     */
    static ProgressDialog pdia;

    /**
     * Returns false for a null context or a missing ConnectivityManager. On Q and later it looks
     * only at the transport type of the active network, so a connected Wi-Fi network counts as
     * available even if it has no working internet. Transports other than cellular, Wi-Fi or
     * Ethernet give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = connectivityManager.getActiveNetwork();
                // With no active network the capabilities come back null, and the method falls
                // through to false.
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        return true;
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        return true;
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                        return true;
                }
            } else {
                // On the older API any exception is logged and the result is treated as offline.
                try {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        return true;
                    }
                }catch (Exception ex){
                    Log.e("error","Network issue in Utils",ex);
                }

            }
        }

        return false;
    }

    /**
     * Does an exact, case-sensitive equals against each entry and stops at the first match. An
     * empty array or a null baseUrl gives false; a null array or a null entry throws.
     */
    public static boolean isValidUrl(String baseUrl, String[] urls) {
        for (int index = 0; index < urls.length; index++) {
            if (urls[index].equals(baseUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The caller's tag goes into the message text, and every entry is logged under the one fixed
     * tag "Dispatch Log".
     */
    public static void LocalLoggingAndRemoteLogging(String tag, String data) {
        Bugfender.d("Dispatch Log", "TAG : " + tag + " INFO : " + data);
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * Splits on "###" into entries, then on "::" into key and value; the map keeps insertion
     * order. For example "operation::login###status::success###flag" gives {operation=login,
     * status=success, flag=""}. Only the second piece becomes the value, so "a::b::c" maps a to b.
     * A repeated key overwrites its value but keeps its first position. Trailing "###" adds no
     * empty entry because split drops trailing empty strings, but an empty input yields the single
     * entry ""="". A null result throws.
     */
    public static LinkedHashMap<String, Object> getResponse(String result) {
        LinkedHashMap<String, Object> response = new LinkedHashMap<String, Object>();
        String[] data = result.split("###");
        for (String strData : data) {
            String[] dataValue = strData.split("::");
            if (dataValue.length > 1) {
                response.put(dataValue[0], dataValue[1]);
            } else {
                response.put(dataValue[0], "");
            }
        }
        return response;
    }

    /**
     * Records are separated by "|" and fields by ",", each field being "name=value" with names
     * matched case-insensitively. Every record segment yields one Vehicle, even an empty one.
     * Because of the -1 limit, a trailing "|" adds a Vehicle with only default fields. A null
     * response returns an empty list.
     */
    public static ArrayList<Vehicle> parseGetAllVehicle(String response) {
        ArrayList<Vehicle> lstVehicle = new ArrayList<Vehicle>();

        if (response != null) {
            // The three credential-type fields are stored encrypted on the Vehicle through this
            // instance; their plain values are not kept on the object.
            SecurityUtil scurityUtil = new SecurityUtil();
            String[] vehicles = response.split("\\|", -1);
            for (String vehicle : vehicles) {
                Vehicle objVehicle = new Vehicle();
                if (vehicle != null) {
                    String[] nameValue = vehicle.split(",", -1);
                    for (String nameval : nameValue) {
                        if (nameval != null) {
                            // A field needs exactly one "="; "vin=AB=C" splits into three parts
                            // and "vin" alone into one, so both are skipped without error.
                            String[] nameVal = nameval.split("=", -1);
                            if (nameVal != null && nameVal.length == 2) {
                                if (nameVal[0].equalsIgnoreCase("vehiclename")) {
                                    objVehicle.setName(nameVal[1]);
                                }
                                if (nameVal[0].equalsIgnoreCase("imei")) {
                                    objVehicle.setImei(nameVal[1]);
                                }
                                if (nameVal[0].equalsIgnoreCase("bluetoothname")) {
                                    objVehicle.setBluetoothname(nameVal[1]);
                                }
                                if (nameVal[0].equalsIgnoreCase("powerunitno")) {
                                    objVehicle.setPowerUnitNo(nameVal[1]);
                                }
                                if (nameVal[0].equalsIgnoreCase("vin")) {
                                    objVehicle.setVin(getData(nameVal[1], ""));
                                }
                                if (nameVal[0].equalsIgnoreCase("vintype")) {
                                    objVehicle.setVintype(getData(nameVal[1], ""));
                                }
                                if (nameVal[0].equalsIgnoreCase("trailernos")) {
                                    objVehicle.setTrailernos(getData(nameVal[1], ""));
                                }

                                if (nameVal[0].equalsIgnoreCase("shippingdocno")) {
                                    objVehicle.setShippingdocno(getData(nameVal[1], ""));
                                }

                                // servervehicleid fills two properties: the text value here, and
                                // the integer id further down.
                                if (nameVal[0].equalsIgnoreCase("servervehicleid")) {
                                    objVehicle.setServervehicleid(getData(nameVal[1], ""));
                                }

                                if (nameVal[0].equalsIgnoreCase("displayname")) {
                                    objVehicle.setDisplayname(getData(nameVal[1], ""));
                                }

                                if (nameVal[0].equalsIgnoreCase("currenteventid")) {
                                    objVehicle.setEventid(getData(nameVal[1], ""));
                                }

                                // getData turns an empty value or the text "null" into "0" before
                                // parsing. Any other non-numeric text throws
                                // NumberFormatException, which nothing here catches, so the whole
                                // parse fails.
                                if (nameVal[0].equalsIgnoreCase("odo")) {
                                    objVehicle.setOdometer(Double.parseDouble(getData(nameVal[1], "0")));
                                }
                                if (nameVal[0].equalsIgnoreCase("enginehours")) {
                                    objVehicle.setEnginehours(Double.parseDouble(getData(nameVal[1], "0")));
                                }
                                // Same key as above, parsed as an int; "12" sets id 12, while
                                // "12.0" throws and ends the parse.
                                if (nameVal[0].equalsIgnoreCase("servervehicleid")) {
                                    objVehicle.setId(Integer.parseInt(getData(nameVal[1], "0")));
                                }
                                if (nameVal[0].equalsIgnoreCase("drivewyzesecuritycode")) {
                                    objVehicle.setPridatraSecuritycode(scurityUtil.encrypt(getData(nameVal[1], "")));
                                }
                                if (nameVal[0].equalsIgnoreCase("drivewyzevehicleid")) {
                                    objVehicle.setPridatraVehicleId(scurityUtil.encrypt(getData(nameVal[1], "")));
                                }
                                if (nameVal[0].equalsIgnoreCase("drivewyzecredentialid")) {
                                    objVehicle.setDrivewyzecredentialid(scurityUtil.encrypt(getData(nameVal[1], "")));
                                }
                                if (nameVal[0].equalsIgnoreCase("vehicledrivewyzestatus")) {
                                    objVehicle.setVehiclePridatraStatus(Integer.parseInt(getData(nameVal[1], "0")));
                                }
                                if (nameVal[0].equalsIgnoreCase("carrierid")) {
                                    objVehicle.setCarrierId(Integer.parseInt(getData(nameVal[1], "0")));
                                }
                            }

                        }
                    }
                }
                lstVehicle.add(objVehicle);
            }
        }
        return lstVehicle;
    }

    /**
     * Returns defaultValue when input is null, "", or the literal text "null", and otherwise
     * input.toString(). A null default becomes "", so getData(null, null) returns "" and
     * getData("null", "0") returns "0".
     */
    public static String getData(Object input, String defaultValue) {
        if (defaultValue == null)
            defaultValue = "";
        if (input == null || input.equals("") || (input.equals("null")))
            return defaultValue;
        return input.toString();
    }


    /**
     * Reads timeStamp as milliseconds since the epoch, parsing through Double so that decimal or
     * exponent forms work. The fraction is cut off, so "1500.9" becomes 1500 ms. The text comes
     * from Date.toString() in the device's default time zone. Empty or null input, or text that is
     * not a number, returns "".
     */
    public static String getDateTime(String timeStamp) {
        String strDateTime = "";
        try {
            if (!isEmpty(timeStamp)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss:SSS Z");
                Date date = new Date();
                date.setTime(Double.valueOf(timeStamp).longValue());
                strDateTime = date.toString();
            }
        } catch (Exception ex) {
            Log.e("getDateTime", ex.toString());
        }
        return strDateTime;
    }

    // capture activity screenshot
    public static void takeScreenshot(View v) {
        Date now = new Date();
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);
        // The preferences are read only to choose the dialog text language.
        SharedPreferences prefs = App.getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        String fullfilepath;

        try {

            if (pdia == null || !pdia.isShowing()) {
                pdia = new ProgressDialog(v.getContext());
            }
            pdia.setMessage(prefs.getString("language", "0").equals("0") ? App.getContext().getString(R.string.pdia_alert_screenshot) : App.getContext().getString(R.string.pdia_alert_screenshot_esp));
            pdia.show();

            // The file is named by the current epoch milliseconds at the root of external storage,
            // so each call writes a new file.
            String mPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + now.getTime() + ".png";
            // The drawing cache is switched on only long enough to build a bitmap from the view's
            // current drawing, and is switched off again at once.
            v.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            File imageFile = new File(mPath);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            fullfilepath = imageFile.getPath();
            // The path and reference "0" go to the next stage, and the dialog stays up until that
            // stage ends.
            new ProcessScreenshotImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{fullfilepath, "0"});
        } catch (Throwable e) {
            // Several errors may come out with file handling; nothing is sent then
            e.printStackTrace();
            // Any Throwable, including out-of-memory, ends the flow here with no message beyond
            // the stack trace.
            if (pdia != null) {
                pdia.dismiss();
            }
        }
    }

    // Convert Bitmap to String for send data to server
    public static String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = null;
        try {
            System.gc();
            encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos1);
            encodedImage = Base64.encodeToString(baos1.toByteArray(), Base64.DEFAULT);
            Log.e("screenshotimage", "Processing : Out of memory error catched");
        }
        byte[] b = Base64.decode(encodedImage, Base64.DEFAULT);
        Bitmap bitmappreview = BitmapFactory.decodeByteArray(b, 0, b.length);
        return encodedImage;
    }

    // send screenshot image to server in async call
    public static class ProcessScreenshotImage extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
        String imagepath = "";
        String imagestring = "";
        String refno = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                imagepath = params[0];
                refno = params[1];

                BitmapFactory.Options options = new BitmapFactory.Options();
                // read the dimensions of the image on the disk
                InputStream iStream = new FileInputStream(imagepath);
                BitmapFactory.decodeStream(iStream, null, options);
                iStream.close();
                // The first decode used up the stream, so the file is opened again for the sized
                // decode.
                iStream = new FileInputStream(imagepath);

                // set inSampleSize based on the image dimensions and the
                // required dimensions
                options.inSampleSize = Math.max(options.outWidth / 480, options.outHeight / 854);
                // Example: a 1080x1920 image gives max(1080/480, 1920/854) = max(2, 2) = 2, so it
                // decodes at 540x960. A 400x800 image gives 0, and the decoder treats any value of
                // 1 or less as no downsampling.
                Bitmap bMap = BitmapFactory.decodeStream(iStream, null, options);
                imagestring = Utils.BitMapToString(bMap);

            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Stays "" when any step above throws, and onPostExecute treats that as a failed
            // screenshot.
            return imagestring;
        }

        @Override
        protected void onPostExecute(String image) {
            if (Utils.isEmpty(image)) {
                // An image that can't be read is not sent; it ends as a failed upload.
                if (pdia != null) {
                    pdia.cancel();
                }
                Utils.alertPopup(MainActivity.mainActivity, App.getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE).getString("language", "0").equals("0") ? "Sorry, unable to send screenshot." : "Lo siento, no se pudo enviar la captura de pantalla.");
                return;
            }
            User objUser;
            String payload = "";
            ArrayList<Pair<String, String>> reqParams = new ArrayList<Pair<String, String>>();
            // Credentials come from the driver record when Pridatra is enabled, and from the
            // dispatch user record otherwise. Both branches build the same five parameters, and
            // the image is sent as a data URI with the "data:img/png;base64," prefix.
            if (DBHelper.isPridatraEnabled()) {
                DriverPojo objDriver = DBHelper.fetchDriverData(DBHelper.getLoggedinUserid());
                reqParams.add(new Pair<String, String>("operation", "saveuserscreenimage"));
                reqParams.add(new Pair<String, String>("username", objDriver.getUserName()));
                reqParams.add(new Pair<String, String>("authcode", objDriver.getAuthvalue()));
                reqParams.add(new Pair<String, String>("mobileidentifier", SplashScreenActivity.device_Identifier));
                reqParams.add(new Pair<String, String>("image", "data:img/png;base64," + image));
            } else {
                objUser = DBHelper.getUserDetails(DBHelper.getLoggedinDispatchUserid());
                reqParams.add(new Pair<String, String>("operation", "saveuserscreenimage"));
                reqParams.add(new Pair<String, String>("username", objUser.getUsername()));
                reqParams.add(new Pair<String, String>("authcode", objUser.getAuthcode()));
                reqParams.add(new Pair<String, String>("mobileidentifier", SplashScreenActivity.device_Identifier));
                reqParams.add(new Pair<String, String>("image", "data:img/png;base64," + image));
            }
            // payload copies the request in the "key::value###" form and is used only for the
            // debug log below; the body actually sent comes from CreatePostString.
            for (Pair pair : reqParams) {
                // keep the auth code out of the log
                Object value = "authcode".equals(pair.first) ? "***" : pair.second;
                payload = payload.concat(pair.first + "::" + value + "###");
            }
            String screenshotUrl = App.getContext().getString(R.string.screenshotUrl);
            Log.d("ScreenshotUpload", screenshotUrl);
            Log.d("ScreenshotUpload", "payload: " + payload);
            String request = CreatePostString.createPostString(reqParams);
            // The file path goes along so the upload stage can delete the screenshot once the
            // server has answered.
            saveAccidentImage asyncTask = new saveAccidentImage();
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{screenshotUrl, request, imagepath});
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

    //  upload screenshot image to server in async
    public static class saveAccidentImage extends AsyncTask<String, Void, String> implements DialogInterface.OnCancelListener {
        String imagepath = "";
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String responseString = null;

            try {
                imagepath = params[2];
                // The raw reply is kept in the response field, which onPostExecute also checks. On
                // any exception responseString stays null, and that is reported as the default
                // connection message.
                response = CustomHttpClient.executeHttpPost(params[0], params[1]);
                responseString = response.toString();
                Log.d("Save_image_", "request: " + params[0]);
                Log.d("Save_image_", "response: " + response.toString());


            } catch (Exception exception) {
                Log.e("saveAccidentImage", exception.toString());
                exception.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // The shared dialog is closed first, whatever the result.
            if (pdia != null) {
                pdia.cancel();
            }
            SharedPreferences prefs = App.getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
            String strMsg = "Server connection issue";
            Boolean isResult = false;
            // Success needs at least two "###" parts, with the first containing
            // "saveuserscreenimage" and the second "success". Any other reply sets isResult, which
            // leads to the error popup or logout below.
            if (result != null && result != "" && !response.isEmpty()) {
                String[] resultdata = result.split("###");
                Log.d("Save_image_", "result: " + result);
                if (resultdata.length >= 2) {
                    if (resultdata[0].contains("saveuserscreenimage")) {
                        if (resultdata[1].contains("success")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivity);
                            builder.setTitle("Success");
                            builder.setMessage(prefs.getString("language", "0").equals("0") ? App.getContext().getString(R.string.success_alert_screenshot) : App.getContext().getString(R.string.success_alert_screenshot_esp)).setCancelable(false)
                                    .setNeutralButton(prefs.getString("language", "0").equals("0") ? App.getContext().getString(R.string.ok) : App.getContext().getString(R.string.ok_esp), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } else if (resultdata[1].contains("failed")) {
                            // Only a reply of exactly three parts supplies its own message.
                            // Example:
                            // "op::saveuserscreenimage###status::failed###msg::authcodeinvalid"
                            // gives strMsg "authcodeinvalid", which triggers the logout below.
                            // With a different number of parts the default message is kept.
                            if (resultdata.length == 3) {
                                String[] res = resultdata[2].split("::");
                                isResult = true;
                                if (res.length == 2) {
                                    strMsg = res[1];
                                } else {
                                    strMsg = "Sever connection issue";
                                }
                                if (strMsg.contains("authcodeinvalid")) {
                                    isResult = true;
                                }
                            } else {
                                isResult = true;
                            }
                        } else {
                            isResult = true;
                        }
                    } else {
                        isResult = true;
                    }
                } else
                    isResult = true;
            } else {
                isResult = true;
            }
            // The screenshot file is deleted on every outcome, success included, and the result of
            // the delete is not checked.
            File file = new File(imagepath);
            boolean deleted = file.delete();
            if (isResult) {
                // An invalid auth code shows a toast, clears the driver's login state, stops the
                // Pridatra services, then finishes MainActivity and opens the login screen.
                if (strMsg.contains("authcodeinvalid")) {
                    Toast.makeText(MainActivity.mainActivity, prefs.getString("language", "0").equals("0") ? R.string.server_connection_issue : R.string.server_connection_issue_esp, Toast.LENGTH_SHORT).show();
                    DBHelper.UpdateDriverOnLogout();
                    PridatraServiceHelper.stopPridatraServices(MainActivity.mainActivity);
                    Intent intent = new Intent(MainActivity.mainActivity, LoginActivity.class);
                    MainActivity.mainActivity.finish();
                    MainActivity.mainActivity.startActivity(intent);
                } else {
                    // strMsg is put into the sentence as it is, for example "Sorry, unable to send
                    // screenshot due to Server connection issue."
                    Utils.alertPopup(MainActivity.mainActivity, prefs.getString("language", "0").equals("0") ? "Sorry, unable to send screenshot due to " + strMsg + "." : "Lo siento, no se pudo enviar la captura de pantalla debido a " + strMsg + ".");
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
        }
    }

    /**
     * Does nothing for a null context apart from logging it. Otherwise it shows a dialog that
     * can't be cancelled and has a single "Ok" button to close it.
     */
    public static void alertPopup(Context context, String msg) {
        Log.i("isPridatraEnabled", "Dump context: " + context);
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg).setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Same as alertPopup, but with a title and without the log line.
     */
    public static void batteryAlertPopup(Context context, String title, String msg) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(msg).setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * True only for a non-null vehicle whose stored vehicle id and credential id are both
     * non-empty and whose status is non-zero. These ids are the encrypted values set by
     * parseGetAllVehicle.
     */
    public static boolean isValidVehicle(Vehicle vehicle) {
        if (vehicle != null && !isEmpty(vehicle.getPridatraVehicleId()) && !isEmpty(vehicle.getDrivewyzecredentialid()) && vehicle.getVehiclePridatraStatus() != 0)
            return true;
        return false;
    }

    // read config.xml
    public static String getConfigData(Context context) {
        String environment = "production";
        try {
            //get configuration data from config.xml for identification and code flow based on data
            InputStream is = context.getAssets().open("config.xml");
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(is);
            Element element = doc.getDocumentElement();
            element.normalize();
            if (element.getNodeName().equals("environment") && element.getTextContent().equals("test"))
                environment = "test";
        } catch (Exception ex) {
            Log.e("getConfigData", ex.toString());
        }
        return environment;
    }
}
