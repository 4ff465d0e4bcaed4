// Stand-in for the validation library's content selector (zalmeno.validator.parser.utils.EventHandlerSelector):
// what the validator asks for the content of a detached signature or time stamp.
package zalmeno.validator.parser.utils;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;

public interface EventHandlerSelector {

	/** The content to check the signature against, or null when there is none. */
	InputHandler selectHandler();
}
