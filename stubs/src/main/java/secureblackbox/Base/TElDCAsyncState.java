// Stand-in for the SecureBlackbox TElDCAsyncState: the state of an asynchronous (distributed) signing operation.
// It writes and reads the XML layout of the project's own DC classes (root SecureBlackboxAsyncState, type standard,
// messages with Type, ID, Pars and their fields), with no whitespace between elements.
package secureblackbox.Base;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TElDCAsyncState {

	private static final String ROOT = "SecureBlackboxAsyncState";
	/** DER contents of the SHA-256 OID 2.16.840.1.101.3.4.2.1, hex. */
	private static final String SHA256_OID = "608648016503040201";

	/** An XML element: name, attributes, and either text or child elements. */
	private static final class XNode {
		final String name;
		final Map<String, String> attrs = new LinkedHashMap<>();
		String value = "";
		final List<XNode> children = new ArrayList<>();

		XNode(String name) {
			this.name = name;
		}

		XNode add(String childName, String childValue) {
			XNode n = new XNode(childName);
			n.value = childValue;
			children.add(n);
			return n;
		}

		XNode child(String childName) {
			return children.stream().filter(c -> c.name.equals(childName)).findFirst().orElse(null);
		}
	}

	private XNode root = new XNode(ROOT);

	public TElDCAsyncState() {
	}

	/**
	 * For the PDF stand-in: a standard state with one PKCS7Sign operation request over the SHA-256 hash
	 * (Source = hash in upper-case hex) that names the content type id-data, asking for the signing certificate.
	 */
	public static TElDCAsyncState pkcs7SignRequest(byte[] hash) {
		TElDCAsyncState state = new TElDCAsyncState();
		state.root.add("Type", "standard");
		state.root.add("Subtypes", "");
		state.root.add("UserData", "");
		XNode message = state.root.add("Messages", "").add("Message", "");
		message.add("Type", "Message.OperationRequest");
		message.add("ID", UUID.randomUUID().toString());
		// one parameter, as ElDCNode.addParamsNode writes it: the content type of what is signed (id-data)
		XNode par = message.add("Pars", "").add("Par", "2A864886F70D010701");
		par.attrs.put("oid", Hex.toHexString("dcp7contenttype_signokay.kr".getBytes(StandardCharsets.UTF_8)).toUpperCase());
		par.attrs.put("tag", "00");
		message.add("Operation", "PKCS7Sign");
		message.add("OperationID", "");
		message.add("Source", Hex.toHexString(hash).toUpperCase());
		message.add("HashAlgorithm", SHA256_OID);
		message.add("RequestedCerts", "Signing");
		message.add("SigningCertInfo", "");
		message.add("TrID", "");
		return state;
	}

	/** For the PDF stand-in: the data (the PKCS#7) of the state's first Message.Data; an exception when it has none. */
	public byte[] getMessageData() {
		XNode messages = root.child("Messages");
		for (XNode m : messages == null ? new ArrayList<XNode>() : messages.children) {
			XNode type = m.child("Type");
			XNode data = m.child("Data");
			if (type != null && "Message.Data".equals(type.value) && data != null && !data.value.isEmpty()) {
				return Hex.decode(data.value.trim());
			}
		}
		throw new IllegalStateException("stand-in: the asynchronous state holds no data message");
	}

	/** Writes the state as XML (the encoding is SBDCXMLEnc.dcxmlEncoding()) at the stream's position. */
	public void saveToStream(TElMemoryStream stream, Object encoding) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		write(xml, root);
		byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
		stream.write(bytes, 0, bytes.length);
	}

	/** Reads the state from the stream's position on; an IllegalStateException when it is not a DC state. */
	public void loadFromStream(TElMemoryStream stream, Object encoding) {
		byte[] all = stream.toByteArray();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element e = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(Arrays.copyOfRange(all, (int) stream.getPosition(), all.length))).getDocumentElement();
			if (!ROOT.equalsIgnoreCase(e.getNodeName())) {
				throw new IllegalStateException("stand-in: not an asynchronous state: " + e.getNodeName());
			}
			root = read(e);
		} catch (IllegalStateException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("stand-in: cannot read the asynchronous state: " + ex.getMessage(), ex);
		}
		stream.setPosition(all.length);
	}

	private static void write(StringBuilder xml, XNode n) {
		xml.append('<').append(n.name);
		n.attrs.forEach((k, v) -> xml.append(' ').append(k).append("=\"").append(escape(v).replace("\"", "&quot;")).append('"'));
		if (n.children.isEmpty() && n.value.isEmpty()) {
			xml.append("/>");
			return;
		}
		xml.append('>');
		if (n.children.isEmpty()) {
			xml.append(escape(n.value));
		}
		for (XNode c : n.children) {
			write(xml, c);
		}
		xml.append("</").append(n.name).append('>');
	}

	private static XNode read(Element e) {
		XNode n = new XNode(e.getNodeName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			n.attrs.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node c = list.item(i);
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				n.children.add(read((Element) c));
			} else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
				n.value += c.getNodeValue();
			}
		}
		if (!n.children.isEmpty()) {
			n.value = "";
		}
		return n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
