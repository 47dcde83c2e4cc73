package com.pririvik.app.util;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;

import java.util.ArrayList;
import java.util.List;

/**
 * Developer screen, opened from the preferences: a spinner with the tables of the app's database
 * and, below it, every row of the chosen table with the column names as a header. Read only.
 */
public class AndroidDatabaseManager extends Activity implements AdapterView.OnItemSelectedListener {

    private SQLiteDatabase database;
    private TableLayout table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = ActiveAndroid.getDatabase();

        List<String> tableNames = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name",
                new String[]{"table"});
        try {
            while (cursor.moveToNext()) {
                tableNames.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tableNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Also called for the first table once the spinner is laid out.
        spinner.setOnItemSelectedListener(this);

        // Rows scroll both ways, since a table can be wider than the screen.
        table = new TableLayout(this);
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
        horizontalScrollView.addView(table);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(horizontalScrollView);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(spinner);
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        showTable((String) parent.getItemAtPosition(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        table.removeAllViews();
    }

    private void showTable(String tableName) {
        table.removeAllViews();
        // A table name cannot be a parameter, so it is quoted as an identifier instead. It comes
        // from sqlite_master, not from the user.
        Cursor cursor = database.rawQuery("SELECT * FROM \"" + tableName.replace("\"", "\"\"") + "\"", null);
        try {
            TableRow header = new TableRow(this);
            for (String column : cursor.getColumnNames()) {
                TextView cell = addCell(header, column);
                cell.setTypeface(Typeface.DEFAULT_BOLD);
            }
            table.addView(header);

            while (cursor.moveToNext()) {
                TableRow row = new TableRow(this);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String value;
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            value = "NULL";
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            value = "(" + cursor.getBlob(i).length + " bytes)";
                            break;
                        default:
                            value = cursor.getString(i);
                    }
                    addCell(row, value);
                }
                table.addView(row);
            }
        } finally {
            cursor.close();
        }
    }

    private TextView addCell(TableRow row, String text) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setPadding(16, 8, 16, 8);
        row.addView(cell);
        return cell;
    }
}
