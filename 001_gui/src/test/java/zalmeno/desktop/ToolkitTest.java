package zalmeno.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import zalmeno.desktop.annotation.JSFunction;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.TextInput;

/** The toolkit under a display: a page loads, Java builds on it and hears it back. */
class ToolkitTest {

    static class Page extends BaseController {
        final CountDownLatch loaded = new CountDownLatch(1);
        final CompletableFuture<String> called = new CompletableFuture<>();

        Page() {
            super("/zalmeno/desktop/toolkit-test.html", null);
        }

        @Override
        protected void documentOnLoad() {
            loaded.countDown();
        }

        @JSFunction
        public void hello(String text) {
            called.complete(text);
        }
    }

    @Test
    void clickAndInputReachJava() throws Exception {
        Page page = new Page();
        View view = new ViewBuilder(page).setTitle("test").setViewArea(new Region(0, 0, 400, 300)).build();
        CountDownLatch closed = new CountDownLatch(1);
        view.onClose(e -> closed.countDown());
        view.show();
        assertTrue(page.loaded.await(60, TimeUnit.SECONDS), "documentOnLoad");

        view.startBuffering();
        DivContainer box = new DivContainer("box", "root", view);
        TextInput first = new TextInput("name", box, view);
        TextInput second = new TextInput("name", box, view); // same id, another element
        Button ok = new Button("ok", box, view, () -> "OK");
        view.stopBuffering();
        second.setText("other");
        CompletableFuture<String> clicked = new CompletableFuture<>();
        ok.onClick(e -> clicked.complete(first.getText()));

        view.execute("var i = document.querySelector('#box input'); i.value = 'typed';"
                + " document.getElementById('ok').click(); hello('from page');");
        assertEquals("typed", clicked.get(30, TimeUnit.SECONDS));
        assertEquals("typed", first.getText());
        assertEquals("other", second.getText());
        assertEquals("from page", page.called.get(30, TimeUnit.SECONDS));
        assertTrue(view.getInnerCurrentWidth() > 0);

        view.close();
        assertTrue(closed.await(30, TimeUnit.SECONDS), "onClose");
    }
}
