/*
 * Signs one or more files described by a SignatureRequest and reports a single OperationResult,
 * with per-file outcomes stored on each FileToSign. sign validates the request, builds options and
 * a generator for the requested SignatureType, then hands each file to the matching helper:
 * signFile for CAdES, XAdES and TSD, signPdfFile for PAdES, signAsicSFile for ASiC-S, and
 * signAsicEContainer for one ASiC-E container holding every file. The helpers write into temporary
 * files and move the result into place only when signing succeeded. They share the static status
 * field: a fatal error sets it, which stops the file loop in sign and becomes the request-wide
 * result; otherwise sign derives the result from the per-file outcomes.
 */
package zalmeno.crypto.gui.functionality;

import zalmeno.crypto.gui.facade.StatusLevel;
import zalmeno.crypto.gui.model.FileToSign;
import zalmeno.crypto.gui.model.OperationResult;
import zalmeno.crypto.gui.model.SignatureRequest;
import zalmeno.crypto.gui.model.Status;
import zalmeno.crypto.gui.properties.ClientProperties;
import zalmeno.crypto.gui.properties.ServerProperties;
import zalmeno.crypto.gui.service.i18n.I18N;
import zalmeno.crypto.gui.utils.OfficeDocumentConverter;
import zalmeno.crypto.gui.utils.files.FileSystemUtils;
import zalmeno.dts.util.IllegalParamException;

