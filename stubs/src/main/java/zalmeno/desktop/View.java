// Stands in for the missing zalmeno.desktop toolkit (HTML pages in an SWT Browser driven from Java).
package zalmeno.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zalmeno.desktop.annotation.JSFunction;

/**
 * A window showing a controller's HTML page in an SWT {@link Browser} (WebKitGTK).
 * <p>
 * Threads: the toolkit owns the SWT Display, created on first use on its own daemon thread that
 * runs the event loop ("zalmeno-desktop-ui"); a program's main needs to call nothing to start it.
 * Every method of the toolkit may be called from any thread. Changes to the page are queued in
 * order and sent to the page from the UI thread without making the caller wait (so a caller that
 * holds a lock the UI thread wants cannot deadlock on them); reads flush the queue, then block for
 * the page's answer. Page events reach Java listeners on the UI thread, after the page's call has
 * returned. While a window is open a non-daemon thread keeps the JVM alive, so a program ends when
 * its main has returned and its last window has closed (or when it calls System.exit).
 * <p>
 * Pages and resources: a small HTTP server on 127.0.0.1 (random port, random path prefix) serves
 * the class path, so a page's relative links resolve next to it; a {@code theme:} URL inside a
 * served page, style sheet or script (as in {@code theme:images/x.svg}) is rewritten to the
 * server's theme path, which serves {@code theme:} resources through the java.net {@code theme:}
 * handler when one is registered and from the class-path folder /zalmeno/crypto/gui/theme/
 * otherwise. The page only ever navigates to itself: links and dropped files do not replace it.
 */
public class View {

    public enum ModalType { APPLICATION_MODAL }

    private static final Logger LOG = LoggerFactory.getLogger(View.class);
    private static final String THEME_FOLDER = "/zalmeno/crypto/gui/theme/";
    private static final Object START_LOCK = new Object();
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final Map<Integer, View> VIEWS = new ConcurrentHashMap<>();
    private static final Pattern THEME_URL = Pattern.compile("(?<=[\"'(\\s=])theme:/{0,2}");
    private static final Pattern HEAD = Pattern.compile("(?i)<head(\\s[^>]*)?>|<html(\\s[^>]*)?>");
    private static volatile Display display;
    private static volatile Server server;

    private final int viewId = IDS.incrementAndGet();
    private final BaseController controller;
    private final Shell shell;
    private final Browser browser;
    private final List<String> queue = new ArrayList<>();
    private final List<Runnable> onReady = new ArrayList<>();
    private final Map<String, List<Listener<Event>>> handlers = new ConcurrentHashMap<>();
    private final List<Listener<Event>> closeListeners = new CopyOnWriteArrayList<>();
    private final List<Object> exposed = new ArrayList<>();
    private final CountDownLatch closed = new CountDownLatch(1);
    private volatile BaseController current;
    private volatile boolean ready;
    private volatile boolean dragAndDropEnabled = true;
    private volatile long lastNativeDrop;
    private boolean buffering;
    private boolean flushScheduled;
    private boolean shown;

