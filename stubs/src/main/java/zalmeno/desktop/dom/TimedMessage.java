// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import java.util.function.Supplier;

import zalmeno.desktop.View;

/** A {@link Message} that hides itself after its duration (3 s unless set). */
public class TimedMessage extends Message {

    private volatile int duration = 3000;

    public TimedMessage(String id, DOMElement parent, View v, Supplier<String> content) {
        super(id, parent, v, content);
    }

    public TimedMessage(String id, String parentId, View v, Supplier<String> content) {
        super(id, parentId, v, content);
    }

    public void setDuration(int millis) {
        this.duration = millis;
    }

    @Override
    public void show() {
        super.show();
        if (duration > 0) {
            op("var m=" + ref() + ";clearTimeout(m.__cgTimer);m.__cgTimer=setTimeout(function(){m.style.display='none';},"
                    + duration + ");");
        }
    }
}
