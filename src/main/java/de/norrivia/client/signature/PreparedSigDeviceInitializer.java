/*
 * Holds the values used to set up the signing device as plain getters and setters with no checks.
 * Library name, reader type and certificate path start as empty strings, and the device id and
 * subtype start at -1.
 */
package de.norrivia.client.signature;

/**
 * Diese Klasse dient zur Speicherung derjenigen Parameter, die der COALA zur Initialisierung des Signierwerkzeugs braucht. 
 */
public class PreparedSigDeviceInitializer {
	
	private String libraryName = "";
	private String readerType = "";
	private String certPath = "";
	/**
	 * Stays -1 until setSignDeviceId is called; any int is accepted.
	 */
	private int signDeviceId = -1;
	private int deviceSubType = -1;
	
	
	
	public String getCertPath() {
		return certPath;
	}
	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}
	
	public String getLibraryName() {
		return libraryName;
	}
	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}
	
	public String getReaderType() {
		return readerType;
	}
	public void setReaderType(String readerType) {
		this.readerType = readerType;
	}
	
	public int getSignDeviceId() {
		return signDeviceId;
	}
	public void setSignDeviceId(int signDeviceId) {
		this.signDeviceId = signDeviceId;
	}
	
	public int getDeviceSubType() {
		return deviceSubType;
	}
	public void setDeviceSubType(int deviceSubType) {
		this.deviceSubType = deviceSubType;
	}
	
	
	

}
