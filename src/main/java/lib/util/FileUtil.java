/*
 * Static helpers for files on Android: measuring and deleting trees, copying files and assets,
 * cutting a file into fixed-size chunks and joining them again, reading one chunk into memory,
 * extracting plain and password-protected zip archives, and reading an asset as text. The methods
 * keep no state between calls. Most errors are logged under TAG and turned into a false, a null or
 * an early return instead of being thrown. The copy methods first clear the destination with
 * deleteFile and create its parent directories. splitFile, readFileChunk and countChunks share one
 * layout: chunk i starts at byte i*byteSize and holds at most byteSize bytes, so countChunks gives
 * the number of chunk indexes readFileChunk can return data for.
 */
package lib.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lingala.zip4j.exception.ZipException;

public class FileUtil {
    /**
     * Log tag used for every error and debug message written by these helpers.
     */
    public static final String TAG = "FileUtil";

    public static long getSize(String srcPath) {
        return getSize(new File(srcPath));
    }

    /**
     * Adds up file lengths recursively, and a missing path counts as 0. Directories add nothing of
     * their own, so a directory holding files of 10 and 20 bytes plus an empty subdirectory gives
     * 30.
     */
    public static long getSize(File srcFile) {
        long size = 0;
        if (srcFile.exists()) {
            if (srcFile.isDirectory()) {
                File srcChildFiles[] = srcFile.listFiles();
                for (File srcChildFile : srcChildFiles) {
                    size += getSize(srcChildFile);
                }
            } else {
                size = srcFile.length();
            }
        }
        return size;
    }

    public static boolean deleteFile(String srcPath) {
        return deleteFile(new File(srcPath));
    }

    /**
     * Deletes a file; for a directory only its contents are deleted, the directory itself is kept.
     */
    public static boolean deleteFile(File srcFile) {
        // The flag stays false only when a delete fails. A missing path counts as success.
        boolean flag = false;
        if (srcFile.exists()) {
            if (srcFile.isDirectory()) {
                File srcChildFiles[] = srcFile.listFiles();
                for (File srcChildFile : srcChildFiles) {
                    // Depth-first: the first child that can't be removed stops the walk and
                    // returns false, leaving later children in place. Subdirectories are emptied
                    // but kept, so a tree ends up as bare directories.
                    flag = deleteFile(srcChildFile);
                    if (!flag) {
                        return false;
                    }
                }
                flag = true;
            } else {
                flag = srcFile.delete();
            }
        } else {
            flag = true;
        }
        return flag;
    }

    public static boolean deleteAll(String path) {
        return deleteAll(new File(path));
    }

    /**
     * Unlike deleteFile, this removes the directory itself. Results for the children are ignored,
     * and the return value comes only from the final delete of the top path, which fails if any
     * child survived. A null or missing path returns true.
     */
    public static boolean deleteAll(File file) {
        boolean flag;
        if (file == null || !file.exists()) {
            flag = true;
        } else if (file.isFile()) {
            flag = file.delete();
        } else {
            File[] childFiles = file.listFiles();
            if (childFiles != null) {
                for (File tFile : childFiles) {
                    deleteAll(tFile);
                }
            }
            flag = file.delete();
        }
        return flag;
    }

    /**
     * A missing source returns silently. Errors while opening or copying are logged, not thrown,
     * so only close() can raise the declared IOException.
     */
    public static void copyFile(String srcPath, String destPath) throws IOException {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return;
        }

        File destFile = new File(destPath);
        // Clears the destination so no old bytes survive. If the destination is a directory, only
        // its contents go.
        deleteFile(destFile);

        // Missing parent directories are created. If that fails, the method returns without
        // copying.
        File destDirFile = destFile.getParentFile();
        if (!destDirFile.exists()) {
            if (!destDirFile.mkdirs()) {
                return;
            }
        }

