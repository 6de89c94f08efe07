/*
 * Stand-in for the content provider of the Gmail app (a host program, not on this machine), authority
 * com.google.android.gm, as its public contract (GmailContract) describes it. Stand-in code, not Google's:
 * `content://com.google.android.gm/<account>/labels` lists that account's labels from a small text file
 * (system property `standin.gmail.data`, default target/gmail-data.txt), one label a line:
 * `<account> <canonical name> <unread conversations> <conversations>`, e.g. `ann@gmail.com ^i 3 40`;
 * blank lines and lines starting with # are skipped. An account absent from the file gets no cursor
 * (null). As Gmail does, it refuses a caller without com.google.android.gm.permission.READ_CONTENT_PROVIDER.
 * A start or a test registers it as the device would have it:
 * `Robolectric.setupContentProvider(GmailProvider.class, GmailProvider.AUTHORITY)`.
 */
package standin.gmail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class GmailProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.gm";
    private static final String PERMISSION = "com.google.android.gm.permission.READ_CONTENT_PROVIDER";
    private static final String[] LABEL_COLUMNS = {"_id", "canonicalName", "name", "numConversations", "numUnreadConversations"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission Denial: reading " + uri + " requires " + PERMISSION);
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2 || !"labels".equals(segments.get(1)))
            throw new IllegalArgumentException("Unknown URI " + uri);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : LABEL_COLUMNS);
        for (String column : cursor.getColumnNames())
            if (!List.of(LABEL_COLUMNS).contains(column))
                throw new IllegalArgumentException("Invalid column " + column);
        File file = new File(System.getProperty("standin.gmail.data", "target/gmail-data.txt"));
        boolean known = false;
        try {
            List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
            for (int i = 0; i < lines.size(); i++) {
                String[] parts = lines.get(i).trim().split("\\s+");
                if (parts.length < 4 || parts[0].startsWith("#") || !parts[0].equals(segments.get(0)))
                    continue;
                known = true;
                // _id, canonicalName, name (the canonical name: no display names here), counts
                Object[] label = {i, parts[1], parts[1], Integer.parseInt(parts[3]), Integer.parseInt(parts[2])};
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : cursor.getColumnNames())
                    row.add(label[List.of(LABEL_COLUMNS).indexOf(column)]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!known)
            cursor.close();
        return known ? cursor : null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Gmail's labels are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Gmail's labels are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Gmail's labels are read-only");
    }
}
