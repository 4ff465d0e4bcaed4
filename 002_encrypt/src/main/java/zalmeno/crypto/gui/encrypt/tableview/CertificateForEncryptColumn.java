/*
 * Shows the certificates picked for encryption as a two-part column (a localized head and a
 * scrollable body) inside a View, and keeps it in sync with the shared CertsForEnryptHandler. The
 * constructor builds the head, the placeholder and the row container once. It then registers
 * listeners on the handler and on the validate flag, and both of them call update. update throws
 * away all rows and rebuilds them. It may check each certificate against a validation profile,
 * greys out the ones that fail, and collects the rest as the selection that sets selectionState.
 */
package zalmeno.crypto.gui.encrypt.tableview;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.encrypt.model.CertsForEnryptHandler;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.model.SourcedCertificate;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.swt.ImageHandler;
import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Image;
import zalmeno.desktop.observable.ObservableListener;
import zalmeno.desktop.observable.ObservableObject;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

public class CertificateForEncryptColumn {

    private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private final static I18N i18n = I18N.getInstance("zalmeno/crypto/gui/encrypt/i18n/i18n");

    private static final String trashIcon = ImageHandler.retrieveBase64Image("trash.svg");
    private static final String trashHoverIcon = ImageHandler.retrieveBase64Image("trash_hover.svg");

    private final DOMElement parentElement;
    private final View view;
    private final String emptyTextMessage;

    /**
     * Optional callback, replaced by each call to onEmpty. The handler listener runs it when the
     * handler reports a non-null, empty list, before the column is rebuilt.
     */
    private Runnable emptyListener = null;
    /**
     * Called with the handler's new list only after the rebuild, so getSelectedCerts already
     * matches that list when this listener runs.
     */
    private Listener<List<SourcedCertificate>> certChangeListener = null;

    private DivContainer bodyColumn;
    private DivContainer bodyContent;
    private DivContainer emptyTextDummy;
    private DivContainer emptyTextContainer;
    private DivContainer certsContainer;

    /**
     * Shared singleton. The column renders its list, re-reads it when the validate flag changes,
     * and removes certificates from it through the trash icons.
     */
    private CertsForEnryptHandler certsHandler = CertsForEnryptHandler.getInstance();
    /**
     * Decides whether update validates certificates. It is read on each handler change and
     * watched, so toggling it rebuilds the rows with the new setting.
     */
    private final ObservableObject<Boolean> validateEnabled;
    /**
     * Written once at the end of every update: true when at least one row counted as valid, which
     * includes every row when validation is off.
     */
    private final ObservableObject<Boolean> selectionState;
    /**
     * Holds the certificates counted as valid in the latest rebuild. It is cleared at the start of
     * each update and returned as is by getSelectedCerts.
     */
    private final List<SourcedCertificate> selectedCertificates = new ArrayList<>();

    public CertificateForEncryptColumn(final DOMElement toolContainer, final String emptyTextMessage, final View view,
            final ObservableObject<Boolean> validate, final ObservableObject<Boolean> selectionState) {
        parentElement = toolContainer;
        this.view = view;
        this.emptyTextMessage = emptyTextMessage;
        this.validateEnabled = validate;
        this.selectionState = selectionState;

        // column head
        final DivContainer headTh = new DivContainer("crypt_certsColumnHead", parentElement, view);
        headTh.addClass("fileColumnHead");

        final DivContainer headContainer = new DivContainer("crypt_certsColumnHead_container", headTh, view);
        headContainer.addClass("fileColumnHead_container");

        final DivContainer fullWidthDocument = new DivContainer("crypt_certColumnHeadCellDocuments", headContainer, view);
        fullWidthDocument.addClass("fileColumnHeadCell");
        fullWidthDocument.setInnerHTML(i18n.get("encrypt_form__step2__select__table_column1_header"));

        // body
        bodyColumn = new DivContainer("crypt_certColumnBody", parentElement, view);
        bodyColumn.addClass("crypt_certificateColumnBody");

        // The dummy and the message form the empty placeholder. showEmptyText and hideEmptyText
        // toggle them opposite to bodyContent.
        emptyTextDummy = new DivContainer("crypt_emptyTextDummyCert", bodyColumn, view);
        emptyTextContainer = new DivContainer("crypt_emptyTextCert", bodyColumn, view);
        emptyTextContainer.addClass("crypt_emptyText");
        emptyTextDummy.addClass("crypt_emptyTextDummy");
        emptyTextContainer.setInnerHTML(this.emptyTextMessage);

        bodyContent = new DivContainer("crypt_certColumnBodyContent", bodyColumn, view);
        bodyContent.addClass("crypt_certColumnBodyContent");

        // Holds one cell per certificate. update clears its inner HTML and refills it, so it must
        // exist before any listener can fire.
        certsContainer = new DivContainer("crypt_certForCryptColumn", bodyContent, view);

        // Runs on each handler change: first the empty callback, then a full rebuild with the
        // current validate flag and encrypting=false, then the change listener.
        certsHandler.addListener(result -> {
            if (result != null && result.isEmpty() && emptyListener != null) {
                emptyListener.run();
            }
            update(false, result, this.validateEnabled.getValue());
            if (certChangeListener != null) {
                certChangeListener.notify(result);
            }
        });

        // adding update listener for validate
        this.validateEnabled.addListener(new ObservableListener() {
            @Override
            protected final void run(Object o) {
                if (o instanceof Boolean) {
                    if (!certsHandler.getList().isEmpty()) {
                        update(false, certsHandler.getList(), (Boolean) o);
                    }
                }
            }
        });

        // The column starts with rows visible. If the handler already has certificates, they are
        // rendered at once instead of waiting for a change.
        hideEmptyText();
        if (!certsHandler.getList().isEmpty()) {
            update(false, certsHandler.getList(), this.validateEnabled.getValue());
        }
    }