        InputStream srcis = null;
        OutputStream destos = null;
        try {
            srcis = new FileInputStream(srcFile);
            destos = new FileOutputStream(destFile);
            // Copies in blocks of 1024 bytes. The last read may be shorter, so only bytesRead
            // bytes are written each time.
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = srcis.read(buf)) != -1) {
                destos.write(buf, 0, bytesRead);
            }
            destos.flush();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        } finally {
            if (srcis != null)
                srcis.close();
            if (destos != null)
                destos.close();
        }
    }

    /**
     * Same steps as copyFile, but reports the outcome. It returns false when the source is
     * missing, the parent can't be created, or any exception hits the copy. Close failures are
     * swallowed and leave the result unchanged.
     */
    public static boolean tryCopyFile(String srcPath, String destPath) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return false;
        }

        File destFile = new File(destPath);
        deleteFile(destFile);

        File destDirFile = destFile.getParentFile();
        if (!destDirFile.exists()) {
            if (!destDirFile.mkdirs()) {
                return false;
            }
        }

        // Set only after the last flush, so a copy broken part-way reports false.
        boolean isCopySucess = false;
        InputStream srcis = null;
        OutputStream destos = null;
        try {
            srcis = new FileInputStream(srcFile);
            destos = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = srcis.read(buf)) != -1) {
                destos.write(buf, 0, bytesRead);
            }
            destos.flush();
            isCopySucess = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        } finally {
            if (srcis != null) try {
                srcis.close();
            } catch (IOException ioe) {
            }
            if (destos != null) try {
                if (destos != null)
                    destos.close();
            } catch (IOException ioe) {
            }
        }
        return isCopySucess;
    }

    /**
     * Reads from the app's bundled assets through the Context's AssetManager. A missing asset
     * fails inside open() before the output stream exists, so the destination stays deleted and
     * nothing new is written.
     */
    public static void copyAssetFile(Context context, String assetsPath, String destPath) throws IOException {
        File destFile = new File(destPath);
        deleteFile(destFile);

        File destDirFile = destFile.getParentFile();
        if (!destDirFile.exists()) {
            if (!destDirFile.mkdirs())
                return;
        }

        InputStream srcis = null;
        OutputStream destos = null;
        try {
            srcis = context.getAssets().open(assetsPath);
            destos = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = srcis.read(buf)) != -1) {
                destos.write(buf, 0, bytesRead);
            }
            destos.flush();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        } finally {
            if (srcis != null)
                srcis.close();
            if (destos != null)
                destos.close();
        }
    }

    /**
     * Concatenates the parts in list order into outFile. A part that fails while being read is
     * logged and skipped, but any bytes it already wrote stay in the output. The result is the
     * output File, or null when outFile can't be opened or an error escapes the per-part handler.
     */
    public static File mergeFiles(ArrayList<File> files, String outFile) {
        File mergedFile = new File(outFile);
        // If the old output can't be deleted, only a debug line is logged. FileOutputStream
        // truncates the file anyway.
        if (mergedFile.exists()) {
            if (!mergedFile.delete()) {
                Log.d(TAG, "删除文件失败");
            }
        }

        OutputStream outOs = null;
        try {
            outOs = new FileOutputStream(outFile);
            for (int i = 0; i < files.size(); i++) {
                String fileName = files.get(i).getPath();

                InputStream inStream = null;
                try {
                    inStream = new FileInputStream(fileName);
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len = inStream.read(buf)) != -1) {
                        outOs.write(buf, 0, len);
                    }
                } catch (IOException ex) {
                    Log.e(TAG, ex.toString(), ex);
                } finally {
                    // A close failure here escapes the inner handler and reaches the outer catch,
                    // which ends the merge and returns null.
                    if (inStream != null)
                        inStream.close();
                }
            }
            return mergedFile;
        } catch (IOException ex) {
            Log.e(TAG, ex.toString(), ex);
        } finally {
            // The Exception branch also takes the NullPointerException raised when outOs was never
            // opened.
            try {
                outOs.close();
            } catch (IOException ex) {
                Log.e(TAG, ex.toString(), ex);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString(), ex);
            }
        }
        return null;
    }

    /**
     * Same merge as the two-argument version. When del is true, each part is deleted once it has
     * been fully copied, and the result of that delete is ignored. Parts that failed to read are
     * kept.
     */
    public static File mergeFiles(ArrayList<File> files, String outFile, boolean del) {
        File mergedFile = new File(outFile);
        if (mergedFile.exists()) {
            if (!mergedFile.delete()) {
                Log.d(TAG, "删除文件失败");
            }
        }

        OutputStream outOs = null;
        try {
            outOs = new FileOutputStream(outFile);
            for (int i = 0; i < files.size(); i++) {
                String fileName = files.get(i).getPath();

                InputStream inStream = null;
                try {
                    inStream = new FileInputStream(fileName);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inStream.read(buf)) != -1) {
                        outOs.write(buf, 0, len);
                    }
                    if (del) {
                        files.get(i).delete();
                    }
                } catch (IOException ex) {
                    Log.e(TAG, ex.toString(), ex);
                } finally {
                    if (inStream != null)
                        inStream.close();
                }
            }
            return mergedFile;
        } catch (IOException ex) {
            Log.e(TAG, ex.toString(), ex);
        } finally {
            try {
                outOs.close();
            } catch (IOException ex) {
                Log.e(TAG, ex.toString(), ex);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString(), ex);
            }
        }
        return null;
    }

    /**
     * Writes chunk files named name+"temp"+index+"."+type into dirPath. For example, a 2500-byte
     * /x/a.bin with byteSize 1000 gives atemp0.bin, atemp1.bin and atemp2.bin of 1000, 1000 and
     * 500 bytes. A file no larger than byteSize is returned as the only element without being
     * copied. Chunks that fail are logged and left out of the list.
     */
    public static ArrayList<File> splitFile(String filePath, String dirPath, int byteSize) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File srcFile = new File(filePath);
        ArrayList<File> arrayFile = new ArrayList<File>();

        // name is the text before the first dot of the last "/" segment, and type is the text
        // after it up to the next dot, so "/x/a.b.c" gives "a" and "b". That segment must contain
        // a dot for index [1] to exist.
        String name = filePath.split("/")[filePath.split("/").length - 1].split("\\.")[0];
        String type = filePath.split("/")[filePath.split("/").length - 1].split("\\.")[1];

        if (srcFile.length() > byteSize) {
            // Ceiling division: 2500 / 1000 is 2, plus 1 for the 500-byte remainder, gives 3.
            long count = srcFile.length() / byteSize + (srcFile.length() % byteSize == 0 ? 0 : 1);
            for (int index = 0; index < count; index++) {
                File file = new File(dirPath + "/" + name + "temp" + index + "." + type);
                FileOutputStream out = null;
                RandomAccessFile raFile = null;
                try {
                    out = new FileOutputStream(file);
                    // Each chunk reopens the source and seeks to its own offset, so chunks are
                    // written independently of one another.
                    raFile = new RandomAccessFile(filePath, "r");
                    byte[] buffer = null;
                    // The buffer is capped at 1024 bytes. With a byteSize of 1000 it is exactly
                    // one chunk long.
                    if (byteSize > 1024) {
                        buffer = new byte[1024];
                    } else {
                        buffer = new byte[byteSize];
                    }
                    int len = 0;
                    int total = 0;
                    raFile.seek(byteSize * index);
                    while ((len = raFile.read(buffer)) != -1) {
                        // The loop stops once byteSize bytes are written or the file ends. With
                        // byteSize 1500 and a 1024-byte buffer, the first read writes 1024 and the
                        // second writes only the remaining 476, reaching 1500. The next pass then
                        // breaks.
                        if (total >= byteSize) {
                            break;
                        }
                        if (byteSize - total < len) {
                            out.write(buffer, 0, byteSize - total);
                            total += (byteSize - total);
                            continue;
                        }
                        out.write(buffer, 0, len);
                        total += len;
                    }
                    arrayFile.add(file);
                } catch (FileNotFoundException ex) {
                    Log.e(TAG, ex.toString(), ex);
                } catch (IOException ex) {
                    Log.e(TAG, ex.toString(), ex);
                } finally {
                    try {
                        if (raFile != null)
                            raFile.close();
                        if (out != null)
                            out.close();
                    } catch (IOException ex) {
                        Log.e(TAG, ex.toString(), ex);
                    }
                }
            }
        } else {
            arrayFile.add(srcFile);
        }
        return arrayFile;
    }

    /**
     * Reads chunk index into memory with the same arithmetic as splitFile. The last chunk may be
     * shorter. An index past the end seeks beyond the file, read returns -1 at once, and the
     * result is an empty array. Any error is logged and gives null.
     */
    public static byte[] readFileChunk(String filePath, int index, int byteSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RandomAccessFile raFile = null;
        try {
            raFile = new RandomAccessFile(filePath, "r");
            byte[] buffer = null;
            if (byteSize > 1024) {
                buffer = new byte[1024];
            } else {
                buffer = new byte[byteSize];
            }
            int len = 0;
            int total = 0;
            raFile.seek(index * byteSize);
            while ((len = raFile.read(buffer)) != -1) {
                if (total >= byteSize) {
                    break;
                }
                if (byteSize - total < len) {
                    baos.write(buffer, 0, byteSize - total);
                    total += (byteSize - total);
                    continue;
                }
                baos.write(buffer, 0, len);
                total += len;
            }
            return baos.toByteArray();
        } catch (FileNotFoundException ex) {
            Log.e(TAG, ex.toString(), ex);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        } finally {
            try {
                if (raFile != null) {
                    raFile.close();
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString(), ex);
            }
        }
        return null;
    }

    /**
     * Same ceiling division as splitFile: 2000 bytes with byteSize 1000 gives 2, 2001 gives 3, and
     * an empty file gives 0. byteSize must be positive, since zero makes the division throw
     * ArithmeticException.
     */
    public static long countChunks(String filePath, int byteSize) {
        File file = new File(filePath);
        return (file.length() / byteSize) + (file.length() % byteSize == 0 ? 0 : 1);
    }

    /**
     * Treats only regular files longer than 100 bytes as usable. unzipFile uses it to decide
     * whether an already extracted file is kept or written again.
     */
    private static boolean isValidFile(File file) {
        if (file != null && file.isFile() && file.length() > 100) {
            return true;
        }
        return false;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended so that dir /data/out doesn't accept /data/outside. A path equal to
     * dir counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(prefix);
    }

    /**
     * Extracts every entry under destDir and keeps going after a failed entry, which only sets the
     * result to false. Existing files that pass isValidFile are left as they are and not
     * overwritten.
     */
    public static boolean unzipFile(File srcFileZip, String destDir) {
        {
            boolean flag = true;

            File dir = new File(destDir);

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return false;
                }
            } else if (!dir.isDirectory()) {
                deleteFile(dir);
                if (!dir.mkdirs()) {
                    return false;
                }
            }

            ZipFile zip = null;
            // An unreadable archive makes the result false and nothing is extracted.
            try {
                zip = new ZipFile(srcFileZip);
            } catch (IOException ex) {
                flag = false;
            }

            if (zip != null) {
                Enumeration<?> e = zip.entries();
                ZipEntry entry = null;
                OutputStream os = null;
                InputStream is = null;
                while (e.hasMoreElements()) {
                    try {
                        entry = (ZipEntry) e.nextElement();
                        // The whole path, including destDir, goes through the re-decoding below,
                        // not just the entry name.
                        String fileStr = destDir + File.separator + entry.getName();
                        // re-decode entry names so GB2312 file names come out right; paths with
                        // characters outside Latin-1 are already decoded and kept as they are
                        if (Charset.forName("ISO-8859-1").newEncoder().canEncode(fileStr)) {
                            fileStr = new String(fileStr.getBytes("8859_1"), "GB2312");
                        }
                        File f = new File(fileStr);
                        // Entries whose resolved path lands outside the target directory are
                        // skipped and make the result false.
                        if (!isInsideDir(dir, f)) {
                            flag = false;
                            continue;
                        }

                        // No directory is made for directory entries. Parents of file entries are
                        // created on demand below.
                        if (entry.isDirectory()) {
                        } else {
                            // existing files that are too small are treated as broken and extracted again
                            if (f.exists() && !isValidFile(f)) {
                                f.delete();
                            }

                            if (!f.exists()) {
                                if (!f.getParentFile().exists()) {
                                    f.getParentFile().mkdirs();
                                }
                                f.createNewFile();

                                os = new FileOutputStream(f);
                                // Copies with a 1 MiB buffer until read returns 0 or less.
                                byte[] buffer = new byte[1024 * 1024];
                                int bytesRead = 0;
                                is = zip.getInputStream(entry);
                                while ((bytesRead = is.read(buffer)) > 0) {
                                    os.write(buffer, 0, bytesRead);
                                }
                            }
                        }
                    } catch (IOException ex) {
                        flag = false;
                    } finally {
                        // is and os are declared outside the loop, so this closes the streams last
                        // assigned after every entry, including skipped ones.
                        try {
                            if (is != null)
                                is.close();
                            if (os != null)
                                os.close();
                        } catch (IOException ex) {
                            flag = false;
                        }
                    }
                }
                try {
                    zip.close();
                } catch (IOException ex) {
                    Log.e(TAG, ex.toString(), ex);
                }
            }
            return flag;
        }
    }

    /**
     * Extracts with zip4j, reading entry names as GBK. The password is applied only when the
     * archive reports encryption. Each step that throws sets the result to false while later steps
     * still run, so true means no step failed.
     */
    public static boolean unzipEncrypted(File zipFile, String dstPath, String password) {
        boolean flag = true;
        net.lingala.zip4j.core.ZipFile zip4j = null;
        try {
            zip4j = new net.lingala.zip4j.core.ZipFile(zipFile);
        } catch (ZipException ex) {
            flag = false;
        }
        try {
            zip4j.setFileNameCharset("GBK");
        } catch (ZipException e1) {
            flag = false;
        }
        if (!zip4j.isValidZipFile()) {
            flag = false;
        }
        File f = new File(dstPath);
        if (f.isDirectory() && !f.exists()) {
            f.mkdir();
        }
        try {
            if (zip4j.isEncrypted()) {
                zip4j.setPassword(password.toCharArray());
            }
        } catch (ZipException e1) {
            flag = false;
        }
        try {
            // Writes every entry under dstPath, using the password set above if the archive needs
            // one.
            zip4j.extractAll(dstPath);
        } catch (ZipException e) {
            flag = false;
        }
        return flag;
    }



    /**
     * Joins the asset's lines without line separators, so "a\nb" becomes "ab". A read failure
     * gives an empty string. The reader uses the platform default charset, which is UTF-8 on
     * Android.
     */
    public static String readAssetText(Context context, String assetPath) {
        String text = "";
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetPath);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {
                text += line;
            }
            return text;
        } catch (IOException e) {
            text = "";
        } finally {
            // Closing the asset stream releases it. The BufferedReader wrapped around it is not
            // closed separately.
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException ioe) {
            }
        }
        return text;
    }

}
