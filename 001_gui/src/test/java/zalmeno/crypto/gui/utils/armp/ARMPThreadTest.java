package zalmeno.crypto.gui.utils.armp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

/** The licence check of ARMPThread.start is refused by the licence client, so isValid stays false. */
class ARMPThreadTest {

    @TempDir
    Path dir;

    @Test
    void licenceIsRefused() throws Exception {
        System.setProperty("cryptogui.workFolder", dir.toString());
        CountDownLatch refused = new CountDownLatch(1);
        // A logger that only notes the error the check logs when it fails.
        Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("error")) {
                        refused.countDown();
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });

        ARMPThread.start("mrossi", "", "", logger);

        assertTrue(refused.await(10, TimeUnit.SECONDS));
        assertFalse(ARMPThread.isValid());
    }
}
