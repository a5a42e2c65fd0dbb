/*
 * Maps an ElDCNode tree to and from XML with the JDK DOM and transformer APIs: node names become
 * element names, params become attributes, and a node's value becomes text content. encode builds
 * a new document whose root element is named after the root node, fills it with recursive saveNode
 * calls and serializes it to the stream. decode parses with external entities and external DTD
 * loading turned off where the parser supports that, then copies the document element into the
 * given node with loadNode. One instance made at class initialization is shared, and ElDCEncoding
 * uses it as the default.
 */
package com.ellazo.eds.dc.encodings;

import com.ellazo.eds.dc.ElDCUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ElDCXMLEncoding extends ElDCEncoding {
	private static final ElDCXMLEncoding xmlEncoding;

	static {
		xmlEncoding = new ElDCXMLEncoding();
	}
	
	@Override
	public String getName() {
		return "XML";
	}

	@Override
	public String getDescription() {
		return "XML DC encoding";
	}

	@Override
	public void encode(ElDCNode root, OutputStream stream) throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = documentFactory.newDocumentBuilder();
		Document document = builder.newDocument();
		document.setXmlStandalone(true);
		
		// A fresh document has no root element, so the root node's name always becomes the element
		// name here.
		if (document.getDocumentElement() == null)
			document.appendChild( document.createElement(root.getName()) );
		saveNode(document, document.getDocumentElement(), root);
		
		TransformerFactory factory = TransformerFactory.newInstance();
	    Transformer transformer = factory.newTransformer();

	    DOMSource source = new DOMSource(document);
	    StreamResult result = new StreamResult(stream);
	    transformer.transform(source, result);
	}
	
	@Override
	public void decode(ElDCNode root, InputStream stream) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Each feature is turned off in its own call, so a parser that lacks one still gets the
		// others set.
		disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(stream);
		loadNode(document.getDocumentElement(), root);
	}

	/**
	 * A parser that does not know a feature still decodes; the exception is dropped and that
	 * feature keeps its default.
	 */
	private static void disableFeature(DocumentBuilderFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			// the parser does not know this feature; keep its default
		}
	}

	public static ElDCXMLEncoding getInstance() {
		return xmlEncoding;
	}

	/**
	 * Called recursively for each child element; element children are appended in document order
	 * and each attribute becomes a param.
	 */
	protected void loadNode(Element element, ElDCNode node) {
		node.setName( element.getNodeName() );
		HashMap<String, String> nodeParams = node.getParams(); 
		NamedNodeMap attrs = element.getAttributes();
		int attrsCount = attrs == null ? 0 : attrs.getLength();
		for (int i = 0; i < attrsCount; i++) {
			Node attr = attrs.item(i);
			nodeParams.put( attr.getNodeName(), attr.getNodeValue() );
		}
		
		NodeList elems = element.getChildNodes();
		int elemCount = elems == null ? 0 : elems.getLength();
		for (int i = 0; i < elemCount; i++) {
			Node elem = elems.item(i);
			switch (elem.getNodeType()) {
				// Each text child overwrites the value, so the last one wins; whitespace between
				// child elements also counts, e.g. "<a>\n<b/>\n</a>" gives a a value of "\n".
				// Other node types, such as comments, are ignored.
				case Node.TEXT_NODE:
					node.setValue( elem.getNodeValue() );
					break;
				
				case Node.ELEMENT_NODE:
					ElDCNode child = node.getNode( node.addNode() );
					loadNode((Element) elem, child);
					break;
			}
		}
	}

	protected void saveNode(Document document, Element element, ElDCNode node) {
		String nodeValue = node.getValue();
		int childCount = node.getNodeCount();
		
		// Children are written only when the value is empty; a node with value "x" and two
		// children is written as the text "x" alone.
		if (ElDCUtils.isEmpty(nodeValue) && childCount != 0) {
			for (int i = 0; i < childCount; i++) {
				ElDCNode childNode = node.getNode(i);
				Element childElement = document.createElement( childNode.getName() );
				element.appendChild( childElement );
				saveNode(document, childElement, childNode);
			} 
		} else
			element.appendChild( document.createTextNode(nodeValue) );
		
		HashMap<String, String> nodeParams = node.getParams(); 
		if (nodeParams.isEmpty())
			return;
		// Attributes are set after the content, in the HashMap's key order.
		for (String paramName: nodeParams.keySet()) {
			String paramValue = nodeParams.get(paramName);
			element.setAttribute(paramName, paramValue);
		}
	}
}
