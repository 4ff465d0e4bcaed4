/*
 * Draws the full root-update view into a parent element: a status label, a progress bar and a
 * scrolling text area of log lines. The constructor only stores the model and up to three outside
 * listeners. draw creates the elements and registers three inner listeners that push the model's
 * status, step ratio and entries into them. It also registers the outside title, show and close
 * listeners, each only when not null.
 */
package zalmeno.crypto.gui.form.rootupdater;

import zalmeno.crypto.gui.model.RootUpdaterModel;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextArea;
import zalmeno.desktop.observable.ObservableListener;

public class RootUpdaterPanel {

    private final RootUpdaterModel model;
    private final ObservableListener<String> titleListener;
    private final ObservableListener<Boolean> showListener;
    private final ObservableListener<Boolean> closeListener;

    public RootUpdaterPanel(RootUpdaterModel model,
                            ObservableListener<String> titleListener,
                            ObservableListener<Boolean> showListener,
                            ObservableListener<Boolean> closeListener) {
        this.model = model;
        this.titleListener = titleListener;
        this.showListener = showListener;
        this.closeListener = closeListener;
    }

    public void draw(DOMElement parent, View view) {
        draw(parent.getId(), view);
    }

    public void draw(String parentId, View view) {
        DivContainer statusLabel = new DivContainer("rootUpdater_statusLabel", parentId, view);
        statusLabel.addClass("rootUpdater_statusLabel");
        DivContainer loadingBar = new DivContainer("rootUpdater_loadingBar", parentId, view);
        loadingBar.addClass("rootUpdater_loadingBar");
        DivContainer progress = new DivContainer("rootUpdater_progress", loadingBar, view);
        progress.addClass("rootUpdater_progress");
        // The text area is created directly under the parent, next to the label and the bar, not
        // inside the bar.
        TextArea lines = new TextArea("rootUpdater_detailAreaLabel",  parentId, view);
        lines.addClass("rootUpdater_detailAreaLabel");
        lines.setColumns(40);
        lines.setRows(11);

        ObservableListener<String> statusListener = new ObservableListener<String>() {
            @Override
            protected final void run(String newValue) {
                // The status is set as inner HTML, so any markup it contains is rendered, not
                // shown as text.
                statusLabel.setInnerHTML(newValue);
            }
        };
        ObservableListener<Double> stepRatioListener = new ObservableListener<Double>() {
            @Override
            protected final void run(Double newValue) {
                // A ratio of 0.4 gives 40.0, so the bar's width becomes "40.0%".
                progress.setStyle("width", newValue * 100 + "%");
            }
        };
        ObservableListener<String> entryListener = new ObservableListener<String>() {
            @Override
            protected final void run(String newValue) {
                // Each entry is appended as its own line, so earlier lines stay visible.
                lines.println(newValue);
            }
        };

        if (titleListener != null) {
            model.getTitle().addListener(titleListener);
        }
        if (showListener != null) {
            model.getShow().addListener(showListener);
        }
        if (closeListener != null) {
            model.getClose().addListener(closeListener);
        }
        model.getStatus().addListener(statusListener);
        model.getStepRatio().addListener(stepRatioListener);
        model.getEntry().addListener(entryListener);

    }

}
