package de.norrivia.client.shared;

/**
 * Die TokenParamSpec Klasse ist als Wrapperklasse für den Token-String
 * aufgebaut.
 */
public class TokenParamSpec {
    public final static String VERSION = "$Id: //ExampleOrg/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/TokenParamSpec.java#1 $";

    /**
     * The constructor and both setters write this one field, so the last call wins. A P12 string
     * and a DLL string are never held at the same time.
     */
    private String m_strParam;

    /**
     * Konstruktor
     *
     * @param param Token-String
     */
    public TokenParamSpec(String param) {
        m_strParam = param;
    }

    public void setP12String(String p12) {
        m_strParam = p12;
    }

    public void setDllString(String dll) {
        m_strParam = dll;
    }

    public String getData() {
        return m_strParam;
    }
}
