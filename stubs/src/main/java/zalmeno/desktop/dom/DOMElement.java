// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop.dom;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import zalmeno.desktop.DOMEvent;
import zalmeno.desktop.Event;
import zalmeno.desktop.JsUtils;
import zalmeno.desktop.Listener;
import zalmeno.desktop.Region;
import zalmeno.desktop.View;

/**
 * Java proxy of one page element. Each object owns its own page-side handle, so elements are told
 * apart by object, not by id (ids repeat); listeners belong to the object too. Changes are queued
 * in order on the view (see {@link View}); reads return what the page shows now.
 */
public class DOMElement {

    /*
     * The toolkit's public API is fixed to the members the program calls, so this package reaches
     * the view's private page queue, reads and listener table through private method handles.
     */
    private static final MethodHandle OP;
    private static final MethodHandle READ;
    private static final MethodHandle LISTEN;
    private static final MethodHandle UNLISTEN;
    private static final MethodHandle FIRE;
    private static final AtomicInteger HANDLES = new AtomicInteger();

    static {
        try {
            MethodHandles.Lookup l = MethodHandles.privateLookupIn(View.class, MethodHandles.lookup());
            OP = l.findVirtual(View.class, "op", MethodType.methodType(void.class, String.class));
            READ = l.findVirtual(View.class, "read", MethodType.methodType(Object.class, String.class));
            LISTEN = l.findVirtual(View.class, "listen",
                    MethodType.methodType(void.class, String.class, Listener.class, boolean.class));
            UNLISTEN = l.findVirtual(View.class, "unlisten",
                    MethodType.methodType(boolean.class, String.class, Listener.class));
            FIRE = l.findVirtual(View.class, "fire", MethodType.methodType(void.class, String.class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected String id;
    protected View view;

    final int handle = HANDLES.incrementAndGet();
    private final Set<String> javaEvents = ConcurrentHashMap.newKeySet();

    /** Proxy for the element that the expression gives (evaluated at first use); creates nothing. */
    protected DOMElement(String jsExpression, View view, String id) {
        this.id = id;
        this.view = view;
        op("__cg.x[" + handle + "]=function(){return (" + jsExpression + ");};");
    }

    /** Creates a new element; parentRef is a page expression, or "false" for a detached element. */
    DOMElement(View view, String id, String tag, String type, String parentRef) {
        this.id = id;
        this.view = view;
        op("__cg.c(" + handle + ",'" + tag + "'," + str(id) + "," + parentRef + ","
                + (type == null ? "null" : "'" + type + "'") + ");");
    }

    // ---------------------------------------------------------------- helpers (package)

    String ref() {
        return "__cg.g(" + handle + ")";
    }

    static String byId(String id) {
        return "__cg.id(" + str(id) + ")";
    }

    static String parentRef(DOMElement parent) {
        return parent == null ? "null" : parent.ref();
    }

    static String str(String s) {
        return s == null ? "null" : "\"" + JsUtils.escapeJs(s) + "\"";
    }

    static String html(java.util.function.Supplier<String> content) {
        String s = content == null ? null : content.get();
        return s == null ? "" : s;
    }

    void op(String js) {
        op(view, js);
    }

    private static void op(View v, String js) {
        if (v == null) {
            return;
        }
        try {
            OP.invoke(v, js);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    Object read(String expression) {
        if (view == null) {
            return null;
        }
        try {
            return READ.invoke(view, expression);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    void fire(String type) {
        invokeBridge(FIRE, view, handle + "/" + type);
    }

    private static void listen(View v, String key, Listener<Event> l, boolean replace) {
        try {
            LISTEN.invoke(v, key, l, replace);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private static boolean unlisten(View v, String key, Listener<Event> l) {
        try {
            return (boolean) UNLISTEN.invoke(v, key, l);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private static void invokeBridge(MethodHandle mh, View v, String key) {
        if (v == null) {
            return;
        }
        try {
            mh.invoke(v, key);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private static String type(DOMEvent e) {
        switch (e) {
            case CLICK: return "click";
            case MOUSEENTER: return "mouseenter";
            case MOUSELEAVE: return "mouseleave";
            default: return "keydown"; // WebKit fires no keypress for Escape
        }
    }

    void addListener(String type, Listener<Event> l, boolean capture) {
        if (view == null || l == null) {
            return;
        }
        listen(view, handle + "/" + type, l, false);
        if (javaEvents.add(type)) {
            op("__cg.on(" + handle + ",'" + type + "'," + capture + ");");
        }
    }

    // ---------------------------------------------------------------- public API

    public String getId() {
        return id;
    }

    public void addClass(String c) {
        op(ref() + ".classList.add(" + str(c) + ");");
    }

    public void removeClass(String c) {
        op(ref() + ".classList.remove(" + str(c) + ");");
    }

    public void setInnerHTML(String html) {
        op(ref() + ".innerHTML=" + str(html == null ? "" : html) + ";");
    }

    /** Hides (display none) or shows the element again, keeping its own display style. */
    public void setVisible(boolean v) {
        op("__cg.vis(" + handle + "," + v + ");");
    }

    /** One inline style; property names as in JavaScript (camelCase). */
    public void setStyle(String prop, String value) {
        op(ref() + ".style[" + str(prop) + "]=" + str(value == null ? "" : value) + ";");
    }

    public String getStyle(String prop) {
        Object v = read(ref() + ".style[" + str(prop) + "]");
        return v == null ? null : v.toString();
    }

    public void setAttribute(String name, String value) {
        op(ref() + ".setAttribute(" + str(name) + "," + str(value == null ? "" : value) + ");");
    }

    public void removeAttribute(String name) {
        op(ref() + ".removeAttribute(" + str(name) + ");");
    }

    /** Keyboard focus (a div is made focusable first). */
    public void focus() {
        op("__cg.focus(" + handle + ");");
    }

    /** Takes the element and its subtree out of the page and drops its Java listeners. */
    public void remove() {
        for (String type : javaEvents) {
            unlisten(view, handle + "/" + type, null);
            op("__cg.off(" + handle + ",'" + type + "');");
        }
        javaEvents.clear();
        op("__cg.rm(" + handle + ");");
    }

    /** Moves the child (often created detached) to the end of this element. */
    public void appendChild(DOMElement child) {
        op("__cg.put(" + ref() + "," + child.ref() + ");");
    }

    public void onClick(Listener<Event> l) {
        addListener("click", l, false);
    }

    /** Key listener (keydown, so Escape arrives with key code "27"). */
    public void onKeyPress(Listener<Event> l) {
        addListener("keydown", l, false);
    }

    public void onChange(Listener<Event> l) {
        addListener("change", l, false);
    }

    /** Adds a page-side listener; jsFunction is the source of a function (or a function name). */
    public void addJavascriptEventListener(String event, String jsFunction) {
        op("__cg.js(" + handle + "," + str(event) + "," + str(jsFunction) + ");");
    }

    public void addJavaEventListener(DOMEvent e, Listener<Event> l, boolean flag) {
        addListener(type(e), l, flag);
    }

    public void removeJavaEventListener(DOMEvent e, Listener<Event> l) {
        String type = type(e);
        if (view != null && unlisten(view, handle + "/" + type, l) && javaEvents.remove(type)) {
            op("__cg.off(" + handle + ",'" + type + "');");
        }
    }

    /**
     * Listener for the element with this id wherever it is in the page, also after its HTML is
     * rebuilt; a later listener for the same view, id and event replaces the earlier one.
     */
    public static void addJavaEventListener(View v, String id, DOMEvent e, Listener<Event> l, boolean flag) {
        if (v == null || l == null) {
            return;
        }
        String type = type(e);
        listen(v, "#" + id + "/" + type, l, true);
        op(v, "__cg.onId(" + str(id) + ",'" + type + "',true);");
    }

    public static void removeJavaEventListener(View v, String id, DOMEvent e, Listener<Event> l) {
        if (v == null) {
            return;
        }
        String type = type(e);
        if (unlisten(v, "#" + id + "/" + type, l)) {
            op(v, "__cg.onId(" + str(id) + ",'" + type + "',false);");
        }
    }

    /** The element's rectangle in the viewport, rounded to pixels. */
    public Region getBoundingClientRect() {
        Object v = read("(function(r){return [r.left,r.top,r.width,r.height].map(Math.round).join(',');})("
                + ref() + ".getBoundingClientRect())");
        if (v == null) {
            return new Region(0, 0, 0, 0);
        }
        String[] p = v.toString().split(",");
        return new Region(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                Integer.parseInt(p[3]));
    }
}
