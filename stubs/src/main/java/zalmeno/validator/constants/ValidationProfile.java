// Stand-in for the validation library's validation profiles (zalmeno.validator.constants.ValidationProfile).
package zalmeno.validator.constants;

public enum ValidationProfile {
	QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE
}
