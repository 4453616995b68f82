/*
 * Parses XML text with dom4j once, in the constructor, then turns the whole tree into nested
 * insertion-ordered maps by recursing down from the root. Attributes and child elements share one
 * map per element. A child named like an attribute therefore merges with it into a list.
 */
package com.ai.ipu.common.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 将XML文本解析为Map：元素名对应其值，无属性无子元素时为文本，否则为属性与子元素的Map，同名兄弟元素为List
 */
public class Dom4jHelper {

	private Document document;

	public Dom4jHelper(String xml, String encoding) throws DocumentException {
		document = DocumentHelper.parseText(xml);
	}

	/** 整个文档：根元素名对应其值 */
	public Map<String, Object> getAll() {
		Map<String, Object> all = new LinkedHashMap<String, Object>();
		all.put(document.getRootElement().getName(), valueOf(document.getRootElement()));
		return all;
	}

	@SuppressWarnings("unchecked")
	private Object valueOf(Element element) {
		// A leaf with neither attributes nor children becomes its trimmed text, so <item> a
		// </item> gives "a". An element with attributes keeps none of its own text.
		if (element.attributeCount() == 0 && element.elements().isEmpty()) {
			return element.getText().trim();
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Attribute attribute : element.attributes()) {
			map.put(attribute.getName(), attribute.getValue());
		}
		for (Element child : element.elements()) {
			// For repeated names, the first value stays plain, the second wraps both in a list and
			// later ones append: <item>a</item><item>b</item> gives item=[a, b].
			Object old = map.get(child.getName());
			if (old instanceof List) {
				((List<Object>) old).add(valueOf(child));
			} else if (old != null) {
				List<Object> list = new ArrayList<Object>();
				list.add(old);
				list.add(valueOf(child));
				map.put(child.getName(), list);
			} else {
				map.put(child.getName(), valueOf(child));
			}
		}
		return map;
	}
}
