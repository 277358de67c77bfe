/*
 * Checks FileProviderUtils and EncryptUtils under Robolectric: file paths and content URIs,
 * opening a file for viewing, the free-space check, size formatting, generated names and a DES
 * round trip.
 */
package com.baidu.aip.fl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesAndDesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void generateFileGivesAFileOfTheAppFolderAndItsContentUriThatOpenFileOpens() throws Exception {
        // The file is name plus extension inside the app folder, which ends with the package name,
        // and is exposed through a content URI of the app's fileprovider authority.
        FileProviderDescriptor descriptor = FileProviderUtils.generateFile(app, "report", ".pdf");
        File folder = FileProviderUtils.getAppDiskPath(app);
        assertTrue(folder.getPath().endsWith(File.separator + app.getPackageName()));
        assertEquals(new File(folder, "report.pdf").getPath(), descriptor.getPath());
        assertEquals("content", descriptor.getFileUri().getScheme());
        assertEquals("cn.zhuliantech.ahbw.oa.fileprovider", descriptor.getFileUri().getAuthority());

        // Registers the pdf type so the view intent's expected MIME type is known.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileProviderUtils.openFile(activity, new File(descriptor.getPath()));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(descriptor.getFileUri(), view.getData());
        assertEquals("application/pdf", view.getType());
        // The viewer must be granted read access to the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void freeSpaceUnderTenMegabytesIsToldInAToast() {
        File folder = FileProviderUtils.getAppDiskPath(app);
        // Total, free and available blocks; at ShadowStatFs's 4096-byte block size, 2000 blocks
        // are about 7.8 MB, under 10 MB, while 20000 are about 78 MB.
        ShadowStatFs.registerStats(folder, 100000, 2000, 2000);
        assertFalse(FileProviderUtils.externalDiskSpaceAvailable(app));
        assertEquals("存储空间不足！请清理下SD卡或内部存储卡后再试。", ShadowToast.getTextOfLatestToast());
        ShadowStatFs.registerStats(folder, 100000, 20000, 20000);
        assertTrue(FileProviderUtils.externalDiskSpaceAvailable(app));
    }

    @Test
    public void sizesAndNames() {
        // Units step by 1024 with two decimals: 1536 / 1024 = 1.50KB, and the gigabyte suffix is G
        // alone.
        assertEquals("512.00B", FileProviderUtils.formatFileSize(512));
        assertEquals("1.50KB", FileProviderUtils.formatFileSize(1536));
        assertEquals("2.00MB", FileProviderUtils.formatFileSize(2 * 1048576));
        assertEquals("3.00G", FileProviderUtils.formatFileSize(3L * 1073741824));
        // generator gives a fixed 32-hex-digit name for a given text; genrateUUID gives 32
        // lowercase hex digits without dashes.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileProviderUtils.FileNameGenerator.generator("abc"));
        assertTrue(FileProviderUtils.FileNameGenerator.genrateUUID().matches("[0-9a-f]{32}"));
    }

    @Test
    public void desRoundTrip() throws Exception {
        // An eight-character key, the DES key length; the Chinese text checks that non-ASCII
        // characters survive the round trip.
        String crypt = EncryptUtils.encryptDES("人脸 OA 123", "12345678");
        assertNotEquals("人脸 OA 123", crypt);
        assertEquals("人脸 OA 123", EncryptUtils.decryptDES(crypt, "12345678"));
    }
}
