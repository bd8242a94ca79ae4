/*
 * Wraps the support FileProvider's query so callers get a cursor that includes a "_data" column:
 * the parent's rows are copied into a MatrixCursor whose columns come from columnNamesWithData,
 * and the parent cursor is then closed.
 */
package com.calnozo.goldfinger.utils.android;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;

/**
 * FileProvider whose query results always contain a "_data" column.
 * The rows are copied into a new cursor with that column appended when missing.
 */

public class FileProvider extends android.support.v4.content.FileProvider {

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor buggy = super.query(uri, projection, selection, selectionArgs, sortOrder);

        final String[] rawColumns = buggy.getColumnNames();

        final String[] fixedColumns = columnNamesWithData(rawColumns);

        MatrixCursor fixed = new MatrixCursor(fixedColumns, buggy.getCount());

        // Rewinds before the loop so copying starts at row 0 wherever the parent left the cursor.
        buggy.moveToPosition(-1);
        while (buggy.moveToNext()) {

            MatrixCursor.RowBuilder row = fixed.newRow();
            // Values are copied as strings; an appended "_data" column gets no value and stays
            // null.
            for (int i = 0; i < rawColumns.length; i++)
                row.add(buggy.getString(i));
        }
        buggy.close();

        return fixed;
    }

    private String[] columnNamesWithData(String[] rawColumns) {
        for (String raw : rawColumns)
            if ("_data".equals(raw))
                return rawColumns;

        String[] fixedColumns = Arrays.copyOf(rawColumns, rawColumns.length + 1);
        fixedColumns[rawColumns.length] = "_data";
        return fixedColumns;
    }
}
