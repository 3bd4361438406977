package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * <p>Titel: Schnittstelle fuer die Klasse Kryptographischer Datentraeger</p>
 * <p>Beschreibung: Ueber diese Schnittstelle werden alle weiteren Klassen, die
 * auf Kryptographische Funktionen zugreifen benoetigen, referenziert.</p>
 */
public interface SecurityDevice {

  /**
   * Interface fields are implicitly public static final, and this literal is a compile-time
   * constant. Classes that use it get the value copied in when they are compiled, so they must be
   * recompiled when it changes.
   */
  String debugFlag = "RELEASE 11.0";

  /**
   * This is a constant false, so any branch guarded by it cannot run while it stays false.
   * Changing it also requires recompiling the classes that read it.
   */
  boolean cardWithSigGSignature = false;

  String VERSION = "$Id: //ExampleOrg/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/SecurityDevice.java#2 $";

  /**
   * ISO-8859-1 maps each byte value 0 to 255 to exactly one char. Bytes turned into a String and
   * back with this encoding therefore come out unchanged.
   */
  String defaultEncoding = "ISO-8859-1";
  // Konstanten für getEncrCert/getSignCert
  // Schlüsselindex signator
  int iSignatureKey = 0;

  // Schlüsselindex decryptor
  int iEncryptionKey = 1;

  // maximaler index
  int iKeyMax = 2;

  // Konstanten für needsPinDialog
  int iDlg4None = 0;

  /**
   * needsPinDialog returns one of these four values. 0 (iDlg4None) means no own dialog is needed.
   */
  int iDlg4Signature = 1;

  int iDlg4Decryption = 2;

  /**
   * The value equals iDlg4Signature | iDlg4Decryption (1 | 2 = 3).
   */
  int iDlg4All = 3;

  // Konstanten für getPinStatus
  // pin unlocked
  int iStatusNone = 0;

  // pin is locked
  int iStatusLocked = 1;

  // pin locked if wrong entered pin
  int iStatusPreviousPinError = 2;

  // pin is locked if prev pin wrong
  int iStatusLockedIfPinError = 3;

  /**
   * Registriert die Idnr.
   *
   * @return signierter Brief als Byte Array
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   * @throws IOException             falls ein Fehler bei der Übergabe passiert
   */
  byte[] registerNorriviaMember(String activationCode, String pin, String firstName, String name, String accountId)
      throws SecurityDeviceException, IOException;

  /**
   * Registriert zusätzliche Mitglieder
   *
   * @return signierter Brief als Byte Array
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   * @throws IOException             falls ein Fehler bei der Übergabe passiert
   */
  byte[] registerNorriviaMember(String activationCode, String pin, String name, String accountId)
      throws SecurityDeviceException, IOException;

  /**
   * Importiert die Antwort des Servers und speichert sie im Token ab.
   *
   * @param reply Byte Array mit der Antwort
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  void importReply(byte[] reply, String pin) throws SecurityDeviceException, IOException;

  /**
   * Bestimmt, ob der SecurityDeviceMonitor eigene
   * Dialoge bei Pin-Abfragen darstellen muss.
   *
   * @return einer der int's=<UL><LI> iDlg4None, iDlg4Signature,
   *         iDlg4Decryption, iDlg4All</LI></UL>.
   */
  int needsPinDialog();

  /**
   * Pin-Status des Tokens.
   *
   * @return einen der int's = <UL>
   *         <LI>iStatusNone</LI>
   *         <LI>iStatusLocked</LI>
   *         <LI>iStatusPreviousPinError</LI>
   *         <LI>iStatusLockedIfPinError</LI>
   *         </UL>
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  int getPinStatus() throws SecurityDeviceException;

  /**
   * Initialisiert den Token oder importiert die Zertifikate und Schlüssel
   *
   * @param tp Token-Parameter
   * @return 0 wenn alles in Ordnung ist
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  int init(TokenParamSpec tp) throws SecurityDeviceException, IOException;

  /**
   * Gibt den Token frei
   *
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  void release() throws SecurityDeviceException;

  /**
   * Liefert ein Zertifikat
   *
   * @param keyObj Schlüssel, dessen Zertifikat zurückgeliefert werden soll.
   * @return Chiffrier-Zertifikat
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  byte[] getEncrCert(String keyObj) throws SecurityDeviceException;

  /**
   * This takes the same key object argument and declares the same exception as getEncrCert.
   */
  byte[] getSignCert(String keyObj) throws SecurityDeviceException;

  /**
   * Gibt die maximale Grösse eines Schlüssels auf des angemeldeten Chipkarte
   * in Bits an.
   *
   * @return Grösse des Schlüssels auf der Karte in Bits
   */
  long getMaxKeySize();

  /**
   * Signiert ein als XML-Dokument gegebenes byte-Array.
   *
   * @param doc          Dokument
   * @param stamp String mit dem Zeitstempel
   * @param urlOfSigner URL die im Signatur-Block eingetragen wird
   * @param nameOfSigner Name des Signators
   * @param chain Array mit den Zertifikaten, die zur vollständigen Zertifikats-Kette führen.
   * @return signiertes Dokument
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  byte[] ofdXmlSign(byte[] doc, String stamp, String urlOfSigner, String nameOfSigner, X509Certificate[] chain)
      throws SecurityDeviceException;

  /**
   * Signiert ein als XML-Dokument gegebenes byte-Array.
   *
   * @param doc          Dokument
   * @param nrNorrivia     Norrivia-Number
   * @param chain Array mit den Zertifikaten, die zur vollständigen Zertifikats-Kette führen.
   * @return signiertes Dokument
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  byte[] ofdXmlSign(byte[] doc, String nrNorrivia, X509Certificate[] chain) throws SecurityDeviceException;

  /**
   * Signiert ein byte-Array als PKCS 7
   *
   * @param body für die Signatur
   * @param pin PIN für die Schlüssel
   * @return signiertes Dokument
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  byte[] pkcs7Sign(byte[] body, String pin) throws SecurityDeviceException;

  /**
   * Dechiffrierung eines Dokuments
   *
   * @param body base64 und pkcs7 kodiertes Dokument
   * @param pin  PIN für die Chiffrier-Schlüssel
   * @return dechiffriertes Dokument
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  byte[] decrypt(byte[] body, String pin) throws SecurityDeviceException;

  /**
   * Ändert die PIN.
   *
   * @param pinOld aktuelle PIN der Schlüssel
   * @param pinNew neue PIN
   * @throws SecurityDeviceException falls Chipkarte defekt, PIN falsch, ...
   */
  void changePin(String pinOld, String pinNew) throws SecurityDeviceException, IOException;

  /**
   * Verschlüsselt ein Byte-Array mit Hilfe des als Parameter gegebenen
   * Zertifikates.
   *
   * @param body Byte-Array, das verschlüsselt werden soll.
   * @param xCrt Verschlüsselungszertifikat
   * @return verschlüsselte Daten
   * @throws GeneralSecurityException im Fehlerfall
   */
  byte[] encrypt(byte[] body, X509Certificate xCrt) throws GeneralSecurityException;
}