    View(BaseController controller, boolean decorated, ModalType modal, boolean onTop, boolean resizable,
            String title, Region area) {
        this.controller = controller;
        this.current = controller;
        int style = decorated ? SWT.SHELL_TRIM : SWT.NO_TRIM;
        if (!resizable) {
            style &= ~(SWT.RESIZE | SWT.MAX);
        }
        if (onTop) {
            style |= SWT.ON_TOP;
        }
        if (modal == ModalType.APPLICATION_MODAL) {
            style |= SWT.APPLICATION_MODAL;
        }
        shell = new Shell(display, style);
        shell.setText(title == null ? "" : title);
        shell.setLayout(new FillLayout());
        browser = new Browser(shell, SWT.NONE);
        int w = area != null && area.width > 0 ? area.width : 1000;
        int h = area != null && area.height > 0 ? area.height : 700;
        Rectangle trim = shell.computeTrim(0, 0, w, h);
        shell.setSize(trim.width, trim.height);
        if (area == null || area.x == 0 && area.y == 0) {
            Rectangle screen = display.getPrimaryMonitor().getClientArea();
            shell.setLocation(screen.x + Math.max(0, (screen.width - trim.width) / 2),
                    screen.y + Math.max(0, (screen.height - trim.height) / 2));
        } else {
            shell.setLocation(area.x, area.y);
        }
        VIEWS.put(viewId, this);
        shell.addListener(SWT.Dispose, e -> disposed());

        new BrowserFunction(browser, "__cgEvent") {
            @Override
            public Object function(Object[] args) {
                String key = arg(args, 0);
                String code = arg(args, 1);
                async(() -> dispatch(key, code));
                return null;
            }
        };
        new BrowserFunction(browser, "__cgDrop") {
            @Override
            public Object function(Object[] args) {
                String uris = arg(args, 0);
                async(() -> pageDrop(uris));
                return null;
            }
        };
        String pageUrl = server().url("cp" + controller.page) + "?v=" + viewId;
        browser.addLocationListener(new LocationListener() {
            @Override
            public void changing(LocationEvent event) {
                // The page stays in place: only its own first load and blank frames may load.
                String to = event.location == null ? "" : event.location;
                event.doit = ready ? !event.top && to.startsWith("about:")
                        : to.startsWith(server().url("")) || to.startsWith("about:");
            }

            @Override
            public void changed(LocationEvent event) {
            }
        });
        browser.addProgressListener(new ProgressListener() {
            @Override
            public void changed(ProgressEvent event) {
            }

            @Override
            public void completed(ProgressEvent event) {
                loaded();
            }
        });
        installDropTarget();
        controller.view = this;
        expose(controller);
        browser.setUrl(pageUrl);
    }

    // ---------------------------------------------------------------- public API

    /** Collects page changes and scripts from now on, until {@link #stopBuffering()}. */
    public void startBuffering() {
        synchronized (queue) {
            buffering = true;
        }
    }

    /** Sends everything collected, in order, as one batch; harmless when not buffering. */
    public void stopBuffering() {
        synchronized (queue) {
            buffering = false;
        }
        scheduleFlush();
    }

    /** Runs a script in the page's global scope, in order with the element operations. */
    public void execute(String js) {
        if (js != null) {
            op("(0,eval)(\"" + JsUtils.escapeJs(js) + "\")");
        }
    }

    public void redraw() {
        async(() -> {
            if (!shell.isDisposed()) {
                browser.redraw();
                shell.redraw();
                shell.update();
            }
        });
    }

    public void setTitle(String title) {
        async(() -> {
            if (!shell.isDisposed()) {
                shell.setText(title == null ? "" : title);
            }
        });
    }

    /** Closes the window; the close listeners run. */
    public void close() {
        async(() -> {
            if (!shell.isDisposed()) {
                shell.close();
                if (!shell.isDisposed()) {
                    shell.dispose();
                }
            }
        });
    }

    /**
     * Opens the window and returns at once; called on the UI thread for a modal window, it returns
     * when the window has closed (the UI thread serves events meanwhile, so a caller that then
     * waits for the window's answer does not block it).
     */
    public void show() {
        Display d = display();
        if (Thread.currentThread() == d.getThread() && (shell.getStyle() & SWT.APPLICATION_MODAL) != 0) {
            open();
            while (!shell.isDisposed()) {
                if (!d.readAndDispatch()) {
                    d.sleep();
                }
            }
            return;
        }
        async(this::open);
    }

