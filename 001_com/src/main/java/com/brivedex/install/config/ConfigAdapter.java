/*
 * Converts configuration between four forms: text read and written by NimConfigurationParser, a
 * NimNode tree, XML/DOM documents and JAXB objects. Loading XML goes from parsing to
 * parseDOMConfiguration, which splits each element's children into leaf elements (stored as
 * attributes of the parent NimNode) and nested elements (new child NimNodes, read recursively).
 * buildDocument goes the other way: it turns NimNode attributes into leaf elements or XML
 * attributes and child nodes into elements. Names that are not legal XML tags are renamed, and the
 * old name is kept in an originalName attribute that parsing reads back. The parentNimNode field
 * is the shared state that loaders fill and getters and savers read; static helpers load a file,
 * edit or merge it, and write it back.
 */
package com.brivedex.install.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is a converter between XML configuration files of a variety of
 * standards into the BriveDex configuration format (CFG). The main features of
 * this class are: loading and translating a non BriveDex configuration file into
 * BriveDex configuration; providing methods that create an XML or DOM3
 * representation of the loaded BriveDex configuration document and writing the
 * created BriveDex configuration into the specified output file.
 * 
 */
public class ConfigAdapter {
	/**
	 * Represents BriveDex Configuration Parser that is used for loading BriveDex
	 * configuration into NimNode tree and prints out BriveDex configuration when
	 * required.
	 */
	protected NimConfigurationParser nimConfigurationParser;

	/**
	 * Parent NimNode of the loaded configuration.
	 */
	protected NimNode parentNimNode;

	/**
	 * Suffix appended to the parent tag name to build a tag name for elements
	 * whose names contain only digits.
	 */
	private String repeatedElementSuffix = "_element";

	/**
	 * Tag name used for elements whose names contain only digits
	 */
	private String itemText = "item";

	/**
	 * Flag that indicates of should repeatedElementSuffix be used for avoiding
	 * duplicate tags.
	 */
	private boolean useRepeatedElementSuffix = false;

	/**
	 * Flag that indicates should itemText be used when tag contains only digits
	 */
	private boolean useItemForRepeatedElements = false;

	/**
	 * Suffix matched as "_id" at the end of a name; addReservedAttributes and buildDocument treat
	 * names ending in "_id", "_idref" or "_idrefs" as id-style attributes.
	 */
	private static String id = "id";

	private static String idref = "idref";

	private static String idrefs = "idrefs";

	/**
	 * Marker attribute written on elements that must be read back as nodes even though they have
	 * no child elements; getAttributeNodes skips any element carrying it.
	 */
	private static String intentionallyBlank = "intentionallyBlank";
	
	/**
	 * Attribute holding a name that was not a legal XML tag; toNimConfigName and
	 * parseDOMConfiguration restore the name from it.
	 */
	private static String originalName = "originalName";

	private static final String TopLevelElementName = "configuration";

	/**
	 * Matched as name prefixes, so these XML attributes are carried over as NimNode attributes and
	 * written back as XML attributes.
	 */
	private static String[] specialAttributes = { "xsi:type", "xmlns:xs",
			"xmlns:xsd", "xml:text" };

	/**
	 * NimNode attribute that holds an element's own text; buildDocument writes it as text content,
	 * not as an attribute.
	 */
	private static String specialTextAttribute = "xml:text";

	public NimNode getNimNode() {
		return parentNimNode;
	}

	/**
	 * Attributes set on the root configuration element by getDomDocument; parsing never fills this
	 * map.
	 */
	private HashMap<String, String> topLevelAttributes;

	/**
	 * Starts with an empty root node named configuration, which every load and save works on.
	 */
	public ConfigAdapter() {
		topLevelAttributes = new HashMap<String, String>();
		parentNimNode = new NimNode(null, TopLevelElementName);
		nimConfigurationParser = new NimConfigurationParser();
	}

