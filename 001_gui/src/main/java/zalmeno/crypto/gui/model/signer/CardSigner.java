package zalmeno.crypto.gui.model.signer;

import zalmeno.validator.bean.ValidatedCertificate;

import it.arubapec.ca.pkcs11.card.Card;

/**
 * One key of a smart card: the card, the key's alias on it and the key's certificate as judged by
 * the validator when the card was read.
 */
public class CardSigner {

	private final Card card;
	private final String alias;
	private final ValidatedCertificate validatedCertificate;

	public CardSigner(Card card, String alias, ValidatedCertificate validatedCertificate) {
		this.card = card;
		this.alias = alias;
		this.validatedCertificate = validatedCertificate;
	}

	public Card getCard() {
		return card;
	}

	public String getAlias() {
		return alias;
	}

	public ValidatedCertificate getValidatedCertificate() {
		return validatedCertificate;
	}
}
