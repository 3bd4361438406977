package de.norrivia.client.form;

import org.w3c.dom.Element;

/**
 * Ergebnisliste von Elementen, die NorriviaXMLConverter bei der Suche nach Kindelementen fuellt.
 */
public class rcElement
{
	private Element[] aElement;

	public rcElement(int laenge) {
		aElement = new Element[laenge];
	}

	public int getLenght() {
		return aElement.length;
	}

	public Element getaElement(int index) {
		return aElement[index];
	}

	public void setaElement(Element element, int index) {
		aElement[index] = element;
	}
}
