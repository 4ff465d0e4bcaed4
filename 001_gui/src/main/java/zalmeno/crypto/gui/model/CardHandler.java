/*
 * Pairs one Card with the list of CardSigner objects kept for it; the constructor sets both, and
 * each setter replaces its reference as given, without copying or checking it.
 */
package zalmeno.crypto.gui.model;

import zalmeno.crypto.gui.model.signer.CardSigner;

import it.arubapec.ca.pkcs11.card.Card;

import java.util.List;

public class CardHandler {

	private Card card;
	private List<CardSigner> cardSigners;

	public CardHandler(Card card, List<CardSigner> cardSigners) {
		this.card = card;
		this.cardSigners = cardSigners;
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public List<CardSigner> getCardSigners() {
		return cardSigners;
	}

	public void setCardSigners(List<CardSigner> cardSigners) {
		this.cardSigners = cardSigners;
	}

}
