package zalmeno.crypto.gui.beans;

import zalmeno.crypto.gui.model.CardHandler;
import zalmeno.crypto.gui.model.ListHandler;

import java.util.List;

/**
 * Observable list of the smart cards inserted now, one CardHandler (card and its keys) per card.
 * CardMonitor refills it whenever the cards change; listeners get the whole list each time.
 */
public class CardCertificateListHandler extends ListHandler<CardHandler> {

	private static final CardCertificateListHandler instance = new CardCertificateListHandler();

	public static CardCertificateListHandler getInstance() {
		return instance;
	}

	/** A copy of the current list. */
	public synchronized List<CardHandler> getCardCerts() {
		return getList(CardHandler.class);
	}

	/**
	 * Replaces the whole list (the cards read by CardMonitor) and tells the listeners, each with a
	 * copy; the lock is not held while they run (they draw on the page).
	 */
	@SuppressWarnings("unchecked")
	public void reset(List<CardHandler> cards) {
		synchronized (this) {
			OBJECTS.clear();
			OBJECTS.addAll(cards);
		}
		List<CardHandler> current = getCardCerts();
		LISTENERS.forEach(listener -> listener.notify(current));
	}
}
