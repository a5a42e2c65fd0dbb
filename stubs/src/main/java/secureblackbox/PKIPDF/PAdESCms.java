// Stand-in helper (no SecureBlackbox counterpart): the CMS and RFC 3161 work of the PAdES security handler stand-in, done with BouncyCastle.
package secureblackbox.PKIPDF;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

import secureblackbox.Base.SBConstants;

final class PAdESCms {

	private PAdESCms() {
	}

	/** SecureBlackbox digest code of a digest OID (SHA-256 for one this stand-in does not know). */
	static int algOf(ASN1ObjectIdentifier oid) {
		if (OIWObjectIdentifiers.idSHA1.equals(oid)) return 28929;
		if (NISTObjectIdentifiers.id_sha384.equals(oid)) return 28933;
		if (NISTObjectIdentifiers.id_sha512.equals(oid)) return 28934;
		return 28932;
	}

	static byte[] digest(int alg, byte[] data) throws Exception {
		return MessageDigest.getInstance(SBConstants.digestName(alg)).digest(data);
	}

	/**
	 * Detached CMS SignedData over content: signed attributes content-type, message-digest and
	 * signing-certificate-v2 (no signing-time); the signer certificate and its chain are included.
	 */
	static CMSSignedData signDetached(byte[] content, PrivateKey key, X509Certificate cert, List<X509Certificate> chain,
			int alg) throws Exception {
		byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
		X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
		SigningCertificateV2 v2 = new SigningCertificateV2(new ESSCertIDv2(certHash,
				new IssuerSerial(new GeneralNames(new GeneralName(holder.getIssuer())), cert.getSerialNumber())));
		AttributeTable extra = new AttributeTable(
				new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(v2)));
		DefaultSignedAttributeTableGenerator attrs = new DefaultSignedAttributeTableGenerator(extra) {
			@Override
			public AttributeTable getAttributes(@SuppressWarnings("rawtypes") java.util.Map params) {
				// BouncyCastle's DefaultSignedAttributeTableGenerator adds signing-time and CMS
				// algorithm-protection attributes by default; stripping both here means this
				// helper's signatures never carry an algorithm-protection attribute.
				return super.getAttributes(params).remove(CMSAttributes.signingTime).remove(CMSAttributes.cmsAlgorithmProtect);
			}
		};
		// Every key algorithm other than "EC" gets an RSA signature name (SHA-256 gives
		// "SHA256withRSA"), so DSA or EdDSA keys are not supported here.
		String sigAlg = SBConstants.digestName(alg).replace("-", "") + "with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : "RSA");
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(attrs).build(new JcaContentSignerBuilder(sigAlg).build(key), cert));
		List<X509Certificate> certs = new ArrayList<>();
		certs.add(cert);
		certs.addAll(chain);
		gen.addCertificates(new JcaCertStore(certs));
		return gen.generate(new CMSProcessableByteArray(content), false);
	}

	/** The first (only) signer of the CMS. */
	static SignerInformation signer(CMSSignedData sd) {
		// A CMS with no signer makes this throw NoSuchElementException instead of returning null.
		return sd.getSignerInfos().getSigners().iterator().next();
	}

	/** The CMS with the timestamp token added to its signer as unsigned attribute id-aa-signatureTimeStampToken. */
	static CMSSignedData addTimestamp(CMSSignedData sd, byte[] tokenDer) throws Exception {
		SignerInformation si = signer(sd);
		AttributeTable unsigned = si.getUnsignedAttributes();
		AttributeTable table = (unsigned == null ? new AttributeTable(new org.bouncycastle.asn1.ASN1EncodableVector()) : unsigned)
				.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, ASN1Primitive.fromByteArray(tokenDer));
		si = SignerInformation.replaceUnsignedAttributes(si, table);
		return CMSSignedData.replaceSigners(sd, new SignerInformationStore(si));
	}

	static byte[] der(CMSSignedData sd) throws Exception {
		return sd.getEncoded(ASN1Encoding.DER);
	}

	/** The ContentInfo at the start of contents (the /Contents value may carry zero padding after it). */
	static ContentInfo contentInfo(byte[] contents) throws Exception {
		try (ASN1InputStream in = new ASN1InputStream(contents)) {
			return ContentInfo.getInstance(in.readObject());
		}
	}

	/** The signature timestamp tokens of the signer, in their order. */
	static List<TimeStampToken> timestamps(SignerInformation si) throws Exception {
		List<TimeStampToken> list = new ArrayList<>();
		AttributeTable unsigned = si.getUnsignedAttributes();
		if (unsigned != null) {
			org.bouncycastle.asn1.ASN1EncodableVector all = unsigned.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			for (int j = 0; j < all.size(); j++) {
				Attribute a = Attribute.getInstance(all.get(j));
				for (int i = 0; i < a.getAttrValues().size(); i++) {
					list.add(new TimeStampToken(ContentInfo.getInstance(a.getAttrValues().getObjectAt(i))));
				}
			}
		}
		return list;
	}

	/** The certificate of the store that sid names, or null. */
	@SuppressWarnings("unchecked")
	static X509Certificate certificate(Store<X509CertificateHolder> store, SignerId sid) throws Exception {
		Collection<X509CertificateHolder> found = store.getMatches(sid);
		return found.isEmpty() ? null : x509(found.iterator().next().getEncoded());
	}

	@SuppressWarnings("unchecked")
	static List<X509Certificate> certificates(Store<X509CertificateHolder> store) throws Exception {
		List<X509Certificate> list = new ArrayList<>();
		for (X509CertificateHolder h : (Collection<X509CertificateHolder>) store.getMatches(null)) {
			list.add(x509(h.getEncoded()));
		}
		return list;
	}

	static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** Whether the signer's signature holds over content (message digest and signature value). */
	static boolean verify(SignerInformation si, X509Certificate cert) {
		try {
			return si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the token is signed by cert and its message imprint is the digest of data. */
	static boolean verifyToken(TimeStampToken token, X509Certificate cert, byte[] data) {
		try {
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
			// An imprint digest OID that algOf does not know falls back to SHA-256, so such a
			// token is compared against a SHA-256 digest and fails.
			int alg = algOf(token.getTimeStampInfo().getMessageImprintAlgOID());
			return Arrays.equals(token.getTimeStampInfo().getMessageImprintDigest(), digest(alg, data));
		} catch (Exception e) {
			return false;
		}
	}
}
