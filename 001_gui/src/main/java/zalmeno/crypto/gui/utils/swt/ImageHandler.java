package zalmeno.crypto.gui.utils.swt;

import zalmeno.validator.parser.utils.DerParserUtils;
import zalmeno.validator.parser.utils.M7MParserUtils;
import zalmeno.validator.parser.utils.PadesParserUtils;
import zalmeno.validator.parser.utils.XmlParserUtils;
import zalmeno.validator.parser.utils.ZipParserUtils;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Util;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.util.TmpFileUtils;
import it.actalis.vol.utils.Constants;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class ImageHandler {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private static final HashMap<String, String> iconCache = new HashMap<>();

    /**
     * Loads a theme resource and returns it as a data URI: "logo.png" yields
     * "data:image/png;base64," followed by the encoded bytes. An unrecognised extension gives bare
     * Base64 with no prefix. Null or empty input, a bad URL or an IO error give "".
     */
    public static String retrieveBase64Image(String image) {
        if (image == null || image.isEmpty()) {
            return "";
        }
        URL imgPath = ImageHandler.stringImageToPath(image);
        if (imgPath == null) {
            return "";
        }
        try (InputStream is = imgPath.openStream()) {
            if (is == null) {
                logger.error("error in retrieveBase64Image: " + image + " image not found");
                return null;
            }
            byte[] buf = new byte[4096];
            int n;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The loop ends when read returns 0 or -1 and buffers the whole resource in memory
            // before encoding.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The extension is taken from the last dot of the file name, so "icons/a.png" gives
            // ".png" and a name without one gives ".".
            String extension = "." + FilenameUtils.getExtension(image);
            String imageBase64 = Base64.getEncoder().encodeToString(out.toByteArray());
            String prefix = getDataUriPrefix(extension);
            imageBase64 = prefix + imageBase64;
            return imageBase64;
        } catch (IOException ex) {
            logger.error("error in retrieveBase64Image: " + ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * Copies a theme resource into the given file, truncating any existing content. Errors are
     * logged and swallowed, so the caller cannot tell a failed copy from a good one. The target is
     * only opened after the resource stream opens, so a resource that fails to open leaves the
     * file untouched.
     */
    public static void retrieveImageFromResourcesToFile(String image, File file) {
        URL img_path = ImageHandler.stringImageToPath(image);
        if (img_path != null) {
            FileOutputStream out = null;
            try (InputStream is = img_path.openStream();) {
                if (is == null) {
                    logger.error("error in retrieveBase64Image: " + image + " image not found");
                    return;
                }
                byte[] buf = new byte[4096];
                int n;
                out = new FileOutputStream(file.getAbsolutePath());
                while ((n = is.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (IOException ex) {
                logger.error("error in retrieveBase64Image: " + ex.getMessage(), ex);
            } finally {
                // out is opened outside the try-with-resources, so it is closed here; it is still
                // null if openStream failed.
                Util.closeQuietly(out);
            }
        }

    }

    //this method check file type to create prefix for base64 uri
    public static String retrieveBase64ImageFromFile(File file) {
        // As in retrieveBase64Image, the extension comes from the last dot. Returns null on any
        // IO error.
        try (FileInputStream is = new FileInputStream(file);) {
            byte[] buf = new byte[4096];
            int n;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            String imageBase64 = new String(Base64.getEncoder().encode(out.toByteArray()));
            String extension = "." + FilenameUtils.getExtension(file.getName());
            String prefix = getDataUriPrefix(extension);
            imageBase64 = prefix + imageBase64;
            return imageBase64;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Matches case-insensitively, so ".PNG" and ".png" both give the PNG prefix, and ".jpg" and
     * ".jpeg" share the JPEG type. Any other value, including "." from a name with no extension,
     * returns "", so callers emit raw Base64.
     */
    private static String getDataUriPrefix(String extension) {
        String prefix;
        switch (extension.toLowerCase()) {
            case ".png":
                prefix = "data:image/png;base64,";
                break;
            case ".jpeg":
                prefix = "data:image/jpeg;base64,";
                break;
            case ".jpg":
                prefix = "data:image/jpeg;base64,";
                break;
            case ".gif":
                prefix = "data:image/gif;base64,";
                break;
            case ".svg":
                prefix = "data:image/svg+xml;base64,";
                break;
            default:
                prefix = "";
                break;
        }
        return prefix;
    }

    /**
     * Uses the same resource lookup as retrieveBase64Image but returns the raw bytes. It returns
     * null rather than "" for null input, a bad URL or an IO error.
     */
    public static byte[] retrieveByteArrayImage(String image) {
        if (image == null) {
            return null;
        }
        URL img_path = ImageHandler.stringImageToPath(image);
        if (img_path == null) {
            return null;
        }
        try (InputStream is = img_path.openStream()) {
            if (is == null) {
                logger.error("error in retrieveBase64Image: " + image + " image not found");
                return null;
            }
            byte[] buf = new byte[4096];
            int n;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException ex) {
            logger.error("error in retrieveBase64Image: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The URL constructor needs a stream handler for the "theme" protocol installed in the JVM.
     * Without one it throws MalformedURLException for an unknown protocol, and null is returned.
     */
    public static URL stringImageToPath(String image) {
        try {
            return new URL("theme:images/" + image);
        } catch (MalformedURLException ex) {
            logger.error("error in stringToPath: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Passes no File, so only the handler's name and content decide the extension.
     */
    public static String retrieveSystemIcon(InputHandler ih) throws IOException {
        return retrieveSystemIcon(null, ih.getName(), ih);
    }

    public static String retrieveSystemIcon(File f) throws IOException {
        return retrieveSystemIcon(f, f.getName());
    }

    /**
     * Creates an empty temp file carrying the name's lowercased extension, so "report.PDF" gives a
     * file ending in ".pdf". That real file of the same type is then used for the handler and the
     * icon lookup.
     */
    public static String retrieveSystemIcon(String fileName) throws IOException {
        String ext = "";
        if (fileName.contains(".")) {
            ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        }
        File temp = TmpFileUtils.createTempFile("temp", "." + ext);
        InputHandler ih = null;
        try {
            // If building the handler fails, the error is logged and ih stays null, which
            // getFileExtension and retrieveFileType both accept.
            ih = DataHandlerBuilder.get().setFile(temp).buildInput();
        } catch (FileNotFoundException | MalformedURLException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException | URISyntaxException ex) {
            logger.error(ex.getMessage(), ex);
        }
        try {
            return retrieveSystemIcon(temp, temp.getName(), ih);
        } finally {
            // Closed in finally because the icon lookup can throw IOException.
            if (ih != null) {
                ih.close();
            }
        }
    }

    public static String retrieveSystemIcon(String fileName, InputHandler fileHandler) throws IOException {
        return retrieveSystemIcon(null, fileName, fileHandler);
    }

    /**
     * Follows the same pattern as the String overload but wraps the caller's own file, which must
     * stay in place until the icon is produced.
     */
    public static String retrieveSystemIcon(File f, String fileName) throws IOException {
        InputHandler filehandler = null;
        try {
            filehandler = DataHandlerBuilder.get().setFile(f).buildInput();
        } catch (FileNotFoundException | MalformedURLException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyManagementException | URISyntaxException ex) {
            logger.error(ex.getMessage(), ex);
        }
        try {
            return retrieveSystemIcon(f, fileName, filehandler);
        } finally {
            if (filehandler != null) {
                filehandler.close();
            }
        }
    }

    /**
     * ih may be null. f is only used when the extension falls outside the SVG groups.
     */
    public static String retrieveSystemIcon(File f, String fileName, InputHandler ih) throws IOException {

        String ext = getFileExtension(fileName, ih);
        return retrieveSystemIconByExt(f, ext);
    }

    /**
     * Returns a cached URL when there is one. Otherwise it takes one of three routes: a fixed
     * theme SVG for the extensions in the first switch; the platform icon of f rendered to PNG;
     * or, if that throws FileNotFoundException or NullPointerException, a bundled PNG chosen by
     * extension. An IOException from any step propagates and nothing is cached.
     */
    public synchronized static String retrieveSystemIconByExt(File f, String ext) throws IOException {
        String tmpImgFile = null;
        String toRet = null;
        // A cache hit skips all work on f, so different files with the same extension share one
        // icon.
        if ((toRet = iconCache.get(ext)) != null) {
            return toRet;
        }
        try {
            File tempImage = TmpFileUtils.createTempFile("tempSVG", ".svg");
            tmpImgFile = tempImage.getAbsolutePath();
            boolean toSVG = true;
            switch (ext) {
                case "tsd":
                case "tsr":
                    // REPLACE_EXISTING is required because createTempFile has already created the
                    // target; without it the copy would fail on the existing file.
                    try (InputStream in = new URL("theme:images/icons/ArubaSign-Icona_mark_white.svg").openStream()) {
                        Files.copy(in, tempImage.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
                case "p7m":
                case "asic":
                case "asice":
                case "asics":
                case "msm":
                    try (InputStream in = new URL("theme:images/icons/ArubaSign-Icona_p7m_white.svg").openStream()) {
                        Files.copy(in, tempImage.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
                case "p7e":
                    try (InputStream in = new URL("theme:images/icons/ArubaSign-Icona_encrypt_white.svg").openStream()) {
                        Files.copy(in, tempImage.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
                default:
                    toSVG = false;
                    break;
            }
            if (toSVG) {
                tmpImgFile = "file://" + tmpImgFile;
                iconCache.put(ext, tmpImgFile);
                return tmpImgFile;
            }
            // ShellFolder is a JDK-internal class that asks the operating system for a file's
            // icon; getIcon(true) requests the large variant.
            sun.awt.shell.ShellFolder sf = sun.awt.shell.ShellFolder.getShellFolder(f);
            java.awt.Image img = sf.getIcon(true);
            java.awt.image.BufferedImage bi;
            if (img instanceof BufferedImage) {
                bi = (BufferedImage) img;
            } else {
                // An icon that is not already a BufferedImage is drawn into a 4-byte ABGR buffer,
                // so ImageIO can encode it as PNG with its transparency.
                bi = new BufferedImage(
                        img.getWidth(null),
                        img.getHeight(null),
                        BufferedImage.TYPE_4BYTE_ABGR);
                java.awt.Graphics2D g2d = bi.createGraphics();
                g2d.drawImage(img, null, null);
            }
            File temp = TmpFileUtils.createTempFile("temp", ".png");
            try (FileOutputStream out = new FileOutputStream(temp);) {

                ImageIO.write(bi, "PNG", out);
            }
            // tmpImgFile is repointed from the unused SVG temp file to the PNG just written.
            tmpImgFile = temp.getAbsolutePath();
        } catch (FileNotFoundException | NullPointerException ex) {
            File temp = TmpFileUtils.createTempFile("temp", ".png");
            tmpImgFile = temp.getAbsolutePath();
            switch (ext) {
                case "txt":
                case "rtf":
                    try (InputStream in = new URL("theme:images/icons/text.png").openStream()) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
                case "pdf":
                    try (InputStream in = new URL("theme:images/icons/pdf.png").openStream()) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
                case "xml":
                    try (InputStream in = new URL("theme:images/icons/xml.png").openStream()) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
                case "doc":
                case "docx":
                    try (InputStream in = new URL("theme:images/icons/ms-word.png").openStream()) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
                case "xls":
                case "xlsx":
                    try (InputStream in = new URL("theme:images/icons/ms-excel.png").openStream()) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
                case "ppt":
                case "pptx":
                    try (InputStream in = new URL("theme:images/icons/ms-powerpoint.png").openStream()) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
                // Covers every extension not listed, including "".
                default:
                    try (InputStream in = new URL("theme:images/icons/default-doc.png").openStream()) {
                        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    break;
            }
        }

        // The shell-icon and bundled-PNG paths both end here, so both are cached the same way as
        // the SVG path.
        tmpImgFile = "file://" + tmpImgFile;
        iconCache.put(ext, tmpImgFile);
        return tmpImgFile;
    }

    /**
     * Lowercases the text after the last dot, so "Contract.PDF.P7M" gives "p7m". For the eight
     * listed extensions the name is checked against the content, and the type read from the
     * content wins on disagreement. A "data.xml" whose content reads as PDF returns "pdf", and one
     * with no recognised type returns "". A name with no extension uses the content type alone.
     * Other extensions are returned as given.
     */
    public static String getFileExtension(String fileName, InputHandler fileHandler) {
        String ext = "";
        if (fileName != null && fileName.contains(".")) {
            ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        }

        if ("p7m".equals(ext) || "tsd".equals(ext) || "tsr".equals(ext) || "pdf".equals(ext) || "xml".equals(ext) || "m7m".equals(ext) || "asice".equals(ext) || "asics".equals(ext)) {
            boolean equals = false;
            String extension = ext;
            if (extension != null && !extension.isEmpty() && fileHandler != null) {
                // "asice" and "asics" are compared as "asic", because retrieveFileType reports any
                // ZIP as "asic". On a match the original "asice" or "asics" is kept.
                if ("asice".equalsIgnoreCase(extension) || "asics".equalsIgnoreCase(extension)) {
                    extension = "asic";
                }
                equals = extension.equalsIgnoreCase(retrieveFileType(fileHandler));
            }
            // With a null handler, equals stays false and retrieveFileType(null) returns "", so a
            // listed extension with no handler becomes "".
            if (!equals) {
                ext = retrieveFileType(fileHandler);
            }
        } else if (ext.isEmpty()) {
            ext = retrieveFileType(fileHandler);
        }
        return ext;
    }

    /**
     * Runs the checks in a fixed order and returns the first match: the DER identifier against
     * three fixed values, then the PDF, XML, ZIP and M7M tests on the same handler. It returns ""
     * for a null handler, for no match, or when a CapiException is thrown.
     */
    public static String retrieveFileType(InputHandler inputHandler) {
        if (inputHandler == null) {
            return "";
        }
        try {
            String type = DerParserUtils.retrieveDerID(inputHandler, true);
            if ("1.2.840.113549.1.7.2".equals(type)) {
                return "p7m";
            } else if ("1.2.840.113549.1.9.16.1.31".equals(type)) {
                return "tsd";
            } else if ("1.2.840.113549.1.9.16.1.4".equals(type)) {
                return "tsr";
            } else if (PadesParserUtils.isPDF(inputHandler)) {
                return "pdf";
            } else if (XmlParserUtils.isXML(inputHandler)) {
                return "xml";
            } else if (ZipParserUtils.isZip(inputHandler)) {
                return "asic";
            } else if (M7MParserUtils.isM7M(inputHandler)) {
                return "m7m";
            }
            return "";
        } catch (CapiException ex) {
            return "";
        }

    }

}
