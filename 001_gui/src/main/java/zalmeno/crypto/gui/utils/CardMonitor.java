package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.model.CardHandler;
import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pkcs11.card.Card;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background smart-card watcher. start() (idempotent) starts a daemon thread that looks at the
 * inserted cards every POLL_MILLIS; whenever they change it re-reads them and refills
 * CardCertificateListHandler. Around each re-read isIsLoading() is true and the registered
 * start/end runnables are called (on the monitor thread).
 */
public final class CardMonitor {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final long POLL_MILLIS = 2000;

	private static final List<Runnable> onStartReloading = new CopyOnWriteArrayList<>();
	private static final List<Runnable> onEndReloading = new CopyOnWriteArrayList<>();
	private static volatile boolean loading = false;
	private static Thread thread;

	private CardMonitor() {
	}

	public static synchronized void start() {
		if (thread != null) {
			return;
		}
		// Loading from the start, so a panel opened before the first read shows its wait animation.
		loading = true;
		thread = new Thread(CardMonitor::watch, "card-monitor");
		thread.setDaemon(true);
		thread.start();
	}

	public static boolean isIsLoading() {
		return loading;
	}

	public static void addOnStartReloadingListener(Runnable r) {
		onStartReloading.add(r);
	}

	public static void addOnEndReloadingListener(Runnable r) {
		onEndReloading.add(r);
	}

	public static void removeOnStartReloadingListener(Runnable r) {
		onStartReloading.remove(r);
	}

	public static void removeOnEndReloadingListener(Runnable r) {
		onEndReloading.remove(r);
	}

	private static void watch() {
		List<String> known = null;
		while (true) {
			try {
				List<Card> cards = Card.getCards();
				List<String> names = new ArrayList<>();
				cards.forEach(card -> names.add(card.getName()));
				if (!names.equals(known)) {
					known = names;
					reload(cards);
				}
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void reload(List<Card> cards) {
		loading = true;
		run(onStartReloading);
		try {
			List<CardHandler> handlers = new ArrayList<>();
			for (Card card : cards) {
				handlers.add(new CardHandler(card, readSigners(card)));
			}
			logger.debug("Smart cards read: {}", handlers.size());
			CardCertificateListHandler.getInstance().reset(handlers);
		} finally {
			loading = false;
			run(onEndReloading);
		}
	}

	/** The card's keys; a card that cannot be read gives none (logged). */
	private static List<CardSigner> readSigners(Card card) {
		List<CardSigner> signers = new ArrayList<>();
		try {
			for (Map.Entry<String, X509Certificate> entry : card.getCertificates().entrySet()) {
				signers.add(new CardSigner(card, entry.getKey(), validate(new Certificate(entry.getValue()))));
			}
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
		return signers;
	}

	/** The validator's judgement of the certificate, or the certificate unjudged when it cannot run. */
	private static ValidatedCertificate validate(Certificate cert) {
		try {
			ValidatedCertificate validated = ValidationFacade.verifyCertificate(cert,
					ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, null);
			if (validated != null) {
				return validated;
			}
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
		return new ValidatedCertificate(cert);
	}

	private static void run(List<Runnable> runnables) {
		for (Runnable r : runnables) {
			try {
				r.run();
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
}