    /** UI thread. */
    private void open() {
        if (shell.isDisposed()) {
            return;
        }
        if (!shown) {
            shown = true;
            Thread keepAlive = new Thread(() -> {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, "zalmeno-desktop-window-" + viewId);
            keepAlive.setDaemon(false);
            keepAlive.start();
        }
        shell.open();
    }

    /** Called whenever the window closes, by {@link #close()} or by the user. */
    public void onClose(Listener<Event> l) {
        if (l != null) {
            closeListeners.add(l);
        }
    }

    public int getInnerCurrentWidth() {
        return toInt(read("window.innerWidth"));
    }

    public int getInnerCurrentHeight() {
        return toInt(read("window.innerHeight"));
    }

    /** Accepts (true) or ignores (false) files dropped on the window. */
    public void setDragAndDropEnabled(boolean enabled) {
        this.dragAndDropEnabled = enabled;
    }

    // ---------------------------------------------------------------- UI thread

    static Display display() {
        Display d = display;
        if (d != null) {
            return d;
        }
        synchronized (START_LOCK) {
            if (display == null) {
                CountDownLatch started = new CountDownLatch(1);
                AtomicReference<Throwable> failure = new AtomicReference<>();
                Thread ui = new Thread(() -> {
                    Display dd;
                    try {
                        if (System.getenv("DBUS_SESSION_BUS_ADDRESS") == null) {
                            // No session bus (e.g. under Xvfb): skip SWT's session-manager hook.
                            System.setProperty("org.eclipse.swt.internal.SessionManagerDBus.disable", "true");
                        }
                        Display.setAppName("zalmeno");
                        dd = new Display();
                        display = dd;
                    } catch (Throwable t) {
                        failure.set(t);
                        return;
                    } finally {
                        started.countDown();
                    }
                    while (!dd.isDisposed()) {
                        try {
                            if (!dd.readAndDispatch()) {
                                dd.sleep();
                            }
                        } catch (Throwable t) {
                            LOG.error("Error on the UI thread", t);
                        }
                    }
                }, "zalmeno-desktop-ui");
                ui.setDaemon(true);
                ui.start();
                try {
                    started.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (display == null) {
                    throw new IllegalStateException("Cannot start the UI (is there a display?)", failure.get());
                }
            }
            return display;
        }
    }

    /** Runs on the UI thread and returns the result; directly when already on it. */
    static <T> T call(Supplier<T> task) {
        Display d = display();
        if (Thread.currentThread() == d.getThread()) {
            return task.get();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        try {
            d.syncExec(() -> {
                try {
                    result.set(task.get());
                } catch (RuntimeException e) {
                    failure.set(e);
                }
            });
        } catch (SWTException e) {
            if (d.isDisposed()) {
                return null;
            }
            throw e;
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void async(Runnable task) {
        Display d = display();
        if (!d.isDisposed()) {
            try {
                d.asyncExec(() -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        LOG.error("Error in a UI task", e);
                    }
                });
            } catch (SWTException e) {
                LOG.debug("UI gone: {}", e.toString());
            }
        }
    }

    /** Gives the view's window to a dialog, or a hidden one when the view is gone. UI thread. */
    static <T> T withShell(View view, Function<Shell, T> task) {
        if (view != null && !view.shell.isDisposed()) {
            return task.apply(view.shell);
        }
        Shell temp = new Shell(display());
        try {
            return task.apply(temp);
        } finally {
            temp.dispose();
        }
    }

    boolean isDisposed() {
        return shell.isDisposed();
    }

    // ---------------------------------------------------------------- queue

    /** Queues a trusted script for the page (used by the element classes, through the bridge). */
    private void op(String js) {
        synchronized (queue) {
            queue.add(js);
            if (buffering) {
                return;
            }
        }
        scheduleFlush();
    }

    private void scheduleFlush() {
        synchronized (queue) {
            if (flushScheduled || queue.isEmpty()) {
                return;
            }
            flushScheduled = true;
        }
        async(this::flush);
    }

    /** UI thread: sends everything queued, in one script; each operation fails on its own. */
    private void flush() {
        List<String> batch;
        synchronized (queue) {
            flushScheduled = false;
            if (!ready || queue.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        if (shell.isDisposed()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String js : batch) {
            sb.append("try{(function(){").append(js).append("\n})();}catch(e){__cg.err(e);}\n");
        }
        browser.execute(sb.toString());
    }

    /** Flushes, then evaluates an expression in the page and returns its value (or null). */
    private Object read(String expression) {
        return call(() -> {
            awaitReady();
            flush();
            if (shell.isDisposed()) {
                return null;
            }
            try {
                return browser.evaluate("try{return (" + expression + ");}catch(e){return null;}");
            } catch (SWTException e) {
                LOG.warn("Page read failed: {}", e.getMessage());
                return null;
            }
        });
    }

    /** UI thread: runs the event loop until the page is loaded (at most 30 s). */
    private void awaitReady() {
        long end = System.currentTimeMillis() + 30_000;
        while (!ready && !shell.isDisposed() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.timerExec(200, () -> { });
                display.sleep();
            }
        }
    }

    /** UI thread: runs the task once the page is loaded (at once if it is). */
    private void whenReady(Runnable task) {
        if (ready) {
            task.run();
        } else {
            onReady.add(task);
        }
    }

    private void loaded() {
        String url = shell.isDisposed() ? null : browser.getUrl();
        if (ready || url == null || !url.startsWith(server().url(""))) {
            return;
        }
        browser.execute(RUNTIME);
        ready = true;
        flush();
        List<Runnable> tasks = new ArrayList<>(onReady);
        onReady.clear();
        tasks.forEach(Runnable::run);
        BaseController c = controller;
        async(() -> documentOnLoad(c));
    }

    private static void documentOnLoad(BaseController c) {
        if (c.loaded.compareAndSet(false, true)) {
            try {
                c.documentOnLoad();
            } catch (RuntimeException e) {
                LOG.error("documentOnLoad failed in " + c.getClass().getName(), e);
            }
        }
    }

    // ---------------------------------------------------------------- child controllers

    /** Puts a child controller's page body into this window (see ViewBuilder.build). */
    void embed(BaseController child) {
        child.view = this;
        child.loaded.set(false); // each placing of the body is a new load
        String base = server().url("cp" + child.page);
        String html = THEME_URL.matcher(readText(child.page)).replaceAll(Matcher.quoteReplacement(server().url("theme/")));
        op("__cg.embed(\"" + JsUtils.escapeJs(html) + "\",\"" + JsUtils.escapeJs(base) + "\","
                + jsArray(styleUrls(child, ".css")) + "," + jsArray(styleUrls(child, ".js")) + ")");
        async(() -> whenReady(() -> {
            current = child;
            expose(child);
            flush();
            async(() -> documentOnLoad(child));
        }));
    }

    private static List<String> styleUrls(BaseController c, String suffix) {
        List<String> urls = new ArrayList<>();
        for (String s : c.styles) {
            if (s != null && s.toLowerCase().endsWith(suffix)) {
                if (s.startsWith("theme:")) {
                    urls.add(server().url("theme/" + s.substring(6).replaceFirst("^/+", "")));
                } else if (s.startsWith("/")) {
                    urls.add(server().url("cp" + s));
                } else {
                    urls.add(s);
                }
            }
        }
        return urls;
    }

    private static String jsArray(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (String s : items) {
            sb.append(sb.length() > 1 ? "," : "").append('"').append(JsUtils.escapeJs(s)).append('"');
        }
        return sb.append(']').toString();
    }

    // ---------------------------------------------------------------- page functions

    /** Registers the {@link JSFunction} methods of a controller as page functions. */
    void expose(Object target) {
        call(() -> {
            if (shell.isDisposed()) {
                return null;
            }
            exposed.add(target);
            Map<String, Method> methods = new LinkedHashMap<>();
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(JSFunction.class) && !Modifier.isStatic(m.getModifiers())) {
                        methods.putIfAbsent(m.getName(), m);
                    }
                }
            }
            for (Method m : methods.values()) {
                m.setAccessible(true);
                exposed.add(new BrowserFunction(browser, m.getName()) {
                    @Override
                    public Object function(Object[] args) {
                        async(() -> invoke(target, m, args));
                        return null;
                    }
                });
            }
            return null;
        });
    }

    private static void invoke(Object target, Method m, Object[] args) {
        if (target instanceof BaseController && m.getName().equals("documentOnLoad") && m.getParameterCount() == 0) {
            documentOnLoad((BaseController) target);
            return;
        }
        Class<?>[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args != null && i < args.length ? args[i] : null, types[i]);
        }
        try {
            m.invoke(target, values);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LOG.error("Page function " + m.getName() + " failed", cause);
        }
    }

