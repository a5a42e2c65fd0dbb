/*
 * Checks that PKCS7Detached.p7Msg turns a hex-encoded SHA-256 digest, a DER certificate file and a
 * password-encrypted PKCS#8 key file into a pair of hex strings: the certificate and a detached
 * CMS signature over that digest. The test makes the key pair and self-signed certificate with
 * SignUtilsTest's helpers and writes both files into the JUnit temporary folder. It then rebuilds
 * the signature from the known digest, checks its signed attributes and signature, and ends with a
 * wrong password.
 */
package com.ellazo.eds.sign;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellazo.eds.utils.SignUtilsTest;

public class PKCS7DetachedTest {
	@TempDir
	Path dir;

	@Test
	void p7Msg() throws Exception {
		KeyPair kp = SignUtilsTest.keyPair();
		X509Certificate cert = SignUtilsTest.cert(kp, "C=KR,CN=Client");
		Path certFile = Files.write(dir.resolve("signCert.der"), cert.getEncoded());
		// encrypted PKCS#8 (PBES2, AES-256-CBC), DER
		Path keyFile = Files.write(dir.resolve("signPri.key"), new JcaPKCS8Generator(kp.getPrivate(),
				new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider()).setPassword("pw1234".toCharArray()).build()).generate().getContent());
		// p7Msg receives the digest as the ASCII bytes of its lowercase hex text, so the 32 digest
		// bytes arrive as 64 characters.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("pdf byte ranges".getBytes());
		byte[] hex = Hex.toHexString(hash).getBytes();

		// r[0] must hex-decode to the DER certificate and r[1] to the CMS structure, as the next
		// asserts require.
		String[] r = new PKCS7Detached().p7Msg(hex, certFile.toString(), keyFile.toString(), "pw1234");
		assertArrayEquals(cert.getEncoded(), Hex.decode(r[0]));
		// The signature holds no content, so verification is given the precomputed SHA-256 digest,
		// keyed by its algorithm identifier, in place of the data.
		CMSSignedData p7 = new CMSSignedData(Map.of(NISTObjectIdentifiers.id_sha256, hash), Hex.decode(r[1]));
		assertEquals(1, p7.getCertificates().getMatches(null).size());
		SignerInformation si = p7.getSignerInfos().getSigners().iterator().next();
		// The messageDigest attribute has to equal the raw 32 bytes, not the 64 hex characters, so
		// p7Msg must decode the hex before signing.
		assertArrayEquals(hash, ASN1OctetString.getInstance(si.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());
		assertNotNull(si.getSignedAttributes().get(CMSAttributes.signingTime));
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

		// A wrong key password makes p7Msg return null instead of throwing.
		assertNull(new PKCS7Detached().p7Msg(hex, certFile.toString(), keyFile.toString(), "wrong"));
	}
}
