/*
 * Stores one car of the account as an ORMLite row in Cars, keyed by the car text and pointing to
 * its AccountInfo, which foreignAutoRefresh loads whenever a car is read. updateCar replaces the
 * whole stored list with a reply's "carsList" in one batch.
 */
package com.qualeren.qualeren.model.account;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualeren.qualeren.App;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Cars")
public class Car {
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private AccountInfo accountInfo;

    /**
     * As primary key, the same car text sent twice yields a single row under createOrUpdate.
     */
    @DatabaseField(id = true)
    private String car;

    public Car() {}

    public Car(AccountInfo accountInfo, JSONObject data) {
        this.accountInfo = accountInfo;
        car = data.optString("car");
    }

    public String getCar() {
        return car;
    }

    public static void updateCar(final AccountInfo accountInfo, String data, final AccountInfo.OnDataStoredListener listener) throws Exception {
        final JSONObject response = new JSONObject(data).getJSONObject("response");
        final Dao<Car, String> carDao = App.getHelper().getCarDao();

        carDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Clearing first drops stored cars that are absent from the new list.
                App.getHelper().clearCars();

                JSONArray jsonCars = response.getJSONArray("carsList");

                for (int i = 0; i < jsonCars.length(); i++)
                    carDao.createOrUpdate(new Car(accountInfo, jsonCars.getJSONObject(i)));

                if (listener != null) listener.onDataStored();

                return null;
            }
        });
    }
}
