package com.ellazo.pdf.api.pkcs7;

import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sg.openews.api.exception.SGCryptoException;
import com.sg.openews.api.exception.SGPkcs7Exception;
import com.sg.openews.api.key.SGCertificate;
import com.sg.openews.api.key.SGPrivateKey;

/**
 * PDF 서명용 PKCS#7 (CMS SignedData) 생성기. The content is detached: the PDF hash given to
 * updatePdfHash is signed as the message digest attribute, next to content type and signing time,
 * and the signer certificate is included.
 */
public class SGPDFSignedDataGenerator {

	private final String digestAlgorithm;
	private CMSSignedDataGenerator generator;
	private byte[] pdfHash;

	/**
	 * @param digestAlgorithm 해시 알고리즘, e.g. "SHA-256"; the hash given to updatePdfHash is of that kind
	 */
	public SGPDFSignedDataGenerator(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * Starts a new signed data. The callers pass 1; the value is not used.
	 */
	public void init(int mode) throws SGPkcs7Exception {
		generator = new CMSSignedDataGenerator();
		pdfHash = null;
	}

	/**
	 * 서명자 인증서와 개인키를 설정한다.
	 */
	public void addSignerCertificate(SGCertificate cert, SGPrivateKey key) throws SGCryptoException {
		String keyAlg = key.getPrivateKey().getAlgorithm();
		String sigAlg = digestAlgorithm.replace("-", "") + "with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg);
		try {
			// The signed attributes carry the PDF hash in place of a digest of the (absent) content.
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.setSignedAttributeGenerator(params -> {
						ASN1EncodableVector v = new ASN1EncodableVector();
						v.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
						v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
						v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(pdfHash))));
						return new AttributeTable(v);
					})
					.build(new JcaContentSignerBuilder(sigAlg).build(key.getPrivateKey()), cert.getX509Certificate()));
			generator.addCertificate(new JcaX509CertificateHolder(cert.getX509Certificate()));
		} catch (Exception e) {
			throw new SGCryptoException("failed to set the signer", e);
		}
	}

	/**
	 * 서명할 PDF 해시를 설정한다.
	 */
	public void updatePdfHash(byte[] hash) throws SGPkcs7Exception {
		pdfHash = hash.clone();
	}

	/**
	 * @return DER 인코딩된 PKCS#7 SignedData (ContentInfo)
	 */
	public byte[] getEncoded() throws SGPkcs7Exception {
		try {
			return generator.generate(new CMSAbsentContent(), false).getEncoded("DER");
		} catch (Exception e) {
			throw new SGPkcs7Exception("failed to make the signed data", e);
		}
	}
}
