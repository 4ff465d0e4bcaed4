// Stand-in for the crypto library's builder entry point (it.actalis.ellips.capi.datahandlers.builders.GenericDataHandlerBuilderFacade).
package it.actalis.ellips.capi.datahandlers.builders;

public class GenericDataHandlerBuilderFacade {

	/** A new DataHandlerBuilder. */
	public static DataHandlerBuilder get() {
		return DataHandlerBuilder.get();
	}
}
