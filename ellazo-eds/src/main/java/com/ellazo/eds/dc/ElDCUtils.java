package com.ellazo.eds.dc;

import com.ellazo.eds.dc.encodings.ElDCEncodingException;
import com.ellazo.eds.dc.messages.ElDCMessageParameter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Helpers of the DC classes: Base16, strings and bytes, DER pieces, times and certificates.
 * DER values handed to the attribute code are contents only (without tag and length).
 */
public class ElDCUtils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex; null gives "".
	 */
	public static String base16Encode(byte[] data)
	{
		if(data == null)
			return "";
		char[] result = new char[data.length * 2];
		for(int i = 0; i < data.length; i++)
		{
			result[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			result[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(result);
	}

	/**
	 * Hex of either case; null or "" gives an empty array. Odd length or a non-hex character throws
	 * IllegalArgumentException.
	 */
	public static byte[] base16DecodeBytes(String data)
	{
		if(data == null)
			return new byte[0];
		data = data.trim();
		if(data.length() % 2 != 0)
			throw new IllegalArgumentException("Odd length of Base16 data");
		byte[] result = new byte[data.length() / 2];
		for(int i = 0; i < result.length; i++)
		{
			int hi = Character.digit(data.charAt(i * 2), 16), lo = Character.digit(data.charAt(i * 2 + 1), 16);
			if(hi < 0 || lo < 0)
				throw new IllegalArgumentException("Invalid Base16 data");
			result[i] = (byte)((hi << 4) | lo);
		}
		return result;
	}

	public static String booleanToString(boolean value)
	{
		return value ? "true" : "false";
	}

	/**
	 * "true", "yes" or "1" give true, "false", "no" or "0" give false (case ignored); anything else
	 * gives aDefault.
	 */
	public static boolean stringToBoolean(String value, boolean aDefault)
	{
		if(value == null)
			return aDefault;
		value = value.trim();
		if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"))
			return true;
		if(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equals("0"))
			return false;
		return aDefault;
	}

	/** A byte as two hex digits (the tag attribute of a parameter). */
	public static String stringOfByte(byte value)
	{
		return base16Encode(new byte[]{value});
	}

	public static byte byteOfString(String value) throws ElDCEncodingException
	{
		try
		{
			return (byte)Integer.parseInt(value.trim(), 16);
		}
		catch(RuntimeException e)
		{
			throw new ElDCEncodingException(String.format("Invalid byte value '%s'", value));
		}
	}

	/** UTF-8 bytes of a string (parameter names such as "dcp7...") ; null gives an empty array. */
	public static byte[] bytesOfString(String value)
	{
		return stringToUtf8(value);
	}

	/** The string of UTF-8 bytes; null gives "". */
	public static String stringOfBytes(byte[] value)
	{
		return value == null ? "" : new String(value, StandardCharsets.UTF_8);
	}

	public static byte[] stringToUtf8(String value)
	{
		return value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
	}

	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * Compares unsigned bytes in order; a shorter array that is a prefix of the other comes first.
	 * null counts as empty.
	 */
	public static int compareArrays(byte[] arr1, byte[] arr2)
	{
		int len1 = arr1 == null ? 0 : arr1.length, len2 = arr2 == null ? 0 : arr2.length;
		for(int i = 0; i < Math.min(len1, len2); i++)
		{
			int diff = (arr1[i] & 0xFF) - (arr2[i] & 0xFF);
			if(diff != 0)
				return diff;
		}
		return len1 - len2;
	}

	/** Joins the arrays in order; null arrays count as empty. */
	public static byte[] concatArrays(byte[]... arrays)
	{
		int length = 0;
		for(byte[] arr : arrays)
			length += arr == null ? 0 : arr.length;
		byte[] result = new byte[length];
		int pos = 0;
		for(byte[] arr : arrays)
		{
			if(arr == null)
				continue;
			System.arraycopy(arr, 0, result, pos, arr.length);
			pos += arr.length;
		}
		return result;
	}

	public static byte[] intToBytesBE(int value)
	{
		return new byte[]{(byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
	}

	/**
	 * The first method of that name in the object's class or its superclasses, made accessible;
	 * null when there is none.
	 */
	public static Method findMethod(Object object, String name)
	{
		for(Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass())
		{
			for(Method method : cls.getDeclaredMethods())
			{
				if(method.getName().equals(name))
				{
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	/** As findMethod, for a field. */
	public static Field findField(Object object, String name)
	{
		for(Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass())
		{
			for(Field field : cls.getDeclaredFields())
			{
				if(field.getName().equals(name))
				{
					field.setAccessible(true);
					return field;
				}
			}
		}
		return null;
	}

	private static SimpleDateFormat utcFormat(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** GeneralizedTime contents: ASCII "yyyyMMddHHmmssZ" in UTC. */
	public static byte[] getGeneralizedTime(Date date)
	{
		return utcFormat("yyyyMMddHHmmss'Z'").format(date).getBytes(StandardCharsets.US_ASCII);
	}

	/** Reads GeneralizedTime contents ("yyyyMMddHHmmss", fraction and zone "Z" ignored; UTC). */
	public static Date getGeneralizedTime(byte[] value) throws ParseException
	{
		String text = stringOfBytes(value).trim();
		if(text.length() < 14)
			throw new ParseException(String.format("Invalid generalized time '%s'", text), 0);
		return utcFormat("yyyyMMddHHmmss").parse(text.substring(0, 14));
	}

	/** UTCTime contents: ASCII "yyMMddHHmmssZ" in UTC. */
	public static byte[] getUniversalTime(Date date)
	{
		return utcFormat("yyMMddHHmmss'Z'").format(date).getBytes(StandardCharsets.US_ASCII);
	}

	/** The object identifier whose DER contents are oid. */
	public static ObjectIdentifier getObjectIdentifier(byte[] oid) throws IOException
	{
		return new DerValue(DerValue.tag_ObjectId, oid).getOID();
	}

	/** The JCA RSA signature name for a hash algorithm OID (DER contents); null when unknown. */
	public static String getSignatureAlgorithmName(byte[] hashAlgorithm)
	{
		switch(base16Encode(hashAlgorithm))
		{
			case "2A864886F70D0202": return "MD2withRSA";
			case "2A864886F70D0205": return "MD5withRSA";
			case "2B0E03021A": return "SHA1withRSA";
			case "608648016503040204": return "SHA224withRSA";
			case "608648016503040201": return "SHA256withRSA";
			case "608648016503040202": return "SHA384withRSA";
			case "608648016503040203": return "SHA512withRSA";
			default: return null;
		}
	}

	private static IssuerSerial issuerSerial(X509Certificate certificate)
	{
		GeneralNames issuer = new GeneralNames(new GeneralName(X500Name.getInstance(certificate.getIssuerX500Principal().getEncoded())));
		return new IssuerSerial(issuer, certificate.getSerialNumber());
	}

	/** Contents of the ESS SigningCertificate (SHA-1 hash of the certificate, issuer and serial). */
	public static byte[] getSigningCertificateInfo(X509Certificate certificate) throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
		return new DerValue(new SigningCertificate(new ESSCertID(hash, issuerSerial(certificate))).getEncoded()).getDataBytes();
	}

	/** Contents of the ESS SigningCertificateV2 (SHA-256 hash of the certificate, issuer and serial). */
	public static byte[] getSigningCertificateV2Info(X509Certificate certificate) throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
		return new DerValue(new SigningCertificateV2(new ESSCertIDv2(hash, issuerSerial(certificate))).getEncoded()).getDataBytes();
	}

	/**
	 * Appends the attributes of a DER SET OF Attribute (the form ElDCAttributes writes): one
	 * parameter per value, with the OID and value as DER contents and the value's tag.
	 */
	public static void loadAttributes(byte[] data, ArrayList<ElDCMessageParameter> attributes) throws IOException
	{
		DerValue set = new DerValue(data);
		while(set.data.available() > 0)
		{
			DerValue attribute = set.data.getDerValue();
			byte[] oid = attribute.data.getDerValue().getDataBytes();
			DerValue values = attribute.data.getDerValue();
			while(values.data.available() > 0)
			{
				DerValue value = values.data.getDerValue();
				ElDCMessageParameter param = new ElDCMessageParameter(oid, value.getDataBytes());
				param.setTag(value.tag);
				attributes.add(param);
			}
		}
	}

	/** Adds the certificate (DER) as a parameter named by the UTF-8 bytes of name. */
	public static void addCertificateToParameters(Certificate certificate, ArrayList<ElDCMessageParameter> parameters, String name) throws CertificateEncodingException
	{
		parameters.add(new ElDCMessageParameter(bytesOfString(name), certificate.getEncoded()));
	}

	/**
	 * Adds to selected the certificates of the key stores that the option asks for besides the
	 * signing certificate: DC_CHAIN its CA certificates up to, not including, the top-level one;
	 * DC_ALL_AVAILABLE every other certificate of the stores.
	 */
	public static void selectCertificates(ElDCRequestedCertificatesOption option, X509Certificate signingCertificate, KeyStore[] stores, ArrayList<Certificate> selected) throws Exception
	{
		ArrayList<Certificate> pool = new ArrayList<Certificate>();
		for(KeyStore store : stores)
		{
			for(Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();)
			{
				String alias = aliases.nextElement();
				Certificate[] chain = store.getCertificateChain(alias);
				for(Certificate cert : chain != null ? chain : new Certificate[]{store.getCertificate(alias)})
				{
					if(cert != null && !cert.equals(signingCertificate) && !pool.contains(cert))
						pool.add(cert);
				}
			}
		}
		if(option == ElDCRequestedCertificatesOption.DC_ALL_AVAILABLE)
		{
			selected.addAll(pool);
			return;
		}
		if(option != ElDCRequestedCertificatesOption.DC_CHAIN)
			return;
		X509Certificate current = signingCertificate;
		while(!current.getIssuerX500Principal().equals(current.getSubjectX500Principal()))
		{
			X509Certificate issuer = null;
			for(Certificate cert : pool)
			{
				if(cert instanceof X509Certificate && ((X509Certificate)cert).getSubjectX500Principal().equals(current.getIssuerX500Principal()))
				{
					issuer = (X509Certificate)cert;
					break;
				}
			}
			if(issuer == null || selected.contains(issuer) || issuer.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
				break;
			selected.add(issuer);
			current = issuer;
		}
	}
}
