// Stand-in for the crypto library's ASiC packer (it.actalis.ellips.capi.asic.generator.ASiCGenerator): writes
// an ASiC zip container with the CAdES generator's detached signatures. Both kinds start with the
// "mimetype" entry, stored uncompressed. ASiC-S: the one data file and META-INF/signature.p7s over it.
// ASiC-E: the data files, META-INF/ASiCManifest.xml (each file's SHA-256 digest) and
// META-INF/signature001.p7s over the manifest, made with the first entry's signing options.
package it.actalis.ellips.capi.asic.generator;

import it.actalis.ellips.capi.asic.ASiCFormat;
import it.actalis.ellips.capi.asic.ASiCSignatureType;
import it.actalis.ellips.capi.cms.CadesSignatureGenerator;
import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.datahandlers.outputs.OutputHandler;
import it.actalis.ellips.capi.signature.SignatureMode;
import it.actalis.ellips.capi.signature.SignatureOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ASiCGenerator {

	private static final String ASIC_S = "application/vnd.etsi.asic-s+zip";
	private static final String ASIC_E = "application/vnd.etsi.asic-e+zip";

	public ASiCGenerator() {
	}

	public void pack(ASiCGeneratorOptions g) throws CapiException {
		if (g == null || g.asicOpts == null || g.entries == null || g.entries.isEmpty() || g.outDoc == null) {
			throw new CapiException("ASiC options, entries and output are required", 1001);
		}
		if (g.asicOpts.signatureType != null && g.asicOpts.signatureType != ASiCSignatureType.CADES) {
			throw new CapiException("ASiC signature type not supported: " + g.asicOpts.signatureType, 1004);
		}
		ASiCFormat format = g.asicOpts.format != null ? g.asicOpts.format
				: g.entries.size() == 1 ? ASiCFormat.SIMPLE : ASiCFormat.EXTENDED;
		List<String> names = new ArrayList<>();
		List<byte[]> data = new ArrayList<>();
		Set<String> used = new HashSet<>();
		for (SignatureOptions e : g.entries) {
			if (e.getInput() == null) {
				throw new CapiException("An ASiC entry has no input", 1001);
			}
			names.add(uniqueName(name(e.getInput()), used));
			data.add(read(e.getInput()));
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip, StandardCharsets.UTF_8)) {
			if (format == ASiCFormat.SIMPLE) {
				if (g.entries.size() != 1) {
					throw new CapiException("ASiC-S holds exactly one file", 1002);
				}
				byte[] sig = signDetached(g.entries.get(0), null);
				stored(z, "mimetype", ASIC_S.getBytes(StandardCharsets.US_ASCII));
				deflated(z, names.get(0), data.get(0));
				deflated(z, "META-INF/signature.p7s", sig);
			} else {
				String sigName = "META-INF/signature001.p7s";
				byte[] manifest = manifest(names, data, sigName);
				byte[] sig = signDetached(g.entries.get(0), manifest);
				stored(z, "mimetype", ASIC_E.getBytes(StandardCharsets.US_ASCII));
				for (int i = 0; i < names.size(); i++) {
					deflated(z, names.get(i), data.get(i));
				}
				deflated(z, "META-INF/ASiCManifest.xml", manifest);
				deflated(z, sigName, sig);
			}
		} catch (IOException e) {
			throw new CapiException("Cannot write the ASiC container: " + e.getMessage(), 4001);
		}
		try {
			g.outDoc.write(zip.toByteArray());
		} catch (IOException e) {
			throw new CapiException("Cannot write the ASiC container: " + e.getMessage(), 4001);
		}
	}

	/**
	 * A detached CAdES signature with the options of e over its own input, or over content when
	 * not null; e's input and output are restored afterwards.
	 */
	@SuppressWarnings("rawtypes")
	private static byte[] signDetached(SignatureOptions e, byte[] content) throws CapiException {
		InputHandler in = e.getInput();
		OutputHandler out = e.getOutput();
		ByteArrayOutputStream sig = new ByteArrayOutputStream();
		try {
			if (content != null) {
				e.setInput(new InputHandler<byte[]>() {
					@Override
					public InputStream getInputAsNewStream() {
						return new ByteArrayInputStream(content);
					}

					@Override
					public String getName() {
						return "ASiCManifest.xml";
					}

					@Override
					public void close() {
					}
				});
			}
			e.setOutput(new OutputHandler() {
				@Override
				public void write(byte[] b) {
					sig.write(b, 0, b.length);
				}

				@Override
				public void close() {
				}
			});
			e.setSignatureMode(SignatureMode.DETACHED);
			new CadesSignatureGenerator().sign(e);
			return sig.toByteArray();
		} finally {
			e.setInput(in);
			e.setOutput(out);
		}
	}

	private static byte[] manifest(List<String> names, List<byte[]> data, String sigName) throws CapiException {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
		b.append("<asic:ASiCManifest xmlns:asic=\"http://uri.etsi.org/02918/v1.2.1#\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">\n");
		b.append("  <asic:SigReference URI=\"").append(sigName).append("\" MimeType=\"application/pkcs7-signature\"/>\n");
		try {
			for (int i = 0; i < names.size(); i++) {
				String mime = URLConnection.guessContentTypeFromName(names.get(i));
				b.append("  <asic:DataObjectReference URI=\"").append(escape(names.get(i))).append("\" MimeType=\"")
						.append(escape(mime == null ? "application/octet-stream" : mime)).append("\">\n");
				b.append("    <ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>\n");
				b.append("    <ds:DigestValue>").append(Base64.getEncoder()
						.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.get(i)))).append("</ds:DigestValue>\n");
				b.append("  </asic:DataObjectReference>\n");
			}
		} catch (NoSuchAlgorithmException e) {
			throw new CapiException("SHA-256 unavailable", 3011);
		}
		return b.append("</asic:ASiCManifest>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void stored(ZipOutputStream z, String name, byte[] data) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setMethod(ZipEntry.STORED);
		e.setSize(data.length);
		e.setCompressedSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		e.setCrc(crc.getValue());
		z.putNextEntry(e);
		z.write(data);
		z.closeEntry();
	}

	private static void deflated(ZipOutputStream z, String name, byte[] data) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		z.closeEntry();
	}

	@SuppressWarnings("rawtypes")
	private static String name(InputHandler in) throws CapiException {
		try {
			String n = in.getName();
			n = n == null ? "" : n.replace('\\', '/');
			n = n.substring(n.lastIndexOf('/') + 1);
			return n.isEmpty() || n.equals("mimetype") ? "document" : n;
		} catch (IOException e) {
			throw new CapiException("Cannot read the file name: " + e.getMessage(), 4000);
		}
	}

	private static String uniqueName(String n, Set<String> used) {
		String out = n;
		int dot = n.lastIndexOf('.');
		for (int i = 2; !used.add(out); i++) {
			out = dot > 0 ? n.substring(0, dot) + "(" + i + ")" + n.substring(dot) : n + "(" + i + ")";
		}
		return out;
	}

	@SuppressWarnings("rawtypes")
	private static byte[] read(InputHandler in) throws CapiException {
		try (InputStream s = in.getInputAsNewStream()) {
			return s.readAllBytes();
		} catch (IOException e) {
			throw new CapiException("Cannot read " + e.getMessage(), 4000);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace(">", "&gt;");
	}
}
