package de.norrivia.util.xml;

/**
 * Gemeinsame Schnittstelle von TransferHeader und NutzdatenHeader. Norrivia_XMLStruktur setzt die
 * Felder beider Header ueber ihre Setter.
 */
public interface NorriviaI_Header
{
}
