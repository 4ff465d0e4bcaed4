// Stand-in for the crypto library's ASiC packing options (it.actalis.ellips.capi.asic.generator.ASiCGeneratorOptions):
// the container options, one signature options per data file (its input is the file) and the output.
package it.actalis.ellips.capi.asic.generator;

import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.signature.SignatureOptions;

import java.util.List;

public class ASiCGeneratorOptions {

	ASiCOptions asicOpts;
	List<SignatureOptions> entries;
	OutputHandler outDoc;

	public ASiCGeneratorOptions() {
	}

	public void setAsicOpts(ASiCOptions asicOpts) {
		this.asicOpts = asicOpts;
	}

	public void setSignEntriesOptions(List<SignatureOptions> entries) {
		this.entries = entries;
	}

	public void setOutDoc(OutputHandler outDoc) {
		this.outDoc = outDoc;
	}
}
