package com.selvotro.mobiledragon.diff;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.selvotro.utils.LogEx;
import com.selvotro.utils.SafeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class DirectorySelector {

    private static String ANDROID_DATA_PATH_FRAGMENT = "/Android/data/";
    private static String FILES_PATH_FRAGMENT = "/files/";

    /**
     * 300L * 1024 * 1024 = 314572800 bytes; the long literal keeps the product out of int
     * arithmetic.
     */
    private static long SUITABLE_FREE_SPACE = 300L * 1024L * 1024L; // 300Mb

    private static final String TAG = "DirectorySelector";

    /**
     * Заранее определённые группы записей, отсортированы по приоритету размещения
     */
    private enum PriorityGroup {
        // дирректории пакета во внешнем хранилище устройства (искомые системой)
        SYSTEM_EXTERNAL_STORAGE,
        // дирректории пакета во внешнем явно определнном хранилище устройства (необходимо явно указывать разрешение для доступа к хранилищу)
        MANUAL_EXTERNAL_STORAGE,
        // дирректории пакета во внешнем хранилище устройства из SECONDARY_STORAGE (или эмуляция)
        SECONDARY_EXTERNAL_STORAGE,
        // дирректории "внутреннего" хранилища
        APPLICATION_DATA,
        // дирректории в папке tmp
        TEMPORARY_DIRECTORY,
    }

    private static final String LAST_DIFF_DIR_ENTRY = "md_last_diff_dir";
    private static final int LAST_DIFF_DIR_ENTRY_PRIORITY_VALUE = -1;

    private final Context context;

    private final List<DirEntry> entries = new ArrayList<DirEntry>();

    private static void dbgLog(final String msg) {
        Log.d(TAG, msg);
    }

    private void dbgDumpDirEntriesToLog(final String resumeTag) {
        dbgLog(resumeTag);
        for (DirEntry entry : entries)
            entry.dbgDumpToLog();
    }

    public DirectorySelector(final Context context) {
        this.context = context;
    }

    // / При успехе возвращает путь к найденному файлу obb или null
    public String findFileFromObb() {
        if (!checkPermissions())
            return null; // внешнее хранилище не доступно - выходим
        final SafeFile[] dirs = SafeFile.convertArray(context.getObbDirs());
        if (dirs == null || dirs.length == 0)
            return null;
        // Matches names like main.<at least seven digits>.<package name>.obb.
        final Pattern namePtrn = Pattern.compile("^main\\.\\d{7,}\\." + context.getPackageName() + "\\.obb$");
        final List<Pair<String /*имя*/, String /*путь*/>> obbFiles = new ArrayList<Pair<String, String>>();
        for (final SafeFile dir : dirs) {
            if (dir == null || !dir.isDirectory())
                continue;
            final String[] names = dir.list();
            if (names == null || names.length == 0)
                continue;
            for (final String name : names) {
                if (name == null || !namePtrn.matcher(name).matches())
                    continue;
                final SafeFile file = new SafeFile(dir, name);
                if (!file.isFile())
                    continue;
                final String path = file.getAbsolutePath();
                obbFiles.add(new Pair<String, String>(name, path));
                LogEx.i(TAG, "OBB file found: %s", path);
            }
        }
        if (obbFiles.isEmpty())
            return null;
        Collections.sort(obbFiles, new Comparator<Pair<String, String>>() {

            @Override
            public int compare(final Pair<String, String> lhs, final Pair<String, String> rhs) {
                // Negation gives descending order. Names compare as text, not numbers, so of two
                // version codes with the same digit count the larger one wins.
                return 0 - lhs.first.compareTo(rhs.first); // файлы с бОльшими именами (почти всегда с большей версией) имеют приоритет
            }

        });
        final String path = obbFiles.get(0).second;
        LogEx.i(TAG, "OBB file selected: %s", path);
        return path;
    }

    ///// Находит корневую рабочую дирректорию на устройстве и возвращает путь к ней или null
    public String findExternalStorageDirectory() {
        // Unlike find(), nothing here is loaded, saved or cleaned up, and the application data
        // directory is not considered.
        addSystemExternalStorageEntries(); // только external directories
        unifyDirEntries(false);
        // проверка и сортировка элементов
        testEntries();
        unifyDirEntries(true);
        Collections.sort(entries, new DirEntry.CmpByFileTestAndFreeSpace(SUITABLE_FREE_SPACE));
        // Null unless the best sorted entry both exists and passed its file test.
        if (entries.isEmpty() || !entries.get(0).isExists() || !entries.get(0).isFileTestSuccess())
            return null;
        String path = entries.get(0).getDirPath();
        entries.clear();
        return path;
    }

    // / Находит рабочую дирректорию и возвращает путь к ней или null
    public String find() {
        if (!checkPermissions())
            return null;

        DirEntry selectedEntry;

        try {
            // удаление неактуального элемента
            // (например, если папка была удалена на хранилище, не являющимся external primary или же если сменилось имя пакета)
            loadLastEntry();
            dbgDumpDirEntriesToLog("Last entry.");
            // быстрая проверка элемента с прошлым результатом на то, чтобы не тестировать всё, если ничего не изменилось
            tryToSelectLastIfSuitable();

            // добавление остальных (пропсутим, те что уже есть) элементов
            addSystemExternalStorageEntries();
            addApplicationDataEntries();
            dbgDumpDirEntriesToLog("Full list.");
            // выявления дубликатов
            unifyDirEntries(false);

            // проверка и сортировка элементов
            testEntries();
            unifyDirEntries(true);
            Collections.sort(entries, new DirEntry.CmpByFileTestAndFreeSpace(SUITABLE_FREE_SPACE));
            dbgDumpDirEntriesToLog("Cutted sorted list.");

            // поочерёдная попытка выбрать подходящий, в случае любого удачного исода сразу прекращаем работу
            tryToSelectBySuitableFreeSpacePrevDataFirst();
            tryToSelectAnySuitable();
            tryToSelectAnyWithPrevData();
            // не удалось выбрать ни один вариант
            selectedEntry = null;
        }
        catch (SelectEntryHelper selectEntryHelper) {
            selectedEntry = selectEntryHelper.entry;
            dbgLog("Entry selected.");
            selectedEntry.dbgDumpToLog();
        }

        // удаляем все невыбранные пути, но сохраняем до этого пути внутри выбранного
        for (DirEntry entry : entries)
            if (entry != selectedEntry)
                entry.cleanup();

        dbgDumpDirEntriesToLog("State restored.");
        // освобождаем память
        entries.clear();

        // / Нет рабочей дирректории (или может когда-нибудь она появится)
        if (selectedEntry == null) {
            // удаляем прошлый выбор из настроек android
            removeLastEntry();
            return null;
        }

        // сохраняем текущий выбор в настройках android, затем возвращаем путь
        saveLastEntry(selectedEntry);

        return selectedEntry.getDirPath();
    }

    ///// Служебный класс применяется для выхода из процедур выбора ф/с пути
    private class SelectEntryHelper extends Exception {

        private final DirEntry entry;

        private SelectEntryHelper(final DirEntry entry) {
            this.entry = entry;
        }

    }

    // / Попытка быстрой проверки того, что предыдущий выбор ещё подходит
    private void tryToSelectLastIfSuitable() throws SelectEntryHelper {

        DirEntry lastDirEntry = null;

        // The remembered entry is told apart only by LAST_DIFF_DIR_ENTRY_PRIORITY_VALUE; add
        // methods must never use -1 as a value.
        for (DirEntry dirEntry : entries)
            if (dirEntry.getPriority().value == LAST_DIFF_DIR_ENTRY_PRIORITY_VALUE) {
                lastDirEntry = dirEntry;
                break;
            }

        // The fast path accepts only a NATURAL directory that exists and has at least
        // SUITABLE_FREE_SPACE; the file test runs only if it has not run yet.
        if (lastDirEntry == null || lastDirEntry.getType() != DirEntry.Type.NATURAL
                || !lastDirEntry.isExists() || lastDirEntry.getFreeSpace() < SUITABLE_FREE_SPACE)
            return;
        if ((lastDirEntry.isFileTestUndefined() && lastDirEntry.doFileTest())
                || lastDirEntry.isFileTestSuccess()) {
            throw new SelectEntryHelper(lastDirEntry);
        }

    }

    // / Попытка выбрать подходящий
    private void tryToSelectBySuitableFreeSpacePrevDataFirst() throws SelectEntryHelper {
        DirEntry selectedEntry = null;
        // Relies on the list already being sorted by CmpByFileTestAndFreeSpace: the first entry
        // that failed its file test or has under SUITABLE_FREE_SPACE ends the scan. Among the
        // rest, a NATURAL entry with previous data wins; otherwise the first one does.
        for (DirEntry dirEntry : entries) {
            if (!dirEntry.isFileTestSuccess() || dirEntry.getFreeSpace() < SUITABLE_FREE_SPACE)
                break;
            if (selectedEntry == null) selectedEntry = dirEntry;
            if (dirEntry.hasPreviousData() && dirEntry.getType() == DirEntry.Type.NATURAL) {
                selectedEntry = dirEntry;
                break;
            }
        }
        if (selectedEntry != null)
            throw new SelectEntryHelper(selectedEntry);
    }

    // / Попытка выбрать любой подходящий
    private void tryToSelectAnySuitable() throws SelectEntryHelper {
        for (DirEntry dirEntry : entries)
            if (dirEntry.isFileTestSuccess())
                throw new SelectEntryHelper(dirEntry);
    }

    // / Попытка выбрать любой подходящий
    private void tryToSelectAnyWithPrevData() throws SelectEntryHelper {
        for (DirEntry dirEntry : entries)
            if (dirEntry.hasPreviousData())
                throw new SelectEntryHelper(dirEntry);
    }

    // / Выявить одинаковые пути и удалить лишние из списка entries
    private void unifyDirEntries(final boolean strict) {
        // After a removal the indexes step back so the element that slid into the removed slot is
        // compared too: losing entry1 re-runs the same i, losing the j-th entry re-runs the same
        // j. With fewer than two entries the outer loop never runs.
        int i = 0, j;
        while (i < entries.size() - 1) {
            j = i + 1;
            while (j < entries.size()) {
                final DirEntry entry1 = entries.get(i);
                final DirEntry duplicate = entry1.checkDuplicate(entries.get(j), strict);

                if (duplicate != null) {
                    entries.remove(duplicate);
                    if (duplicate == entry1) {
                        --i;
                        break;
                    } else
                        --j;
                }

                ++j;
            }
            ++i;
        }
    }

    private void testEntries() {
        // Entries whose file test already ran, such as the remembered one, are not tested again.
        for (DirEntry dirEntry : entries)
            if (dirEntry.ensureDirectory() || dirEntry.isExists())
                if (dirEntry.isFileTestUndefined())
                    dirEntry.doFileTest();
    }

    private class RemoveLastEntryException extends Exception {
        RemoveLastEntryException(final Exception e) {
            dbgLog("loadLastEntry() [" + e.getClass().getName() + "] " + e.getMessage());
        }
    }

    // / Загрузить прошлый выбранный путь из настроек android, переопределяет приоритет, создаёт только при успешной загрузке, иначе удаляет
    // / add() only
    private void loadLastEntry() {
        try {
            // значения
            String path;
            String type;
            String pgName;

            // работа с файлом настроек
            // Reads path, type name and group name in the order saveLastEntry writes them;
            // changing one side breaks the other. The streams are closed on every path.
            try (final FileInputStream fis = context.openFileInput(LAST_DIFF_DIR_ENTRY);
                 final ObjectInputStream is = new ObjectInputStream(fis)) {

                // получаем значения
                path = (String) is.readObject();
                type = (String) is.readObject();
                pgName = (String) is.readObject();
            } catch (Exception e) {
                // Any read failure, including a missing file, deletes the stored choice.
                throw new RemoveLastEntryException(e);
            }

            DirEntry.Type pathType;
            PriorityGroup priorityGroup;

            // распознавание данных
            try {
                // Values are stored by enum name, so renaming a DirEntry.Type or PriorityGroup
                // constant makes the saved choice unreadable and it is dropped.
                pathType = DirEntry.Type.valueOf(type);
                priorityGroup = PriorityGroup.valueOf(pgName);
            }
            catch (IllegalArgumentException e) {
                throw new RemoveLastEntryException(e);
            }

            entries.add(new DirEntry(path, pathType,
                    new DirEntry.Priority(priorityGroup.ordinal(), LAST_DIFF_DIR_ENTRY_PRIORITY_VALUE)
            ));

        }
        catch (RemoveLastEntryException e) {
            removeLastEntry();
        }
    }

    private void saveLastEntry(final DirEntry entry) {
        // The group must be a valid PriorityGroup ordinal, otherwise this indexing throws.
        final PriorityGroup pg = PriorityGroup.values()[entry.getPriority().group];

        // The streams are closed on every path, a failed write included.
        try (final FileOutputStream fos = context.openFileOutput(LAST_DIFF_DIR_ENTRY, Context.MODE_PRIVATE);
             final ObjectOutputStream oos = new ObjectOutputStream(fos)) {

            oos.writeObject(entry.getDirPath());
            oos.writeObject(entry.getType().name());
            oos.writeObject(pg.name());
        }
        catch (IOException e) {
            dbgLog("saveLastEntry(): " + e.getMessage());
        }

    }

    private void removeLastEntry() {
        context.deleteFile(LAST_DIFF_DIR_ENTRY);
    }

    @SuppressWarnings("JavaDoc")
    /**
     *  add() only
     */
    private void addSystemExternalStorageEntries() {
        final SafeFile[] files = SafeFile.convertArray(context.getExternalFilesDirs(null));
        if (files == null)
            return;
        // Counts only non-null directories, so priority values stay consecutive from 0 when some
        // storage is unavailable.
        int i = 0;
        for (SafeFile file : files) {
            if (file == null)
                continue;
            entries.add(new DirEntry(file, DirEntry.Type.NATURAL,
                    new DirEntry.Priority(PriorityGroup.SYSTEM_EXTERNAL_STORAGE.ordinal(), i)));
            ++i;
        }
    }

    @SuppressWarnings("JavaDoc")
    /**
     *  add() only
     */
    private void addManualExternalStorageEntries() {
        final String path = getExternalStorageRootPath();
        if (path == null)
            return;
        entries.add(new DirEntry(path + ANDROID_DATA_PATH_FRAGMENT + context.getPackageName() + FILES_PATH_FRAGMENT,
                DirEntry.Type.NATURAL, new DirEntry.Priority(PriorityGroup.MANUAL_EXTERNAL_STORAGE.ordinal(), 0)));
        entries.add(new DirEntry(path + "/." + context.getPackageName() + "/",
                DirEntry.Type.EXTRA, new DirEntry.Priority(PriorityGroup.MANUAL_EXTERNAL_STORAGE.ordinal(), 1)));
    }

    @SuppressWarnings("JavaDoc")
    /**
     *  add() only
     */
    private void addSecondaryExternalStorageEntries() {
        final String path = getSecondaryStorageRootPath();
        if (path == null)
            return;
        entries.add(new DirEntry(path + ANDROID_DATA_PATH_FRAGMENT + context.getPackageName() + FILES_PATH_FRAGMENT,
                DirEntry.Type.NATURAL, new DirEntry.Priority(PriorityGroup.SECONDARY_EXTERNAL_STORAGE.ordinal(), 0)));
        entries.add(new DirEntry(path + "/." + context.getPackageName() + "/",
                DirEntry.Type.EXTRA, new DirEntry.Priority(PriorityGroup.SECONDARY_EXTERNAL_STORAGE.ordinal(), 1)));
    }

    @SuppressWarnings("JavaDoc")
    /**
     *  add() only
     */
    private void addApplicationDataEntries() {
        final File filesDir = context.getFilesDir();
        // Null filesDir adds nothing, leaving only external candidates.
        if (filesDir == null)
            return;
        final SafeFile folder = new SafeFile(filesDir);
        entries.add(new DirEntry(folder, DirEntry.Type.NATURAL,
                new DirEntry.Priority(PriorityGroup.APPLICATION_DATA.ordinal(), 0)));
    }

    @SuppressWarnings("JavaDoc")
    /**
     *  add() only
     */
    private void addTemporaryDirectoryEntries() {
        entries.add(new DirEntry("/data/local/tmp/." + context.getPackageName() + "/",
                DirEntry.Type.EXTRA, new DirEntry.Priority(PriorityGroup.TEMPORARY_DIRECTORY.ordinal(), 0)));
    }

    private static String getExternalStorageRootPath() {
        // Storage that is not mounted yields null rather than a path that cannot be used.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;
        final File dir = Environment.getExternalStorageDirectory();
        if (dir == null)
            return null;
        return new SafeFile(dir).getAbsolutePath();
    }

    private static String getSecondaryStorageRootPath() {
        final String path;
        try {
            // Reading the environment may throw SecurityException, treated like an unset variable.
            path = System.getenv("SECONDARY_STORAGE");
            if (path == null)
                return null;
        } catch (SecurityException e) {
            // переменная окружения недоступна
            return null;
        }
        final SafeFile folder = new SafeFile(path);
        // Returned only when the path names an existing directory.
        return folder.isDirectory() ? folder.getAbsolutePath() : null;
    }

    private boolean checkPermissions() {
        return true;
    }

}