	/**
	 * Any load failure is printed and swallowed, so this constructor never throws; a missing file
	 * reads as empty text.
	 */
	public ConfigAdapter(File configFile) {
		this();
		try {
			loadNimConfigurationFromFile(configFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ConfigAdapter(File configFile,
			HashMap<String, String> topLevelAttributes) {
		this();
		// Copied, so later putTopLevelAttribute calls do not change the caller's map; it replaces
		// the empty map set by this().
		this.topLevelAttributes = new HashMap<String, String>(topLevelAttributes);
		try {
			loadNimConfigurationFromFile(configFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The delegated constructor catches load errors itself, so the declared exception is not
	 * raised by loading.
	 */
	public ConfigAdapter(String configFilePath) throws Exception {
		this(new File(configFilePath));
	}

	public ConfigAdapter(String configFilePath,
			HashMap<String, String> topLevelAttributes) {
		this(new File(configFilePath), topLevelAttributes);
	}

	/**
	 * Loads specified BriveDex configuration into its parent NimNode.
	 * 
	 * @param configuration
	 *            Represents BriveDex compliant configuration.
	 * @throws Exception
	 */
	public void loadNimConfiguration(String configuration) throws Exception {
		nimConfigurationParser.loadNimConfigurationString(parentNimNode,
				configuration);
	}

	/**
	 * The whole file is read into one string first; a missing file gives an empty string rather
	 * than an exception.
	 */
	public void loadNimConfigurationFromFile(File configuration)
			throws Exception {
		nimConfigurationParser.loadNimConfigurationString(parentNimNode,
				getFileAsString(configuration));
	}

	/**
	 * Loads specified XML configuration into its parent NimNode.
	 * 
	 * @param configuration
	 *            Represents XML compliant configuration.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void loadXMLConfiguration(String configuration)
			throws ParserConfigurationException, SAXException, IOException {
		// Id-style attributes are handled as attributes by default.
		loadXMLConfiguration(configuration, true);
	}

	public void putTopLevelAttribute(String attributeName, String attributeValue) {
		this.topLevelAttributes.put(attributeName, attributeValue);
	}
	
	public void clearTopLevelAttributes(String attributeName, String attributeValue) {
		this.topLevelAttributes.clear();
	}

	public static NimNode update(NimNode update, NimNode source) {
		for (NimNode node : update.getChildren()) {
			System.out.println(node.getPath());
		}
		return null;
	}

	/**
	 * Loads specified XML configuration into its parent NimNode.
	 * 
	 * @param configuration
	 *            Represents XML compliant configuration.
	 * @param idsAsAttributes
	 *            Flag that tells to map id/idref/idrefs attributes to BriveDex
	 *            attributes
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void loadXMLConfiguration(String configuration,
			boolean idsAsAttributes) throws ParserConfigurationException,
			SAXException, IOException {
		// A fresh root is made, so each XML load starts from an empty tree; the text loaders
		// instead pass the existing root to the parser.
		parentNimNode = new NimNode(null, TopLevelElementName);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource source = new InputSource(new StringReader(configuration));
		Document doc = builder.parse(source);

		Element docElement = doc.getDocumentElement();
		// Only the children of the document element are read; its own name and attributes are not
		// stored, because the root NimNode is always named configuration.
		parseDOMConfiguration(parentNimNode, docElement, doc, idsAsAttributes);
	}

	/**
	 * Loads an existing Document Object Model configuration.
	 * 
	 * @param doc
	 *            Document Object Model Document
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerConfigurationException
	 */
	public void loadDOM(Document doc)
			throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException, SAXException, IOException {
		// The DOM is serialised to text and parsed again, so it goes through the same parser
		// settings as a string load.
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer trans = tf.newTransformer();
		StringWriter sw = new StringWriter();
		trans.transform(new DOMSource(doc), new StreamResult(sw));
		loadXMLConfiguration(sw.toString());
	}

	/**
	 * Loads the specified JAXB object as configuration.
	 * 
	 * @param obj
	 *            Object to be loaded
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws JAXBException
	 */
	public void loadObject(Object obj) throws JAXBException,
			ParserConfigurationException, SAXException, IOException {
		// The object is marshalled to XML text rooted at configuration and then loaded like any
		// XML string, replacing the current tree.
		loadXMLConfiguration(marshal(obj));
	}

	public static String marshal(Object obj) throws JAXBException {
		// The context is built from the object's package name, so that package must carry JAXB
		// context information such as an ObjectFactory.
		JAXBContext context = JAXBContext.newInstance(obj.getClass()
				.getPackage().getName());
		Marshaller m = context.createMarshaller();
		// A null schema turns off validation while marshalling.
		m.setSchema(null);
		StringWriter writer = new StringWriter();
		// Wrapping the object in a JAXBElement named configuration lets classes without a
		// root-element annotation be marshalled, and gives the output the same root name the
		// loaders expect.
		m.marshal(new JAXBElement(new QName(TopLevelElementName),
				obj.getClass(), obj), writer);
		return writer.toString();
	}

	public static Object getFromConfigFile(String fileName,
			HashMap<String, String> topLevelAttributes, Class<?> clazz)
			throws Exception {
		ConfigAdapter configAdapter = new ConfigAdapter();
		configAdapter.loadNimConfigurationFromFile(new File(fileName));
		// Attributes are applied after loading; getAsObject sets them on the root element that the
		// unmarshaller reads.
		for (Entry<String, String> attribute : topLevelAttributes
				.entrySet()) {
			configAdapter.putTopLevelAttribute(attribute.getKey(),
					attribute.getValue());
		}
		return configAdapter.getAsObject(clazz);
	}

	public static Object getFromConfigFile(String fileName, Class<?> clazz)
			throws Exception {
		ConfigAdapter configAdapter = new ConfigAdapter();
		configAdapter.loadNimConfigurationFromFile(new File(fileName));
		return configAdapter.getAsObject(clazz);
	}

	/**
	 * loadObject replaces the tree, so the file holds only the object's content.
	 */
	public void saveObjectAsConfig(Object obj, File file)
			throws JAXBException, ParserConfigurationException, SAXException,
			IOException, Exception {
		loadObject(obj);
		saveAsConfig(file);
	}

	/**
	 * FileWriter truncates the file, so its old content is replaced by the serialised tree.
	 */
	public void saveAsConfig(File file) throws IOException, Exception {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(getNimConfiguration());
			// closed here so that a failed flush reaches the caller
			writer.close();
		} finally {
			if (null != writer) {
				try {
					writer.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Loads specified XML configuration into NimNode structure.
	 * 
	 * @param parentNimNode
	 *            NimNode of specified parent element
	 * @param parent
	 *            Parent element
	 * @param doc
	 *            A Document Object Model object
	 * @param idsAsAttributes
	 */
	private void parseDOMConfiguration(NimNode parentNimNode, Element parent,
			Document doc, boolean idsAsAttributes) {
		// Leaf children become attributes of parentNimNode; all other element children become
		// child NimNodes.
		ArrayList<Element> attributeNodes = getAttributeNodes(parent);
		ArrayList<Element> nonAttributeNodes = getNonAttributeNodes(parent,
				attributeNodes);

		// Counts item-named leaf elements in document order, so in item mode the first becomes
		// attribute "0", the next "1" and so on, restoring digit names that toValidXMLTagName
		// replaced with item text.
		int itemIndex = 0;
		for (Element element : attributeNodes) {
			NimNode child = new NimNode(parentNimNode, "");

			addReservedAttributes(child, element);

			if (!isUseItemForRepeatedElements()) {
				// A stored originalName takes priority over the tag, so <_1a
				// originalName="1a">x</_1a> becomes attribute "1a" with value "x".
				if (element.hasAttribute(originalName)){
					parentNimNode.addAttribute(element.getAttribute(originalName),
						element.getTextContent());
				} else {
					parentNimNode.addAttribute(element.getNodeName(),
						element.getTextContent());
				}
			} else {
				if (element.hasAttribute(originalName)){
					parentNimNode.addAttribute(element.getAttribute(originalName),
						element.getTextContent());
				} else {
					if (itemText.equals(element.getNodeName())) {
						String indexString = "" + itemIndex++;
						parentNimNode.addAttribute(indexString,
							element.getTextContent());
					} else {
						parentNimNode.addAttribute(element.getNodeName(),
							element.getTextContent());
					}
				}
			}
		}

		itemIndex = 0;
		for (Element element : nonAttributeNodes) {
			// The node name comes from originalName when present, otherwise from the tag name.
			NimNode child = new NimNode(parentNimNode, toNimConfigName(element));

			addReservedAttributes(child, element);

			// These value elements look like leaves but are kept as nodes, and their text is kept
			// under xml:text so buildDocument writes it back as element content.
			if (isHackedObjectElement(element)) {
				parentNimNode.addNode(child);
				// Special case when hacked element must add attribute xml:text
				child.addAttribute(specialTextAttribute, element
						.getTextContent());
			} else if (!isUseItemForRepeatedElements()) {
				parentNimNode.addNode(child);
			} else {
				// In item mode an item-named element is added to the parent only when it has no
				// originalName attribute.
				if (itemText.equals(element.getNodeName())) {
					if (!element.hasAttribute(originalName)) {
						itemIndex++;
						parentNimNode.addNode(child);
					}
				} else {
					parentNimNode.addNode(child);
				}
			}

			// Depth first: a nested element's whole subtree is read into its NimNode before the
			// next sibling is handled.
			parseDOMConfiguration(child, element, doc, idsAsAttributes);
		}
	}

	/**
	 * Copies id-suffixed and special-prefixed XML attributes onto the node and reports whether any
	 * matched; all other XML attributes are not copied here.
	 */
	private static boolean addReservedAttributes(NimNode nimNode,
			Element node) {
		boolean result = false;
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			// Built at call time from the suffix fields, e.g. "server_idref" ends with "_idref"
			// and is copied.
			String[] idAttributes = { "_" + id, "_" + idref, "_" + idrefs };
			for (int i = 0; i < attributes.getLength(); i++) {
				String attributeName = attributes.item(i).getNodeName();
				for (String idAttribute : idAttributes) {
					if (attributeName.endsWith(idAttribute)) {
						result = true;
						nimNode.addAttribute(attributeName, attributes
								.item(i).getNodeValue());
					}
				}
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				String attributeName = attributes.item(i).getNodeName();
				for (String specialAttribute : specialAttributes) {
					if (attributeName.startsWith(specialAttribute)) {
						result = true;
						nimNode.addAttribute(attributeName, attributes
								.item(i).getNodeValue());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Keeps element children in document order and drops text and comment nodes, along with any
	 * element already chosen as a leaf.
	 */
	public static ArrayList<Element> getNonAttributeNodes(Node node,
			ArrayList<Element> attributeNodes) {
		ArrayList<Element> result = new ArrayList<Element>();
		NodeList childrenNodes = node.getChildNodes();
		ArrayList<Element> childElements = new ArrayList<Element>();
		for (int i = 0; i < childrenNodes.getLength(); i++) {
			if (childrenNodes.item(i) instanceof Element) {
				childElements.add((Element) childrenNodes.item(i));
			}
		}

		for (Element childElement : childElements) {
			if (!attributeNodes.contains(childElement)) {
				result.add(childElement);
			}
		}

		return result;
	}

	public static ArrayList<Element> getAttributeNodes(Element node) {
		ArrayList<Element> result = new ArrayList<Element>();
		NodeList childrenNodes = node.getChildNodes();

		ArrayList<Element> childElements = new ArrayList<Element>();

		for (int i = 0; i < childrenNodes.getLength(); i++) {
			if (childrenNodes.item(i) instanceof Element) {
				childElements.add((Element) childrenNodes.item(i));
			}
		}

		for (Element childElement : childElements) {
			// getElementsByTagName("*") counts all descendant elements, so <port>80</port> is a
			// leaf while <server><port>80</port></server> is not; an element with an id attribute
			// but no child elements still counts as a leaf.
			if ((childElement.getElementsByTagName("*").getLength() == 0)
					&& !childElement.hasAttribute(intentionallyBlank)) {
				if (!isHackedObjectElement(childElement)) {
					result.add(childElement);
				}
			}
		}
		return result;
	}

	/**
	 * Checks is current element is fake element made to comply with DOM3 spec
	 * 
	 * @param childElement
	 * @return
	 */
	public static boolean isHackedObjectElement(Element childElement) {
		String childName = childElement.getNodeName();
		Node parent = childElement.getParentNode();
		Node gp = null != parent ? parent.getParentNode() : null;
		// The document element and detached elements get an empty grandparent name, so they never
		// match.
		String gpName = null != gp ? gp.getNodeName() : "";
		return (childName.equals("value") && gpName.equals("properties"))
				|| (childName.equals("threshold")
						&& gpName.equals("conditions")) ||

				(childName.equals("defaultValue")
						&& gpName.equals("propertyDefs"));
	}

	/**
	 * Returns false as soon as any direct child has children of its own, including text, so
	 * <a><b>1</b></a> gives false and <a><b/></a> gives true.
	 */
	public static boolean nodeOnlyContainsAttributes(Node node) {
		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			if (child.getChildNodes().getLength() > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the loaded configuration in BriveDex configuration format.
	 * 
	 * @return BriveDex configuration output.
	 * @throws Exception
	 */
	public String getNimConfiguration() throws Exception {
		// Serialisation of the current tree is left entirely to the parser.
		return nimConfigurationParser.getNimConfiguration(parentNimNode);
	}

	public Document getDomDocument(boolean isUpdateDocument)
			throws ParserConfigurationException {
		// Defaults to writing id-style names as XML attributes.
		return getDomDocument(true, isUpdateDocument);
	}

	/**
	 * Translates BriveDex Configuration into Document Object Model document
	 * object.
	 * 
	 * @param idsAsAttributes
	 *            Flag that tells to map id/idref/idrefs attributes to BriveDex
	 *            attributes
	 * @return Document Object Model document object.
	 * @throws ParserConfigurationException
	 */
	public Document getDomDocument(boolean idsAsAttributes,
			boolean isUpdateDocument) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = null;
		Document doc = null;
		builder = factory.newDocumentBuilder();
		if (builder != null) {
			doc = builder.newDocument();
		}
		if (doc != null) {
			Element element = doc.createElement(TopLevelElementName);
			// Top-level attributes are placed on the root before any content is built beneath it.
			for(Entry<String, String> entry : topLevelAttributes.entrySet()) {
				element.setAttribute(entry.getKey(), entry.getValue());
			}
			doc.appendChild(element);
			buildDocument(element, parentNimNode, doc, idsAsAttributes,
					isUpdateDocument);
		}

		return doc;
	}

	public Object getAsObject(Class<?> clazz) throws JAXBException,
			ParserConfigurationException {
		JAXBContext context = JAXBContext
				.newInstance(clazz.getPackage().getName());
		Unmarshaller u = context.createUnmarshaller();
		// getDomDocument(false) writes ids as attributes and adds no updateOperation attributes,
		// so the unmarshaller sees plain content.
		return u.unmarshal(getDomDocument(false));
	}

	/**
	 * Builds DOM Document starting from it's root element.
	 * 
	 * @param parentDOMNode
	 * @param parentNimNode
	 * @param doc
	 * @param idsAsAttributes
	 */
	private void buildDocument(Element parentDOMNode, NimNode parentNimNode,
			Document doc, boolean idsAsAttributes, boolean isUpdateDocument) {
		try {
			if (isUpdateDocument) {
				// Update documents tag every element with its node's operation; a DOMException
				// here is ignored and the element is left without it.
				parentDOMNode.setAttribute("updateOperation", parentNimNode
						.getOperation().toString());
			}
		} catch (DOMException e) {
		}

		// Each NimNode attribute becomes one of three things: an XML attribute (id-style when
		// idsAsAttributes is set, or a special prefix), the element's text (xml:text), or a child
		// leaf element.
		for (Entry<String, String> child : parentNimNode.getAttributes()
				.entrySet()) {

			String childNimNodeName = child.getKey();
			String originalChildNimNodeName = childNimNodeName;

			boolean foundIllegalTagName = false;
			Element childDOMNode = null;

			if (idsAsAttributes
					&& (childNimNodeName.endsWith("_" + idrefs)
							|| childNimNodeName.endsWith("_" + idref) || childNimNodeName
							.endsWith("_" + id))) {
				// A node with id attributes but no child nodes would look like a leaf when read
				// back, so it is marked intentionallyBlank.
				if (parentNimNode.getChildren().size() == 0) {
					parentDOMNode.setAttribute(intentionallyBlank, "");
				}
				try {
					parentDOMNode.setAttribute(childNimNodeName, child.getValue());
				} catch (DOMException e) {
					// An illegal name is repaired character by character, since id names end in
					// "_id" and are never digits only; the old name is not recorded.
					parentDOMNode.setAttribute(toValidXMLTagName("",
							childNimNodeName, doc), child.getValue());
				}
			} else {
				boolean specialAttributeFound = false;
				// xml:text is excluded here because the next step writes it as content.
				for (String specialAttribute : specialAttributes) {
					if (childNimNodeName.startsWith(specialAttribute)
							&& !childNimNodeName
									.startsWith(specialTextAttribute)) {
						parentDOMNode.setAttribute(childNimNodeName, child
								.getValue());
						specialAttributeFound = true;
					}
				}

				if (childNimNodeName.startsWith(specialTextAttribute)) {
					// setTextContent replaces every existing child of the element with a single
					// text node.
					parentDOMNode.setTextContent(child.getValue());
					specialAttributeFound = true;
				}
				if (!specialAttributeFound) {
					try {
						childDOMNode = doc.createElement(childNimNodeName);
					} catch (DOMException e) {
						// The parent name is passed so that digit-only names can be derived from
						// it.
						childDOMNode = doc.createElement(toValidXMLTagName(
								parentDOMNode.getNodeName(),
								childNimNodeName, doc));
						foundIllegalTagName = true;
					}
					Text value = doc.createTextNode(child.getValue());
					childDOMNode.appendChild(value);

					// Outside item mode, the original name is kept so it can be restored, e.g.
					// attribute "0" under servers is written as <server originalName="0">, which
					// parsing reads back as attribute "0".
					if (foundIllegalTagName && !isUseItemForRepeatedElements()) {
						childDOMNode
								.setAttribute(originalName,
										originalChildNimNodeName);
					}
					parentDOMNode.appendChild(childDOMNode);
				}
			}

		}

		for (NimNode child : parentNimNode.getChildren()) {
			String name = child.getName();
			String originalName = name;
			boolean foundIllegalTagName = false;
			Element childNode = null;
			try {
				childNode = doc.createElement(name);
			} catch (DOMException e) {
				try {
					childNode = doc.createElement(toValidXMLTagName(
							parentDOMNode.getNodeName(), name, doc));
					foundIllegalTagName = true;
				} catch (DOMException parentNameException) {
					throw parentNameException;
				}
			}
			if (foundIllegalTagName) {
				// In item mode a digit-only child is written as a plain item element without
				// originalName; any other renamed child keeps its old name.
				if (!isUseItemForRepeatedElements()
						|| !isNaturalNumber(originalName)) {
					childNode.setAttribute(ConfigAdapter.originalName, originalName);
				}
			}

			// An empty node would otherwise read back as an empty leaf attribute, so it is marked
			// intentionallyBlank.
			if (child.getChildren().size() == 0
					&& child.getAttributes().size() == 0) {
				childNode.setAttribute(intentionallyBlank, "");
			}

			parentDOMNode.appendChild(childNode);
			// Recursion attaches each child's attributes and children before the next sibling.
			buildDocument(childNode, child, doc, idsAsAttributes,
					isUpdateDocument);
		}
	}

	/**
	 * Checks is whether the following string is a valid xml attribute/node name
	 * 
	 * @param name
	 * @param doc
	 * @return
	 */
	public static boolean isValidXMLTagName(String name, Document doc) {
		try {
			doc.createElement(name);
			return true;
		} catch (DOMException e) {
			return false;
		}
	}

	/**
	 * Converts string into valid xml tag string. Names made only of digits are
	 * replaced by the item text, the singular of the parent name or the parent
	 * name with the repeated element suffix; other invalid characters are
	 * replaced by underscores.
	 * 
	 * @param parentName
	 * @param name
	 * @param doc
	 * @return
	 * @throws DOMException
	 */
	public String toValidXMLTagName(String parentName, String name,
			Document doc) throws DOMException {
		// Names that are already legal are returned unchanged.
		try {
			doc.createElement(name);
			return name;
		} catch (DOMException e) {

			String result = "";

			if (isNaturalNumber(name)) {
				// Digit-only names, with default flags: under "servers" "0" becomes "server",
				// under "portList" it becomes "port", and under "config" it becomes
				// "config_element"; in item mode it always becomes "item".
				if (isUseItemForRepeatedElements()) {
					result = itemText;
				} else if ((!isUseRepeatedElementSuffix()
						&& parentName.endsWith("s"))
						|| (!isUseRepeatedElementSuffix() && parentName
								.endsWith("List"))) {
					if (!isUseRepeatedElementSuffix() && parentName.endsWith("s")) {
						result = parentName
								.substring(0, parentName.length() - 1);
					}
					if (!isUseRepeatedElementSuffix() && parentName.endsWith("List")) {
						result = parentName
								.substring(0, parentName.length() - 4);
					}
				} else {
					result = parentName + getRepeatedElementSuffix();
				}
				// Checks the derived name and lets the DOMException reach the caller if it is
				// still illegal.
				doc.createElement(result);
			} else {
				// The first character is tested with a letter after it and later characters with a
				// letter before them, so only the first needs to be a legal name start, e.g. "1a
				// b" becomes "_1a_b".
				char[] nameCharacters = name.toCharArray();

				int i = 0;
				for (char c : nameCharacters) {
					if (i == 0) {
						if (isValidXMLTagName(c + "a", doc)) {
							result += c;
						} else if (isValidXMLTagName("_" + c, doc)) {
							result += "_" + c;
						} else {
							result += "_";
						}
					} else {
						if (isValidXMLTagName("a" + c, doc)) {
							result += c;
						} else {
							result += "_";
						}
					}
					i++;
				}
			}

			return result;
		}
	}

	public static boolean isNaturalNumber(String value) {
		// Accepts only strings made entirely of digits, such as "42".
		return Pattern.matches("^\\d*$", value);
	}

	public static String toNimConfigName(Element element) {
		// DOM getAttribute returns an empty string for a missing attribute, which selects the tag
		// name.
		String originalName = element.getAttribute(ConfigAdapter.originalName);
		return "".equals(originalName)? element.getNodeName(): originalName;
	}

	/**
	 * Create a string containing an xml translation of the document.
	 * 
	 * @param idsAsAttributes
	 *            boolean flag to determine if the configuration should use
	 *            attributes for representing Ids
	 * @return the string containing an xml representation of the nim
	 *         configuration
	 */
	public String getXMLString(boolean idsAsAttributes,
			boolean isUpdateDocument) throws TransformerException,
			ParserConfigurationException {
		// Builds the DOM first, then serialises it with indentation.
		Document doc = getDomDocument(idsAsAttributes, isUpdateDocument);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Sets the indent width to two spaces for transformers that support this output property.
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter stringWriter = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(stringWriter));
		return stringWriter.toString();
	}

	public String getXMLString(boolean isUpdateDocument)
			throws TransformerException, ParserConfigurationException {
		return getXMLString(true, isUpdateDocument);
	}

	/**
	 * Reads line by line and rejoins with "\n", so line endings become "\n" and a non-empty file
	 * always ends with one; the platform default charset is used.
	 */
	private static String getFileAsString(File file)
			throws FileNotFoundException, IOException {
		BufferedReader in = null;
		StringBuilder sb = new StringBuilder();
		try {
			in = new BufferedReader(new FileReader(file));
			String line = null;
			while (null != (line = in.readLine())) {
				sb.append(line).append("\n");
			}
			return sb.toString();
		} catch (FileNotFoundException e) {
			// A missing file reads as empty configuration text instead of failing.
			return "";
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/** Configuration Flags Operations */
	public void setRepeatedElementSuffix(String repeatedElementSuffix) {
		this.repeatedElementSuffix = repeatedElementSuffix;
	}

	private String getRepeatedElementSuffix() {
		return repeatedElementSuffix;
	}
	
	public void setUseRepeatedElementSuffix(boolean useRepeatedElementSuffix) {
		// When set, digit-only names under a parent ending in "s" or "List" get the suffix instead
		// of a singular form.
		this.useRepeatedElementSuffix = useRepeatedElementSuffix;
	}
	
	private boolean isUseRepeatedElementSuffix() {
		return this.useRepeatedElementSuffix;
	}
	
	public void setUseItemForRepeatedElements(boolean useItemForRepeated) {
		// When set, digit-only names become item elements and are renumbered by position on
		// parsing.
		this.useItemForRepeatedElements = useItemForRepeated;
	}
	
	public boolean isUseItemForRepeatedElements() {
		return this.useItemForRepeatedElements;
	}
	
	/** Static Configuration API interface */
	private static ConfigAdapter getFromFileName(String configurationFileName)
	throws Exception {
		ConfigAdapter configuration = new ConfigAdapter();
		File configurationFile = new File(configurationFileName);
		if (configurationFile.exists()){
			configuration.loadNimConfigurationFromFile(configurationFile);
		}
		return configuration;
	}
	
	public static void setAttributeValue(String configurationFileName,
			String path, String key, String value) throws Exception {
		
		ConfigAdapter configuration = new ConfigAdapter();
		File configurationFile = new File(configurationFileName);
		
		if (configurationFile.exists()){
			configuration.loadNimConfigurationFromFile(configurationFile);
		}
		
		// The first node at the path gets the attribute; if none exists, the path is given a
		// leading slash and prefixed with the root name, e.g. "db/main" becomes
		// "configuration/db/main", and the node is created.
		NimNode node = configuration.parentNimNode.getFirstNode(path);
		
		if (node!=null) {
			node.addAttribute(key, value);
		} else {
			String p = (path.startsWith("/")?path:"/" + path);
			node = configuration.parentNimNode.addNode("configuration" + p);
			if (node != null) {
				node.addAttribute(key, value);
			}
		}
		// The file is written only when a node was found or created, and a missing file is created
		// at that point.
		if (node != null) { 
			configuration.saveAsConfig(configurationFile);
		}
	}
	
	public static String getAttributeValue(String configurationFileName,
			String path, String key) throws Exception {
		// An empty string is returned both when the node is missing and when it lacks the key.
		String result = "";
		ConfigAdapter configuration = getFromFileName(configurationFileName);
		NimNode node = configuration.parentNimNode.getFirstNode(path);

		if (node != null) {
			result = node.getAttributes().get(key);
			if (result == null) {
				result = "";
			}
		}
		return result;
	}
	
	/**
	 * Reads the named file afresh and ignores this adapter's tree; only nodes that have the key
	 * appear in the result.
	 */
	public Map<NimNode, String> getAttributeValues(String configurationFileName,
			String path, String key) throws Exception {
		Map<NimNode, String> result = new HashMap<NimNode, String>();
		ConfigAdapter configuration = getFromFileName(configurationFileName);
		List<NimNode> nodes = configuration.parentNimNode.getNodes(path);
		for(NimNode node : nodes) {
			Map<String, String> attributes = node.getAttributes();
			if(attributes.containsKey(key)) {
				result.put(node, attributes.get(key));
			}
		}
		return result;
	}
	
	public static void updateFileUsingFile(String updatingFileName,
			String configurationFileName) throws Exception {
		// Loads the existing file by default, so its content is kept and updated.
		updateFileUsingFile(updatingFileName, configurationFileName, true);
	}
	
	public static void updateFileUsingString(String updatingString,
			String configurationFileName) throws Exception {
		updateFileUsingString(updatingString, configurationFileName, true);
	}

	/** Files Operations Interface */
	public static void updateFileUsingFile(String updatingFileName,
			String configurationFileName, boolean loadExistingConfiguration)
			throws Exception {

		// The update tree is loaded from its file, then applied by NimNode.updateNode to the
		// target tree, which is written back over the target file.
		ConfigAdapter updater = new ConfigAdapter();
		updater.loadNimConfigurationFromFile(new File(updatingFileName));

		ConfigAdapter configuration = new ConfigAdapter();
		File configurationFile = new File(configurationFileName);
		// When loading is turned off or the target file is missing, the target starts from an
		// empty root.
		if (loadExistingConfiguration && configurationFile.exists()){
			configuration.loadNimConfigurationFromFile(configurationFile);
		}

		updater.parentNimNode.updateNode(configuration.parentNimNode);

		configuration.saveAsConfig(configurationFile);

	}
	
	public static void updateFileUsingString(String updatingString,
			String configurationFileName, boolean loadExistingConfiguration)
			throws Exception {

		// Same merge as the file version, but the update comes from configuration text in memory.
		ConfigAdapter updater = new ConfigAdapter();
		updater.loadNimConfiguration(updatingString);

		ConfigAdapter configuration = new ConfigAdapter();
		File configurationFile = new File(configurationFileName);
		if (loadExistingConfiguration && configurationFile.exists()){
			configuration.loadNimConfigurationFromFile(configurationFile);
		}

		updater.parentNimNode.updateNode(configuration.parentNimNode);

		configuration.saveAsConfig(configurationFile);

	}
}
