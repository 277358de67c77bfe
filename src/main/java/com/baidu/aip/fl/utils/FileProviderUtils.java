/*
 * Picks an app-specific folder on external storage, on another writable volume or in the cache
 * directory, and builds files, Uris and view intents around it. getAppDiskPath is the root for
 * both generateFile and the free-space check. wrapUri returns a FileProvider content Uri on
 * Android N and later and a plain file Uri before that, and setIntentDataAndType and openFile rely
 * on that choice to hand files to other apps. FileNameGenerator supplies random or MD5-derived
 * names.
 */
package com.baidu.aip.fl.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import cn.zhuliantech.ahbw.oa.R;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.UUID;

public class FileProviderUtils {
    private static String TAG = FileProviderUtils.class.getSimpleName();

    private FileProviderUtils() {
    }

    public static boolean externalDiskSpaceAvailable(Context context) {
        File file = getAppDiskPath(context);
        // Integer division truncates to whole megabytes, so 10,485,759 free bytes count as 9 MB
        // and fail the 10 MB minimum; a failed StatFs read gives 0 and fails as well.
        long available = getUsableSpace(file) / 1024 / 1024;
        JLog.i(TAG, "avilable space -" + available + "MB.");
        if (available < 10) {
            ToastUtils.showToast(context, "存储空间不足！请清理下SD卡或内部存储卡后再试。");
            return false;
        }
        return true;
    }

    public static String formatFileSize(long size) {
        String fileSize = "";
        // The #.00 pattern always shows two decimals and no leading zero, so 1536 bytes gives
        // 1.50KB and 0 bytes gives .00B.
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            fileSize = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSize = df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            fileSize = df.format((double) size / 1048576) + "MB";
        } else {
            fileSize = df.format((double) size / 1073741824) + "G";
        }
        return fileSize;
    }

    public static FileProviderDescriptor generateFile(Context context, String fileSuffix) {
        return generateFile(context, null, fileSuffix);
    }

    public static FileProviderDescriptor generateFile(Context context, String fileName, String fileSuffix) {
        // A null or empty name falls back to a 32-character hex UUID; the suffix is appended
        // verbatim, so it must carry its own dot, for example .jpg.
        String name = TextUtils.isEmpty(fileName) ? FileNameGenerator.genrateUUID() : fileName;
        File file = new File(getAppDiskPath(context).getPath() + File.separator + name + fileSuffix);
        // The Uri form depends on the SDK level (see wrapUri), while the stored path stays a plain
        // filesystem path.
        Uri uri = wrapUri(context, file);

        FileProviderDescriptor descriptor = new FileProviderDescriptor();
        descriptor.setFileUri(uri);
        descriptor.setPath(file.getPath());

        return descriptor;
    }

    public static File getAppDiskPath(Context context) {
        String diskPath = null;

        // 判断是否有外部存储, 优先使用外部存储
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalStorage = Environment.getExternalStorageDirectory();
            diskPath = externalStorage.getPath();
        } else {
            // 如果SDK版本大于9, 尝试检测其他外部存储
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StorageManager sm = (StorageManager) context
                        .getSystemService(Context.STORAGE_SERVICE);
                try {
                    // getVolumePaths is reached by reflection; any failure is printed and leaves
                    // diskPath null, so the cache directory is used.
                    Method getVolumePaths = sm.getClass().getMethod("getVolumePaths");
                    String[] paths = (String[]) getVolumePaths.invoke(sm);
                    for (String path : paths) {
                        // 跳过 /mnt/sdcard
                        if ("/mnt/sdcard".equals(path)) {
                            continue;
                        }
                        // The first listed volume that exists and is writable is chosen.
                        File volume = new File(path);
                        if (volume.exists() && volume.canWrite()) {
                            diskPath = path;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 未找到可写的外部存储, 使用缓存目录
            if (diskPath == null) {
                File cacheDir = context.getCacheDir();
                diskPath = cacheDir.getPath();
            }
        }

        // 以配置的路径名和当前应用包名创建路径
        String fileFolderName = context.getString(R.string.file_external_path_name, context.getPackageName());
        File appFolder = new File(diskPath + File.separator + fileFolderName);
        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }
        return appFolder;
    }

    public static String getMIMEType(File file) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String name = file.getName();
        // With no dot, lastIndexOf gives -1, so the whole lower-cased name is looked up as the
        // extension; an unknown extension yields null.
        String fileExtension = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
        return mimeType;
    }

    public static long getUsableSpace(File path) {
        long availableSpaceBytes = 0;
        try {
            StatFs stats = new StatFs(path.getPath());
            // Both factors are held as long before multiplying, so large volumes do not overflow
            // int; any failure leaves the result at 0.
            long blockSize = stats.getBlockSize();
            long availableBlocks = stats.getAvailableBlocks();
            availableSpaceBytes = blockSize * availableBlocks;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableSpaceBytes;
    }

    public static void openFile(Context context, File file) {
        String fileType = getMIMEType(file);
        // Below Android M a file Uri is started directly, and a missing handler is not caught.
        // From M on, the intent goes through setIntentDataAndType with write permission, and a
        // missing viewer shows a toast instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent install = new Intent();
            install.setAction(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setDataAndType(Uri.fromFile(file), fileType);
            context.startActivity(install);
        } else {
            Intent install = new Intent();
            install.setAction(Intent.ACTION_VIEW);
            setIntentDataAndType(context, install, fileType, file, true);
            try {
                context.startActivity(install);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(context, "没有找到打开此类文件的程序");
            }
        }
    }

    public static void setIntentDataAndType(Context context,
                                            Intent intent,
                                            String type,
                                            File file,
                                            boolean writeAble) {
        // From Android N, file Uris cannot be passed to other apps, so a FileProvider content Uri
        // is used and the receiver gets read access, plus write access when writeAble is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(wrapUri(context, file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }

    public static Uri wrapUri(Context context, File file) {
        Uri uri = null;
        if (file != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus .fileprovider. It must match a declared
                // FileProvider whose paths cover the file, or getUriForFile throws
                // IllegalArgumentException.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    public static class FileNameGenerator {
        /**
         * Masks each byte to 0-255 and left-pads single hex digits, so byte 0x0A becomes 0a and
         * the output always has two characters per byte.
         */
        private static String bytesToHexString(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        }

        public static String generator(String originalKey) {
            String cacheKey;
            try {
                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(originalKey.getBytes());
                // The 16-byte MD5 digest gives a 32-character lowercase hex key; if MD5 is
                // unavailable, the decimal hashCode is used instead.
                cacheKey = bytesToHexString(messageDigest.digest());
            } catch (NoSuchAlgorithmException e) {
                cacheKey = String.valueOf(originalKey.hashCode());
            }
            return cacheKey;
        }

        public static String genrateUUID() {
            // Strips the dashes from a random UUID, leaving 32 hex characters.
            return UUID.randomUUID().toString().replaceAll("-", "");
        }
    }
}
