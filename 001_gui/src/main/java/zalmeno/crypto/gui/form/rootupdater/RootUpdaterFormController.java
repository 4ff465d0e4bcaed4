/*
 * Hosts the root-update progress window. The constructor builds three listeners and hands them to
 * a RootUpdaterPanel: one copies the model title into the window title, one shows or hides the
 * app, and one raises a completion tip. When the page loads, the panel draws into a root container
 * and registers these listeners on the model.
 */
package zalmeno.crypto.gui.form.rootupdater;

import zalmeno.crypto.gui.RootUpdaterApp;
import zalmeno.crypto.gui.model.RootUpdaterModel;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.desktop.BaseController;
import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.observable.ObservableListener;

public class RootUpdaterFormController extends BaseController {

    private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

    private final RootUpdaterPanel panel;

    public RootUpdaterFormController(RootUpdaterModel model) {
        super("/zalmeno/crypto/gui/form/rootupdater/rootUpdater.html", null);
        ObservableListener<String> titleListener = new ObservableListener<String>() {
            @Override
            protected final void run(String newValue) {
                view.setTitle(newValue);
            }
        };
        ObservableListener<Boolean> showListener = new ObservableListener<Boolean>() {
            @Override
            protected final void run(Boolean newValue) {
                // The value is unboxed, so the model must never send null here.
                if (newValue) {
                    RootUpdaterApp.show();
                } else {
                    RootUpdaterApp.hide();
                }
            }
        };
        ObservableListener<Boolean> closeListener = new ObservableListener<Boolean>() {
            @Override
            protected final void run(Boolean newValue) {
                // The value is ignored: every notification of the close property shows the same
                // completion tip.
                RootUpdaterApp.tip.setText(i18n.get("root_updater__message_title"));
                RootUpdaterApp.tip.setMessage(i18n.get("root_updater__complete_message"));
                RootUpdaterApp.tip.setVisible(true);
            }
        };
        panel = new RootUpdaterPanel(model, titleListener, showListener, closeListener);
    }

    @JSFunction
    public void documentOnLoad() {
        DivContainer rootContainer = new DivContainer("rootUpdater_container", "rootUpdater_body", view);
        rootContainer.addClass("rootUpdater_container");
        // The panel registers its listeners on the model only here, not in the constructor.
        panel.draw(rootContainer, view);

    }

}
