/*
 * Models one candidate directory: at construction it records the directory's existence,
 * permissions and usable space, and the total size of leftover files whose names match a fixed
 * pattern. Callers can create the directory and set its permissions (ensureDirectory) and probe it
 * with a native write/read test (doFileTest). The comparators then rank candidates by type,
 * priority, file-test result and free space. cleanup deletes the leftovers and then either
 * restores the initial permissions or deletes the directory, refreshing the recorded state.
 */
package com.selvotro.mobiledragon.diff;

import android.util.Log;

import com.selvotro.utils.SafeFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

class DirEntry
{
    private final SafeFile dir;
    private final Type type;
    private final Priority priority;
    private final FsState initialFsState;
    /**
     * Null means no matching leftover files were found at construction; a non-null value of 0
     * means matches exist but are all empty.
     */
    private final Long previousDataSize;

    /**
     * Starts as the same object as initialFsState and is replaced by a fresh snapshot after
     * ensureDirectory and restoreFsState.
     */
    private FsState currentFsState;
    private FileTestStatus fileTestStatus = FileTestStatus.UNDEFINED;
    /**
     * Filled by doFileTest from the high 16 bits of the native result; stays 0 until then.
     */
    private int fileTestErrno = 0;

    /**
     * Continuation lines of msg are indented with a tab so a multi-line dump stays grouped under
     * the directory path.
     */
    private void dbgLog(String msg) {
        Log.d("DirEntry", String.format(Locale.ENGLISH, "<%s>:\n\t%s", this.dir.getAbsolutePath(), msg.replace("\n", "\n\t")));
    }

    /**
     * Free space is shown in whole megabytes by integer division, so 1,572,864 bytes prints as 1.
     */
    void dbgDumpToLog() {
        dbgLog(String.format(Locale.ENGLISH,
                "type             = %s\n" +
                "priority         = { group : %d; value : %d }\n" +
                "initialFsState   = exists : %b [%s%s%s] %d Mb free\n" +
                "previousDataSize = %s\n" +
                "currentFsState   = exists : %b [%s%s%s] %d Mb free\n" +
                "fileTestStatus   = %s\n" +
                "fileTestErrno    = %d",
                this.type.name(),
                this.priority.group, this.priority.value,
                this.initialFsState.isExists,
                    (this.initialFsState.isReadable ? "r" : "-"),
                    (this.initialFsState.isWritable ? "w" : "-"),
                    (this.initialFsState.isExecutable ? "x" : "-"),
                    (this.initialFsState.freeSpace / 1024 / 1024),
                this.previousDataSize,
                (this.currentFsState != null ? this.currentFsState.isExists : ""),
                    (this.currentFsState != null ? (this.currentFsState.isReadable ? "r" : "-") : ""),
                    (this.currentFsState != null ? (this.currentFsState.isWritable ? "w" : "-") : ""),
                    (this.currentFsState != null ? (this.currentFsState.isExecutable ? "x" : "-") : ""),
                    (this.currentFsState != null ?  (this.currentFsState.freeSpace / 1024 / 1024) : 0),
                this.fileTestStatus.name(),
                this.fileTestErrno
            )
        );
    }

    enum Type {
        NATURAL,
        EXTRA
    }

    static class Priority
        implements
            Comparable<Priority>
    {
        final int group;
        final int value;

        Priority(int group, int value) {
            this.group = group;
            this.value = value;
        }

        @Override
        public int compareTo(Priority o) {
            // Group decides first and value only breaks ties, e.g. (1,9) sorts before (2,0)
            // because 1 - 2 is negative.
            return (this.group != o.group) ?  this.group - o.group : this.value - o.value;
        }
    }

    /**
     * A point-in-time snapshot; the flags and free space do not follow later changes on disk until
     * a new FsState is built.
     */
    private class FsState {
        final boolean isExists;
        final boolean isReadable;
        final boolean isWritable;
        final boolean isExecutable;

        final long freeSpace;

