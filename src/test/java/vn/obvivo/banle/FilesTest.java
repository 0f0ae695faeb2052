/*
 * Checks the backup file provider through the app's ContentResolver: a file in XcodeData/backups
 * whose name starts with db- can be read and queried for its name and size, while writes to it and
 * every other name are refused.
 */
package vn.obvivo.banle;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FilesTest extends Base {
    /**
     * The query row carries DISPLAY_NAME and SIZE; the three bytes of "abc" give a size of 3.
     */
    @Test public void servesOnlyBackupsReadOnly() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "XcodeData/backups");
        dir.mkdirs();
        Files.write(new File(dir, "db-1.zip").toPath(), "abc".getBytes());
        Files.write(new File(dir, "x.zip").toPath(), "abc".getBytes());
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri u = Uri.parse("content://vn.obvivo.banle.files/db-1.zip");
        try (InputStream in = cr.openInputStream(u)) { assertEquals("abc", new String(in.readAllBytes())); }
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("db-1.zip", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (java.io.OutputStream out = cr.openOutputStream(u)) { out.write(1); fail("ghi được"); }
        catch (java.io.IOException expected) {}

        // Rejects a name without the db- prefix and names whose encoded %2F decodes into ../ steps
        // climbing out of backups; each gets a null query and FileNotFoundException.
        for (String bad : new String[]{"x.zip", "db-..%2Fx.zip", "db-a%2F..%2F..%2Fx.zip"}) {
            Uri b = Uri.parse("content://vn.obvivo.banle.files/" + bad);
            assertNull(bad, cr.query(b, null, null, null, null));
            try { cr.openInputStream(b).close(); fail(bad); } catch (FileNotFoundException expected) {}
        }
    }
}
