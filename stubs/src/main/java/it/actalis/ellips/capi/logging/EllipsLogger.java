// Stand-in for the crypto library's logger type (it.actalis.ellips.capi.logging.EllipsLogger):
// an slf4j Logger under the library's own name, with no member of its own.
package it.actalis.ellips.capi.logging;

import org.slf4j.Logger;

public interface EllipsLogger extends Logger {
}