        FsState(SafeFile f) {
            this.isExists = f.exists();

            this.isReadable = f.canRead();
            this.isWritable = f.canWrite();
            this.isExecutable = f.canExecute();

            this.freeSpace = f.getUsableSpace();
        }

        boolean isRWX() {
            return this.isReadable && this.isWritable && this.isExecutable;
        }
    }

    /**
     * The native code's status is used as an ordinal here, so the order of these constants must
     * match its numbering: index 6 maps to FILE_OPEN_FAILED_WPB.
     */
    private enum FileTestStatus {
        UNDEFINED,

        SUCCESS,
        FILE_NAME_NULL,
        FILE_NAME_EMPTY,
        BUFF_MALLOC_FAILED,
        FILE_BUFF_MALLOC_FAILED,
        FILE_OPEN_FAILED_WPB,
        FILE_WRITE_FAILED_WPB,
        FILE_OPEN_FAILED_RPB,
        FILE_READ_FAILED_RPB,
        DATA_HALF_DIFF_FAILED,
        FILE_SEEK_FAILED_RPB,
        FILE_WRITE_FAILED_RPB,
        FILE_OPEN_FAILED_RB,
        FILE_READ_FAILED_RB,
        DATA_DIFF_FAILED,
        FILE_REMOVE_FAILED
    }

    private static native int DoFileTest(String file_name);

    /**
     * previousDataSize is measured here, before any cleanup, so the leftovers still count toward
     * getFreeSpace later.
     */
    DirEntry(SafeFile d, Type t, Priority p) {
        this.dir = d;
        this.type = t;
        this.priority = p;

        this.initialFsState = new FsState(d);
        this.previousDataSize = this.getPreviousDataSize();

        this.currentFsState = this.initialFsState;
    }

    DirEntry(String dir, Type t, Priority p) {
        this.dir = new SafeFile(dir);
        this.type = t;
        this.priority = p;

        this.initialFsState = new FsState(this.dir);
        this.previousDataSize = this.getPreviousDataSize();

        this.currentFsState = this.initialFsState;
    }

    String getDirPath() {
        return this.dir.getAbsolutePath();
    }

    Type getType() {
        return this.type;
    }

    Priority getPriority() {
        return this.priority;
    }

    boolean hasPreviousData() {
        return this.previousDataSize != null;
    }

    boolean isExists() {
        return this.currentFsState.isExists;
    }

    /**
     * Leftover files will be deleted by cleanup, so their size counts as reclaimable: 100 MB
     * usable plus 30 MB of leftovers gives 130 MB.
     */
    long getFreeSpace() {
        return this.currentFsState.freeSpace + (this.previousDataSize != null ? this.previousDataSize : 0);
    }

    boolean isFileTestSuccess() {
        return this.fileTestStatus == FileTestStatus.SUCCESS;
    }

    boolean isFileTestUndefined() {
        return this.fileTestStatus == FileTestStatus.UNDEFINED;
    }

