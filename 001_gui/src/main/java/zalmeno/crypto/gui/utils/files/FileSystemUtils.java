/*
 * Static helpers for files chosen by the user: probing whether a directory accepts new files,
 * collecting files from paths by walking folders recursively, picking a free output name, opening
 * a folder in the desktop's file manager and checking an extension against an allow list. Failures
 * in the probe and in openFolder are logged through the shared logger instead of thrown.
 */
package zalmeno.crypto.gui.utils.files;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.utils.swt.ImageHandler;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileSystemUtils {

    private final static EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    public static boolean testWritableDir(final File f) {
        final File test;
        if (!f.isDirectory())
            return false;
        boolean canWrite = false;
        try {
            test = new File(f.getAbsolutePath() + File.separator + "Dummy_test_filedjsjfkdskk.fff");
            // createNewFile returns false when the probe file already exists, so a leftover probe
            // makes this report false; if creation succeeds but the delete throws, canWrite is
            // already true and true is returned.
            canWrite = test.createNewFile();
            Files.deleteIfExists(test.toPath());
        } catch (IOException e) {
            FileSystemUtils.logger.error(e.getMessage(), e);
        }
        return canWrite;
    }

    public static boolean areFilesInSameFolder(final List<? extends File> fileList) {
        if (fileList.size() <= 1)
            return true;
        // Parent path strings are compared as given, without canonicalizing, so two spellings of
        // one folder count as different.
        final String fileFolderPath = fileList.get(0).getParent();
        for (final File f : fileList)
            if (!fileFolderPath.equals(f.getParent()))
                return false;
        return true;
    }

    public static void openFolder(final File folder) {

        if (!folder.exists()) {
            FileSystemUtils.logger.error("Folder " + folder.getAbsolutePath() + " does not exist");
        } else {

            try {
                // On Linux xdg-open is started directly with an argument array, without a shell,
                // and is not waited for; elsewhere java.awt.Desktop is used when the platform
                // supports it.
                if (Platform.isLinux()) {
                    FileSystemUtils.logger.debug("Exec xdg-open {}", folder.getAbsolutePath());
                    Runtime.getRuntime().exec(new String[] {"xdg-open", folder.getAbsolutePath()});
                } else {
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(folder);
                    } else {
                        FileSystemUtils.logger.error("Desktop not supported");
                    }
                }
            } catch (final IOException e) {
                FileSystemUtils.logger.error(e.getMessage(), e);
            }
        }
    }

    public static File renameFilesWithSameName(final File outputDestinationName, final String fileName, final String extension) throws IOException {
        File fileToTestName = new File(outputDestinationName + File.separator + fileName + extension);
        int nameAddition = 1;
        // The name is split at its first dot: with report.pdf and report(1).pdf present, the loop
        // tries report(1).pdf, skips it, then picks report(2).pdf. Taken numbers only increment
        // nameAddition without replacing the candidate, so the loop ends once a free name is
        // assigned.
        while (fileToTestName.exists()) {
            final File tempName = new File(
                    fileToTestName.getParentFile().getCanonicalPath() + File.separator + fileToTestName.getName().substring(0, fileToTestName.getName().indexOf(".")) + "(" + nameAddition + ")"
                            + fileToTestName.getName().substring(fileToTestName.getName().indexOf(".")));
            if (!tempName.exists())
                fileToTestName = tempName;
            nameAddition++;
        }
        return fileToTestName;
    }

    public static void listFilesForFolderSubfolder(final List<File> listForAllFiles, final File folderPath) {
        final File[] files = folderPath.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, which ends this branch
        // without adding anything.
        if (files == null) {
            return;
        }
        for (final File file : files) {
            // Symbolic links and .lnk shortcut files are skipped, so recursion does not follow
            // symbolic links; the extension match is case-sensitive.
            if (Files.isSymbolicLink(file.toPath()) || FilenameUtils.getExtension(file.getName()).equals("lnk"))
                continue;
            if (file.isDirectory()) {
                FileSystemUtils.listFilesForFolderSubfolder(listForAllFiles, file);
            } else {
                listForAllFiles.add(file);
            }
        }
    }

    public static List<File> getFilesFromPath(final String[] filesPaths) {
        final List<File> filesList = new ArrayList<>();
        for (final String filesPath : filesPaths) {
            final File file = new File(filesPath);

            // Symbolic links are skipped
            if (Files.isSymbolicLink(file.toPath())) {
                continue;
            }

            // Paths that are neither a directory nor a regular file, such as ones that do not
            // exist, are dropped silently; top-level .lnk files are not filtered here, unlike
            // those found inside folders.
            if (file.isDirectory())
                FileSystemUtils.listFilesForFolderSubfolder(filesList, file);
            else if (file.isFile())
                filesList.add(file);
        }
        return filesList;
    }

    public static boolean isFileSafeToOpen(final InputHandler<?> input, String fileExt) {
        // An empty extension falls back to ImageHandler.retrieveFileType on the input; the match
        // against SECURE_TO_OPEN_EXT ignores case.
        if (fileExt.equals(""))
            fileExt = ImageHandler.retrieveFileType(input);
        for (final String ext : zalmeno.crypto.gui.utils.Constants.SECURE_TO_OPEN_EXT)
            if (fileExt.equalsIgnoreCase(ext))
                return true;
        return false;
    }

}
