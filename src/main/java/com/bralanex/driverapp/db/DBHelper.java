/*
 * Static data-access helpers over the app's SQLite database. They build the schema from a bundled
 * asset script, then read and write the user, driver, carrier, vehicle, user2vehicle and
 * deviceToEncAlgo tables, and render tables as text dumps. Each method takes its handle from
 * App.getDbConnection(), and most catch their own exceptions, returning a default (0, false, "",
 * null or a default-filled object) instead of throwing. Many lookups are chained. Driver-side
 * reads key on the row getLoggedinUserid finds with isloggedin=1, and the user-table flag methods
 * key on getLoggedinDispatchUserid, so the login flags must be set first. Writes mostly follow an
 * update-by-key, insert-if-nothing-matched pattern.
 */
package com.bralanex.driverapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bralanex.driverapp.App;
import com.bralanex.driverapp.pojo.CarrierPojo;
import com.bralanex.driverapp.pojo.DriverPojo;
import com.bralanex.driverapp.pojo.User;
import com.bralanex.driverapp.pojo.Vehicle;
import com.bralanex.driverapp.utils.SecurityUtil;
import com.bralanex.driverapp.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DBHelper
{
    public Context DBcontext = null;
    /**
     * Also used by create() as the asset file name of the SQL script that builds the schema, not
     * only as a database name.
     */
    public static String DBNAME="dispatch.db";
    /**
     * TABLE_USER and the column-name constants below it are shared by the user-table methods for
     * ContentValues keys and query text, so renaming a column here changes both reads and writes.
     */
    public static String TABLE_USER="user";
    public static String AUTH_ID="authcode";
    public static String TIMEZONE="timezone";
    /**
     * Flag column holding 1 for the user row currently logged in; getLoggedinDispatchUserid,
     * getEULA and the flag setters rely on it, and clear_logoff resets it to 0.
     */
    public static String is_currently_login="currently_login";
    /**
     * Key column for all user-table lookups and updates; callers pass the server-side id, not a
     * local row id.
     */
    public static String server_user_id="serveruserid";
    public static String LANGUAGE="language";
    public static String USERNAME="username";
    private static String DB_PATH = "/data/data/com.bralanex.driverapp/databases/";
    public static String TAG="DBHelper";

    public DBHelper(Context context)
    {
        super();
        this.DBcontext=context;
    }

    /**
     * Runs the bundled schema script against the given database. Exceptions that executeSQLScript
     * does not handle itself are printed and swallowed here, so the caller continues even if the
     * schema is incomplete; statements already executed before a failure are not undone by this
     * code.
     */
    static public void create(SQLiteDatabase db)
    {
        try{
            executeSQLScript(db, DBNAME);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Reads the whole asset into memory, splits it into statements and runs them one by one with
     * execSQL, in file order, so tables must be created before anything in the script that refers
     * to them.
     */
    private static void executeSQLScript(SQLiteDatabase db, String dbName) {
        Log.i(TAG,"executeSQLScript");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The asset is copied in 1024-byte chunks; read returns -1 at end of stream, which ends
        // the loop.
        byte buf[] = new byte[1024];
        int len;
        AssetManager assetManager = App.getContext().getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(dbName);
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            // Closing a ByteArrayOutputStream has no effect on its contents, so toString below
            // still sees all bytes read.
            outputStream.close();
            inputStream.close();

            // The split is on every ';', so the script must use ';' only as a statement
            // terminator; one inside a string literal or trigger body would cut that statement in
            // two. Example: "CREATE TABLE a(x);\n\nCREATE TABLE b(y);" yields "CREATE TABLE a(x)",
            // "\n\nCREATE TABLE b(y)" and a trailing empty piece.
            String[] createScript = outputStream.toString().split(";");
            for (int i = 0; i < createScript.length; i++) {
                String sqlStatement = createScript[i].trim();
                // Trimming turns whitespace-only pieces, like the trailing one after the last ';',
                // into empty strings that are skipped. A separator line of dashes is skipped only
                // when it forms a whole piece by itself; one attached to a statement is sent along
                // with it.
                if (sqlStatement.length() > 0 && !sqlStatement.equals("---------------------------------------------------------------")) {
                    Log.d("DBHelper--", sqlStatement);
                    // The ';' removed by split is put back before execution.
                    sqlStatement  = sqlStatement + ";";
                    db.execSQL(sqlStatement);
                }
            }
        } catch (IOException e) {
            Log.e("error", "sql script issue in DBHelper", e);
            e.printStackTrace();
            Log.e("DBHelper--", e.toString());
        } catch (SQLException e1) {
            e1.printStackTrace();
            Log.e("DBHelper--", e1.toString());
            Utils.LocalLoggingAndRemoteLogging("executeSQLScript",e1.toString());
        }

    }

    /**
     * Adds a new user row with all six user columns and does not check for an existing row with
     * the same serveruserid; use getUserexist and UpdateUser to avoid a second row for one user.
     */
    public static void InsertUser(User u){
        try {
            SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(AUTH_ID, u.getAuthcode());
            cv.put(is_currently_login, u.getCurrently_login());
            cv.put(server_user_id, u.getServeruserid());
            cv.put(LANGUAGE, u.getLanguage());
            cv.put(TIMEZONE, u.getTimezone());
            cv.put(USERNAME, u.getUsername());

            // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
            // and that value is ignored here, so the catch block sees only exceptions such as a
            // failure to open the database.
            db.insert(TABLE_USER, "", cv);
        }catch (Exception e){
            Log.e("error", "sql insert issue in DBHelper", e);
            Utils.LocalLoggingAndRemoteLogging("SQL InsertUser",e.toString());
        }
    }

    /**
     * Always returns a User object; when no row matches, or on error, it is the freshly
     * constructed one with nothing set. Only authcode, serveruserid, username and currently_login
     * are read; language and timezone come from getUserData instead.
     */
    public static User getUserDetails(int id) {
        User user = new User();
        try {
            SQLiteDatabase db = App.getDbConnection().getReadableDatabase();
            String query = "select * from " + TABLE_USER + " where " + server_user_id + "='" + id + "'";
            Log.d("getUserDetails", query);
            Cursor c = db.rawQuery(query, null);
            // Every matching row is visited and each overwrites the same User, so with duplicate
            // serveruserid rows the last one returned wins.
            while (c.moveToNext()) {
                user.setAuthcode(c.getString(c.getColumnIndex(AUTH_ID)));
                user.setServeruserid(c.getInt(c.getColumnIndex(server_user_id)));
                user.setUsername(c.getString(c.getColumnIndex(USERNAME)));
                user.setCurrently_login(c.getInt(c.getColumnIndex(is_currently_login)));

            }
            c.close();
            // The handle is closed after the read.
            db.close();
        } catch (Exception e) {
            Log.e("error", "user details issue in DBHelper", e);
            Log.e("getUserDetails", e.toString());
            Utils.LocalLoggingAndRemoteLogging("SQL getUserDetails",e.toString());
        }
        return user;
    }

    /**
     * Rewrites authcode, login flag, serveruserid and username on every row whose serveruserid
     * matches. Language and timezone are left as they are; they change only through updateLanguage
     * and updateTimeZone. If no row matches, nothing is written and nothing is inserted.
     */
    public static void UpdateUser(User u) {
        try {
            SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(AUTH_ID, u.getAuthcode());
            cv.put(is_currently_login, u.getCurrently_login());
            cv.put(server_user_id, u.getServeruserid());
            cv.put(USERNAME, u.getUsername());

            db.update(TABLE_USER, cv, server_user_id + "=?",new String[]{String.valueOf(u.getServeruserid())});
        } catch (Exception e) {
            Log.e("error", "sql update issue in DBHelper", e);
            Utils.LocalLoggingAndRemoteLogging("SQL UpdateUser",e.toString());
        }
    }

    /**
     * Returns true when at least one user row has this serveruserid, and false when none does or
     * the query fails.
     */
    public static boolean getUserexist(int id){
        boolean has_user = false;
        try {
            SQLiteDatabase db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery("select * from " + TABLE_USER + " where " + server_user_id + "=" + id, null);
            if (c.moveToNext()){
                has_user=true;
            }
            c.close();
            db.close();
        } catch (Exception e) {
            Log.e("error", "user exist issue in DBHelper", e);
            Log.e("getUserDetails", e.toString());
            Utils.LocalLoggingAndRemoteLogging("SQL getUserexist",e.toString());
        }

        return has_user;
    }

    /**
     * Sets currently_login to 0 on every user row, since the update has no where clause.
     * Afterwards getLoggedinDispatchUserid returns 0 until some row is marked logged in again.
     */
    public static void clear_logoff(){
        try {
            SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(is_currently_login, 0);

            db.update(TABLE_USER, cv, null, null);
        } catch (Exception e) {
            Log.e("error", "sql logoff issue in DBHelper", e);
            Utils.LocalLoggingAndRemoteLogging("SQL clear_logoff",e.toString());
        }
    }

    /**
     * Writes only the language column of the matching user row, so the other columns keep their
     * values.
     */
    public static void updateLanguage(User u) {
        try {
            SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(LANGUAGE, u.getLanguage());
            db.update(TABLE_USER, cv, server_user_id + "=?",new String[]{String.valueOf(u.getServeruserid())});
        } catch (Exception e) {
            Log.e("error", "sql update language issue in DBHelper", e);
            Utils.LocalLoggingAndRemoteLogging("SQL updateLanguage",e.toString());
        }
    }

    /**
     * Writes only the timezone column of the matching user row; with no matching row the update
     * changes nothing.
     */
    public static void updateTimeZone(User u) {
        try {
            SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(TIMEZONE, u.getTimezone());
            db.update(TABLE_USER, cv, server_user_id + "=?",new String[]{String.valueOf(u.getServeruserid())});

        } catch (Exception e) {
            Log.e("error", "sql update timezone issue in DBHelper", e);
            Utils.LocalLoggingAndRemoteLogging("SQL updateTimeZone",e.toString());
        }
    }

    /**
     * Returns a User with only language and timezone filled. The defaults set first ("7" and 0)
     * are what the caller gets when no row matches or the query fails.
     */
    public static User getUserData(int id) {
        User u = new User();
        u.setTimezone("7");
        u.setLanguage(0);
        try {
            Cursor c = App.getDbConnection().getWritableDatabase().rawQuery("select * from " + TABLE_USER + " where " + server_user_id + "='" + id + "'", null);
            int    rowCount      = c.getCount();
            // The loop is bounded by the row count and also stops if moveToNext fails. With
            // several matching rows, each overwrites the same fields, so the last row wins. The
            // cursor is closed but the database handle is not.
            for (int i = 0; i < rowCount; i++) {
                if (!c.moveToNext()) {
                    break;
                }
                u.setLanguage(c.getInt(c.getColumnIndex(LANGUAGE)));
                u.setTimezone(c.getString(c.getColumnIndex(TIMEZONE)));

            }
            c.close();
        } catch (Exception e) {
            Log.e("error", "sql get user details issue in DBHelper", e);
            Utils.LocalLoggingAndRemoteLogging("SQL getUserData",e.toString());
        }
        return u;
    }

    /**
     * Upserts a driver keyed on id. The result is the number of rows updated when a row with that
     * id exists, otherwise the new row id from insert (or -1 if the insert fails), and 0 if an
     * exception is caught before either. Example: id 42 not stored yet, so update returns 0, the
     * insert runs and its row id is returned.
     */
    public static long InsertUpdateDriverInfo(DriverPojo driverPojo)
    {
        long result=0;
        // The handle is opened outside the try, so a failure to open it propagates to the caller
        // instead of returning 0.
        SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
        try{
            ContentValues cv = new ContentValues();
            cv.put("id", driverPojo.getId());
            cv.put("username", driverPojo.getUserName());
            cv.put("password", driverPojo.getPassword());
            cv.put("firstname", driverPojo.getFirstName());
            cv.put("lastname", driverPojo.getLastName());
            cv.put("drivewyzeid", driverPojo.getPridatraId());
            cv.put("email", driverPojo.getEmail());
            cv.put("carrierid", driverPojo.getCarrierId());
            cv.put("isloggedin", driverPojo.getIsloggedin());
            cv.put("authvalue", driverPojo.getAuthvalue());
            cv.put("status", driverPojo.getStatus());
            cv.put("ispreviouslyloggedin",driverPojo.getIsPreviouslyLoggedIn());
            // ContentValues includes id, so the same values serve both the update and the fallback
            // insert, and the inserted row keeps the caller's id.
            result =  db.update("driver", cv, "id=?",new String[]{String.valueOf(driverPojo.getId())});
            if(result==0)
            {
                Log.d("driver","insert");
                result =  db.insert("driver", null, cv);
            }

        }catch (Exception e)
        {
            Log.e("exception",e.toString());
        }
        finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return result;
    }

    /**
     * Upserts a carrier keyed on id, writing the external id and contact person columns too.
     * Unlike InsertUpdateDriverInfo, the insert's row id is discarded, so the return value is the
     * updated-row count: positive after an update, and 0 both after a fresh insert and after a
     * caught exception.
     */
    public static long InsertUpdateCarrier(CarrierPojo carrierPojo)
    {
        long result=0;
        SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
        try{
            ContentValues cv = new ContentValues();
            cv.put("id", carrierPojo.getId());
            cv.put("usdotno", carrierPojo.getUsDotNo());
            cv.put("address1", carrierPojo.getAddress1());
            cv.put("address2", carrierPojo.getAddress2());
            cv.put("state", carrierPojo.getState());
            cv.put("zip", carrierPojo.getZip());
            cv.put("drivewyzeid", carrierPojo.getPridatraId());
            cv.put("carriername", carrierPojo.getCarrierName());
            cv.put("contactperson",carrierPojo.getContactPerson());
            result =  db.update("carrier", cv, "id=?",new String[]{String.valueOf(carrierPojo.getId())});
            if(result==0)
            {
                Log.d("carrier","insert");
                db.insert("carrier", null, cv);
            }

        }catch (Exception e)
        {
            Log.e("exception",e.toString());
        }
        finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return result;
    }

    /**
     * Same update-then-insert as InsertUpdateCarrier but without the external id and contactperson
     * columns. On an update those two columns keep their stored values; on a fresh insert they get
     * whatever the table defines for missing columns.
     */
    public static long UpdateCarrier(CarrierPojo carrierPojo)
    {
        long result=0;
        SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
        try{
            ContentValues cv = new ContentValues();
            cv.put("id", carrierPojo.getId());
            cv.put("usdotno", carrierPojo.getUsDotNo());
            cv.put("address1", carrierPojo.getAddress1());
            cv.put("address2", carrierPojo.getAddress2());
            cv.put("state", carrierPojo.getState());
            cv.put("zip", carrierPojo.getZip());
            cv.put("carriername", carrierPojo.getCarrierName());
            result =  db.update("carrier", cv, "id=?",new String[]{String.valueOf(carrierPojo.getId())});
            if(result==0)
            {
                Log.d("carrier","insert");
                db.insert("carrier", null, cv);
            }

        }catch (Exception e)
        {
            Log.e("exception",e.toString());
        }
        finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return result;
    }

    /**
     * Returns null when no driver row has this id or the query fails, so callers must check for
     * null. Only the first matching row is read, and status and ispreviouslyloggedin are not
     * loaded into the result.
     */
    public static DriverPojo fetchDriverData(int userId) {
        DriverPojo    driverPojo = null;
        SQLiteDatabase db         = null;
        try {
            db = App.getDbConnection().getReadableDatabase();
            String sql = "select * from driver where id=" + userId;
            Log.d("fetchDriverData", "--" + sql);
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToNext()) {
                driverPojo = new DriverPojo();
                driverPojo.setId(c.getInt(c.getColumnIndex("id")));
                driverPojo.setUserName(c.getString(c.getColumnIndex("username")));
                driverPojo.setPassword(c.getString(c.getColumnIndex("password")));
                driverPojo.setFirstName(c.getString(c.getColumnIndex("firstname")));
                driverPojo.setLastName(c.getString(c.getColumnIndex("lastname")));
                driverPojo.setEmail(c.getString(c.getColumnIndex("email")));
                driverPojo.setPridatraId(c.getString(c.getColumnIndex("drivewyzeid")));
                driverPojo.setCarrierId(c.getInt(c.getColumnIndex("carrierid")));
                driverPojo.setIsloggedin(c.getInt(c.getColumnIndex("isloggedin")));
                driverPojo.setAuthvalue(c.getString(c.getColumnIndex("authvalue")));

            }
            c.close();
        } catch (Exception e) {
            Log.e("exception",e.toString());
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return driverPojo;
    }

    /**
     * Returns null when no carrier has this id. Each matching row creates a fresh CarrierPojo, so
     * with duplicate ids the last row is returned.
     */
    public static CarrierPojo fetcCarrierPojoData(int carrierId)
    {
        CarrierPojo carrierPojo=null;
        SQLiteDatabase db = null;
        try {
            db = App.getDbConnection().getReadableDatabase();
            String sql = ("select * from carrier where id=" + carrierId);
            Cursor c = db.rawQuery(sql, null);
            Log.d("fetcCarrierPojoData",sql);
            while (c.moveToNext())
            {
                carrierPojo = new CarrierPojo();
                carrierPojo.setId(c.getInt(c.getColumnIndex("id")));
                carrierPojo.setUsDotNo(c.getString(c.getColumnIndex("usdotno")));
                carrierPojo.setAddress1(c.getString(c.getColumnIndex("address1")));
                carrierPojo.setAddress2(c.getString(c.getColumnIndex("address2")));
                carrierPojo.setState(c.getString(c.getColumnIndex("state")));
                carrierPojo.setZip(c.getString(c.getColumnIndex("zip")));
                carrierPojo.setPridatraId(c.getString(c.getColumnIndex("drivewyzeid")));
                carrierPojo.setCarrierName(c.getString(c.getColumnIndex("carriername")));
                carrierPojo.setContactPerson(c.getString(c.getColumnIndex("contactperson")));
            }
            c.close();
        }catch (Exception e)
        {
            Log.e("exception",e.toString());
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return carrierPojo;
    }

    /**
     * Returns the id of the driver row flagged isloggedin=1, or 0 when there is none or the query
     * fails. With several flagged rows, the last one returned wins. It does not close the
     * database.
     */
    public static int getLoggedinUserid()
    {
        int result = 0;
        try{
            // 0 is the "nobody logged in" value that getAuthValue, getDriverVehicle and
            // getDriverCarrierId feed into their own queries; those then match nothing unless a
            // row actually has id 0.
            Cursor c = App.getDbConnection().getReadableDatabase().rawQuery("select id from driver where isloggedin=1", null);
            while (c.moveToNext())
            {
                result = c.getInt(c.getColumnIndex("id"));
            }
            c.close();
        }catch (Exception e)
        {
            Log.e("getLoggedinUserid",e.toString());
        }
        return result;
    }

    /**
     * User-table counterpart of getLoggedinUserid: the serveruserid of the row with
     * currently_login=1, the last such row if several, or 0 if none. updateEULA, the flag setters
     * and the flag getters all key their writes and reads on this value.
     */
    public static int getLoggedinDispatchUserid()
    {
        int result = 0;
        try{
            Cursor c = App.getDbConnection().getReadableDatabase().rawQuery("select serveruserid from user where currently_login=1", null);
            while (c.moveToNext())
            {
                result = c.getInt(c.getColumnIndex("serveruserid"));
            }
            c.close();
        }catch (Exception e)
        {
            Log.e("getLoggedinUseridEx",e.toString());
        }
        return result;
    }

    /**
     * Returns the authvalue of the logged-in driver, or "" when none is logged in, the row is
     * missing or the query fails. The id is resolved through getLoggedinUserid while this method's
     * own handle is open; only this method's handle is closed in finally.
     */
    public static String getAuthValue()
    {
        String result = "";
        SQLiteDatabase db = null;

        try{
            db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery("select authvalue from driver where id=" + getLoggedinUserid(), null);
            if (c.moveToNext())
            {
                result = c.getString(c.getColumnIndex("authvalue"));
            }
            c.close();

        }catch (Exception e)
        {
            Log.e("getAuthValue",e.toString());
        }
        finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return result;
    }

    /**
     * Generic single-value lookup. Each Pair becomes "first = second" joined with AND, with values
     * spliced in as-is, so string values must carry their own SQL quotes. Example: table "driver",
     * column "email", pairs (id,5),(status,1) gives "SELECT email FROM driver WHERE id = 5 AND
     * status = 1;". The first column of the first row is returned, or "" when nothing matches.
     */
    public static String getData(String tableName, String selectColumn, ArrayList<Pair> requiredColumns){
        String result = "";
        // An empty column name is widened to "*"; the result is still read by getColumnIndex using
        // that same name.
        if( "".equals(selectColumn) )
            selectColumn  = "*";
        String conditions = "";
        for( int i = 0; i < requiredColumns.size(); i++ ) {
            conditions += ( i == 0 ? "" : " AND " ) + requiredColumns.get(i).first + " = " + requiredColumns.get(i).second;
        }
        // With an empty requiredColumns list the query ends in "WHERE ;", which SQLite rejects;
        // that exception is caught and "" is returned. The handle is opened before the try, so an
        // open failure propagates.
        SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
        try{
            Cursor cursor = db.rawQuery("SELECT " + selectColumn + " FROM " + tableName + " WHERE " + conditions + ";", null);
            if( cursor != null && cursor.moveToFirst() ) {
                result = cursor.getString(cursor.getColumnIndex(selectColumn));
            }
            if( cursor != null )
                cursor.close();
        }catch (Exception e){
            Log.e("error", "error", e);
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return result;
    }


    /**
     * Keeps one user2vehicle row per user: the vehicle id is updated when a row for this userId
     * exists, otherwise a new pair is inserted. Example: first call for user 7 with vehicle 3
     * updates 0 rows and inserts (7,3); a later call with vehicle 5 updates that row to (7,5).
     */
    public static boolean updateUserVehicle(int userId, int vehicleId){
        boolean flag = false;
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("userid", userId);
            cv.put("vehicleid", vehicleId);
            long rowId =  db.update("user2vehicle", cv, "userid=?",new String[]{String.valueOf(userId)});
            if(rowId==0)
            {
                db.insert("user2vehicle",null,cv);
            }
            // The flag is false only when an exception is caught; insert reports failure by
            // returning -1, which is not checked, so a failed insert still yields true.
            flag = true;
        }catch (Exception e){
            flag = false;
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }

        return flag;
    }

    /**
     * Updates only firstname, lastname and email of the driver with this id. When no row matches,
     * the fallback insert carries just those three columns and no id, so the new row has no link
     * to driverPojo.getId().
     */
    public static boolean updateDriverDetails(DriverPojo driverPojo){
        boolean flag = false;
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("firstname", driverPojo.getFirstName());
            cv.put("lastname", driverPojo.getLastName());
            cv.put("email", driverPojo.getEmail());
            long rowId =  db.update("driver", cv, "id=?",new String[]{String.valueOf(driverPojo.getId())});
            if(rowId==0)
            {
                db.insert("driver",null,cv);
            }
            flag = true;
        }catch (Exception e){
            flag = false;
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return flag;
    }

    /**
     * Upserts one vehicle keyed on id with eight columns; returns true unless an exception is
     * caught.
     */
    public static boolean InsertUpdateVehicle(Vehicle vehicle){
        boolean flag = false;
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("id", vehicle.getId());
            cv.put("name", vehicle.getName());
            cv.put("vin", vehicle.getVin());
            cv.put("drivewyseid", vehicle.getPridatraVehicleId());
            cv.put("securitycode",vehicle.getPridatraSecuritycode());
            cv.put("drivewyzecredentialid", vehicle.getDrivewyzecredentialid());
            cv.put("carrierid", vehicle.getCarrierId());
            cv.put("vehicledrivewyzestatus", vehicle.getVehiclePridatraStatus());
            long rowId =  db.update("vehicle", cv, "id=?",new String[]{String.valueOf(vehicle.getId())});
            if(rowId==0)
            {
                db.insert("vehicle",null,cv);
            }
            flag = true;
        }catch (Exception e){
            flag = false;
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }

        return flag;
    }

    /**
     * Batch version of the single-vehicle upsert, with one update or insert per element in list
     * order. The same ContentValues is reused; each pass puts all eight keys again, so no value
     * carries over from the previous vehicle.
     */
    public static boolean InsertUpdateVehicle(ArrayList<Vehicle> vehicles){
        boolean flag = false;
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            // There is no transaction around the loop, so an exception part way leaves earlier
            // vehicles written and returns false. An empty list writes nothing and returns true.
            for (Vehicle vehicle : vehicles) {
                cv.put("id", vehicle.getId());
                cv.put("name", vehicle.getName());
                cv.put("vin", vehicle.getVin());
                cv.put("drivewyseid", vehicle.getPridatraVehicleId());
                cv.put("securitycode", vehicle.getPridatraSecuritycode());
                cv.put("drivewyzecredentialid", vehicle.getDrivewyzecredentialid());
                cv.put("carrierid", vehicle.getCarrierId());
                cv.put("vehicledrivewyzestatus", vehicle.getVehiclePridatraStatus());
                long rowId = db.update("vehicle", cv, "id=?", new String[]{String.valueOf(vehicle.getId())});
                if (rowId == 0) {
                    db.insert("vehicle", null, cv);
                }
            }
            flag = true;
        }catch (Exception e){
            Log.e("Insertupdate",e.toString());
            flag = false;
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }

        return flag;
    }

    /**
     * Clears isloggedin on every driver row, not only the current one, so getLoggedinUserid
     * returns 0 afterwards. ispreviouslyloggedin is left alone; clearPreviouslyLogin resets it
     * separately.
     */
    public static boolean UpdateDriverOnLogout(){
        boolean flag = false;
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("isloggedin",0);
            db.update("driver", cv, null,null);
            flag = true;
        }catch (Exception e){
            Log.e("UpdateDriverOnLogout",e.toString());
            flag = false;
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return flag;
    }

    /**
     * Returns the vehicleid paired with the logged-in driver in user2vehicle, or 0 when no driver
     * is logged in, no pairing exists or the query fails. It reads the row updateUserVehicle
     * maintains.
     */
    public static int getDriverVehicle(){
        int vehicleId = 0;
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery("select vehicleid from user2vehicle where userid="+ getLoggedinUserid(), null);
            if( c != null && c.moveToFirst() )
                vehicleId = c.getInt(c.getColumnIndex("vehicleid"));
            if( c!= null )
                c.close();
        }catch (Exception e)
        {
            Log.e("getDriverVehicle",e.toString());
        }finally
        {
            if(db!=null)
                db.close();
        }
        return vehicleId;
    }

    /**
     * Removes every user2vehicle pairing for this user; deleting zero rows is not an error.
     */
    public static boolean clearUser2Vehicle(int userId){
        long deleteCount = 0;
        SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
        try{
            Log.d("logout", "userid: "+userId);
            deleteCount = db.delete("user2vehicle", "userid=?",new String[]{String.valueOf(userId)});
        }catch (Exception e){
            Log.e("error", "error", e);
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }
        // delete returns a row count, and deleteCount stays 0 if an exception is caught.
        if( deleteCount < 0 )
            return false;

        return true;
    }

    /**
     * Returns null when no vehicle has this id. Only the credential fields, name and status are
     * filled; id, vin and carrierId stay unset on the returned object.
     */
    public static Vehicle getVehicleData(int vechicleId){
        Vehicle vehicle = null;
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery("select * from vehicle where id="+vechicleId, null);
            if( c != null && c.moveToFirst() ) {
                vehicle = new Vehicle();
                vehicle.setDrivewyzecredentialid(c.getString(c.getColumnIndex("drivewyzecredentialid")));
                vehicle.setPridatraVehicleId(c.getString(c.getColumnIndex("drivewyseid")));
                vehicle.setPridatraSecuritycode(c.getString(c.getColumnIndex("securitycode")));
                vehicle.setName(c.getString(c.getColumnIndex("name")));
                vehicle.setVehiclePridatraStatus(c.getInt(c.getColumnIndex("vehicledrivewyzestatus")));
            }
            if( c!= null )
                c.close();
        }catch (Exception e)
        {
            Log.e("getDriverVehicle",e.toString());
        }finally
        {
            if(db!=null)
                db.close();
        }
        return vehicle;
    }

    /**
     * Returns the carrierid of the logged-in driver, or 0 when none is logged in, the row is
     * missing or the query fails. It is used by getCarrierName and getAllVehicles. It does not
     * close the database.
     */
    public static int getDriverCarrierId()
    {
        int carrierId = 0;
        try{
            SQLiteDatabase db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery("select carrierid from driver where id="+getLoggedinUserid(), null);
            if( c.moveToFirst() ) {
                carrierId = c.getInt(c.getColumnIndex("carrierid"));
            }
            if( c!= null )
                c.close();
        }catch (Exception e)
        {
            Log.e("getDriverCarrierId",e.toString());
        }
        return carrierId;
    }

    /**
     * Looks a vehicle up by its drivewyseid column, binding the value as a query argument. It
     * always returns a Vehicle: with no match its fields stay unset, and with several matches the
     * last row's name, id string and carrierId win.
     */
    public static Vehicle geVehilceFromPridatraId(String pridatraId){
        Vehicle vehicle = new Vehicle();
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getReadableDatabase();
            String sql = "select * from vehicle where drivewyseid=?";
            Cursor c = db.rawQuery(sql,new String[]{pridatraId});
            while (c.moveToNext())
            {
                vehicle.setName(c.getString(c.getColumnIndex("name")));
                vehicle.setPridatraVehicleId(c.getString(c.getColumnIndex("drivewyseid")));
                vehicle.setCarrierId(c.getInt(c.getColumnIndex("carrierid")));
            }
            c.close();
        }catch (Exception e)
        {
            Log.e("geVehileFromDrivwyzeId",e.toString());
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return vehicle;
    }

    /**
     * The name is read from the carrier row of the logged-in driver, resolved through
     * getDriverCarrierId(); the result is "" when that row or driver is missing. With duplicate
     * carrier rows, the last row wins.
     */
    public static String getCarrierName(int carrierId)
    {
        String carriername = "";
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getReadableDatabase();
            String sql = "select carriername from carrier where id="+getDriverCarrierId();
            Log.d("getCarrierName","--"+sql);
            Cursor c = db.rawQuery(sql,null);
            while (c.moveToNext())
            {
                carriername = c.getString(c.getColumnIndex("carriername"));
            }
            c.close();

        }catch (Exception e)
        {
            Log.e("getCarrierName",e.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return carriername;
    }

    /**
     * Stores the algorithm number per device id: updates the row for deviceId if present,
     * otherwise inserts one, so each device keeps a single entry. Failures are only logged.
     */
    public static void InsertAlgo(String deviceId,int algo){
        SQLiteDatabase db = null;
        try
        {
            db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("deviceId", deviceId);
            cv.put("algo", algo);
            long rowId =  db.update("deviceToEncAlgo", cv, "deviceId=?",new String[]{deviceId});
            if(rowId==0)
            {
                db.insert("deviceToEncAlgo",null,cv);
            }

        }catch (Exception e)
        {
            Log.e("InsertAlgo",""+e.toString());
        }finally
        {
            if(db!=null)
            {
                db.close();
            }
        }

    }

    /**
     * Returns the stored algorithm number for the device, or 0 when no row exists or the query
     * fails. Callers cannot tell a stored 0 from a missing entry.
     */
    public static int getAlgo(String deviceId)
    {
        SQLiteDatabase db = null;
        int algo = 0;
        try
        {
            String sql = "select algo from deviceToEncAlgo where deviceId =?";
            db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery(sql,new String[]{deviceId});
            if (c.moveToNext())
            {
                algo = c.getInt(c.getColumnIndex("algo"));
            }
            c.close();
        }catch (Exception e)
        {
            Log.e("getAlgo",e.toString());
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }
        return algo;
    }



    /**
     * Lists every vehicle whose carrierid matches the logged-in driver's carrier, all eight
     * columns filled. The list is empty, never null, when no driver is logged in, nothing matches
     * or the query fails; rows read before a failure stay in it.
     */
    public static ArrayList<Vehicle> getAllVehicles() {
        ArrayList<Vehicle> vehiclesList = new ArrayList<>();
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery("select * from vehicle where carrierid=" + getDriverCarrierId(), null);
            while (c.moveToNext())
            {
                Vehicle vehicle = new Vehicle();
                vehicle.setDrivewyzecredentialid(c.getString(c.getColumnIndex("drivewyzecredentialid")));
                vehicle.setPridatraVehicleId(c.getString(c.getColumnIndex("drivewyseid")));
                vehicle.setPridatraSecuritycode(c.getString(c.getColumnIndex("securitycode")));
                vehicle.setName(c.getString(c.getColumnIndex("name")));
                vehicle.setId(c.getInt(c.getColumnIndex("id")));
                vehicle.setVin(c.getString(c.getColumnIndex("vin")));
                vehicle.setCarrierId(c.getInt(c.getColumnIndex("carrierid")));
                vehicle.setVehiclePridatraStatus(c.getInt(c.getColumnIndex("vehicledrivewyzestatus")));
                vehiclesList.add(vehicle);
            }
            if( c!= null )
                c.close();
        }catch (Exception e)
        {
            Log.e("getDriverVehicle",e.toString());
        }finally {
            if(db!=null)
                db.close();
        }
        return  vehiclesList;
    }

    /**
     * Builds plain-text dumps for the requested table keys: "driver", "vehicle", "carrier",
     * "user2vehicle", or "all" for every table in sqlite_master except five excluded names. An
     * unknown key produces only its header block. For each key, the output gets a column-list
     * string and a row string per table, then one summary string.
     */
    public static List<String> dumpOld(ArrayList<String> dumplist)
    {
        SQLiteDatabase db = null;
        ArrayList<String> arrayListWithHtml = new ArrayList();
        Cursor cursor;
        Log.i("dumplist", TextUtils.join(",",dumplist));
        for(int i=0;i<dumplist.size();i++)
        {
            String table = dumplist.get(i);
            db = App.getDbConnection().getReadableDatabase();
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            StringBuilder sb1 = new StringBuilder();
            stringBuilder.append("DB Dump\n");
            stringBuilder.append("-------------------------------\n");
            String selectquery = "";
            int tabletype = -1;
            ArrayList<String> tablenames = new ArrayList<>();
            // The key is first mapped to a numeric type, then the type picks the header text and
            // the table list; a key not listed here leaves tabletype at -1, so neither switch adds
            // a table.
            switch (table) {
                case "driver":
                    tabletype = 1;
                    break;
                case "all":
                    tabletype = 4;
                    break;
                case "vehicle":
                    tabletype = 2;
                    break;
                case "carrier":
                    tabletype = 0;
                    break;
                case "user2vehicle":
                    tabletype = 3;
                    break;
            }
            switch (tabletype) {
                case 0:
                    stringBuilder.append("Table : Carrier \n");
                    stringBuilder.append("-------------------------------\n");
                    tablenames.add("carrier");
                    break;
                case 1:
                    stringBuilder.append("Table : Driver \n");
                    stringBuilder.append("-------------------------------\n");
                    tablenames.add("driver");
                    break;
                case 2:
                    stringBuilder.append("Table : Vehicle \n");
                    stringBuilder.append("-------------------------------\n");
                    tablenames.add("vehicle");
                    break;
                case 3:
                    stringBuilder.append("Table : Vehicle Association \n");
                    stringBuilder.append("-------------------------------\n");
                    tablenames.add("user2vehicle");
                    break;
                case 4:
                    stringBuilder.append("List of tables\n");
                    stringBuilder.append("-------------------------------\n");
                    selectquery = "SELECT name FROM sqlite_master WHERE type='table'";
                    cursor = db.rawQuery(selectquery,null);
                    if (cursor.moveToFirst()) {
                        while ( !cursor.isAfterLast() ) {
                            String tabname = cursor.getString(0);
                            // Tables named sign, location5000, eventedit, protocol or eventmaster,
                            // compared ignoring case, are skipped; every other name is queued for
                            // dumping.
                            if ((tabname != null && tabname.trim().equalsIgnoreCase("sign")) || (tabname.equalsIgnoreCase("location5000")) || (tabname.equalsIgnoreCase("eventedit"))|| (tabname.equalsIgnoreCase("protocol"))|| (tabname.equalsIgnoreCase("eventmaster")))
                                cursor.moveToNext();
                            else {
                                tablenames.add(tabname);
                                cursor.moveToNext();
                            }
                        }
                    }
                    cursor.close();
                    break;
            }
            // This cursor is never read. The loop closes it before its first table query, and when
            // tablenames is empty the close after the loop is the one that releases it.
            selectquery = "select * from sqlite_master ";
            cursor = db.rawQuery(selectquery, null);
            for(int j=0;j<tablenames.size();j++) {
                stringBuilder.append("Table Name=>"+tablenames.get(j));
                cursor.close();
                cursor = db.rawQuery("SELECT * from "+tablenames.get(j)+";",null);
                sb = new StringBuilder();
                sb1 = new StringBuilder();
                if(cursor !=null ){
                    sb.append("\n\n");
                    sb.append("Table Name: "+tablenames.get(j));
                    sb.append("\n");
                    sb.append("List of columns");
                    sb.append("\n");
                    try{
                        final String[] columnNames = cursor.getColumnNames();
                        for(String colName:columnNames){
                            sb.append("Column:");
                            sb.append(colName);
                            sb.append("\n");
                        }
                        sb.append("-------------------------------\n");
                        // The column list is added before the rows are read, so it is in the
                        // output even if reading a row then fails.
                        arrayListWithHtml.add(sb.toString());
                        cursor.moveToFirst();

                        // Rows are walked by count after moveToFirst, and each becomes one line.
                        // Example: a row id=1, name=A gives "\nid:1,name:A\n"; the index check
                        // keeps the comma off the last column.
                        for(int k=0;k<cursor.getCount();k++) {
                            int index = 0;
                            final int max_length_arry = columnNames.length;
                            sb1.append("\n");
                            for (String cname : columnNames) {
                                sb1.append(cname);
                                sb1.append(":");
                                sb1.append(cursor.getString(cursor.getColumnIndex(cname)));
                                if(index != max_length_arry - 1)
                                {
                                    sb1.append(",");
                                }
                                index++;
                            }
                            sb1.append("\n");
                            cursor.moveToNext();
                        }
                        // All rows of one table go into a single string, added after the loop; if
                        // a read throws, that table's rows string is not added, but its column
                        // list already is.
                        arrayListWithHtml.add(sb1.toString());
                    } catch (Exception e) {
                        Log.e("dump_test", "Error:", e);
                    }
                    stringBuilder.append("\n");
                }

            }
            cursor.close();
            Log.d("dump_test", "listdump:"+stringBuilder.toString());
            // The summary block for this key is added after its per-table blocks. Example:
            // ["driver"] yields three strings: columns, rows, then "DB Dump ... Table : Driver ...
            // Table Name=>driver".
            arrayListWithHtml.add(stringBuilder.toString());
            tablenames.clear();
        }
        return arrayListWithHtml;
    }


    /**
     * Same output layout as dumpOld(). The differences are that the connection is reopened if
     * needed and that the Pridatra columns are shown decrypted.
     */
    public static List<String> dump(ArrayList<String> dumplist)
    {
        // The output order and blocks match dumpOld; only the per-table query and the per-cell
        // value differ, as marked below.
        SQLiteDatabase db = null;
        ArrayList<String> arrayListWithHtml = new ArrayList();
        Cursor cursor;
        Log.i("dumplist", TextUtils.join(",",dumplist));
        for(int i=0;i<dumplist.size();i++)
        {
            String table = dumplist.get(i);
            db = App.getDbConnection().getReadableDatabase();
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder sb = new StringBuilder();
            StringBuilder sb1 = new StringBuilder();
            stringBuilder.append("DB Dump\n");
            stringBuilder.append("-------------------------------\n");
            String selectquery = "";
            int tabletype = -1;
            ArrayList<String> tablenames = new ArrayList<>();
            switch (table) {
                case "driver":
                    tabletype = 1;
                    break;
                case "all":
                    tabletype = 4;
                    break;
                case "vehicle":
                    tabletype = 2;
                    break;
                case "carrier":
                    tabletype = 0;
                    break;
                case "user2vehicle":
                    tabletype = 3;
                    break;
            }
            switch (tabletype) {
                case 0:
                    stringBuilder.append("Table : Carrier \n");
                    stringBuilder.append("-------------------------------\n");
                    tablenames.add("carrier");
                    break;
                case 1:
                    stringBuilder.append("Table : Driver \n");
                    stringBuilder.append("-------------------------------\n");
                    tablenames.add("driver");
                    break;
                case 2:
                    stringBuilder.append("Table : Vehicle \n");
                    stringBuilder.append("-------------------------------\n");
                    tablenames.add("vehicle");
                    break;
                case 3:
                    stringBuilder.append("Table : Vehicle Association \n");
                    stringBuilder.append("-------------------------------\n");
                    tablenames.add("user2vehicle");
                    break;
                case 4:
                    stringBuilder.append("List of tables\n");
                    stringBuilder.append("-------------------------------\n");
                    selectquery = "SELECT name FROM sqlite_master WHERE type='table'";
                    cursor = db.rawQuery(selectquery,null);
                    if (cursor.moveToFirst()) {
                        while ( !cursor.isAfterLast() ) {
                            String tabname = cursor.getString(0);
                            if ((tabname != null && tabname.trim().equalsIgnoreCase("sign")) || (tabname.equalsIgnoreCase("location5000")) || (tabname.equalsIgnoreCase("eventedit"))|| (tabname.equalsIgnoreCase("protocol"))|| (tabname.equalsIgnoreCase("eventmaster")))
                                cursor.moveToNext();
                            else {
                                tablenames.add(tabname);
                                cursor.moveToNext();
                            }
                        }
                    }
                    cursor.close();
                    break;
            }
            selectquery = "select * from sqlite_master ";
            cursor = db.rawQuery(selectquery, null);
            for(int j=0;j<tablenames.size();j++) {
                stringBuilder.append("Table Name=>"+tablenames.get(j));
                String query = "SELECT * from "+tablenames.get(j)+";";
                Log.d("dump_test","sql "+query);
                // The handle is checked before each table query, and a new one is fetched if it
                // has been closed, so later tables in an "all" dump can still be read.
                if (!db.isOpen()) {
                    Log.d("dump_test","sql not open "+query);
                    db = App.getDbConnection().getReadableDatabase();
                }
                cursor.close();
                cursor = db.rawQuery(query,null);
                sb = new StringBuilder();
                sb1 = new StringBuilder();
                if(cursor !=null ){
                    sb.append("\n\n");
                    sb.append("Table Name: "+tablenames.get(j));
                    sb.append("\n");
                    sb.append("List of columns");
                    sb.append("\n");
                    try{
                        final String[] columnNames = cursor.getColumnNames();
                        for(String colName:columnNames){
                            sb.append("Column:");
                            sb.append(colName);
                            sb.append("\n");
                        }
                        sb.append("-------------------------------\n");
                        arrayListWithHtml.add(sb.toString());
                        cursor.moveToFirst();

                        for(int k=0;k<cursor.getCount();k++) {
                            int index = 0;
                            final int max_length_arry = columnNames.length;
                            sb1.append("\n");
                            for (String cname : columnNames) {
                                sb1.append(cname);
                                sb1.append(":");

                                Log.d("dump_test","--"+tablenames.get(j)+"--"+cname);
                                // The raw text is the default. It is replaced only when the table
                                // and column are one of those listed below and the stored value is
                                // non-empty: one id column in carrier and driver, and securitycode
                                // plus two id columns in vehicle. If decrypt throws, the exception
                                // is logged and the raw value is printed.
                                String output = cursor.getString(cursor.getColumnIndex(cname));
                                try {
                                    SecurityUtil securityUtil = new SecurityUtil();

                                    // encrypted Pridatra columns are shown in plain text
                                   if(tablenames.get(j).equalsIgnoreCase("carrier") && (cname.equalsIgnoreCase("drivewyzeid"))&& !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(cname))))
                                        {
                                            output = securityUtil.decrypt(cursor.getString(cursor.getColumnIndex(cname)));
                                        }

                                    else if(tablenames.get(j).equalsIgnoreCase("driver") && (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(cname))) && (cname.equalsIgnoreCase("drivewyzeid"))))
                                        {
                                            output = securityUtil.decrypt(cursor.getString(cursor.getColumnIndex(cname)));
                                        }

                                     else if(tablenames.get(j).equalsIgnoreCase("vehicle") && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(cname))) && (cname.equalsIgnoreCase("drivewyseid")||cname.equalsIgnoreCase("securitycode") ||cname.equalsIgnoreCase("drivewyzecredentialid")))
                                     {
                                         output = securityUtil.decrypt(cursor.getString(cursor.getColumnIndex(cname)));
                                     }

                                } catch (Exception e){
                                    Log.e("exception", "--"+e.toString());
                                }

                                sb1.append(output);

                                if(index != max_length_arry - 1)
                                {
                                    sb1.append(",");
                                }
                                index++;
                            }
                            sb1.append("\n");
                            cursor.moveToNext();
                        }
                        arrayListWithHtml.add(sb1.toString());
                    } catch (Exception e) {
                        Log.e("dump_test", "Error:", e);
                    }
                    stringBuilder.append("\n");
                }

            }
            cursor.close();

            Log.d("dump_test", "listdump:"+stringBuilder.toString());

            arrayListWithHtml.add(stringBuilder.toString());
            tablenames.clear();
        }
        return arrayListWithHtml;
    }


    /**
     * Returns the eula value of the user row marked currently_login=1, taking the first such row,
     * or 0 when no user is logged in or the query fails.
     */
    public static int getEULA() {
        SQLiteDatabase db = null;
        int result = 0;
        try{
            db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery("select eula from user where currently_login=1", null);
            if( c != null && c.moveToFirst() )
            {
                result = c.getInt(c.getColumnIndex("eula"));
            }
            c.close();
        }catch (Exception e)
        {
            Log.e("getEULA",e.toString());
        }finally {
            if(db!=null)
            {
                db.close();
            }
        }
         return result;
    }

    /**
     * Marks the logged-in user's row with eula=1. The row is found through
     * getLoggedinDispatchUserid, so with nobody logged in the id is 0 and the update changes
     * nothing unless a row has serveruserid 0.
     */
    public static void updateEULA() {
        try{
            SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("eula",1);
            db.update("user", cv, "serveruserid=?",new String[]{String.valueOf(getLoggedinDispatchUserid())});
        }catch (Exception e){
            Log.e("updateEULA",e.toString());
        }
    }


    /**
     * Resets ispreviouslyloggedin to 0 on every driver row, which makes isPridatraEnabled return
     * false until a driver is stored with that flag set again.
     */
    public static void clearPreviouslyLogin()
    {
        SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("ispreviouslyloggedin",0);
            db.update("driver", cv, null,null);
        }catch (Exception e)
        {
            Log.e("clearPreviouslyLogin",e.toString());
        }finally {
            if(db!=null) {
                db.close();
            }
        }

    }

    /**
     * Returns true only when the first driver row with ispreviouslyloggedin=1 has status 1. It
     * keys on ispreviouslyloggedin rather than isloggedin, so the answer survives
     * UpdateDriverOnLogout and changes only after clearPreviouslyLogin or a new driver upsert.
     */
    public static boolean isPridatraEnabled()
    {
        boolean result = false;
         SQLiteDatabase db = null;
        try{
            db = App.getDbConnection().getReadableDatabase();
            Cursor c =  db.rawQuery("select status from driver where ispreviouslyloggedin=1",null);
            if( c != null ) {
                if (c.moveToNext() && c.getInt(c.getColumnIndex("status")) == 1) {
                    result = true;
                }
                c.close();
            }
        }catch (Exception e)
        {
            Log.e("isPridatraEnabled",e.toString());
        }finally {
            if(db!=null) {
                db.close();
            }
        }

        return result;
    }

    /**
     * Stores the test-drive flag on the logged-in user's row, located through
     * getLoggedinDispatchUserid; with no logged-in user, no row changes and nothing reports it.
     */
    public static void updateTestDriveMode(int isTestDriveEnabled) {
        try{
            SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("isTestDrivemodeEnabled",isTestDriveEnabled);
            db.update("user", cv, "serveruserid=?",new String[]{String.valueOf(getLoggedinDispatchUserid())});
        }catch (Exception e){
            Log.e("updateTestDriveMode",""+e.toString());
        }
    }

    /**
     * Stores the screenshot flag on the logged-in user's row in the same way; failures are logged
     * under the same tag as updateTestDriveMode.
     */
    public static void updateScreenshotEnable(int isScreenshotEnable) {
        try{
            SQLiteDatabase db = App.getDbConnection().getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("isScreenshotEnabled",isScreenshotEnable);
            db.update("user", cv, "serveruserid=?",new String[]{String.valueOf(getLoggedinDispatchUserid())});
        }catch (Exception e){
            Log.e("updateTestDriveMode",""+e.toString());
        }
    }

    /**
     * True only when the logged-in user's row stores exactly 1; any other value, no logged-in
     * user, no row, or an exception all give false.
     */
    public static boolean getTestDriveMode()
    {
        try{
            SQLiteDatabase db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery("select isTestDrivemodeEnabled from user where serveruserid="+getLoggedinDispatchUserid(),null);
            if( c != null && c.moveToNext() )
            {
                boolean enabled = c.getInt(c.getColumnIndex("isTestDrivemodeEnabled")) == 1;
                c.close();
                return enabled;
            }
        }catch (Exception e)
        {
            Log.e("getTestDriveMode",""+e.toString());
        }
        return false;
    }

    /**
     * Same contract as getTestDriveMode for the isScreenshotEnabled column: exactly 1 gives true,
     * everything else false.
     */
    public static boolean getScreenshotEnable()
    {
        try{
            SQLiteDatabase db = App.getDbConnection().getReadableDatabase();
            Cursor c = db.rawQuery("select isScreenshotEnabled from user where serveruserid="+getLoggedinDispatchUserid(),null);
            if( c != null && c.moveToNext() )
            {
                boolean enabled = c.getInt(c.getColumnIndex("isScreenshotEnabled")) == 1;
                c.close();
                return enabled;
            }
        }catch (Exception e)
        {
            Log.e("getScreenshotEnable",""+e.toString());
        }
        return false;
    }
}
