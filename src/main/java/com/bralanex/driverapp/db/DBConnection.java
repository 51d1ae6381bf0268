/*
 * Opens the app's single SQLite database through one shared helper and builds or migrates its
 * schema. getInstance creates the helper on its first call. The constructor opens the database at
 * once, so onCreate hands a new file to DBHelper.create, or onUpgrade runs the version 2
 * migration, before any caller gets the instance. The migration adds three user columns and
 * recreates the carrier, driver, vehicle, user2vehicle and deviceToEncAlgo tables from one
 * semicolon-separated script.
 */
package com.bralanex.driverapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBConnection extends SQLiteOpenHelper {

    /**
     * File name passed to SQLiteOpenHelper, which creates the database under this name in the
     * app's database directory.
     */
    private static String DBNAME = "dispatch.db";

    /**
     * SQLiteOpenHelper stores this number in the file. Opening a file with a lower version calls
     * onUpgrade with that version as i, so raising this number needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 2;
    private static String TAG = DBConnection.class.getSimpleName();

    private static DBConnection dbConnectionHelper;
    public Context context;

    private DBConnection(Context context) {
        super(context, DBNAME, null, DATABASE_VERSION);
        this.context = context;
        // Opening here makes onCreate or onUpgrade run while the helper is built, instead of at a
        // later first query.
        getWritableDatabase();
    }

    //Get Singleton DB Instance
    public static DBConnection getInstance(Context context) {
        // The helper is kept in a static field, so every later call returns the first instance
        // whatever context is passed.
        if (dbConnectionHelper == null) {
            //Use the application context, which will ensure that you
            //don't accidentally leak an Activity's context.
            dbConnectionHelper = new DBConnection(context.getApplicationContext());
        }
        return dbConnectionHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DBHelper.create(sqLiteDatabase);
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {


        // i is the version found in the file and i1 the new one. Only files below version 2
        // migrate, so opening a version 2 file runs nothing here. The five tables are dropped
        // before they are created, so their old rows are not kept.
        if (i < 2) {
            String updateMaintenaceTableSql = "Alter table user add COLUMN `eula` INT DEFAULT 0; " +
                    "Alter table user add COLUMN `isTestDrivemodeEnabled` INTEGER default 0;" +
                    "Alter table user add COLUMN `isScreenshotEnabled` INTEGER default 0;" +
                    "DROP TABLE IF EXISTS `carrier`;" +
                    "CREATE TABLE `carrier`(\n" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                    "`usdotno` TEXT,\n" +
                    "`carriername` TEXT,\n" +
                    "`contactperson` TEXT,\n" +
                    "`address1` TEXT,\n" +
                    "`address2` TEXT,\n" +
                    "`state` TEXT,\n" +
                    "`zip` TEXT,\n" +
                    "`drivewyzeid` TEXT\n" +
                    ");" +
                    "DROP TABLE IF EXISTS `driver`;\n" +
                    "CREATE TABLE `driver`(\n" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                    "`username` TEXT,\n" +
                    "`password` TEXT,\n" +
                    "`firstname` TEXT,\n" +
                    "`lastname` TEXT,\n" +
                    "`drivewyzeid` TEXT,\n" +
                    "`email` TEXT,\n" +
                    "`carrierid` INTEGER,\n" +
                    "`isloggedin`INTEGER DEFAULT 0,\n" +
                    "`authvalue` TEXT,\n" +
                    " `status` INTEGER DEFAULT 0,\n" +
                    " `ispreviouslyloggedin` INTEGER DEFAULT 0, FOREIGN KEY(`carrierid`) REFERENCES `carrier`(`id`)\n" +
                    ");\n" +
                    "DROP TABLE IF EXISTS `vehicle`;\n" +
                    "CREATE TABLE `vehicle`(\n" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                    "`name` TEXT,\n" +
                    "`vin` TEXT,\n" +
                    "`cmvplate` TEXT,\n" +
                    "`cmvjurisdiction` TEXT,\n" +
                    "`servicelevel` TEXT,\n" +
                    "`vehicleimage` TEXT,\n" +
                    "`drivewyseid` TEXT,\n" +
                    "`securitycode` TEXT,\n" +
                    "`drivewyzecredentialid` TEXT,\n" +
                    "`carrierid` INTEGER ,\n" +
                    "`vehicledrivewyzestatus` INTEGER DEFAULT 0,\n" +
                    "FOREIGN KEY(`carrierid`) REFERENCES `carrier`(`id`)\n" +
                    ");\n" +
                    "DROP TABLE IF EXISTS `user2vehicle`;\n" +
                    "CREATE TABLE `user2vehicle`(\n" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                    "`userid` INTEGER,\n" +
                    "`vehicleid` INTEGER\n" +
                    ");\n" +
                    "DROP TABLE IF EXISTS `deviceToEncAlgo`;\n" +
                    "CREATE TABLE `deviceToEncAlgo`(\n" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                    "`deviceId` TEXT,\n" +
                    "`algo` INTEGER DEFAULT 0\n" +
                    ");";
            // execSQL runs one statement, so each is run on its own. An exception is thrown on,
            // so the open fails, the upgrade is rolled back and the next open tries it again.
            try {
                // Splitting on ';' works because no statement text holds a semicolon. The piece
                // after the final ';' is blank and is skipped by the trim check.
                for (String statement : updateMaintenaceTableSql.split(";")) {
                    if (!statement.trim().isEmpty()) {
                        sqLiteDatabase.execSQL(statement);
                    }
                }
            } catch (Exception e) {
                throw e;
            }

        }
    }

    public void closeDB() {
        // getReadableDatabase returns this helper's connection and opens one if needed, so the
        // close acts on that connection. A later getWritableDatabase or getReadableDatabase opens
        // it again.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }


}