import it.actalis.ellips.capi.asic.ASiCFormat;
import it.actalis.ellips.capi.asic.MutableASiCOptions;
import it.actalis.ellips.capi.asic.generator.ASiCGenerator;
import it.actalis.ellips.capi.asic.generator.ASiCGeneratorOptions;
import it.actalis.ellips.capi.cms.CadesSignatureGenerator;
import it.actalis.ellips.capi.cms.CadesSignatureOptions;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.pades.PadesSignatureGenerator;
import it.actalis.ellips.capi.pades.PadesSignatureOptions;
import it.actalis.ellips.capi.pdf.CapiPDFApparence;
import it.actalis.ellips.capi.signature.DigestAlgorithm;
import it.actalis.ellips.capi.signature.SignatureGenerator;
import it.actalis.ellips.capi.signature.SignatureLevel;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOperation;
import it.actalis.ellips.capi.signature.SignatureOptions;
import it.actalis.ellips.capi.signature.TimeStampOptions;
import it.actalis.ellips.capi.tsa.ArubaDTSClient;
import it.actalis.ellips.capi.tsa.TSAData;
import it.actalis.ellips.capi.tsa.TSDUtils;
import it.actalis.ellips.capi.xades.XadesSignatureGenerator;
import it.actalis.ellips.capi.xades.XadesSignatureOptions;
import it.actalis.ellips.capi.xades.exception.XadesModeException;
import it.actalis.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class SignatureFacade {
	/**
	 * Shared logger; each helper logs caught errors here before turning them into a Status.
	 */
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	private static final I18N i18n = I18N.getInstance("zalmeno/crypto/gui/theme/i18n/i18n");

	/**
	 * Supported output kinds; the extension is the suffix of the produced file, and the two keys
	 * are looked up in the i18n bundle for display text.
	 */
	public enum SignatureType {
		
		CADES("CAdES", ".p7m", "crypto_gui__cades_signature_fullName", "crypto_gui__cades_signature_description"),
		PADES("PAdES", ".pdf", "crypto_gui__pades_signature_fullName", "crypto_gui__pades_signature_description"),
		XADES("XAdES", ".xml", "crypto_gui__xades_signature_fullName", "crypto_gui__xades_signature_description"),
		ASICS("ASiC-S", ".asics", "ASiC-S", "crypto_gui__asic_signature_description"),
		ASICE("ASiC-E", ".asice", "ASiC-E", "crypto_gui__asic_signature_description"),
		TSD("TSD", ".tsd", "TSD", "");

		private final String name, extension, fullNameKey, descriptionKey;

		SignatureType(String name, String extension, String fullNameKey, String descriptionKey) {
			this.name = name;
			this.extension = extension;
			this.fullNameKey = fullNameKey;
			this.descriptionKey = descriptionKey;
		}

		public final String getName() {
			return name;
		}

		public final String getExtension() {
			return extension;
		}

		/**
		 * If the lookup returns the key wrapped as "->key<-", the key is returned as is, so
		 * entries whose key is already readable text (the ASiC-S and ASiC-E full names) can
		 * display that text directly.
		 */
		public final String getFullName() {
			String value = i18n.get(fullNameKey);
			if (value.equals("->" + fullNameKey + "<-"))
				return fullNameKey;

			return value;
		}

		public final String getDescription() {
			String value = i18n.get(descriptionKey);
			if (value.equals("->" + descriptionKey + "<-"))
				return descriptionKey;

			return value;
		}

	}

	/**
	 * Maps a user-facing format to the library level it requests; TSD maps to BES, so no timestamp
	 * is added to the signature itself.
	 */
	public enum SignatureFormat {
		
		T(SignatureLevel.T), 
		LT(SignatureLevel.LT),
		TSD(SignatureLevel.BES);

		private final SignatureLevel signatureLevel;

		SignatureFormat(SignatureLevel signatureLevel) {
			this.signatureLevel = signatureLevel;
		}

		public final SignatureLevel getSignatureLevel() {
			return signatureLevel;
		}

	}

	/**
	 * Request-wide outcome shared by sign and every helper; sign resets it to null before the file
	 * loop, and a helper sets it only on a fatal error, which makes sign stop processing further
	 * files.
	 */
	private static Status status = null;

	/**
	 * Validation failures are thrown as CapiException code 1001, which the outer catch turns into
	 * an ERROR result; the finally block clears the Office conversion cache whatever the outcome.
	 */
	public static OperationResult sign(SignatureRequest r) {
		try {
			if (r.getSignatureType() == null) {
				throw new CapiException("SignatureType is required", 1001);
			}
			if (r.getKeyStore() == null) {
				throw new CapiException("KeyStore is required", 1001);
			}
			if (r.getAlias() == null) {
				throw new CapiException("Alias is required", 1001);
			}
			if (r.getKeyStorePassword() == null) {
				throw new CapiException("KeyStorePassword is required", 1001);
			}
			if (r.getFileToSigns().isEmpty()) {
				throw new CapiException("FileToSigns is required", 1001);
			}
			if (r.getAsiceFileToSign() == null && SignatureType.ASICE.equals(r.getSignatureType())) {
				throw new CapiException("AsicEFileToSigns is required if SignatureType is ASICE", 1001);
			}
			// LT needs a certificate database, and this case returns without touching the shared
			// status.
			if (r.getSignatureLevel().equals(SignatureLevel.LT) && r.getCertDb() == null) {
				return new OperationResult(new Status(StatusLevel.ERROR, "CertDB is required with SignatureLevel LT"), r.getFileToSigns(), r.getDestinationFolder());
			}

			status = null;

			boolean isError = false;
			switch (r.getSignatureType()) {
				case CADES:
				case XADES:
				case TSD:
					SignatureOptions opts = createSignatureOptions(r);
					SignatureGenerator gen = createGenerator(r);

					// Each helper returns true if that file failed, and the flags are ORed
					// together; the loop ends early only when a helper has set a fatal
					// request-wide ERROR.
					for (final FileToSign file : r.getFileToSigns()) {
						isError |= signFile(file, r, opts, gen);

						if (status != null && StatusLevel.ERROR.equals(status.getLevel()))
							break;
					}
					break;

				case PADES:
					opts = createSignatureOptions(r);
					gen = createGenerator(r);

					for (final FileToSign file : r.getFileToSigns()) {
						isError |= signPdfFile(file, r, opts, gen);

						if (status != null && StatusLevel.ERROR.equals(status.getLevel()))
							break;
					}
					break;

				case ASICS:
					// The ASiC-S generator and options are created once and reused; signAsicSFile
					// overwrites their settings for every file.
					ASiCGenerator asicGenerator = new ASiCGenerator();
					MutableASiCOptions asicOpt = new MutableASiCOptions();
					ASiCGeneratorOptions genOpts = new ASiCGeneratorOptions();
					TimeStampOptions tsOpts = createTimeStampOptions(r);

					for (final FileToSign file : r.getFileToSigns()) {
						isError |= signAsicSFile(file, r, tsOpts, genOpts, asicOpt, asicGenerator);

						if (status != null && StatusLevel.ERROR.equals(status.getLevel()))
							break;
					}
					break;

				case ASICE:
					// ASiC-E packs every file into one container, so there is one call rather than
					// a per-file loop.
					isError |= signAsicEContainer(r);

					break;

				default:
					return new OperationResult(new Status(StatusLevel.ERROR, "SignatureType not recognize"), r.getFileToSigns(), r.getDestinationFolder());
			}

			// isError è true se la firma di almeno un file è fallita
			if (isError && status == null) {
				// Checks every file: one success is enough to end the loop with isAllError false.
				// Example: three files with one non-fatal failure give WARNING; three failures
				// give ERROR.
				boolean isAllError = true;
				for (final FileToSign file : r.getFileToSigns()) {
					isAllError = !StatusLevel.SUCCESS.equals(file.getSignResult().getLevel());

					if (!isAllError)
						break;
				}

				if (isAllError) {
					status = new Status(StatusLevel.ERROR, "");
				} else {
					status = new Status(StatusLevel.WARNING, "");
				}
			} else if (status == null) {
				status = new Status(StatusLevel.SUCCESS, "");
			}

		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			status = new Status(StatusLevel.ERROR, e);
		} finally {
			OfficeDocumentConverter.clearCache();
		}

		return new OperationResult(status, r.getFileToSigns(), r.getDestinationFolder());
	}

	/**
	 * Returns null for the ASiC types, which sign handles with ASiCGenerator instead.
	 */
	private static SignatureGenerator createGenerator(SignatureRequest r) {
		switch (r.getSignatureType()) {
			case CADES:
			case TSD:
				return new CadesSignatureGenerator();
			case XADES:
				return new XadesSignatureGenerator();
			case PADES:
				return new PadesSignatureGenerator();
			default:
				return null;
		}
	}

	/**
	 * Returns null for BES; callers attach the options only when the level is not BES, so the null
	 * is never used. Otherwise the timestamp request asks for the TSA certificate, uses SHA-256
	 * and sends an empty policy.
	 */
	private static TimeStampOptions createTimeStampOptions(SignatureRequest r) throws IllegalParamException {
		if (r.getSignatureLevel().equals(SignatureLevel.BES)) {
			return null;
		}

		TimeStampOptions tsOpts = new TimeStampOptions();
		tsOpts.setTSACertReq(true);
		tsOpts.setTSAClient(new ArubaDTSClient(r.getTsaData(), ClientProperties.getInstance().getNetworkConfig()));
		tsOpts.setTSADigestAlgorithm(DigestAlgorithm.SHA256);
		tsOpts.setTSAPolicy("");

		return tsOpts;
	}

	/**
	 * PAdES takes a PDF profile instead of a signature mode. The ASiC types are never passed here,
	 * so the switch always assigns opts before it is used below.
	 */
	private static SignatureOptions createSignatureOptions(SignatureRequest r) throws IllegalParamException {
		SignatureOptions opts = null;

		switch (r.getSignatureType()) {
			case CADES:
			case TSD:
				opts = new CadesSignatureOptions();
				opts.setSignatureMode(r.getSignatureMode());
				break;
			case XADES:
				opts = new XadesSignatureOptions();
				opts.setSignatureMode(r.getSignatureMode());
				break;
			case PADES:
				opts = new PadesSignatureOptions();
				((PadesSignatureOptions) opts).setProfile(r.getPdfProfile());
				break;
		}

		// Timestamp options, level and certificate database are set only above BES. For BES the
		// level keeps whatever default the options class holds.
		if (!r.getSignatureLevel().equals(SignatureLevel.BES)) {
			TimeStampOptions tsOpts = new TimeStampOptions();
			tsOpts.setTSACertReq(true);
			tsOpts.setTSAClient(new ArubaDTSClient(r.getTsaData(), ClientProperties.getInstance().getNetworkConfig()));
			tsOpts.setTSADigestAlgorithm(DigestAlgorithm.SHA256);
			tsOpts.setTSAPolicy("");

			opts.setTimeStampOptions(tsOpts);
			opts.setSignatureLevel(r.getSignatureLevel());

			if (r.getSignatureLevel().equals(SignatureLevel.LT)) {
				opts.setCertdb(r.getCertDb());
			}
		}

		// Network settings and key material are set for every type, including PAdES.
		opts.setNetworkConfig(ClientProperties.getInstance().getNetworkConfig());
		opts.setKeyStore(r.getKeyStore());
		opts.setAlias(r.getAlias());
		opts.setKeyStorePassword(r.getKeyStorePassword());

		return opts;
	}

	/**
	 * Applies one signature per defined PDF appearance, each pass signing the output of the
	 * previous pass. With no appearances, the do-while still runs once with no appearance set.
	 */
	private static boolean signPdfFile(final FileToSign f, final SignatureRequest r, final SignatureOptions opts, final SignatureGenerator gen) throws IOException {
		boolean isError = false;
		int appCount = 0;
		boolean isDefApp = f.getPdfAppereances() != null && !f.getPdfAppereances().isEmpty();

		if (isDefApp) {
			appCount = f.getPdfAppereances().size();
		}

		int appCounter = 0;
		// The destination is resolved from the original file, before any Office conversion
		// replaces the file being signed.
		final File out = resolveOutputFile(f, r);
		FileToSign sign = f;

		// Se il file da firmare è docx, xlsx etc. deve essere prima convertito

		if (OfficeDocumentConverter.needConversion(f)) {
			// The converted file carries the original's extensions and destination name so that
			// later naming matches the source document.
			File temp = OfficeDocumentConverter.convert(f);
			sign = new FileToSign(temp);
			sign.setFileExtension(f.getFileExtension());
			sign.setDestinationFileName(f.getDestinationFileName());
			sign.setDestinationFileExtension(f.getDestinationFileExtension());
		}

		// Newest temporary file first; the last two are kept because the current output becomes
		// the next pass's input.
		ArrayDeque<File> temps = new ArrayDeque<File>();
		String outName = sign.getName();
		boolean isErrorCounterFS = false;

		do {
			if (isDefApp) {
				CapiPDFApparence d = f.getPdfAppereances().get(appCounter);

				if (d != null) {
					((PadesSignatureOptions) opts).setApparence(d);
					((PadesSignatureOptions) opts).setLocation(d.getLocation());
					((PadesSignatureOptions) opts).setReason(d.getReason());
					((PadesSignatureOptions) opts).setFieldName(d.getFieldName());
					((PadesSignatureOptions) opts).setPreservePdfA(d.isPDFASignature());
				}
			}

			// The temp name is based on the current input's name; a fresh file per pass lets each
			// pass read the previous pass's result while writing the next.
			File tempOut = Files.createTempFile(outName, sign.getDestinationFileExtension()).toFile();
			temps.addFirst(tempOut);

			try (InputHandler hin = DataHandlerBuilder.get().setFile(sign).buildInput();
					OutputHandler hout = DataHandlerBuilder.get().setFile(tempOut).setReplace(true).buildOutput();) {

				opts.setInput(hin);
				opts.setOutput(hout);

				// Destination name without the last extension, taken from the resolved output,
				// e.g. "report.pdf.p7m" becomes "report.pdf".
				sign.setDestinationFileName(out.getName().substring(0, out.getName().lastIndexOf(".")));

				// Genera la firma
				try {
					if (r.getSignatureOperation() == SignatureOperation.NEW_SIGN) {
						gen.sign(opts);

						// For TSD the output handler is closed first so the signed bytes are
						// complete in tempOut; the same file is then rewrapped in place as a TSD
						// using the request's TSA data.
						if (r.getSignatureType().equals(SignatureType.TSD)) {
							opts.getOutput().close();
							TSDUtils.createTsd(DataHandlerBuilder.get().setFile(tempOut).buildInput(), DataHandlerBuilder.get().setFile(tempOut).setReplace(true).buildOutput(),
									r.getTsaData(), f.getName(), "application/pkcs7-mime", ValidationFacade.getValidatorConfig(), false);
						}
					} else {
						/* il caso in cui si effettua una controfirma */
						if (r.getSignatureOperation() == SignatureOperation.COUNTER_SIGN) {
							opts.setSignaturePath(r.getSignerPath());
						}
						gen.addSign(opts);
					}
				} catch (XadesModeException e) {
					// When the library reports a permitted mode, the signature is retried once in
					// that mode; without one the error propagates to the outer catch.
					if (e.getPermit_mode() != null) {
						opts.setSignatureMode(e.getPermit_mode());
						if (r.getSignatureOperation() == SignatureOperation.NEW_SIGN) {
							gen.sign(opts);
						} else {
							gen.addSign(opts);
						}
					} else {
						throw e;
					}
				}
			} catch (Throwable e) {
				// A fatal error sets the request-wide status and leaves the file without a result;
				// any other error is recorded only on this file, so sign can continue with the
				// next one.
				isError = true;
				isErrorCounterFS = true;
				logger.error(e.getMessage(), e);
				if (isFatalError(e)) {
					status = new Status(StatusLevel.ERROR, e);
				} else {
					f.setSignResult(new Status(StatusLevel.ERROR, e));
				}
			}

			// A fatal error leaves the file without a result, so it shows the request-wide one.
			if (!isErrorCounterFS && f.getSignResult() == null) {
				f.setSignResult(new Status(StatusLevel.SUCCESS, "OK"));
			}
			
			// The output of this pass becomes the input of the next one and carries the original's
			// extensions.
			sign = new FileToSign(tempOut);
			sign.setFileExtension(f.getFileExtension());
			sign.setDestinationFileExtension(f.getDestinationFileExtension());
			appCounter++;

			// Lasciare sempre le ultime 2 temporanee
			if (temps.size() > 2) {
				// Example with three appearances: after the third pass the deque holds t3, t2, t1,
				// and t1 is removed because nothing reads it anymore.
				File fToRem = temps.pollLast();

				if (fToRem != null) {
					Files.deleteIfExists(fToRem.toPath());
				}
			}
		} while (appCounter < appCount && !isErrorCounterFS);

		// After the last pass, sign points at the final temp, which replaces any existing file at
		// the destination.
		if (!isErrorCounterFS) {
			Files.move(sign.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			
		}

		// Deletes the remaining temps; the moved file no longer exists at its temp path, so
		// deleteIfExists skips it.
		for (File fileTemp : temps) {
			Files.deleteIfExists(fileTemp.toPath());
		}

		return isError;
	}

	/**
	 * Signs one file for CAdES, XAdES or TSD. When TSD is requested on top, the signature goes to
	 * toTSD, is then wrapped into toSign, and toSign is what gets moved into place.
	 */
	private static boolean signFile(final FileToSign f, final SignatureRequest r, final SignatureOptions opts, final SignatureGenerator gen) throws IOException {
		boolean isError = false;

		final File out = resolveOutputFile(f, r);

		// Always the file that is moved to the destination. Without TSD it receives the signature
		// directly.
		File toSign = Files.createTempFile(f.getName(), f.getDestinationFileExtension()).toFile();

		File toTSD = null;
		File sign = null;

		if (r.isApplyTsd()) {
			toTSD = Files.createTempFile(f.getName(), f.getDestinationFileExtension()).toFile();
			sign = toTSD;
		} else {
			sign = toSign;
		}

		boolean isErrorFS = false;

		try (InputHandler hin = DataHandlerBuilder.get().setFile(f).buildInput();
				OutputHandler hout = DataHandlerBuilder.get().setFile(sign).setReplace(true).buildOutput();) {
			opts.setInput(hin);
			opts.setOutput(hout);

			f.setDestinationFileName(out.getName().substring(0, out.getName().lastIndexOf(".")));

			// Genera la firma
			try {
				switch (r.getSignatureOperation()) {
					case NEW_SIGN:
						gen.sign(opts);

						if (r.isApplyTsd()) {
							// Aggiungo il TSD
							TSAData data = new TSAData();
							// These TSA settings come from the client properties with empty
							// defaults, not from the request's TSA data.
							ClientProperties props = ClientProperties.getInstance();
							data.setTSAUser(props.get(ServerProperties.TSA_ACCOUNT, ""));
							data.setTSAUrl(props.get(ServerProperties.TSA_SERVER_ADDRESS, ""));
							data.setTSAPolicy(props.get(ServerProperties.TSA_POLICY, ""));
							data.setTSAPassword(props.get(ServerProperties.TSA_PASSWORD, ""));

							try (InputHandler hinTsd = DataHandlerBuilder.get().setFile(toTSD).buildInput();
									OutputHandler houtTsd = DataHandlerBuilder.get().setFile(toSign).setReplace(true).buildOutput();) {
								// Closes the signature output before the TSD step reads toTSD, so
								// the signed bytes are complete when they are read.
								opts.getOutput().close();

								TSDUtils.createTsd(hinTsd, houtTsd, data, f.getName(), "application/pkcs7-mime", ValidationFacade.getValidatorConfig(), false);
							}
						}

						break;

					case COUNTER_SIGN:
						opts.setSignaturePath(r.getSignerPath());
						gen.addSign(opts);
						break;

					case ADD_SIGN:
						gen.addSign(opts);
						break;
				}
			} catch (XadesModeException e) {
				// Same one-time retry in the permitted mode as in signPdfFile.
				if (e.getPermit_mode() != null) {
					opts.setSignatureMode(e.getPermit_mode());
					if (r.getSignatureOperation() == SignatureOperation.NEW_SIGN) {
						gen.sign(opts);
					} else {
						gen.addSign(opts);
					}
				} else {
					throw e;
				}
			}

		} catch (Throwable e) {
			// Fatal errors go to the shared status and end the loop in sign; others mark only this
			// file.
			isError = true;
			isErrorFS = true;
			logger.error(e.getMessage(), e);
			if (isFatalError(e)) {
				status = new Status(StatusLevel.ERROR, e);
			} else {
				f.setSignResult(new Status(StatusLevel.ERROR, e));
			}
		} finally {
			// The move happens only on success. The delete afterwards then removes toSign only
			// when it is still there, that is after a failure.
			if (!isErrorFS) {
				Files.move(toSign.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			Files.deleteIfExists(toSign.toPath());

			if (toTSD != null) {
				Files.deleteIfExists(toTSD.toPath());
			}
		}

		if (!isErrorFS && f.getSignResult() == null) {
			f.setSignResult(new Status(StatusLevel.SUCCESS, "OK"));
		}

		return isError;
	}

	/**
	 * Builds one ASiC-S container holding the file plus a detached SHA-256 signature. The shared
	 * generator and options objects are reconfigured on every call.
	 */
	private static boolean signAsicSFile(final FileToSign f, final SignatureRequest r, final TimeStampOptions tsOpts, final ASiCGeneratorOptions genOpts,
			final MutableASiCOptions asicOpts, final ASiCGenerator asicGenerator) throws IOException {
		boolean isError = false;

		final File out = resolveOutputFile(f, r);

		File sign = Files.createTempFile(f.getName(), f.getDestinationFileExtension()).toFile();

		boolean isErrorFS = false;

		// The input handler is closed by try-with-resources even though the options keep a
		// reference to it.
		try (InputHandler hin = DataHandlerBuilder.get().setFile(f).buildInput();
				OutputHandler hout = DataHandlerBuilder.get().setReplace(true).setFile(sign).buildOutput();) {
			SignatureOptions opts = new SignatureOptions();
			opts.setInput(hin);
			opts.setDigestAlgorithm(DigestAlgorithm.SHA256);
			opts.setSignatureMode(SignatureMode.DETACHED);
			opts.setKeyStore(r.getKeyStore());
			opts.setKeyStorePassword(r.getKeyStorePassword());
			opts.setAlias(r.getAlias());
			opts.setNetworkConfig(ClientProperties.getInstance().getNetworkConfig());

			if (!r.getSignatureLevel().equals(SignatureLevel.BES)) {
				opts.setTimeStampOptions(tsOpts);
				opts.setSignatureLevel(r.getSignatureLevel());

				if (r.getSignatureLevel().equals(SignatureLevel.LT)) {
					opts.setCertdb(r.getCertDb());
				}
			}

			List<SignatureOptions> optsList = new ArrayList<>();
			optsList.add(opts);

			// SIMPLE format is ASiC-S. The signature type inside the container comes from the
			// request.
			asicOpts.setFormat(ASiCFormat.SIMPLE);
			asicOpts.setSignatureType(r.getASiCSignatureType());
			genOpts.setAsicOpts(asicOpts);
			genOpts.setSignEntriesOptions(optsList);
			genOpts.setOutDoc(hout);

			f.setDestinationFileName(out.getName().substring(0, out.getName().lastIndexOf(".")));

			// pack writes the container to the output handler, which targets the temp file that is
			// moved on success.
			asicGenerator.pack(genOpts);

		} catch (Throwable e) {
			isError = true;
			isErrorFS = true;
			logger.error(e.getMessage());
			if (isFatalError(e)) {
				status = new Status(StatusLevel.ERROR, e);
			} else {
				f.setSignResult(new Status(StatusLevel.ERROR, e));
			}
		} finally {
			if (!isErrorFS) {
				Files.move(sign.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			Files.deleteIfExists(sign.toPath());
		}

		if (!isErrorFS && f.getSignResult() == null) {
			f.setSignResult(new Status(StatusLevel.SUCCESS, "OK"));
		}

		return isError;
	}

	/**
	 * Builds one ASiC-E container with a detached signature entry per file; any failure is
	 * request-wide, since no file can succeed on its own.
	 */
	private static boolean signAsicEContainer(SignatureRequest r) throws IOException, IllegalParamException {
		boolean isError = false;

		List<SignatureOptions> optsList = new ArrayList<>();

		// The container's destination is derived from the request's ASiC-E descriptor, not from
		// the individual files.
		final File out = resolveOutputFile(r.getAsiceFileToSign(), r);

		File sign = Files.createTempFile(out.getName(), ".asice").toFile();

		ASiCGenerator asicGenerator = new ASiCGenerator();
		MutableASiCOptions asicOpt = new MutableASiCOptions();
		ASiCGeneratorOptions genOpts = new ASiCGeneratorOptions();
		TimeStampOptions tsOpts = createTimeStampOptions(r);

		boolean isErrorFS = false;
		try (OutputHandler hout = DataHandlerBuilder.get().setFile(sign).setReplace(true).buildOutput();) {
			for (final FileToSign f : r.getFileToSigns()) {
				// These input handlers stay open until pack has read them, and the finally block
				// closes them through optsList.
				InputHandler hin = DataHandlerBuilder.get().setFile(f).buildInput();
				SignatureOptions opts = new SignatureOptions();
				opts.setInput(hin);
				opts.setDigestAlgorithm(DigestAlgorithm.SHA256);
				opts.setSignatureMode(SignatureMode.DETACHED);
				opts.setKeyStore(r.getKeyStore());
				opts.setKeyStorePassword(r.getKeyStorePassword());
				opts.setAlias(r.getAlias());

				if (!r.getSignatureLevel().equals(SignatureLevel.BES)) {
					opts.setTimeStampOptions(tsOpts);
					opts.setSignatureLevel(r.getSignatureLevel());

					if (r.getSignatureLevel().equals(SignatureLevel.LT)) {
						opts.setCertdb(r.getCertDb());
					}
				}

				optsList.add(opts);
			}

			asicOpt.setFormat(ASiCFormat.EXTENDED);
			asicOpt.setSignatureType(r.getASiCSignatureType());
			genOpts.setAsicOpts(asicOpt);
			genOpts.setSignEntriesOptions(optsList);
			genOpts.setOutDoc(hout);

			asicGenerator.pack(genOpts);

		} catch (Throwable e) {
			isError = true;
			isErrorFS = true;
			logger.error(e.getMessage());
			status = new Status(StatusLevel.ERROR, e);
		} finally {
			// Only handlers already added to optsList are closed. A handler whose options were not
			// yet added when an exception was thrown is not reached here.
			for (SignatureOptions opt : optsList) {
				if (opt.getInput() != null) {
					opt.getInput().close();
				}
			}

			if (!isErrorFS) {
				Files.move(sign.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			Files.deleteIfExists(sign.toPath());
		}

		return isError;
	}

	/**
	 * The destination folder defaults to the file's own parent when the request has none.
	 */
	private static File resolveOutputFile(final FileToSign f, SignatureRequest r) throws IOException {
		File dest = r.getDestinationFolder();

		if (dest == null) {
			dest = f.getParentFile();
		}

		// New signatures get their name from FileSystemUtils.renameFilesWithSameName for the
		// destination folder, name and extension.
		if (r.getSignatureOperation() == SignatureOperation.NEW_SIGN) {
			return FileSystemUtils.renameFilesWithSameName(dest, f.getDestinationFileName(), f.getDestinationFileExtension());
		} else {
			// When adding to or counter-signing an existing signature, ASiC-E uses the destination
			// folder, while other types write next to the input file and ignore the destination
			// folder.
			if (SignatureType.ASICE.equals(r.getSignatureType())) {
				return new File(dest + File.separator + f.getDestinationFileName() + f.getDestinationFileExtension());
			} else {
				return new File(f.getParent() + File.separator + f.getDestinationFileName() + f.getDestinationFileExtension());
			}
		}
	}

	/**
	 * Only CapiException codes 2014, 2001 and 10013 stop the whole request. Every other error,
	 * including non-CapiException ones, is recorded per file.
	 */
	private static boolean isFatalError(Throwable t) {
		if (!(t instanceof CapiException)) {
			return false;
		}

		CapiException c = (CapiException) t;

		return c.getErrorCode() == 2014 || c.getErrorCode() == 2001
				|| c.getErrorCode() == 10013;
	}

}
