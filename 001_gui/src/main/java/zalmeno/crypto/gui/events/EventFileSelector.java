/*
 * Finds the input document that matches a signature matcher's current hash: first in a hash-keyed
 * cache, then among the supplied input handlers, and finally by asking the user to pick a file in
 * an open dialog. Every outcome is written back to the cache. The description is recorded as
 * obtained or not, and the absolute path of the matcher's current file is mapped to the hash. The
 * cache map may come from the caller and is shared with it, and the getters return the live maps.
 */
package zalmeno.crypto.gui.events;

import zalmeno.desktop.FileDialog;
import zalmeno.desktop.View;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;

import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class EventFileSelector implements EventHandlerSelectorWithMatcher {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private final List<InputHandler> handlers;
    private final Map<ByteArray, InputHandler> matchedFile;
    private final Map<String, Boolean> requestedFile = new HashMap<>();
    private final HashMap<String, ByteArray> matchedFilePath = new HashMap<>();
    private final View view;

    /**
     * Wraps a byte array so that map keys compare by content: two keys built from separate arrays
     * holding the same bytes are equal and hash alike.
     */
    public static class ByteArray {
        public byte[] buffer;

        public ByteArray(byte[] array) {
            buffer = array;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(buffer);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof ByteArray))
                return false;
            return Arrays.equals(buffer, ((ByteArray) obj).buffer);
        }
    }

    public EventFileSelector(List<InputHandler> handlers, Map<ByteArray, InputHandler> matchedFile, View view) {
        this.handlers = handlers;
        // A null map is replaced by an empty one; a non-null map is kept as given, so entries
        // added here show up in the caller's map.
        if (matchedFile == null) {
            matchedFile = new HashMap<>();
        }
        this.matchedFile = matchedFile;
        this.view = view;
    }

    public Map<ByteArray, InputHandler> getMatchedFile() {
        return matchedFile;
    }

    public Map<String, Boolean> getRequestedFile() {
        return requestedFile;
    }

    public HashMap<String, ByteArray> getMatchedFilePath() {
        return matchedFilePath;
    }

    public InputHandler selectHandler() {
        return null;
    }

    @Override
    public InputHandler selectHandler(FileSignatureMatcher matcher, String description) {
        try {
            ByteArray key = new ByteArray(matcher.getCurrentHash());  
            // A document read from memory (content of a container) has no handler and no file.
            File fileInput = matcher.getCurrentHandler() == null ? null
                    : ((FileInputHandler) matcher.getCurrentHandler()).getFile();
            // A key cached with a null value fails this test, so a document the user skipped
            // earlier goes through the handlers and the dialog again.
            if (matchedFile.containsKey(key) && matchedFile.get(key) != null) {
                requestedFile.put(description, true);
                if (fileInput != null)
                    matchedFilePath.put(fileInput.getAbsolutePath(), key);
                return matchedFile.get(key);
            } else {
                // Handlers are tried in list order, and the first one the matcher accepts is
                // cached and returned.
                for (InputHandler input : handlers) {
                    if (matcher.match(input)) {
                        requestedFile.put(description, true);

                        matchedFile.put(key, input);
                        if (fileInput != null)
                            matchedFilePath.put(fileInput.getAbsolutePath(), key);

                        return input;
                    }
                }
            }

            FileDialog fd = new FileDialog(view, description, new String[] { "*.*" });

            if (fileInput != null) {
                // The dialog opens in the folder of the document being processed; for in-memory
                // content it keeps the dialog's default folder.
                fd.setInitialDirectory(fileInput.getParentFile().getAbsolutePath());
            }

            List<String> selectedFiles = fd.showOpenDialog(true);
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                requestedFile.put(description, true);

                // Only the first selected path is used.
                File f = new File(selectedFiles.get(0));
                InputHandler newInput = DataHandlerBuilder.get().setFile(f).buildInput();

                matchedFile.put(key, newInput);
                if (fileInput != null)
                    matchedFilePath.put(fileInput.getAbsolutePath(), key);
                return newInput;
            }
            requestedFile.put(description, false);
            matchedFile.put(key, null);
            if (fileInput != null)
                matchedFilePath.put(fileInput.getAbsolutePath(), key);
            return null;

        } catch (Throwable th) {
            logger.error("Error selecting file " + th.getMessage(), th);
        }
        return null;
    }
}
