package de.norrivia.client.form;

/**
 * Gegenstelle des Formular-Clients; die Demo in NorriviaXMLConverter legt nur eine Instanz an.
 */
public class NorriviaClientWebServer
{
	public NorriviaClientWebServer() {
	}
}