    private static Object convert(Object v, Class<?> type) {
        String s = v == null ? null
                : v instanceof Double && ((Double) v) == Math.rint((Double) v) ? Long.toString(((Double) v).longValue())
                : v.toString();
        if (type == int.class || type == Integer.class) {
            return s == null ? (type == int.class ? 0 : null) : Integer.valueOf(s);
        }
        if (type == long.class || type == Long.class) {
            return s == null ? (type == long.class ? 0L : null) : Long.valueOf(s);
        }
        if (type == boolean.class || type == Boolean.class) {
            return s == null ? (type == boolean.class ? false : null) : Boolean.valueOf(s);
        }
        if (type == double.class || type == Double.class) {
            return s == null ? (type == double.class ? 0d : null) : Double.valueOf(s);
        }
        return type == String.class ? s : v;
    }

    private static String arg(Object[] args, int i) {
        Object v = args != null && i < args.length ? args[i] : null;
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) {
            return Long.toString(((Double) v).longValue());
        }
        return v == null ? null : v.toString();
    }

    // ---------------------------------------------------------------- Java listeners

    /** Adds a Java listener under a key ("handle/type" or "#id/type"); replace drops the others. */
    private void listen(String key, Listener<Event> l, boolean replace) {
        List<Listener<Event>> list = handlers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        if (replace) {
            list.clear();
        }
        list.add(l);
    }

    /** Removes a listener (all of the key's when l is null); true when none is left. */
    private boolean unlisten(String key, Listener<Event> l) {
        List<Listener<Event>> list = handlers.get(key);
        if (list == null) {
            return true;
        }
        if (l == null) {
            list.clear();
        } else {
            list.remove(l);
        }
        return list.isEmpty();
    }

    /** Runs a key's listeners now, on the calling thread. */
    private void fire(String key) {
        dispatch(key, null);
    }

    private void dispatch(String key, String keyCode) {
        if ("!err".equals(key)) {
            LOG.warn("Page script error: {}", keyCode);
            return;
        }
        List<Listener<Event>> list = handlers.get(key);
        if (list == null) {
            return;
        }
        Event event = new Event(keyCode, null);
        for (Listener<Event> l : list) {
            try {
                l.notify(event);
            } catch (RuntimeException e) {
                LOG.error("Listener failed for " + key, e);
            }
        }
    }

    // ---------------------------------------------------------------- drag and drop

    private BaseController dropTarget() {
        BaseController c = current;
        return c != null && c != controller && (c.getDropListener() != null || c.getOnDragEnter() != null)
                ? c : controller;
    }

    private void installDropTarget() {
        try {
            DropTarget target = new DropTarget(browser, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT);
            target.setTransfer(FileTransfer.getInstance());
            target.addDropListener(new DropTargetListener() {
                @Override
                public void dragEnter(DropTargetEvent e) {
                    e.detail = dragAndDropEnabled ? DND.DROP_COPY : DND.DROP_NONE;
                    Runnable r = dropTarget().getOnDragEnter();
                    if (dragAndDropEnabled && r != null) {
                        r.run();
                    }
                }

                @Override
                public void dragLeave(DropTargetEvent e) {
                    Runnable r = dropTarget().getOnDragLeave();
                    if (dragAndDropEnabled && r != null) {
                        r.run();
                    }
                }

                @Override
                public void dragOperationChanged(DropTargetEvent e) {
                    e.detail = dragAndDropEnabled ? DND.DROP_COPY : DND.DROP_NONE;
                }

                @Override
                public void dragOver(DropTargetEvent e) {
                    e.detail = dragAndDropEnabled ? DND.DROP_COPY : DND.DROP_NONE;
                }

                @Override
                public void drop(DropTargetEvent e) {
                    lastNativeDrop = System.currentTimeMillis();
                    if (e.data instanceof String[]) {
                        deliverDrop((String[]) e.data);
                    }
                }

                @Override
                public void dropAccept(DropTargetEvent e) {
                }
            });
        } catch (RuntimeException e) {
            LOG.warn("No native drop target; page drops only: {}", e.toString());
        }
    }

    /** A drop the page saw (WebKit kept it): file:// URIs, one a line. */
    private void pageDrop(String uris) {
        if (uris == null || System.currentTimeMillis() - lastNativeDrop < 1500) {
            return;
        }
        List<String> files = new ArrayList<>();
        for (String line : uris.split("\r?\n")) {
            if (line.startsWith("file:")) {
                try {
                    files.add(new java.io.File(URI.create(line.trim())).getAbsolutePath());
                } catch (IllegalArgumentException e) {
                    LOG.debug("Dropped URI skipped: {}", line);
                }
            }
        }
        if (!files.isEmpty()) {
            Runnable leave = dropTarget().getOnDragLeave();
            if (dragAndDropEnabled && leave != null) {
                leave.run();
            }
            deliverDrop(files.toArray(new String[0]));
        }
    }

    private void deliverDrop(String[] files) {
        Listener<Event> l = dropTarget().getDropListener();
        if (dragAndDropEnabled && l != null) {
            try {
                l.notify(new Event(null, files));
            } catch (RuntimeException e) {
                LOG.error("Drop listener failed", e);
            }
        }
    }

    // ---------------------------------------------------------------- close

    private void disposed() {
        VIEWS.remove(viewId);
        ready = false;
        synchronized (queue) {
            queue.clear();
        }
        Event event = new Event(null, null);
        for (Listener<Event> l : closeListeners) {
            try {
                l.notify(event);
            } catch (RuntimeException e) {
                LOG.error("Close listener failed", e);
            }
        }
        closed.countDown();
    }

    // ---------------------------------------------------------------- resources

    private static int toInt(Object v) {
        return v instanceof Number ? (int) Math.round(((Number) v).doubleValue()) : 0;
    }

    private static String readText(String resource) {
        byte[] data = null;
        try {
            data = classPath(resource);
        } catch (IOException e) {
            LOG.error("Cannot read page " + resource, e);
        }
        if (data == null) {
            LOG.error("Page not found on the class path: {}", resource);
            return "<html><head></head><body></body></html>";
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] classPath(String path) throws IOException {
        if (path == null || path.contains("..")) {
            return null;
        }
        try (InputStream in = View.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static byte[] theme(String path) throws IOException {
        if (path.contains("..")) {
            return null;
        }
        try (InputStream in = new URL("theme:" + path).openStream()) {
            return in.readAllBytes();
        } catch (MalformedURLException e) {
            // No theme: handler registered: the theme folder on the class path.
        } catch (IOException e) {
            LOG.debug("theme:{} not served by the theme: handler: {}", path, e.toString());
        }
        return classPath(THEME_FOLDER + path);
    }

    private static Server server() {
        Server s = server;
        // Created on the UI thread (a daemon, so the server's threads are daemons too); no lock is
        // held while waiting for it.
        return s != null ? s : call(() -> {
            if (server == null) {
                server = new Server();
            }
            return server;
        });
    }

    /** Serves the class path ("cp/...") and the theme folder ("theme/...") to the browser. */
    private static final class Server {

        private final String base;

        Server() {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                String prefix = "/" + UUID.randomUUID() + "/";
                http.createContext(prefix, ex -> serve(ex, prefix));
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "zalmeno-desktop-pages");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                base = "http://127.0.0.1:" + http.getAddress().getPort() + prefix;
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the page server", e);
            }
        }

        String url(String path) {
            return base + path;
        }

        private void serve(HttpExchange ex, String prefix) throws IOException {
            try (ex) {
                String path = ex.getRequestURI().getPath().substring(prefix.length());
                byte[] body = null;
                if (path.startsWith("cp/")) {
                    body = classPath(path.substring(2));
                } else if (path.startsWith("theme/")) {
                    body = theme(path.substring(6));
                }
                if (body == null) {
                    LOG.warn("Page resource not found: {}", path);
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                String type = contentType(path);
                if (type.startsWith("text/") || type.endsWith("javascript")) {
                    String text = THEME_URL.matcher(new String(body, StandardCharsets.UTF_8))
                            .replaceAll(Matcher.quoteReplacement(base + "theme/"));
                    if (type.equals("text/html")) {
                        text = decorate(text, ex.getRequestURI().getQuery());
                    }
                    body = text.getBytes(StandardCharsets.UTF_8);
                    type += "; charset=utf-8";
                }
                ex.getResponseHeaders().set("Content-Type", type);
                ex.getResponseHeaders().set("Cache-Control", "no-store");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }

        /** Adds the toolkit script and the controller's styles at the start of the page head. */
        private String decorate(String html, String query) {
            StringBuilder add = new StringBuilder("<script>").append(RUNTIME).append("</script>");
            View v = query != null && query.startsWith("v=") ? VIEWS.get(Integer.valueOf(query.substring(2))) : null;
            if (v != null) {
                for (String css : styleUrls(v.controller, ".css")) {
                    add.append("<link rel=\"stylesheet\" href=\"").append(css).append("\">");
                }
                for (String js : styleUrls(v.controller, ".js")) {
                    add.append("<script src=\"").append(js).append("\"></script>");
                }
            }
            Matcher m = HEAD.matcher(html);
            return m.find() ? html.substring(0, m.end()) + add + html.substring(m.end()) : add + html;
        }

        private static String contentType(String path) {
            String p = path.toLowerCase();
            String ext = p.substring(p.lastIndexOf('.') + 1);
            switch (ext) {
                case "html": case "htm": return "text/html";
                case "css": return "text/css";
                case "js": return "application/javascript";
                case "json": return "application/json";
                case "svg": return "image/svg+xml";
                case "png": return "image/png";
                case "gif": return "image/gif";
                case "jpg": case "jpeg": return "image/jpeg";
                case "woff": return "font/woff";
                case "woff2": return "font/woff2";
                case "ttf": return "font/ttf";
                default: return "application/octet-stream";
            }
        }
    }

    /**
     * The page side of the toolkit: element handles (one per Java object, not per id), events
     * sent to Java, page drops and the placing of a child controller's page.
     */
    private static final String RUNTIME = """
        if (!window.__cg) (function () {
          var cg = window.__cg = { e: {}, x: {}, ids: {}, lt: {} };
          var send = function (k, c) { try { window.__cgEvent(k, c == null ? null : String(c)); } catch (err) { } };
          var has = function (sel, attr, v) {
            return Array.prototype.some.call(document.querySelectorAll(sel), function (n) { return n[attr] === v; });
          };
          cg.err = function (e) { send('!err', e && e.stack ? e.message + ' @ ' + e.stack : String(e)); };
          cg.g = function (h) {
            var el = cg.e[h];
            if (!el && cg.x[h]) { try { el = cg.x[h](); } catch (e) { el = null; } if (el) cg.e[h] = el; }
            return el;
          };
          cg.id = function (id) { return document.getElementById(id); };
          cg.put = function (p, el) { var t = p.__cgTail; p.insertBefore(el, t && t.parentNode === p ? t : null); };
          cg.c = function (h, tag, id, p, type) {
            var el = document.createElement(tag);
            if (type) el.type = type;
            if (id != null) el.id = id;
            cg.e[h] = el;
            if (p) cg.put(p, el);
            else if (p !== false) cg.err(new Error('No parent element for ' + tag + ' #' + id));
            return el;
          };
          cg.vis = function (h, v) {
            var el = cg.g(h);
            if (!v) {
              if (el.style.display !== 'none') el.__cgDisp = el.style.display;
              el.style.display = 'none';
            } else {
              el.style.display = el.__cgDisp || '';
              if (el.isConnected && getComputedStyle(el).display === 'none') el.style.display = 'block';
            }
          };
          cg.focus = function (h) {
            var el = cg.g(h);
            if (el.tabIndex < 0 && !el.hasAttribute('tabindex')) el.setAttribute('tabindex', '-1');
            el.focus();
          };
          cg.on = function (h, type, cap) {
            var k = h + '/' + type, el = cg.g(h);
            if (!el || cg.lt[k]) return;
            var f = function (ev) {
              if (el.__cgTail && el.__cgTail.contains(ev.target)) return;
              send(k, ev.keyCode);
            };
            cg.lt[k] = { el: el, f: f, c: !!cap };
            el.addEventListener(type, f, !!cap);
          };
          cg.off = function (h, type) {
            var k = h + '/' + type, o = cg.lt[k];
            if (o) { o.el.removeEventListener(type, o.f, o.c); delete cg.lt[k]; }
          };
          cg.onId = function (id, type, on) {
            var m = cg.ids[type];
            if (!m) {
              m = cg.ids[type] = {};
              var deep = type !== 'mouseenter' && type !== 'mouseleave';
              document.addEventListener(type, function (ev) {
                for (var t = ev.target; t && t.nodeType === 1; t = deep ? t.parentNode : null) {
                  if (t.id && m[t.id]) { send('#' + t.id + '/' + type, ev.keyCode); return; }
                }
              }, true);
            }
            if (on) m[id] = 1; else delete m[id];
          };
          cg.js = function (h, type, src) {
            var el = cg.g(h), f = (0, eval)('(' + src + ')');
            if (type === 'resize' && window.ResizeObserver) {
              new ResizeObserver(function () { f.call(el, { type: 'resize', target: el }); }).observe(el);
            } else {
              el.addEventListener(type, f);
            }
          };
          cg.rm = function (h) { var el = cg.g(h); if (el) el.remove(); delete cg.e[h]; delete cg.x[h]; };
          cg.mk = function (n) {
            var r = document.createElement('script');
            if (n.getAttribute('src')) r.src = n.getAttribute('src'); else r.text = n.textContent;
            return r;
          };
          cg.embed = function (html, base, css, js) {
            var doc = new DOMParser().parseFromString(html, 'text/html');
            var abs = function (u) { try { return new URL(u, base).href; } catch (e) { return u; } };
            doc.querySelectorAll('[src]').forEach(function (n) { n.setAttribute('src', abs(n.getAttribute('src'))); });
            doc.querySelectorAll('link[href]').forEach(function (n) { n.setAttribute('href', abs(n.getAttribute('href'))); });
            var head = document.head || document.documentElement;
            var link = function (href) {
              if (has('link', 'href', href)) return;
              var l = document.createElement('link'); l.rel = 'stylesheet'; l.href = href; head.appendChild(l);
            };
            var script = function (n, where) {
              if (n.getAttribute('src') && has('script', 'src', n.getAttribute('src'))) return;
              where.appendChild(cg.mk(n));
            };
            Array.prototype.forEach.call(doc.head ? doc.head.children : [], function (n) {
              if (n.tagName === 'LINK' && n.rel === 'stylesheet') link(n.getAttribute('href'));
              else if (n.tagName === 'STYLE') head.appendChild(document.importNode(n, true));
              else if (n.tagName === 'SCRIPT') script(n, head);
            });
            css.forEach(link);
            js.forEach(function (s) { var n = document.createElement('script'); n.setAttribute('src', s); script(n, head); });
            var host = document.querySelector('[data-cg-content]') || document.body;
            while (host.firstChild) host.removeChild(host.firstChild);
            var later = [];
            Array.prototype.slice.call(doc.body ? doc.body.childNodes : []).forEach(function (n) {
              if (n.nodeType === 1 && n.tagName === 'SCRIPT') later.push(n);
              else host.appendChild(document.importNode(n, true));
            });
            host.querySelectorAll('script').forEach(function (n) { n.parentNode.replaceChild(cg.mk(n), n); });
            later.forEach(function (n) { script(n, host); });
          };
          document.addEventListener('dragover', function (ev) { ev.preventDefault(); }, false);
          document.addEventListener('drop', function (ev) {
            ev.preventDefault();
            var u = ev.dataTransfer ? ev.dataTransfer.getData('text/uri-list') : '';
            if (u) { try { window.__cgDrop(u); } catch (err) { } }
          }, false);
        })();
        """;
}
