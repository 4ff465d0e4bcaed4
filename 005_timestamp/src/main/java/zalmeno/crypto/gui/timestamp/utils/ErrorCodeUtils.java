/*
 * Turns the status of a failed timestamp operation into text for the user. A static table, filled
 * once when the class initializes, maps numeric error codes to strings fetched through I18N from
 * the timestamp resource set named in Constants. translate first looks at the exception carried by
 * the Status: a TSAException supplies its own message in the requested language. Otherwise the
 * Status error code is looked up in the table. When the code has no entry, the code itself comes
 * back as a decimal string, so the lookup path never yields null.
 */
package zalmeno.crypto.gui.timestamp.utils;

import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.service.i18n.I18N;

import it.actalis.ellips.capi.core.msg.LanguagesCode;
import it.actalis.ellips.capi.tsa.TSAException;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance state; translate is its single entry point, and every string it can return from
 * the table is fixed once the class has initialized.
 */
public class ErrorCodeUtils {

	/**
	 * Must stay above the static block, because that block reads this field while the class
	 * initializes and static initializers run in textual order.
	 */
	private static final I18N i18n = I18N.getInstance(Constants.I18N_TIMESTAMP_RESOURCE);
	/**
	 * Filled only by the static block and never changed afterwards, so translate always sees the
	 * same set of codes.
	 */
	private static final Map<Integer, String> messagesByCode = new HashMap<>();
	static {
		// Each get runs now, during class initialization, so every table message is in whatever
		// language I18N yields at that moment; the currentLanguage argument of translate never
		// reaches these strings.
		messagesByCode.put(1001, i18n.get("capi_exception__null_args")); //$NON-NLS-1$
		messagesByCode.put(1002, i18n.get("capi_exception__wrong_args")); //$NON-NLS-1$
		messagesByCode.put(1003, i18n.get("capi_exception__internal_err")); //$NON-NLS-1$
		messagesByCode.put(1004, i18n.get("capi_exception__not_supported")); //$NON-NLS-1$
		messagesByCode.put(1005, i18n.get("capi_exception__user_canceled")); //$NON-NLS-1$
		// The 2000 block skips 2002 and 2004, so a Status carrying either code gets back the
		// digits "2002" or "2004" rather than a message.
		messagesByCode.put(2000, i18n.get("capi_exception__pin_wrong_or_altered")); //$NON-NLS-1$
		messagesByCode.put(2001, i18n.get("capi_exception__pin_wrong")); //$NON-NLS-1$
		messagesByCode.put(2003, i18n.get("capi_exception__pin_block")); //$NON-NLS-1$
		messagesByCode.put(2005, i18n.get("capi_exception__puk_wrong")); //$NON-NLS-1$
		messagesByCode.put(2006, i18n.get("capi_exception__pin_invalid")); //$NON-NLS-1$
		messagesByCode.put(2007, i18n.get("capi_exception__pin_expired")); //$NON-NLS-1$
		messagesByCode.put(2008, i18n.get("capi_exception__puk_block")); //$NON-NLS-1$
		messagesByCode.put(2009, i18n.get("capi_exception__puk_invalid")); //$NON-NLS-1$
		messagesByCode.put(2010, i18n.get("capi_exception__puk_expired")); //$NON-NLS-1$
		messagesByCode.put(2011, i18n.get("capi_exception__pin_not_blocked")); //$NON-NLS-1$
		messagesByCode.put(2012, i18n.get("capi_exception__remote_sig_invalid_password")); //$NON-NLS-1$
		messagesByCode.put(2013, i18n.get("capi_exception__remote_sig_invalid_user")); //$NON-NLS-1$
		messagesByCode.put(2014, i18n.get("capi_exception__remote_sig_invalid_otp")); //$NON-NLS-1$
		messagesByCode.put(2015, i18n.get("capi_exception__remote_sig_invalid_login")); //$NON-NLS-1$
		messagesByCode.put(2016, i18n.get("capi_exception__remote_sig_invalid_pin")); //$NON-NLS-1$
		// Codes are keyed one by one, not by range: 3003 has text, but 3001 or 3002 would fall
		// back to their numbers.
		messagesByCode.put(3000, i18n.get("capi_exception__key_format")); //$NON-NLS-1$
		messagesByCode.put(3003, i18n.get("capi_exception__sign_error")); //$NON-NLS-1$
		messagesByCode.put(3010, i18n.get("capi_exception__invalid_signature")); //$NON-NLS-1$
		messagesByCode.put(3011, i18n.get("capi_exception__invalid_algoritm")); //$NON-NLS-1$
		messagesByCode.put(3103, i18n.get("capi_exception__ciph_error")); //$NON-NLS-1$
		// 4000–4002 are contiguous, as are 6000–6002 below; 5001 stands alone, so 5000 has no
		// text.
		messagesByCode.put(4000, i18n.get("capi_exception__file_read_error")); //$NON-NLS-1$
		messagesByCode.put(4001, i18n.get("capi_exception__file_write_error")); //$NON-NLS-1$
		messagesByCode.put(4002, i18n.get("capi_exception__file_not_found")); //$NON-NLS-1$
		messagesByCode.put(5001, i18n.get("capi_exception__b64_decode")); //$NON-NLS-1$
		messagesByCode.put(6000, i18n.get("capi_exception__date_format")); //$NON-NLS-1$
		messagesByCode.put(6001, i18n.get("capi_exception__number_format")); //$NON-NLS-1$
		messagesByCode.put(6002, i18n.get("capi_exception__date_timezone")); //$NON-NLS-1$
		// 10001 has no entry, so only 10000, 10002 and 10003 of this opening run translate before
		// the table jumps to 10010.
		messagesByCode.put(10000, i18n.get("capi_exception__tk_not_found")); //$NON-NLS-1$
		messagesByCode.put(10002, i18n.get("capi_exception__tk_already_inited")); //$NON-NLS-1$
		messagesByCode.put(10003, i18n.get("capi_exception__tk_not_inited")); //$NON-NLS-1$
		messagesByCode.put(10010, i18n.get("capi_exception__tk_not_initialized")); //$NON-NLS-1$
		messagesByCode.put(10011, i18n.get("capi_exception__tk_not_inserted")); //$NON-NLS-1$
		messagesByCode.put(10012, i18n.get("capi_exception__tk_removed")); //$NON-NLS-1$
		messagesByCode.put(10013, i18n.get("capi_exception__tk_not_logged")); //$NON-NLS-1$
		messagesByCode.put(10014, i18n.get("capi_exception__tk_slot_unavailable")); //$NON-NLS-1$
		messagesByCode.put(10015, i18n.get("capi_exception__tk_slot_not_expected_object")); //$NON-NLS-1$
		messagesByCode.put(10020, i18n.get("capi_exception__tk_alias_not_data")); //$NON-NLS-1$
		messagesByCode.put(10021, i18n.get("capi_exception__tk_alias_not_key")); //$NON-NLS-1$
		messagesByCode.put(10022, i18n.get("capi_exception__tk_alias_not_cert")); //$NON-NLS-1$
		messagesByCode.put(10023, i18n.get("capi_exception__tk_alias_not_exist")); //$NON-NLS-1$
		messagesByCode.put(10024, i18n.get("capi_exception__tk_alias_already_exist")); //$NON-NLS-1$
		messagesByCode.put(10025, i18n.get("capi_exception__tk_alias_not_key_cert")); //$NON-NLS-1$
		messagesByCode.put(10030, i18n.get("capi_exception__tk_memory_full")); //$NON-NLS-1$
		messagesByCode.put(10031, i18n.get("capi_exception__tk_unsupported_key_len")); //$NON-NLS-1$
		messagesByCode.put(10032, i18n.get("capi_exception__tk_key_gen_err")); //$NON-NLS-1$
		messagesByCode.put(10033, i18n.get("capi_exception__tk_cert_not_matching")); //$NON-NLS-1$
		messagesByCode.put(10034, i18n.get("capi_exception__tk_unsupported_mode")); //$NON-NLS-1$
		messagesByCode.put(10035, i18n.get("capi_exception__tk_pkcs12_format")); //$NON-NLS-1$
		messagesByCode.put(10036, i18n.get("capi_exception__tk_pkcs12_wrong_pin")); //$NON-NLS-1$
		messagesByCode.put(10037, i18n.get("capi_exception__tk_wrong_key_usage")); //$NON-NLS-1$
		messagesByCode.put(10038, i18n.get("capi_exception__tk_invalid_use")); //$NON-NLS-1$
		messagesByCode.put(10040, i18n.get("capi_exception__tk_internal_error")); //$NON-NLS-1$
		// The 12000 group is put ahead of the 11000 group; a HashMap ignores insertion order, so
		// where a put sits does not change lookups.
		messagesByCode.put(12000, i18n.get("capi_exception__fs_path_not_exist")); //$NON-NLS-1$
		messagesByCode.put(12001, i18n.get("capi_exception__fs_path_not_a_dir")); //$NON-NLS-1$
		messagesByCode.put(12003, i18n.get("capi_exception__fs_file_format")); //$NON-NLS-1$
		messagesByCode.put(12004, i18n.get("capi_exception__fs_file_save")); //$NON-NLS-1$
		messagesByCode.put(12005, i18n.get("capi_exception__fs_not_same_tkid")); //$NON-NLS-1$
		messagesByCode.put(12006, i18n.get("capi_exception__fs_not_same_hmac")); //$NON-NLS-1$
		messagesByCode.put(11000, i18n.get("capi_exception__p11_library")); //$NON-NLS-1$
		messagesByCode.put(11001, i18n.get("capi_exception__p11_device_error")); //$NON-NLS-1$
		messagesByCode.put(11002, i18n.get("capi_exception__p11_not_supported")); //$NON-NLS-1$
		messagesByCode.put(11003, i18n.get("capi_exception__p11_invalid_slot")); //$NON-NLS-1$
		messagesByCode.put(11004, i18n.get("capi_exception__p11_invalid_token")); //$NON-NLS-1$
		messagesByCode.put(11010, i18n.get("capi_exception__p11_attr_read_only")); //$NON-NLS-1$
		messagesByCode.put(11011, i18n.get("capi_exception__p11_attr_sensitive")); //$NON-NLS-1$
		messagesByCode.put(11012, i18n.get("capi_exception__p11_key_unextractable")); //$NON-NLS-1$
		messagesByCode.put(11013, i18n.get("capi_exception__p11_invalid_mechanism")); //$NON-NLS-1$
		messagesByCode.put(11014, i18n.get("capi_exception__p11_login_error")); //$NON-NLS-1$
		// These codes autobox to Integer objects outside the small cached range, which still works
		// because HashMap matches keys by equals and hashCode, not identity.
		messagesByCode.put(30000, i18n.get("capi_exception__cert_expired")); //$NON-NLS-1$
		messagesByCode.put(30001, i18n.get("capi_exception__cert_not_yet_valid")); //$NON-NLS-1$
		messagesByCode.put(30002, i18n.get("capi_exception__cert_format")); //$NON-NLS-1$
		messagesByCode.put(30003, i18n.get("capi_exception__cert_verify")); //$NON-NLS-1$
		messagesByCode.put(30004, i18n.get("capi_exception__cert_verify_iss")); //$NON-NLS-1$
		messagesByCode.put(30005, i18n.get("capi_exception__cert_internal_err")); //$NON-NLS-1$
		messagesByCode.put(30006, i18n.get("capi_exception__cert_subj_keyid_invalid")); //$NON-NLS-1$
		messagesByCode.put(30007, i18n.get("capi_exception__cert_altered")); //$NON-NLS-1$
		messagesByCode.put(30008, i18n.get("capi_exception__cert_not_found")); //$NON-NLS-1$
		// 31000 through 31012 are all present, so every code in that span translates even though
		// the keys switch between crl and ocsp names.
		messagesByCode.put(31000, i18n.get("capi_exception__crl_format")); //$NON-NLS-1$
		messagesByCode.put(31001, i18n.get("capi_exception__crl_verify")); //$NON-NLS-1$
		messagesByCode.put(31002, i18n.get("capi_exception__crl_verify_iss")); //$NON-NLS-1$
		messagesByCode.put(31003, i18n.get("capi_exception__crl_internal_err")); //$NON-NLS-1$
		messagesByCode.put(31004, i18n.get("capi_exception__crl_not_revoked")); //$NON-NLS-1$
		messagesByCode.put(31005, i18n.get("capi_exception__crl_retrieve_err")); //$NON-NLS-1$
		messagesByCode.put(31006, i18n.get("capi_exception__crl_expired")); //$NON-NLS-1$
		messagesByCode.put(31007, i18n.get("capi_exception__crl_not_yet_valid")); //$NON-NLS-1$
		messagesByCode.put(31008, i18n.get("capi_exception__ocsp_failed")); //$NON-NLS-1$
		messagesByCode.put(31009, i18n.get("capi_exception__crl_without_expired_certs")); //$NON-NLS-1$
		messagesByCode.put(31010, i18n.get("capi_exception__ocsp_without_archive_cutoff")); //$NON-NLS-1$
		messagesByCode.put(31011, i18n.get("capi_exception__ocsp_with_archive_cutoff_crt_too_old")); //$NON-NLS-1$
		messagesByCode.put(31012, i18n.get("capi_exception__crl_with_expired_certs_crt_too_old")); //$NON-NLS-1$
		// Two puts with the same code would let the later text silently replace the earlier one;
		// each code in this table appears exactly once.
		messagesByCode.put(50000, i18n.get("capi_exception__env_no_data")); //$NON-NLS-1$
		messagesByCode.put(50001, i18n.get("capi_exception__env_not_signed")); //$NON-NLS-1$
		messagesByCode.put(50002, i18n.get("capi_exception__env_already_signed")); //$NON-NLS-1$
		messagesByCode.put(50003, i18n.get("capi_exception__env_pdf_alreay_closed")); //$NON-NLS-1$
		messagesByCode.put(50004, i18n.get("capi_exception__env_pdf_err")); //$NON-NLS-1$
		messagesByCode.put(50010, i18n.get("capi_exception__env_invald_signer")); //$NON-NLS-1$
		messagesByCode.put(50021, i18n.get("capi_exception__env_wrong_type")); //$NON-NLS-1$
		messagesByCode.put(50022, i18n.get("capi_exception__env_encoding_err")); //$NON-NLS-1$
		messagesByCode.put(50023, i18n.get("capi_exception__env_format")); //$NON-NLS-1$
		messagesByCode.put(50025, i18n.get("capi_exception__env_io_or_encoding_err")); //$NON-NLS-1$
		messagesByCode.put(50026, i18n.get("capi_exception__env_not_allowed")); //$NON-NLS-1$
		messagesByCode.put(50040, i18n.get("capi_exception__env_fatal")); //$NON-NLS-1$
		messagesByCode.put(50041, i18n.get("capi_exception__env_alg_sha1_forbidden")); //$NON-NLS-1$
		messagesByCode.put(50050, i18n.get("capi_exception__env_internal_err")); //$NON-NLS-1$
		messagesByCode.put(50051, i18n.get("capi_exception__env_resource_retrieve_err")); //$NON-NLS-1$
		messagesByCode.put(50052, i18n.get("capi_exception__env_interrupted")); //$NON-NLS-1$
		messagesByCode.put(50053, i18n.get("capi_exception__env_cannot_get_timestamp")); //$NON-NLS-1$
		messagesByCode.put(51001, i18n.get("capi_exception__env_not_ciphered")); //$NON-NLS-1$
		messagesByCode.put(51002, i18n.get("capi_exception__env_alredy_ciphered")); //$NON-NLS-1$
		messagesByCode.put(51010, i18n.get("capi_exception__env_invalid_cipher")); //$NON-NLS-1$
		// 80000 to 80012 run without gaps, then the table jumps to 80020 and 80021, leaving
		// 80013–80019 to the numeric fallback.
		messagesByCode.put(80000, i18n.get("capi_exception__cdb_internal_err")); //$NON-NLS-1$
		messagesByCode.put(80001, i18n.get("capi_exception__cdb_pwd_wrong_or_altered")); //$NON-NLS-1$
		messagesByCode.put(80002, i18n.get("capi_exception__cdb_pwd_wrong")); //$NON-NLS-1$
		messagesByCode.put(80003, i18n.get("capi_exception__cdb_file_format")); //$NON-NLS-1$
		messagesByCode.put(80004, i18n.get("capi_exception__cdb_file_not_found")); //$NON-NLS-1$
		messagesByCode.put(80005, i18n.get("capi_exception__cdb_read_error")); //$NON-NLS-1$
		messagesByCode.put(80006, i18n.get("capi_exception__cdb_write_error")); //$NON-NLS-1$
		messagesByCode.put(80007, i18n.get("capi_exception__cdb_file_altered")); //$NON-NLS-1$
		messagesByCode.put(80008, i18n.get("capi_exception__cdb_invalid_type")); //$NON-NLS-1$
		messagesByCode.put(80009, i18n.get("capi_exception__cdb_invalid_trust")); //$NON-NLS-1$
		messagesByCode.put(80010, i18n.get("capi_exception__cdb_cannot_add")); //$NON-NLS-1$
		messagesByCode.put(80011, i18n.get("capi_exception__cdb_already_in")); //$NON-NLS-1$
		messagesByCode.put(80012, i18n.get("capi_exception__cdb_unknown_type")); //$NON-NLS-1$
		messagesByCode.put(80020, i18n.get("capi_exception__cdb_no_chain")); //$NON-NLS-1$
		messagesByCode.put(80021, i18n.get("capi_exception__cdb_broken_or_untrusted_chain")); //$NON-NLS-1$
		messagesByCode.put(82100, i18n.get("capi_exception__cdb_verifystatus_verified")); //$NON-NLS-1$
		messagesByCode.put(82101, i18n.get("capi_exception__cdb_verifystatus_trusted")); //$NON-NLS-1$
		messagesByCode.put(82111, i18n.get("capi_exception__cdb_verifystatus_untrusted")); //$NON-NLS-1$
		messagesByCode.put(82112, i18n.get("capi_exception__cdb_verifystatus_not_eval_or_inherit")); //$NON-NLS-1$
		messagesByCode.put(82113, i18n.get("capi_exception__cdb_verifystatus_unsupported_crit_ext")); //$NON-NLS-1$
		messagesByCode.put(82114, i18n.get("capi_exception__cdb_verifystatus_no_issuer_found")); //$NON-NLS-1$
		// 90007–90009 and 90011–90019 have no entry; only the listed codes translate.
		messagesByCode.put(90000, i18n.get("capi_exception__ldap_no_user")); //$NON-NLS-1$
		messagesByCode.put(90001, i18n.get("capi_exception__ldap_wrong_pwd")); //$NON-NLS-1$
		messagesByCode.put(90002, i18n.get("capi_exception__ldap_unavailable")); //$NON-NLS-1$
		messagesByCode.put(90003, i18n.get("capi_exception__ldap_unknown")); //$NON-NLS-1$
		messagesByCode.put(90004, i18n.get("capi_exception__ldap_wrong_type")); //$NON-NLS-1$
		messagesByCode.put(90005, i18n.get("capi_exception__ldap_connection")); //$NON-NLS-1$
		messagesByCode.put(90006, i18n.get("capi_exception__ldap_no_such_field")); //$NON-NLS-1$
		messagesByCode.put(90010, i18n.get("capi_exception__ldap_malformed_url")); //$NON-NLS-1$
		messagesByCode.put(90020, i18n.get("capi_exception__ldap_interrupted")); //$NON-NLS-1$
		// 91000 to 91008 run without gaps, as do 92000–92003 and 93000–93002 below.
		messagesByCode.put(91000, i18n.get("capi_exception__http_no_localhostname")); //$NON-NLS-1$
		messagesByCode.put(91001, i18n.get("capi_exception__http_failed_recover")); //$NON-NLS-1$
		messagesByCode.put(91002, i18n.get("capi_exception__http_failed_connect")); //$NON-NLS-1$
		messagesByCode.put(91003, i18n.get("capi_exception__http_failed_io")); //$NON-NLS-1$
		messagesByCode.put(91004, i18n.get("capi_exception__http_404")); //$NON-NLS-1$
		messagesByCode.put(91005, i18n.get("capi_exception__http_403")); //$NON-NLS-1$
		messagesByCode.put(91006, i18n.get("capi_exception__http_407")); //$NON-NLS-1$
		messagesByCode.put(91007, i18n.get("capi_exception__http_error")); //$NON-NLS-1$
		messagesByCode.put(91008, i18n.get("capi_exception__http_proxy_error")); //$NON-NLS-1$
		messagesByCode.put(92000, i18n.get("capi_exception__https_sslhandshake_error")); //$NON-NLS-1$
		messagesByCode.put(92001, i18n.get("capi_exception__https_server_not_authenticated")); //$NON-NLS-1$
		messagesByCode.put(92002, i18n.get("capi_exception__https_ssl_protocol_error")); //$NON-NLS-1$
		messagesByCode.put(92003, i18n.get("capi_exception__https_ssl_key_error")); //$NON-NLS-1$
		// Last entries of the table; a new code needs its own put in this block, since translate
		// has no other source of text for a Status without a TSAException.
		messagesByCode.put(93000, i18n.get("capi_exception__dts_error")); //$NON-NLS-1$
		messagesByCode.put(93001, i18n.get("capi_exception__dts_no_srv")); //$NON-NLS-1$
		messagesByCode.put(93002, i18n.get("capi_exception__dts_no_alg")); //$NON-NLS-1$
	}

	/**
	 * Resolves text in a fixed order: exception message, then table, then the bare code. Example:
	 * a Status with no exception and code 2001 returns the capi_exception__pin_wrong text, code
	 * 2002 returns "2002", and with a TSAException attached the exception's message is returned
	 * whatever the code. A null status throws NullPointerException at the first call.
	 */
	public static String translate(Status status, LanguagesCode currentLanguage) {
		// Only a TSAException skips the table; any other exception type, or none, falls through to
		// the code lookup, so the message of a different exception type is never used.
		if (status.getException() != null && status.getException() instanceof TSAException) {
			TSAException ex = (TSAException) status.getException();
			// Only this branch uses currentLanguage, and its text comes from the exception even if
			// the Status also carries a code the table knows.
			return ex.getMessage(currentLanguage);
		} else { // se non trova nella map restituisce il codice errore generato da status
			// An absent code and a key stored with a null value both come back as null here, so
			// both reach the numeric fallback.
			String message = messagesByCode.get(status.getErrorCode());
			if (message != null) {
				return message;
			}
			// Builds the decimal form of the code, for example 4003 becomes "4003", so this branch
			// always returns a non-null string.
			return String.valueOf(status.getErrorCode());
		}
	}

}