    // Returns the entry considered a duplicate of the other one, or null if they are distinct.
    DirEntry checkDuplicate(DirEntry other, boolean compareCanonicalPaths) {
        DirEntry a, b;

        // NATURAL orders before EXTRA, then lower priority first; a becomes the preferred entry
        // and b the one reported as the duplicate.
        int c = new CmpByType().compare(this, other);

        if (c <= 0) {
            a = this;
            b = other;
        } else {
            a = other;
            b = this;
        }

        if (a.dir.getAbsolutePath().equals(b.dir.getAbsolutePath())) {
            return b;
        }

        // Without canonical comparison, only identical absolute paths count as duplicates.
        if (!compareCanonicalPaths) {
            return null;
        }

        try {
            if (!a.dir.getCanonicalPath().equals(b.dir.getCanonicalPath())) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        if (a.currentFsState.isExists != b.currentFsState.isExists) {
            // keep the existing one
            if (a.currentFsState.isExists) {
                return b;
            } else {
                return a;
            }
        }

        if (a.currentFsState.isRWX() != b.currentFsState.isRWX()) {
            // keep the rwx one
            return a.currentFsState.isRWX() ? b : a;
        }

        // Same canonical path with equal free space (per CmpByFreeSpace) drops the lower-ranked b;
        // unequal free space keeps both.
        if (new CmpByFreeSpace().compare(a, b) == 0) {
            return b;
        }

        return null;
    }

    /**
     * The && chain short-circuits, so a failed mkdirs skips the permission calls; the state is
     * refreshed whether or not they succeed.
     */
    boolean ensureDirectory() {
        boolean res =
            (this.dir.exists() || this.dir.mkdirs()) &&
            this.dir.setReadable(true) &&
            this.dir.setWritable(true) &&
            this.dir.setExecutable(true)
        ;

        this.updateFsState();

        return res;
    }

    boolean doFileTest() {
        // A random UUID name keeps the probe from colliding with an existing file in the
        // directory.
        String name = UUID.randomUUID().toString();
        SafeFile f = new SafeFile(this.dir, name);

        int c = DoFileTest(f.getAbsolutePath());

        // The probe file is removed here if the native test left it behind.
        if (f.isFile()) {
            f.delete();
        }

        // high 16 bits: errno, low 16 bits: status
        this.fileTestErrno = (c & 0xFFFF0000) >> 16;

        // Status indexes beyond the enum range fall back to UNDEFINED rather than throwing. For
        // example, 0x000D0006 gives errno 13 and FILE_OPEN_FAILED_WPB.
        try {
            this.fileTestStatus = FileTestStatus.values()[c & 0xFFFF];
        } catch (ArrayIndexOutOfBoundsException e) {
            this.fileTestStatus = FileTestStatus.UNDEFINED;
        }

        return this.fileTestStatus == FileTestStatus.SUCCESS;
    }

    void cleanup() {
        // Leftovers go first so the directory can be empty when restoreFsState tries to delete it;
        // File.delete fails on a non-empty directory.
        this.removePreviousData();

        this.restoreFsState();
    }

    private void restoreFsState() {
        // Only a NATURAL directory that existed at construction gets its original permissions
        // back; an EXTRA one, or one that did not exist initially, is deleted instead.
        if (this.initialFsState.isExists && this.type == Type.NATURAL) {
            this.dir.setReadable(this.initialFsState.isReadable);
            this.dir.setWritable(this.initialFsState.isWritable);
            this.dir.setExecutable(this.initialFsState.isExecutable);
        } else {
            if (!this.dir.delete()) {
                dbgLog("Unable to delete directory.");
            }
        }

        this.updateFsState();
    }

    /**
     * Accepts only regular files whose whole name matches, so "partially.tmp" matches but
     * "partially.tmp.bak" or a directory of that name does not.
     */
    private static final FileFilter PREV_DATA_FILE_FILTER = new FileFilter() {
        private final Pattern FILENAME_PATTERN =
                Pattern.compile("^(partially\\.tmp|warspear\\.pak\\.\\d+)$");

        @Override
        public boolean accept(File pathname) {
            SafeFile p = new SafeFile(pathname);

            if (!p.isFile()) {
                return false;
            }

            String fileName = p.getName();

            return this.FILENAME_PATTERN.matcher(fileName).matches();
        }
    };

    private void removePreviousData() {
        // listFiles yields null when the directory is missing or unreadable, in which case nothing
        // is deleted.
        SafeFile[] lst = this.dir.listFiles(PREV_DATA_FILE_FILTER);

        if (lst != null) {
            for (SafeFile i : lst) {
                if (i == null) {
                    continue;
                }

                if (!i.delete()) {
                    dbgLog("Unable to delete file: <" + i.getAbsolutePath() + ">");
                }
            }
        }
    }

    private void updateFsState() {
        this.currentFsState = new FsState(this.dir);
    }

    private Long getPreviousDataSize() {
        SafeFile[] lst = this.dir.listFiles(PREV_DATA_FILE_FILTER);

        // An empty listing also returns null, so hasPreviousData stays false for a directory with
        // no matches.
        if (lst == null || lst.length == 0) {
            return null;
        }

        long res = 0;

        for (SafeFile i : lst) {
            if (i == null) {
                continue;
            }

            res += i.length();
        }

        return res;
    }

    /**
     * Ascending priority: the entry with the smaller group, then the smaller value, sorts first.
     */
    static class CmpByPriority
        implements
            Comparator<DirEntry>
    {
        @Override
        public int compare(DirEntry a, DirEntry b) {
            return a.priority.compareTo(b.priority);
        }
    }

    /**
     * Type ordinal is compared first (NATURAL before EXTRA); entries of the same type fall back to
     * priority.
     */
    static class CmpByType
        extends
            CmpByPriority
    {
        @Override
        public int compare(DirEntry a, DirEntry b) {
            return a.type != b.type ? a.type.compareTo(b.type) : super.compare(a, b);
        }
    }

    static class CmpByFreeSpace
        implements
            Comparator<DirEntry>
    {
        @Override
        public int compare(DirEntry a, DirEntry b) {
            // Sorts by descending free space.
            // step 1: if neither has previous data -> compare current free space
            // step 2: if current free spaces are equal -> return 0
            // step 3: compare free space including previous data size

            Long aFreeSpace = a.currentFsState.freeSpace;
            Long bFreeSpace = b.currentFsState.freeSpace;

            if (!a.hasPreviousData() && !b.hasPreviousData()) {
                return bFreeSpace.compareTo(aFreeSpace);
            }

            // Once either side has leftovers, equal current free space counts as a tie even when
            // the leftover sizes differ.
            if (aFreeSpace.equals(bFreeSpace)) {
                return 0;
            }

            // Totals include leftovers: a with 100 MB plus 50 MB leftovers (150) sorts ahead of b
            // with 120 MB and none.
            Long aFreeSpaceWithPreviousData = a.getFreeSpace();
            Long bFreeSpaceWithPreviousData = b.getFreeSpace();

            return bFreeSpaceWithPreviousData.compareTo(aFreeSpaceWithPreviousData);
        }
    }

    static class CmpByFileTestAndFreeSpace
        extends
            CmpByType
    {
        /**
         * Threshold compared against getFreeSpace, so it is in bytes and includes reclaimable
         * leftovers.
         */
        private final long suitableFreeSpace;

        CmpByFileTestAndFreeSpace(long suitableFreeSpace) {
            this.suitableFreeSpace = suitableFreeSpace;
        }

        @Override
        public int compare(DirEntry a, DirEntry b) {
            // Entries with a successful file test come first, then free space
            // relative to suitableFreeSpace decides; ties fall back to CmpByType.

            if (a.isFileTestSuccess() != b.isFileTestSuccess()) {
                // A successful file test always outranks a failed or untested one, regardless of
                // space.
                return a.isFileTestSuccess() ? -1 : 1;
            }

            // c is negative when a has more free space; 0 sends the pair straight to the
            // type/priority order.
            int c = new CmpByFreeSpace().compare(a, b);

            if (c == 0) {
                return super.compare(a, b);
            }

            long freeSpaceA = a.getFreeSpace();
            long freeSpaceB = b.getFreeSpace();

            if (freeSpaceA >= suitableFreeSpace && freeSpaceB >= suitableFreeSpace) {
                // Among entries that both meet the threshold the smaller one comes first: with a
                // threshold of 500, a at 600 and b at 900 gives -c < 0, so a wins.
                return freeSpaceA != freeSpaceB ? -c : super.compare(a, b);
            }

            if (freeSpaceA >= suitableFreeSpace) {
                return -1;
            }

            if (freeSpaceB >= suitableFreeSpace) {
                return 1;
            }

            // Below the threshold, more space wins, matching CmpByFreeSpace; equal totals fall
            // back to type and priority.
            return freeSpaceA != freeSpaceB ? c : super.compare(a, b);
        }
    }
}
