// Stand-in for the crypto library's message languages (it.actalis.ellips.capi.core.msg.LanguagesCode).
package it.actalis.ellips.capi.core.msg;

public enum LanguagesCode {
	IT, EN
}
