/*
 * Reads province and city names from a bundled SQLite database, which SQLiteAssetHelper copies
 * from the app's assets the first time it is opened. Each query opens the readable database and
 * collects the name column of every matching row. It then closes both the cursor and the database
 * before returning.
 */
package velrono.pz.com.xfmoney.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;

public class XFMoneyDatabase extends SQLiteAssetHelper {
    private static final String DB_NAME = "citys.db";
    private static final int DB_VERSION = 1;

    public XFMoneyDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public ArrayList<String> getProvinces() {
        ArrayList<String> proList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("provinces");

        Cursor c = qb.query(db, null, null, null, null, null, null);
        // an empty result has no first row to read
        if (c.moveToFirst()) {
            do {
                // getColumnIndexOrThrow throws IllegalArgumentException if the table has no name
                // column.
                proList.add(c.getString(c.getColumnIndexOrThrow("name")));
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return proList;
    }

    public ArrayList<String> getCitys(long provinceId) {
        ArrayList<String> cityList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("citys");

        // provinceId is a long, so the built clause contains only digits; for example, 5 gives
        // province_id=5. No orderBy is given, so rows come back in whatever order SQLite returns
        // them.
        Cursor c = qb.query(db, null, "province_id=" + provinceId, null, null,
                null, null);
        // an empty result has no first row to read
        if (c.moveToFirst()) {
            do {
                cityList.add(c.getString(c.getColumnIndexOrThrow("name")));
            } while (c.moveToNext());
        }

        c.close();
        db.close();

        return cityList;
    }
}
