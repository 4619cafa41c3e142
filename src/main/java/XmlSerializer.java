/*
 * Converts objects to and from XML by reflection over their public fields. Serializing builds a
 * DOM through the recursive write and prints it indented. Deserializing parses with external
 * entities and external DTDs turned off, then rebuilds objects through the recursive read,
 * creating each one with its no-argument constructor. Dates are written as ISO-8601 instants, byte
 * arrays as Base64, and other simple values as their toString text. Each public method catches its
 * exceptions and logs them through ViewerUtilities. A failed write can leave an empty or partial
 * file, and a failed read returns null.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes objects as XML: the root element is the class's simple name, and each public
 * field that is not null is a child element of the same name. Lists hold one element per item,
 * named by the item type's simple name; a class extending ArrayList is written as its items alone.
 */
public class XmlSerializer {

	public static void serialize(String path, Object value) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			serialize(out, value);
		} catch (Exception ex) {
			ViewerUtilities.getStackTraceAsString(ex);
		}
	}

	public static void serialize(OutputStream out, Object value) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The root takes the runtime class's simple name. Its Class is passed as the type, so
			// a class extending ArrayList<E> can still find E through itemType. A fresh identity
			// map tracks the objects on the branch being written.
			doc.appendChild(write(doc, value.getClass().getSimpleName(), value, value.getClass(), new IdentityHashMap<Object, Boolean>()));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			out.flush();
		} catch (Exception ex) {
			ViewerUtilities.getStackTraceAsString(ex);
		}
	}

	public static <T> T deserialize(String path, Class<T> c) {
		try (FileInputStream in = new FileInputStream(path)) {
			// The file is closed whether parsing succeeds or fails; a missing file is logged and
			// yields null.
			return deserialize(in, c);
		} catch (Exception ex) {
			ViewerUtilities.getStackTraceAsString(ex);
			return null;
		}
	}

	public static <T> T deserialize(InputStream in, Class<T> c) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With external entities and external DTD loading off, parsing cannot pull in other
			// files or URLs named in the document.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
			// The root element's own name is never checked; only its child elements decide which
			// fields are set.
			return c.cast(read(root, c));
		} catch (Exception ex) {
			ViewerUtilities.getStackTraceAsString(ex);
			return null;
		}
	}

	private static Element write(Document doc, String name, Object value, Type type, Map<Object, Boolean> path) throws Exception {
		Element element = doc.createElement(name);
		if (value instanceof Date) {
			// A Date is written as its UTC instant in ISO-8601 form ending in Z, which read parses
			// back with Instant.parse.
			element.setTextContent(((Date) value).toInstant().toString());
		} else if (value instanceof byte[]) {
			element.setTextContent(Base64.getEncoder().encodeToString((byte[]) value));
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof UUID) {
			element.setTextContent(value.toString());
		} else if (value instanceof ArrayList) {
			Class<?> itemType = itemType(type);
			for (Object item : (ArrayList<?>) value) {
				// Null items are dropped, so a list read back can be shorter. Items are named by
				// the declared element type when one is known, else by each item's own class.
				if (item != null)
					element.appendChild(write(doc, (itemType != null ? itemType : item.getClass()).getSimpleName(), item, item.getClass(), path));
			}
		} else {
			// A field pointing back up the tree being written (PublishedNode.Parent) is left out.
			path.put(value, true);
			for (Field field : value.getClass().getFields()) {
				// Static public fields count as null and are left out.
				Object fieldValue = Modifier.isStatic(field.getModifiers()) ? null : field.get(value);
				if (fieldValue != null && !path.containsKey(fieldValue))
					element.appendChild(write(doc, field.getName(), fieldValue, field.getGenericType(), path));
			}
			// Removing the object once its fields are written limits the map to the current
			// branch.
			path.remove(value);
		}
		return element;
	}

	private static Object read(Element element, Type type) throws Exception {
		// A parameterized type such as ArrayList<X> is reduced to its raw class for the checks
		// below, while the full type still reaches itemType.
		Class<?> c = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
		String text = element.getTextContent();
		if (c == String.class)
			return text;
		if (c == int.class || c == Integer.class)
			return Integer.valueOf(text.trim());
		if (c == long.class || c == Long.class)
			return Long.valueOf(text.trim());
		if (c == double.class || c == Double.class)
			return Double.valueOf(text.trim());
		// Any text other than "true", in any letter case, reads as false.
		if (c == boolean.class || c == Boolean.class)
			return Boolean.valueOf(text.trim());
		if (c == Date.class)
			return Date.from(Instant.parse(text.trim()));
		// The MIME decoder skips line breaks inside long Base64 text instead of failing.
		if (c == byte[].class)
			return Base64.getMimeDecoder().decode(text.trim());
		if (c == UUID.class)
			return UUID.fromString(text.trim());

		// Every other class needs an accessible no-argument constructor; otherwise the exception
		// reaches deserialize, which logs it and returns null.
		Object value = c.getDeclaredConstructor().newInstance();
		if (value instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			ArrayList<Object> list = (ArrayList<Object>) value;
			Class<?> itemType = itemType(type);
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Child element names are not checked: each child is read as the item type, and
				// when no item type is known the list stays empty.
				if (node instanceof Element && itemType != null)
					list.add(read((Element) node, itemType));
			}
			return value;
		}

		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			try {
				// The lookup matches the element name against public fields, inherited ones
				// included, case-sensitively.
				Field field = c.getField(node.getNodeName());
				if (!Modifier.isStatic(field.getModifiers()))
					field.set(value, read((Element) node, field.getGenericType()));
			} catch (NoSuchFieldException ex) {
				// Elements that match no field are skipped.
			}
		}
		return value;
	}

	// The E of an ArrayList<E> field, or of the ArrayList<E> that a class extends.
	private static Class<?> itemType(Type type) {
		// A subclass of ArrayList is swapped for its generic superclass: ClientInfoCollection
		// gives ArrayList<ClientInfo> and so ClientInfo. A raw ArrayList, or a class two steps
		// below ArrayList, gives null.
		if (type instanceof Class && ArrayList.class.isAssignableFrom((Class<?>) type) && type != ArrayList.class)
			type = ((Class<?>) type).getGenericSuperclass();
		if (type instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
		return null;
	}
}
