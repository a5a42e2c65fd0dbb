/*
 * Produces a detached PKCS7 signature over data supplied by the caller. It hex-decodes the input,
 * reads a certificate and a password-protected private key from two files, and passes them with
 * the decoded bytes to a SHA-256 signed-data generator. It returns the certificate and the encoded
 * signature as hex. If any step fails, the method prints a trace and returns null instead of a
 * partly filled array.
 */
package com.ellazo.eds.sign;

import com.ellazo.eds.dc.ElDCUtils;
import com.ellazo.pdf.api.pkcs7.SGPDFSignedDataGenerator;
import com.sg.openews.api.SGAPI;
import com.sg.openews.api.crypto.SGFile;
import com.sg.openews.api.exception.SGCryptoException;
import com.sg.openews.api.exception.SGPkcs7Exception;
import com.sg.openews.api.key.SGCertificate;
import com.sg.openews.api.key.SGCertificateFactory;
import com.sg.openews.api.key.SGCertificateSet;
import com.sg.openews.api.key.SGKeyFactory;
import com.sg.openews.api.key.SGPrivateKey;

/**
 * PKCS7 Detached 서명 클래스
 */
public class PKCS7Detached {

	public PKCS7Detached() {

	}

	/**
	 * PKCS7SignedData 서명
	 *
	 * @param hexdata 원문(Hex)
	 * @param certPath 서명용 인증서 경로
	 * @param keyPath 서명용 개인키 경로
	 * @param passwd 개인키 비밀번호
	 * @return 서명값(0-인증서정보(Hex) / 1-서명값(Hex))
	 */
	public String[] p7Msg(byte[] hexdata, String certPath, String keyPath, String passwd) {

		String[] retVal = new String[2];
		SGCertificate cert = null;
		byte[] certBytes = null;

		// The library is initialised on every call, before any certificate, key or generator calls
		// below.
		SGAPI.init();

		// The input is hex text held as bytes. It is turned into a String with the platform
		// charset and then decoded, so the bytes of "0A1B" become the two bytes 0x0A and 0x1B.
		byte[] orgBytes = ElDCUtils.base16DecodeBytes(new String(hexdata));

		byte[] keyBytes = null;
		SGPrivateKey privateKey = null;

		try
		{
			certBytes = SGFile.readBytes(certPath);
			// The certificate hex is stored before the certificate is parsed. If parsing then
			// fails, the method returns null, so the caller never sees this value.
			retVal[0] = ElDCUtils.base16Encode(certBytes);
			cert = SGCertificateFactory.getInstance().generateCertificate(certBytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("Failed to load the der type certificate.");
			return null;
		}

		try
		{
			keyBytes = SGFile.readBytes(keyPath);
			privateKey = SGKeyFactory.getInstance().generatePrivate(keyBytes, passwd);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("Failed to load the PKCS8 type private key.");
			return null;
		}

		// 인증서 및 개인키를 설정한다.
		SGCertificateSet certificateSet = new SGCertificateSet();
		certificateSet.setSignCertificate(cert);
		certificateSet.setSignPrivateKey(privateKey);

		// Reached only after both loads succeeded, so cert is set here.
		System.out.println("Certificate SubjectDN : " + cert.getSubjectDN());

		SGPDFSignedDataGenerator signedgen = new SGPDFSignedDataGenerator("SHA-256");

		try
		{
			signedgen.init(1);
		}
		catch (SGPkcs7Exception e)
		{
			e.printStackTrace();
			return null;
		}

		// 인증서 및 개인키를 서명 생성기에 설정한다.
		try
		{
			signedgen.addSignerCertificate(certificateSet.getSignCertificate(), certificateSet.getSignPrivateKey());
		}
		catch (SGCryptoException e)
		{
			e.printStackTrace();
			return null;
		}

		// Hash 메시지 부분을 설정한다.
		byte[] signedBytes = null;

		try
		{
			// The generator receives the decoded bytes from the input, not the hex text itself.
			signedgen.updatePdfHash(orgBytes);
		}
		catch (SGPkcs7Exception e1)
		{
			e1.printStackTrace();
			return null;
		}

		// 서명을 생성한다.
		try
		{
			signedBytes = signedgen.getEncoded();
		}
		catch (SGPkcs7Exception e2)
		{
			e2.printStackTrace();
			return null;
		}


		// Slot 1 is filled only after every earlier step has succeeded.
		retVal[1] = ElDCUtils.base16Encode(signedBytes);

		return retVal;
	}

}
