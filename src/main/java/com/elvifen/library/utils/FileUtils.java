package com.elvifen.library.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;
import com.google.common.net.UrlEscapers;
import com.elvifen.library.MainApplication;
import com.elvifen.library.R;
import com.elvifen.library.debug.log.DpsLog;
import com.elvifen.library.debug.log.DpsLogCategory;
import com.elvifen.library.model.Purgeable;
import com.elvifen.library.model.vo.Resource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {

    /**
     * Unit strings are resolved once, at class load, so application resources must be available
     * before FileUtils is first used. The index is the power of 1024.
     */
    private static final String[] FILE_SIZE_UNITS = new String[]{
            MainApplication.getResourceString(R.string.units_bytes),
            MainApplication.getResourceString(R.string.units_kilobytes),
            MainApplication.getResourceString(R.string.units_megabytes),
            MainApplication.getResourceString(R.string.units_gigabytes),
            MainApplication.getResourceString(R.string.units_terabytes)};

    /**
     * Order matters: NFD is tried before NFC, and the first existing variant wins.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = new Normalizer.Form[]{Normalizer.Form.NFD, Normalizer.Form.NFC};


    @Inject
    public FileUtils() {
    }

    /**
     * Deletes files on the current thread. Directories are deleted
     * recursively; a directory itself is only deleted when no filter is given.
     *
     * @param file
     * @return the amount of bytes recursively deleted (file size)
     */
    public long recursiveDelete(File file, FileFilter fileFilter) {
        // Null is rejected immediately instead of returning 0.
        if (file == null)
            throw new NullPointerException();

        long bytesDeletedAmount = 0;
        try {

            if (file.isDirectory()) {
                final File[] list = file.listFiles();
                if (list != null) {
                    for (File child : list) {
                        // The interrupt flag is not cleared, so every level throws at its next
                        // check, returns the bytes counted so far, and leaves its own directory in
                        // place.
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedException("recursiveDelete is interrupted");
                        bytesDeletedAmount += this.recursiveDelete(child, fileFilter);
                    }
                }
                // delete the directory itself only when not filtering
                if (fileFilter == null)
                    deleteFile(file);
            } else {
                if ((fileFilter == null) || (fileFilter.accept(file))) {
                    // The length is read before deleting, because length() reads 0 once the file
                    // is gone. It is subtracted again when deleteFile reports failure.
                    final long fileLength = file.length();
                    bytesDeletedAmount += fileLength;//asume delete OK and substract for when that does not happen
                    if (deleteFile(file) != true) bytesDeletedAmount -= fileLength;
                }
            }
        }
        catch (InterruptedException ignored) {
        }
        return bytesDeletedAmount;
    }

    /**
     * Deletes this file by renaming it
     * to a new path prior to deleting it.
     *
     * @param fileToDelete
     * @return true if the file was properly deleted
     */
    public boolean deleteFile(File fileToDelete) {
        boolean deleted = false;
        if (fileToDelete != null) {

            // Example: "/a/b.txt" is renamed to "/a/b.txt" followed by the current milliseconds.
            // If the rename fails, nothing is deleted and false is returned.
            final File newName = new File(fileToDelete.getAbsolutePath() + System.currentTimeMillis());

            if (fileToDelete.renameTo(newName))
                deleted = newName.delete();
        }
        return deleted;
    }

    public File createFile(String path) {
        return new File(path);
    }

    public File createFile(File basePath, String fileName) {
        return new File(basePath, fileName);
    }

    public File appendPathToFile(File basePath, String appendedPath) {
        // A separator is always inserted, so appendedPath should not begin with one.
        return createFile(basePath.getAbsolutePath() + File.separatorChar + appendedPath);
    }

    public boolean pathExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public boolean fileExists(File file) {
        return file.exists();
    }

    /**
     * Attempts to parse the filePath's unicode characters to find a normalized path that exists.
     * Returns the original if nothing works.
     *
     * @param filePath The absolute path that fails to validate a file
     * @return A new string with the unicode normalized or the original string
     */
    public String normalizeUnicodeInFilePath(String filePath) {
        String path = filePath;

        // Check original file path against every form
        if (!pathExists(filePath)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                // A form the path is already in is skipped, since that string equals the original,
                // which is already known to be missing.
                if (!Normalizer.isNormalized(path, form)) {
                    String normalized = Normalizer.normalize(path, form);
                    if (pathExists(normalized)) {
                        path = normalized;
                        // break at first valid result
                        break;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Calculates the size of a given directory recursively, as the sum of the
     * files sizes in bytes contained within the directory
     *
     * @param directory The directory to be measured
     * @return the calculated size in bytes of the whole directory
     */
    public long getDirectorySize(File directory) {
        long totalSize = 0;
        // A missing directory yields 0. An unreadable one, where listFiles returns null, is
        // skipped.
        if (directory.exists()) {

            final File[] fileList = directory.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isDirectory()) {
                        totalSize += getDirectorySize(fileList[i]);
                    } else {
                        totalSize += fileList[i].length();
                    }
                }
            }
        }
        return totalSize;
    }

    /**
     * A method to calculate a readable file size
     *
     * @param bytes input file size in bytes
     * @return a calculated file size and unit according to the amount of bytes
     */
    public Pair<String, String> getReadableFileSize(long bytes) {

        // Zero and negative sizes both give "0" with an empty unit.
        if (bytes <= 0) return new Pair<String, String>("0", "");

        // Example: 1536 bytes gives log10(1536)/log10(1024) ≈ 1.06, so unit 1, and 1536/1024
        // formats as "1.5".
        final int unit = (int) (Math.log10(bytes) / Math.log10(1024));
        final DecimalFormat formatter = new DecimalFormat("#,##0.#");

        return new Pair<String, String>(formatter.format(bytes / Math.pow(1024, unit)), FILE_SIZE_UNITS[unit]);
    }

    public boolean canWriteCompat(File file) {

        if (file != null) {
            final String storageState = EnvironmentCompat.getStorageState(file);
            // A mounted volume counts as writable. An unknown state falls back to canWrite(), and
            // every other state gives false.
            if (Environment.MEDIA_MOUNTED.equals(storageState) || (Environment.MEDIA_UNKNOWN.equals(storageState) && file.canWrite()))
                return true;
        }
        return false;
    }


    /**
     * With a null parent, the first child starts a relative path. With no children, parent is
     * returned unchanged.
     */
    public File buildPath(File parent, String... children) {
        File result = parent;

        for (String child : children) {
            if (result == null) {
                result = new File(child);
            } else {
                result = new File(result, child);
            }
        }

        return result;
    }

    public File ensureDirExists(File directory, DirectoryLocation directoryLocation) {
        // Each location has its own lock, so creation in one location does not block the others.
        synchronized (directoryLocation.directoryLock) {
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    // mkdirs also returns false when the directory appeared in the meantime, so
                    // existence is checked again before reporting failure. Null is returned only
                    // if the directory is still absent.
                    if (!directory.exists()) {
                        DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", directory);
                        directory = null;
                    }
                }
            }
        }
        return directory;
    }

    /**
     * Enumerates the different directory locations.
     * Each location has a lock used to synchronize directory creation.
     */
    public enum DirectoryLocation {
        CACHE,
        FINAL,
        DATA;

        public final Object directoryLock = new Object();
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void copy(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }

    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.readFirstLine(file, charset);
    }

    public void write(byte[] from, File to) throws IOException {
        Files.write(from, to);
    }

    public void touch(File file) throws IOException {
        Files.touch(file);
    }

    public long getAvailableSpaceOnSdCard() {
        final File sdCardRoot = Environment.getExternalStorageDirectory();
        final StatFs stats = new StatFs(sdCardRoot.getPath());

        return stats.getAvailableBytes();
    }

    public void moveFile(File src, File dest) throws IOException {
        Files.move(src, dest);
    }

    public OutputStream createFileOutputStream(File result) throws FileNotFoundException {
        // Opened in append mode, so existing content is kept. The caller must close the stream.
        return new BufferedOutputStream(new FileOutputStream(result, true));
    }

    public boolean copyMatchingResourcesBetweenPurgeables(
            Purgeable source, HashMap<String, Resource> resources, int startIndex,
            Purgeable compare, Collection<Resource> compareResources, int compareIndex)
            throws IOException {

        DpsLog.v(DpsLogCategory.DOWNLOAD, "Copying files between two versions of a purgeable. Source purgeable %s has %d files and %d trim. Destination purgeable is %s and has %d files to compare and %d trim.",
                source.getLocalStorageId(), resources.size(), startIndex, compare.getLocalStorageId(), compareResources.size(), compareIndex);

        String rootPath = source.getRoot().getAbsolutePath();
        String newIssueRootPath = compare.getRoot().getAbsolutePath();
        boolean copied = false;
        for (Resource cRes : compareResources) {
            // Trimmed hrefs are appended to the root without a separator, for example
            // "abc/img/a.png" with index 3 gives "/img/a.png".
            String matchableHref = cRes.href.substring(compareIndex);

            File output = createFile(newIssueRootPath + matchableHref);
            // Existing targets are never overwritten. Sources are matched by md5, and a copy
            // happens only when the on-disk size equals both recorded lengths.
            if (!output.exists()) {
                // look for a source resource with the same md5
                final Resource matchedResource = resources.get(cRes.md5);
                if (matchedResource != null) {
                    String toCompareHref = matchedResource.href.substring(startIndex);
                    File toCompareFile = createFile(rootPath + toCompareHref);
                    if (toCompareFile.exists() && toCompareFile.length() == matchedResource.length && matchedResource.length == cRes.length) {
                        DpsLog.v(DpsLogCategory.ENTITY_DOWNLOAD, "Copying matching resource \"%s\" from \"%s\" to \"%s\".", cRes.href, toCompareFile, output);
                        //noinspection ResultOfMethodCallIgnored
                        output.getParentFile().mkdirs();
                        copy(toCompareFile, output);
                        copied = true;
                    }
                }
            }
        }

        // Returns true if at least one resource was copied.
        return copied;
    }

    public String getEscapedPath(String path) {
        // Characters not allowed in a URL fragment are percent-escaped, for example a space
        // becomes %20 and "%" becomes %25. "/" is kept.
        return UrlEscapers.urlFragmentEscaper().escape(path);
    }
}
