/*
 * A content provider registered under the external storage documents authority by Phone.boot,
 * serving local files by absolute path to the picker and save dialog.
 */
package com.oblario.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's storage behind the system file picker and save dialog: a documents
 * provider over local files, so the app gets content Uris with names, sizes, read and write
 * access and renames, as it does on a phone.
 */
public class PickerDocuments extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {
        Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
    };

    static void install(File folder) {
        folder.mkdirs();
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = packageName;
        info.name = PickerDocuments.class.getName();
        info.exported = true;
        info.grantUriPermissions = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
            new ComponentName(packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Robolectric.buildContentProvider(PickerDocuments.class).create(info);
    }

    static Uri uriFor(File file) {
        // Document ids here are absolute file paths, unlike the phone's external storage provider,
        // whose ids name a storage root followed by a relative path.
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
    }

    /** A new empty document; a taken name comes back as "name.ext (1)", as some pickers do. */
    static File create(File folder, String name) {
        File file = new File(folder, name);
        for (int i = 1; file.exists(); i++) file = new File(folder, name + " (" + i + ")");
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath());
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_MIME_TYPE, getType(uri));
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_RENAME);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.renameDocument arrives here, as it does at a documents provider. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_RENAME_DOCUMENT.equals(method)) return null;
        File from = new File(DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI)));
        File to = new File(from.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
        if (!from.renameTo(to)) return null;
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, uriFor(to));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        String guessed = URLConnection.guessContentTypeFromName(new File(DocumentsContract.getDocumentId(uri)).getName());
        return guessed == null ? "application/octet-stream" : guessed;
    }

    /**
     * Inserts give null here, whereas a real documents provider throws
     * UnsupportedOperationException for insert, update and delete.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
