/*
 * Loads one PDF at a time into static state and renders its pages to images. asyncInitialize runs
 * the private constructor on a single-thread executor; the constructor converts the file if
 * needed, parses it and fills document, renderer, pageCount and pageSizes. Every reader calls
 * awaitLoader first, which blocks until that task ends and throws IOException if it produced no
 * loader. Rendering is serialized on lock, which closeDocument also holds, and the closed flag
 * makes later page requests return empty results.
 */
package zalmeno.crypto.gui.pdf.loader;

import zalmeno.crypto.gui.pdf.bean.PdfAnnotation;
import zalmeno.crypto.gui.utils.OfficeDocumentConverter;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfPagesLoader {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final Object lock = new Object();
    private static ExecutorService executor;
    /**
     * Yields the loader instance, or null when the constructor threw IOException; awaitLoader
     * turns that null into an exception.
     */
    private static Future<PdfPagesLoader> loaderFuture;

    private static PDFRenderer renderer;
    private static PDDocument document;
    private static int pageCount = 0;
    /**
     * Holds each page's size at zoom 1.0 and is filled lazily on first render; a null entry means
     * the page has not been measured yet.
     */
    private static Dimension[] pageSizes;
    private static boolean closed = false;

    public static void asyncInitialize(final File pdfFile) {
        // closed is reset and a new executor is created on each call, so a document loaded after
        // closeDocument can be used again.
        closed = false;
        executor = Executors.newSingleThreadExecutor();
        synchronized (lock) {
            loaderFuture = executor.submit(() ->
            {
                try {
                    return new PdfPagesLoader(pdfFile);
                } catch (final IOException e) {
                    logger.error(e.getMessage(), e);
                }
                return null;
            });
        }
    }

    private PdfPagesLoader(final File pdfFile) throws IOException {
        File fileToRead = pdfFile;
        if (OfficeDocumentConverter.needConversion(pdfFile)) {
            fileToRead = OfficeDocumentConverter.convert(pdfFile);
        }
        // PDFBox keeps up to 10000000 bytes of the parsed file in main memory and spills the rest
        // to a scratch file.
        final ScratchFile scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000L));
        final RandomAccess dataSource;
        try (FileInputStream input = new FileInputStream(fileToRead)) {
            dataSource = scratchFile.createBuffer(input);
        }
        final PDFParser parser = new PDFParser(dataSource, scratchFile);
        parser.parse();
        // These assignments set static fields, so the instance handed to the future carries no
        // state of its own.
        document = parser.getPDDocument();
        renderer = new PDFRenderer(document);
        pageCount = document.getNumberOfPages();
        pageSizes = new Dimension[pageCount];
    }

    /**
     * index is zero based and must be below pageCount; otherwise pageSizes throws an uncaught
     * ArrayIndexOutOfBoundsException. A render failure is logged and gives null.
     */
    public synchronized static BufferedImage loadPage(final int index, final float zoomFactor) throws IOException {
        if (closed) {
            return null;
        }
        awaitLoader();
        synchronized (lock) {
            BufferedImage img = null;
            try {
                img = renderer.renderImage(index, zoomFactor, ImageType.RGB);
                if (pageSizes[index] == null) {
                    // Stores the size divided by zoom: a 1190 by 1684 image rendered at zoom 2.0
                    // is cached as 595 by 842.
                    pageSizes[index] = new Dimension((int) (img.getWidth() / zoomFactor),
                            (int) (img.getHeight() / zoomFactor));
                }
            } catch (final IOException e) {
                logger.error(e.getMessage(), e);
            }
            return img;
        }
    }

    public static int getPageCount() throws IOException {
        if (closed) {
            return 0;
        }
        awaitLoader();
        return pageCount;
    }

    public static boolean isLoaded() {
        // Must follow asyncInitialize. A failed load also counts as done, so true does not mean
        // the document is usable.
        return loaderFuture.isDone();
    }

    public synchronized static Dimension getPageDimension(final int index, final float zoomFactor) throws IOException {
        if (closed) {
            return new Dimension();
        }
        awaitLoader();
        if (pageSizes[index] != null) {
            // Scales the cached size and rounds it: 595 by 842 at zoom 1.5 gives 893 by 1263.
            return new Dimension(Math.round(pageSizes[index].width * zoomFactor), Math.round(pageSizes[index].height * zoomFactor));
        }
        try {
            // Without a cached size, the page is fully rendered just to measure it, and the
            // rendered size is returned without scaling.
            final BufferedImage img = renderer.renderImage(index, zoomFactor, ImageType.RGB);
            pageSizes[index] = new Dimension((int) (img.getWidth() / zoomFactor), (int) (img.getHeight() / zoomFactor));
            return new Dimension(img.getWidth(), img.getHeight());
        } catch (final IOException e) {
            logger.error(e.getMessage(), e);
        }
        return new Dimension(0, 0);
    }

    public static List<PdfAnnotation> getPageAnnotations(final int index) throws IOException {
        final List<PdfAnnotation> ret = new ArrayList<>();
        awaitLoader();
        try {
            final List<PDAnnotation> annotations = document.getPage(index).getAnnotations();
            for (final PDAnnotation annot : annotations) {
                final COSDictionary annotDict = annot.getCOSObject();
                // Keeps only fields of type Sig that have no value yet, which are unsigned
                // signature fields.
                if (annotDict.getCOSObject(COSName.V) != null) {
                    continue;
                }
                final COSName ft = annotDict.getCOSName(COSName.FT);
                if (ft == null) {
                    continue;
                }
                if (!"Sig".equals(ft.getName())) {
                    continue;
                }
                final COSArray sigRect = annotDict.getCOSArray(COSName.RECT);
                final String title = annotDict.getString(COSName.T);
                final int lowX = sigRect.getInt(0);
                final int lowY = sigRect.getInt(1);
                final int upperX = sigRect.getInt(2);
                final int upperY = sigRect.getInt(3);
                // Rect holds the lower-left and upper-right corners, and the rectangle uses lowX
                // and upperY as its origin: [100, 200, 300, 250] becomes x 100, y 250, width 200,
                // height 50.
                ret.add(new PdfAnnotation(new Rectangle(lowX, upperY, upperX - lowX, upperY - lowY), title));
            }
        } catch (final IOException e) {
            logger.error(e.getMessage(), e);
        }
        return ret;
    }

    public static PDDocument getPDDocument() throws IOException {
        awaitLoader();
        return document;
    }

    public static void closeDocument() {
        synchronized (lock) {
            closed = true;
            try {
                // Waits for the loading to end, so the document it loaded is the one closed; a failed load
                // throws here and leaves nothing to close.
                awaitLoader();
                document.close();
            } catch (final IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public static void shutDown() {
        // shutdownNow interrupts a load that is still running. If that leaves no loader,
        // awaitLoader inside closeDocument throws and the error is only logged.
        executor.shutdownNow();
        if (!closed) {
            closeDocument();
        }
    }

    private static PdfPagesLoader awaitLoader() throws IOException {
        PdfPagesLoader loader = null;
        try {
            // Blocks until the load task ends; an interruption or a task exception is logged and
            // treated as not loaded.
            loader = loaderFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error(e.getMessage(), e);
        }
        if (loader == null) {
            throw new IOException("PdfPagesLoader not loaded");
        }
        return loader;
    }

}
