// Stand-in for the validation library's content selector that is told what to look for
// (zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher): the validator gives it a matcher holding
// the digest the detached signature expects, and a user-facing description (the dialog title).
package zalmeno.validator.parser.utils;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

public interface EventHandlerSelectorWithMatcher extends EventHandlerSelector {

	/** The content whose digest the matcher accepts, or null (not available). */
	InputHandler selectHandler(FileSignatureMatcher matcher, String description);
}
