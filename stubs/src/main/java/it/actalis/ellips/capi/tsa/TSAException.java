// Stand-in for the crypto library's time-stamp error (it.actalis.ellips.capi.tsa.TSAException): a
// CapiException from the TSA exchange whose text can be had in the user's language. A refused TSA
// password has code 2001 and a message ending in PIN_INCORRECT (the timestamp batch stops on it).
package it.actalis.ellips.capi.tsa;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.msg.LanguagesCode;

public class TSAException extends CapiException {

	private static final long serialVersionUID = 1L;

	TSAException(String message, int errorCode) {
		super(message, errorCode);
	}

	TSAException(String message, int errorCode, Throwable cause) {
		super(message, errorCode);
		initCause(cause);
	}

	/** The message in the given language (English when null). */
	public String getMessage(LanguagesCode language) {
		boolean it = language == LanguagesCode.IT;
		switch (getErrorCode()) {
		case 2001:
			return it ? "Credenziali del servizio di marcatura temporale errate (PIN errato)"
					: "Wrong time-stamp service credentials (incorrect PIN)";
		case 4000:
			return it ? "Impossibile leggere il file" : "Cannot read the file";
		case 4001:
			return it ? "Impossibile scrivere il file" : "Cannot write the file";
		case 91002:
			return it ? "Impossibile connettersi al servizio di marcatura temporale"
					: "Cannot connect to the time-stamp service";
		case 91003:
			return it ? "Errore di comunicazione con il servizio di marcatura temporale"
					: "Communication error with the time-stamp service";
		case 91004:
			return it ? "Servizio di marcatura temporale non trovato (HTTP 404)" : "Time-stamp service not found (HTTP 404)";
		case 91005:
			return it ? "Accesso al servizio di marcatura temporale negato (HTTP 403)"
					: "Access to the time-stamp service denied (HTTP 403)";
		case 91006:
			return it ? "Il proxy richiede l'autenticazione (HTTP 407)" : "The proxy requires authentication (HTTP 407)";
		case 92000:
			return it ? "Errore nella connessione sicura al servizio di marcatura temporale"
					: "Secure connection to the time-stamp service failed";
		case 93001:
			return it ? "Servizio di marcatura temporale non configurato" : "Time-stamp service not configured";
		case 93002:
			return it ? "Algoritmo non supportato dal servizio di marcatura temporale"
					: "Algorithm not supported by the time-stamp service";
		default:
			return it ? "Errore del servizio di marcatura temporale: " + getMessage()
					: "Time-stamp service error: " + getMessage();
		}
	}
}
