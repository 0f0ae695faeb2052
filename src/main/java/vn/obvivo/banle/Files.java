/*
 * Read-only content provider that serves files from the app's XcodeData/backups folder; both
 * openFile and query resolve the URI through file(), so a rejected name gives
 * FileNotFoundException or a null cursor. Insert, update and delete change nothing.
 */
package vn.obvivo.banle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Chia sẻ file backup db-* của app - chỉ đọc, chỉ đúng thư mục backups,
 * tên phải qua kiểm tra (không / không .. - chống path traversal).
 */
public class Files extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public String getType(Uri u) { return "application/octet-stream"; }

    public File file(Uri u) {
        String n = u.getLastPathSegment();
        // Accepts only a last segment that starts with db- and contains neither a slash nor two
        // dots in a row; for example db-1.zip passes, while db-a..b is rejected.
        if (n == null || n.contains("/") || n.contains("..") || !n.startsWith("db-")) return null;
        return new File(new File(getContext().getFilesDir(), "XcodeData/backups"), n);
    }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        File f = file(u);
        if (f == null) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        File f = file(u);
        if (f == null) return null;
        // Supplies the display name and byte size columns that receiving apps read for an openable
        // file; a missing file still gets a row, with size 0.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }
}
