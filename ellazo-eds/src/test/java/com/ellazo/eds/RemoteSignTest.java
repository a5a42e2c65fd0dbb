/*
 * Runs the two-step remote signing. doRemoteSign prepares the document and returns a SHA-256 hash
 * as hex. The client signs that hash with PKCS7Detached.p7Msg. doRemoteSignUpdate then embeds the
 * returned PKCS#7. Between the two steps the state lives in a temp file and a companion file
 * ending in _xml; the static temp field records their path so a test can tamper with the state.
 * The tests check that both files are gone after a successful update and after a refused hash.
 */
package com.ellazo.eds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import com.ellazo.eds.sign.PKCS7Detached;

import standin.StandInServer;

/** Two-step signing against the stand-in server: doRemoteSign, the client's PKCS7Detached.p7Msg, doRemoteSignUpdate. */
public class RemoteSignTest extends TestSupport {
	/** The temp file of the last doRemoteSign. */
	static String temp;

	/** The client's side: a PKCS#7 over the hex hash with the stand-in signer's DER certificate and encrypted key. */
	static String[] clientSign(String hexHash) {
		// Signs the hex characters' bytes, not the decoded hash. Element 0 of the result is used
		// as certificate data and element 1 as the PKCS#7 message (see update).
		return new PKCS7Detached().p7Msg(hexHash.getBytes(), new File(server.getFolder(), "signer.der").getPath(),
				new File(server.getFolder(), "signer.key").getPath(), StandInServer.PASSWORD);
	}

	/** doRemoteSign; the result's source is the SHA-256 hash (hex) that the client signs. */
	static SigningResult prepare(Path doc, String field, boolean emptyFieldSign) throws Exception {
		SigningData d = TestSupport.data(server, doc, "signer.pfx");
		d.setSignatureFieldName(field);
		SigningResult r = TestSupport.manager(server, emptyFieldSign).doRemoteSign(d);
		// 64 hex characters are the 32 bytes of a SHA-256 hash.
		assertEquals(64, r.getSource().length());
		// Kept so a later step can overwrite the _xml state before the update.
		temp = d.getTempFilePath();
		assertTrue(new File(temp).exists());
		assertTrue(new File(temp + "_xml").exists());
		return r;
	}

	/**
	 * Fresh data for the second step, naming the prepared field. With p7 null, neither certificate
	 * nor message is set, which the refusal test relies on.
	 */
	static SigningData update(Path doc, SigningResult prepared, String[] p7) throws Exception {
		SigningData d = TestSupport.data(server, doc, "signer.pfx");
		d.setSignatureFieldName(prepared.getSignatureFieldName());
		if (p7 != null) {
			d.setCertData(p7[0]);
			d.setP7Message(p7[1]);
		}
		return d;
	}

	@Test
	void signsRemotelyIntoEmptyFieldAndNewField() throws Exception {
		Path doc = TestSupport.pdf(dir.resolve("remote.pdf"), 1, "Sig1");
		// First round: sign into the existing empty field Sig1.
		SigningResult p1 = prepare(doc, "Sig1", true);
		SigningData d1 = update(doc, p1, clientSign(p1.getSource()));
		SigningResult r1 = TestSupport.manager(server, true).doRemoteSignUpdate(d1);
		assertEquals("B-LT", r1.getPadesLvl());

		// Second round: no field name is given, so the manager chooses one; the update must report
		// the same name the preparation did.
		SigningResult p2 = prepare(doc, null, false);
		SigningData d2 = update(doc, p2, clientSign(p2.getSource()));
		SigningResult r2 = TestSupport.manager(server, false).doRemoteSignUpdate(d2);
		assertEquals(p2.getSignatureFieldName(), r2.getSignatureFieldName());
		assertEquals("B-LT", r2.getPadesLvl());
		assertTrue(r2.getUserDN().contains("Stand-in Signer"), r2.getUserDN());
		for (SigningData d : List.of(d1, d2)) {
			assertFalse(new File(d.getTempFilePath()).exists());
			assertFalse(new File(d.getTempFilePath() + "_xml").exists());
		}

		byte[] pdf = Files.readAllBytes(doc);
		byte[] signerDer = Files.readAllBytes(new File(server.getFolder(), "signer.der").toPath());
		try (PDDocument pd = PDDocument.load(pdf)) {
			List<PDSignature> sigs = pd.getSignatureDictionaries();
			assertEquals(2, sigs.size());
			for (PDSignature sig : sigs) {
				SignerInformation si = TestSupport.verifyCms(pdf, sig);
				assertNotNull(si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
				// signed by the client's key: the signer is the client's certificate
				assertArrayEquals(signerDer, ((X509CertificateHolder) new CMSSignedData(sig.getContents(pdf)).getCertificates()
						.getMatches(si.getSID()).iterator().next()).getEncoded());
			}
			// the hash the client signed is the one of the byte ranges
			assertEquals(p2.getSource(), Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(sigs.get(1).getSignedContent(pdf))).toUpperCase());
			// After both updates the catalog still carries a DSS dictionary.
			assertNotNull(pd.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.getPDFName("DSS")));
		}
	}

	@Test
	void refusesMissingDataForeignStateAndOtherHash() throws Exception {
		Path doc = TestSupport.pdf(dir.resolve("remote-err.pdf"), 1, null);
		// Every refusal below must leave the document byte for byte as it was; this is checked at
		// the end.
		byte[] before = Files.readAllBytes(doc);
		SigningResult p = prepare(doc, "R1", false);
		String[] p7 = clientSign(p.getSource());
		SigningData d = update(doc, p, null);
		// With neither certificate nor PKCS#7 set the update gives 1011; with the PKCS#7 but no
		// certificate data it gives 1010.
		assertCode(1011, d);
		d.setP7Message(p7[1]);
		assertCode(1010, d);

		// a state file that is not a DC state
		d = update(doc, p, p7);
		// Well-formed XML that is not a DC state makes the update fail with 2007, and the temp
		// file is still removed.
		Files.writeString(Path.of(temp + "_xml"), "<?xml version=\"1.0\"?><html/>");
		assertCode(2007, d);
		assertFalse(new File(temp).exists());

		// a PKCS#7 over another hash
		p = prepare(doc, "R1", false);
		// The PKCS#7 covers the hash of other text, not the prepared hash, so the update gives
		// 4005 and removes both state files.
		d = update(doc, p, clientSign(Hex.toHexString(MessageDigest.getInstance("SHA-256").digest("other".getBytes()))));
		assertCode(4005, d);
		assertFalse(new File(d.getTempFilePath()).exists());
		assertFalse(new File(d.getTempFilePath() + "_xml").exists());
		assertArrayEquals(before, Files.readAllBytes(doc));
	}

	static void assertCode(int code, SigningData d) throws Exception {
		// Each check uses a new-field manager and expects doRemoteSignUpdate to throw a
		// SignException with the given code.
		SignManager sm = TestSupport.manager(server, false);
		assertEquals(code, assertThrows(SignException.class, () -> sm.doRemoteSignUpdate(d)).getErrorCode());
	}
}
