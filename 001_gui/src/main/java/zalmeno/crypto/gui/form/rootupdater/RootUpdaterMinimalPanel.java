/*
 * Draws a compact root-update view, with a fixed info text and a progress bar, into a given parent
 * element. It keeps the model and two optional listeners from the constructor. draw attaches these
 * to the model's show and close properties, along with its own listener that sizes the progress
 * bar. Unlike RootUpdaterPanel, it shows no title, status or log lines.
 */
package zalmeno.crypto.gui.form.rootupdater;

import zalmeno.crypto.gui.model.RootUpdaterModel;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.observable.ObservableListener;

public class RootUpdaterMinimalPanel {

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");
    private final RootUpdaterModel model;
    private final ObservableListener<Boolean> showListener;
    private final ObservableListener<Boolean> closeListener;

    public RootUpdaterMinimalPanel(RootUpdaterModel model, ObservableListener<Boolean> showListener, ObservableListener<Boolean> closeListener) {
        this.model = model;
        this.showListener = showListener;
        this.closeListener = closeListener;
    }

    public void draw(DOMElement parent, View view) {
        // Delegates using only the parent's id.
        draw(parent.getId(), view);
    }

    public void draw(String parentId, View view) {
        DivContainer statusLabelContainer = new DivContainer("rootUpdater_minimal_statusLabel", parentId, view);
        statusLabelContainer.addClass("rootUpdater_minimal_statusLabel");
        // The label text is fixed from the bundle and is never bound to the model's status.
        statusLabelContainer.setInnerHTML(i18n.get("root_updater_minimal__info"));
        DivContainer loadingBarContainer = new DivContainer("rootUpdater_minimal_loadingBar", parentId, view);
        loadingBarContainer.addClass("rootUpdater_minimal_loadingBar");
        DivContainer progressContainer = new DivContainer("rootUpdater_minimal_progress", loadingBarContainer, view);
        progressContainer.addClass("rootUpdater_minimal_progress");
        ObservableListener<Double> stepRatioListener = new ObservableListener<Double>() {
            @Override
            protected final void run(Double newValue) {
                // The ratio becomes a CSS percentage width; for example 0.25 becomes 25.0, giving
                // "25.0%". The value is unboxed, so it must not be null.
                progressContainer.setStyle("width", newValue * 100 + "%");
            }
        };
        // Either outside listener may be null, in which case it is simply not registered.
        if (showListener != null) {
            model.getShow().addListener(showListener);
        }
        if (closeListener != null) {
            model.getClose().addListener(closeListener);
        }
        model.getStepRatio().addListener(stepRatioListener);

    }

}
