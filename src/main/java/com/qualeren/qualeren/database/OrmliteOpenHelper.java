/*
 * Provides the app's SQLite database through OrmLite, seeding it on first construction by copying
 * a prebuilt file from the app's assets into the database directory when no file of that name
 * exists there yet. The base helper opens that file later, on first access. onCreate then adds any
 * of the seven entity tables that are missing, and onUpgrade drops all seven and recreates them
 * empty. DAOs are created lazily per entity and cached in fields until close() resets them.
 * clearAccountInfo and clearCars empty account-related tables through the same connection source.
 */
package com.qualeren.qualeren.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.model.POI;
import com.qualeren.qualeren.model.Parking;
import com.qualeren.qualeren.model.ParkingTranslation;
import com.qualeren.qualeren.model.Territory;
import com.qualeren.qualeren.model.account.AccountInfo;
import com.qualeren.qualeren.model.account.Car;
import com.qualeren.qualeren.model.account.PaymentCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class OrmliteOpenHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Each DAO field stays null until its getter first runs; close() sets them all back to null so
     * the next getter call asks getDao again.
     */
    private Dao<Parking, String> mParkingDao = null;
    private Dao<ParkingTranslation, String> mParkingTranslationDao = null;
    private Dao<Territory, Integer> mTerritoryDao = null;
    private Dao<POI, String> mPOIDao = null;
    private Dao<AccountInfo, String> mAccountInfoDao = null;
    private Dao<PaymentCard, String> mPaymentCardDao = null;
    private Dao<Car, String> mCarDao = null;

    public OrmliteOpenHelper(Context context) {


        // SQLiteOpenHelper only records the name and version here and opens the file on first
        // access, so the asset copy below finishes before the file is opened.
        super(context, getDatabaseLocation(), null, App.getDatabaseVersion());
        


        // Copy the prebuilt database from the assets on first launch
        boolean dbexist = checkdatabase(context);
        if (!dbexist) {
            try {
                // The same string names both the asset and the database file, so the asset must
                // sit at the root of assets under the database name.
                InputStream input = context.getAssets().open(getDatabaseLocation());
                File outfile = context.getDatabasePath(getDatabaseLocation());
                 // Creates the databases directory, which may not exist yet on a fresh install,
                 // before the file is written.
                 outfile.getParentFile().mkdirs();
                 outfile.createNewFile();
                OutputStream output = new FileOutputStream(outfile);
                byte[] buffer = new byte[1024];
                int length;
                // Copies in chunks of up to 1024 bytes; read returns -1 at end of stream, which
                // ends the loop.
                while ((length = input.read(buffer)) > 0) {
                    output.write(buffer, 0, length);

                }
                output.flush();
                output.close();

                input.close();


            } catch (IOException e) {
                // The error is only logged. If opening the asset fails, no file is created; a copy
                // that fails midway deletes its partial file, so the next launch copies again. The
                // first open then runs onCreate with empty tables.
                e.printStackTrace();
                context.getDatabasePath(getDatabaseLocation()).delete();
            }

        }

    }

    /**
     * Checks existence only, not contents or version, so any file already present, even an empty
     * one, skips the copy.
     */
    private boolean checkdatabase(Context context) {
        boolean checkdb = false;

        File dbfile = context.getDatabasePath(getDatabaseLocation());

        checkdb = dbfile.exists();

        return checkdb;
    }



    private static String getDatabaseLocation() {
        return "" + App.getDatabaseName();
    }



    /**
     * Runs when SQLiteOpenHelper finds version 0 in the file; createTableIfNotExists leaves tables
     * that are already there, such as those from a copied prebuilt file, untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, Parking.class);
            TableUtils.createTableIfNotExists(connectionSource, ParkingTranslation.class);
            TableUtils.createTableIfNotExists(connectionSource, Territory.class);
            TableUtils.createTableIfNotExists(connectionSource, POI.class);
            TableUtils.createTableIfNotExists(connectionSource, AccountInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, PaymentCard.class);
            TableUtils.createTableIfNotExists(connectionSource, Car.class);
        } catch (SQLException e) {
            // Wraps SQLException in an unchecked exception because the override cannot declare it.
            throw new RuntimeException(e);
        }



    }


    /**
     * Drops all seven tables, with the true flag ignoring errors for tables that are missing, and
     * recreates them empty. Every stored row, including prebuilt data and account data, is lost
     * whatever oldVer and newVer are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource,
                          int oldVer, int newVer) {
        try {
            TableUtils.dropTable(connectionSource, Parking.class, true);
            TableUtils.dropTable(connectionSource, ParkingTranslation.class, true);
            TableUtils.dropTable(connectionSource, Territory.class, true);
            TableUtils.dropTable(connectionSource, POI.class, true);
            TableUtils.dropTable(connectionSource, AccountInfo.class, true);
            TableUtils.dropTable(connectionSource, PaymentCard.class, true);
            TableUtils.dropTable(connectionSource, Car.class, true);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }


        onCreate(sqLiteDatabase,connectionSource);
    }


    @Override
    public void close() {
        // The parent closes the connection source; the cached DAOs are then dropped so none
        // outlives it.
        super.close();
        mParkingDao = null;
        mParkingTranslationDao = null;
        mTerritoryDao = null;
        mPOIDao = null;
        mAccountInfoDao = null;
        mPaymentCardDao = null;
        mCarDao = null;
    }

    /**
     * Clears the account, card and car tables in that order; if one call throws, the tables before
     * it are already empty and the later ones are untouched.
     */
    public void clearAccountInfo() throws SQLException {
        TableUtils.clearTable(getConnectionSource(), AccountInfo.class);
        TableUtils.clearTable(getConnectionSource(), PaymentCard.class);
        TableUtils.clearTable(getConnectionSource(), Car.class);
    }

    /**
     * Empties only the car table, leaving account info and payment cards in place.
     */
    public void clearCars() throws SQLException {
        TableUtils.clearTable(getConnectionSource(), Car.class);
    }

    /**
     * The first call builds the DAO through OrmLite's getDao and caches it; later calls return the
     * same instance until close(). Each getter below follows this pattern.
     */
    public Dao<Parking, String> getParkingDao() throws SQLException {
        if (mParkingDao == null) {
            mParkingDao = getDao(Parking.class);
        }

        return mParkingDao;
    }

    public Dao<ParkingTranslation, String> getParkingTranslationDao() throws SQLException {
        if (mParkingTranslationDao == null) {
            mParkingTranslationDao = getDao(ParkingTranslation.class);
        }

        return mParkingTranslationDao;
    }

    /**
     * Territory rows are keyed by an Integer id, while every other DAO here uses a String id.
     */
    public Dao<Territory, Integer> getTerritoryDao() throws SQLException {
        if (mTerritoryDao == null) {
            mTerritoryDao = getDao(Territory.class);
        }

        return mTerritoryDao;
    }

    public Dao<POI, String> getPOIDao() throws SQLException {
        if (mPOIDao == null) {
            mPOIDao = getDao(POI.class);
        }

        return mPOIDao;
    }

    public Dao<AccountInfo, String> getAccountInfoDao() throws SQLException {
        if (mAccountInfoDao == null) {
            mAccountInfoDao = getDao(AccountInfo.class);
        }

        return mAccountInfoDao;
    }

    public Dao<PaymentCard, String> getPaymentCardDao() throws SQLException {
        if (mPaymentCardDao == null) {
            mPaymentCardDao = getDao(PaymentCard.class);
        }

        return mPaymentCardDao;
    }

    public Dao<Car, String> getCarDao() throws SQLException {
        if (mCarDao == null) {
            mCarDao = getDao(Car.class);
        }

        return mCarDao;
    }

}