    public void onEmpty(Runnable callback) {
        emptyListener = callback;
    }

    public void setOnCertChangeListener(Listener<List<SourcedCertificate>> listener) {
        certChangeListener = listener;
    }

    /**
     * Rebuilds every row from certs. When encrypting is true, the trash icons are shown but their
     * clicks are ignored. When validate is true, each certificate is verified before its row is
     * built. synchronized serializes the calls that come from the constructor and from both
     * listeners.
     */
    public synchronized void update(final boolean encrypting, final List<SourcedCertificate> certs, final boolean validate) {
        view.startBuffering();

        // Old rows and the old selection are dropped together, so the selection never holds a
        // certificate that no longer has a row.
        certsContainer.setInnerHTML("");
        selectedCertificates.clear();

        int index = 0;
        for (SourcedCertificate cert : certs) {
            boolean validity = true;

            // When validation is off, validity stays true, so every certificate is shown as usable
            // and selected.
            if (validate) {
                try {
                    ValidatedCertificate validationResult = ValidationFacade.verifyCertificate(cert,
                            ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, null);
                    // A certificate counts as valid only if it is valid, trusted and within its
                    // validity time, and not corrupted. For example, one that is trusted but
                    // expired becomes invalid.
                    if (!validationResult.isValid()
                            || !validationResult.isCertTrusted()
                            || !validationResult.isCertTimeValid()
                            || validationResult.isCertCorrupted()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Invalid Certificate {}", cert.getSubjectDN());
                            logger.debug("getCertValid {}", validationResult.isValid());
                            logger.debug("getCerTrust {}", validationResult.isCertTrusted());
                            logger.debug("getCertTimeValid {}", validationResult.isCertTimeValid());
                            logger.debug("getCertCorrupted {}", validationResult.isCertCorrupted());
                        }
                        validity = false;
                    }
                } catch (Throwable e) {
                    logger.error(e.getMessage(), e);
                    validity = false;
                }
            }

            // The index suffix keeps element ids unique per row. The resize handler passes this
            // cell's id to the page's cellResized function.
            final DivContainer cellDiv = new DivContainer("crypt_certsForCryptCell_" + index, certsContainer, view);
            cellDiv.addClass("cellContent");
            cellDiv.addJavascriptEventListener("resize", "function(evt) {cellResized(\"" + cellDiv.getId() + "\");}");

            final Image iconFile = new Image("crypt_certsForCryptColumn_iconFile_" + index, cellDiv, view);
            iconFile.addClass("icon_iconFile");
            iconFile.setSource("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAHeElEQVR42u1XfWxT1xV/EvugU6d1atdJFX+MqdKqrZpE10rVmNZOKpomlYoNdWRDWtUWQdoKqVqHMtR1pd0K+6BQmpRAgTUECC4kISEhTsi34ziO4yR2nBB/JZE/3rEdO35xIn/bnJ1zn+1YUDZpY/tns3R07z3v3HN+93fOPe9Zkv7/+5//uWwjO6ZN3Thj6jJP6FpuG6dNWvP4YLNY20Y6xDhlaBejRd8qxsmhgn3B7k764qi7eiYw2F6HAoDTqseZsR5UIj702I3/FVkEt4ipvfghSoyIFf0tp3Gg9QwOXv0b6gid/tpZ1Gvr0dB5Hg1dDWi8fhFHezRo6r2EY32NaB5owonBKzgx1IoW/VW0Drfh1Mg1nDZ24PSolk+KN8zdODveg/bJXnRM9qHTOoBuFptOgNBqqs0S08Koeps/xlw+Dbl8BrK5NGRYsmlIZ0jSaUilkzSmVJ0YU+KZapOk5+o6nVmzSdOeDOnYH/vNYxY4hts6KGKWGBAAmk4IAFgwymMGbDN+GNC7YMLqB53BBUbzPJgtHhgxzYF7LgDmyQWYdQAYRl1gMLqhX++EcasHhkfcMG5RR9uMTD45eFqM7Ntp6VcBMANcKLzobqwtAMiTqMZ8smQqoZ4+wwwkIEnCc2ZAsJBVT5rLpQq2icLJU4KNLOnZlyrq4RwTfSJm16fVawxcv/SRABBZWoZgOApLUQVCkSiEaK4oyxAu6JTlmFhHaR6lcTlG62V6HlForwKxlRgEQ1Ghi7CPsGoXCimwshoXAOxUFyKmpsYs8ZVR0dQIAFFlBQKhJeEkTAB4ZMdhFgrCa7vDDzOzfrA7ZXC5ZJr7xDxIQZYJANsJoAQuFGHdivCxspoQAGapOIuHLjHQqfmwVANrOVOlfJ4h+hPJOMQTcUgkVsnpipBkKi7s8rftWct/MQU36IaoAI6bJW4qakUeKwBQC4VzVy6c42w2CVPTXrBMeai4vCoLDhmsUwtgMDjA4w2Qnbq33Ico6rICnzF1qnV3uXaNgY4LH6Ba/dmSEzXwmkNFiYHDxQE9MDcHBMArqLc7/WC1eWCaUrEaXxXBcrdIXjCrAuBeoRb+CbPE7ZUX1y4cLTCAkLuFxny5CIepUkpue16mX5OsuNZFANywile/xED7uSOla8jXjiuYJSiqOCZuAxci68JRLlQa6ZkcWAK/HALZ7w6GXGeXZdOLCe/gllRg5Llk1HEotgj2INtwM0PMCQAWfZsA0NNEDIwXOmH7ufdLDPApi/c/kUyIeZyozeRydBXDYDTowWSyUmAF5hYCsOAwLNq7f5Zq+cM6bPmdhP2HJOw7KGEvibfr+5l4WBdW+0ERQGup+0r8thMA6g9jMV9suLqqAMg+UKIhCk73fXkJYjGlUFDZQsMiarNKAIw7U+d+I+HgYQltJ1SRL0s4Wyvh9f0SulufTOcz3hDv4f0TuisCQP+VU/Qu0KmdsK0MABeb2z0P+gEj2KwOWFiQwTIxDUNDo+DzBWB1hbtdRrCVXmxSmt/9HPb9RcIFCqo7+mU0ntyAA0fW41SNhPq3JNRWSbjqq45xGtj/+IDKen/LqbUaKAcQDEbo9EHKbxR8cgQ8vhD1/iDMe0hNazmgwBKBZACLk6/FL/5WQmcDUX/4HpTHXkFUTuONT76Frb+W0EKsjL4nob3rJ0nupOyf36YqgNOfzQDLErVNvZ1AeBYgSKkIyF6azwvq+UplcyoDnqFtyeY3JXTU0en/+nXMeA5gxroL7dX3Yv+7EgYbKRUfEZDmzelcVu0x/ErnmPz6/0wGWFweGQ4f14B52AC2URM4rDawGkfK8p8XAMKTu+KNRPFkNeX7919AS+1GCngfdlMxjpLO9ykBoJqYatuSyudUAKPdGhXA1TN3ZiBbQPvPJB04oxjeW3+T6e4iJnTvUN7/JOEYBQ22EYCzEnrOr8O4882VXC4p9hivN4iYurZPVAaWFj0CwD8S7hPt54+IhtXRcBS1DR9gJ7XvvsZDeOnoZuzdJ6H5jxTwIl09oj3QIiFQUcZI2o59FTsbDuDQtXoc1p6jr6wLGPDOqgzwB6l9cgjDwfl/+Rvv9boRPHng8xj6WMIVjYQRkmC9hAoBeeuNHbjpeQ2ODfeU7Dm41dBJnZD6gNNm2NrTdFKgYUp45OLgCuVrwneVGwZ3LW6d3L/5JVIcT/W4cW8L4pMv1+EzWw/efKFiB9YdXI/17z+Auyt/jPf/SIvrnoniO0c6+NvSzN+YPZdrtezTbtHv+Lc/6/d34s2K44mb390Tyq97KoKPPHus+1CV9MOqY1UNP6iy42N7bPmNO3340M9Diw9t899/1/9XVByP49P7Q/jtF334leeC4Ud/deOnrH+pen5vZUMOt/05gt95yYf3bQV8YLt/010H8HQVvPHYbi8+uB1wY4XX8PBe5xdZ/+olvHdfB3b8siaNX9sewm/+wlez4XnvPXcdwLNvy1/atMur/0aFP/3Ebk9l+bNKDb699zLiIy8HYw/v9G34j/29e7zS++jju70zT72wsP5WcJv3LTm+t0fecqe9fwf/5xzEw4ZMtAAAAABJRU5ErkJggg==");

            final DivContainer fileName = new DivContainer("crypt_certsForCryptColumn_fileToCryptName_" + index, cellDiv, view);
            fileName.addClass("crypt_filesToCryptColumn_fileToCryptName");
            fileName.addClass("cg-arialText");
            String displayName;
            // Names longer than 60 characters are cut without a marker: a 100-character name shows
            // only its first 60 characters.
            if (cert.getName().length() > 60) {
                displayName = cert.getName().substring(0, 60);
            } else {
                displayName = cert.getName();
            }
            // The name is HTML-escaped because it is inserted as inner HTML.
            fileName.setInnerHTML(StringEscapeUtils.escapeHtml4(displayName));

            final DivContainer certSource = new DivContainer("crypt_certsForCryptColumn_sourceDiv_" + index, cellDiv, view);
            certSource.addClass("crypt_certsForCryptColumn_source_label");
            certSource.addClass("cg-arialText");
            // Shows the enum constant name of the certificate's source as the label.
            certSource.setInnerHTML(cert.getSource().name());

            final Image trashIcon = new Image("crypt_certsForCryptColumn_trash_" + index, cellDiv, view);
            trashIcon.addClass("icon_trash");
            trashIcon.setSource(CertificateForEncryptColumn.trashIcon);
            // Swaps between the normal and hover trash images on mouse enter and leave.
            trashIcon.addJavaEventListener(DOMEvent.MOUSEENTER, ui -> {
                trashIcon.setSource(CertificateForEncryptColumn.trashHoverIcon);
            }, true);
            trashIcon.addJavaEventListener(DOMEvent.MOUSELEAVE, ui -> {
                trashIcon.setSource(CertificateForEncryptColumn.trashIcon);
            }, true);
            // encrypting is captured when the row is built, so a row built during encryption stays
            // non-removable until the next rebuild. Removal goes through the handler, whose
            // listener rebuilds the column when it reports the new list.
            trashIcon.onClick(evt -> {
                if (!encrypting) {
                    certsHandler.remove(cert);
                    selectedCertificates.remove(cert);
                }
            });

            // Invalid certificates stay listed but get the disabled class on icon, name and
            // source, and are left out of the selection.
            if (!validity) {
                iconFile.addClass("crypt_certsForCryptColumn_disabled");
                fileName.addClass("crypt_certsForCryptColumn_disabled");
                certSource.addClass("crypt_certsForCryptColumn_disabled");

            } else {
                selectedCertificates.add(cert);
            }

            ++index;
        }

        // For example, three certificates of which two fail validation leave one selected, so
        // selectionState becomes true; if all three fail, it becomes false.
        selectionState.setValue(!selectedCertificates.isEmpty());
        view.execute("refreshCellWidth();");
        view.execute("loadTooltip();");
        view.stopBuffering();
        // refreshCellWidth runs once more after buffering stops, in addition to the call inside
        // the buffered batch.
        view.execute("refreshCellWidth()");
        if (Platform.isMac()) {
            view.redraw();
        }
    }

    /**
     * Shows the placeholder and hides the row area. The column does not call this itself; callers
     * decide when it is empty.
     */
    public void showEmptyText() {
        emptyTextContainer.setVisible(true);
        emptyTextDummy.setVisible(true);
        bodyContent.setVisible(false);
    }

    public void hideEmptyText() {
        emptyTextContainer.setVisible(false);
        emptyTextDummy.setVisible(false);
        bodyContent.setVisible(true);
    }

    public DivContainer getDivContainer() {
        return bodyColumn;
    }

    public DivContainer getDivBodyContent() {
        return bodyContent;
    }

    /**
     * Returns the internal list, which the next update clears and refills.
     */
    public List<SourcedCertificate> getSelectedCerts() {
        return selectedCertificates;
    }

}
