// Stand-in for the validation library's validation date (zalmeno.validator.ValidationDate): the moment at
// which certificates are judged. A null ValidationDate given to the Validator means "now" (or the time of
// a valid time stamp of the signature).
package zalmeno.validator;

import java.util.Date;

public class ValidationDate {

	private final Date date;

	public ValidationDate(Date date) {
		this.date = date == null ? null : new Date(date.getTime());
	}

	public Date getDate() {
		return date == null ? null : new Date(date.getTime());
	}
}
