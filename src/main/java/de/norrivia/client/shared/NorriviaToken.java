/*
 * Builds registration data and imports certificates for a device holding two RSA key pairs, index
 * 0 for signing and index 1 for encryption. registerNorriviaMember2 first looks for existing keys
 * and certificates. When either is missing, or when mCreate is set, it generates keys and
 * self-signed certificates. It then builds one PKCS#10 request per key, signed on the device,
 * concatenates their encodings and appends a DES MAC derived from the activation code. importReply
 * later parses the returned PKCS#7 structures and stores each certificate set under the key whose
 * encoded public key it matches. Subclasses supply key generation, public key lookup and
 * certificate storage, while sign, getCertificate and loadKeystore are inherited.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * The class NorriviaToken handles the cryptographic stuff
 * of the norrivia keys common to all Norrivia enabled devices.
 */

public abstract class NorriviaToken extends SupportedToken {

    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/NorriviaToken.java#1 $";

    public final static String STR_VERSION = "1.0";
    /**
     * The stick's init matches this string case-insensitively against token labels to choose a
     * device.
     */
    public final static String STR_NORRIVIA = "Norrivia";
    public final static String STR_NORRIVIA_LABEL = STR_NORRIVIA + "Stick " + STR_VERSION;
    public final static String STR_NORRIVIA_SUBJECT = STR_NORRIVIA + "Key " + STR_VERSION;
    public final static String STR_NORRIVIA_KEY_ID_SIGN = "NORRIVIA_SIGN";
    public final static String STR_NORRIVIA_KEY_ID_ENCR = "NORRIVIA_ENCR";

    /**
     * This many days are added to the current time to get the notAfter date of the self-signed
     * certificates.
     */
    public final static int NORRIVIA_CERTIFICATE_VALIDITY = 999;

    /**
     * When true, registration skips the search for existing keys and certificates and always
     * generates new ones. The stick's init sets it when creation was requested or when the chosen
     * token is uninitialized.
     */
    protected boolean mCreate = false;

    protected NorriviaToken()
    {}

    /**
     * Creates a certificate for one key index, with cn as both issuer and subject, the index as
     * serial number, a key usage chosen by index and non-CA basic constraints. It signs the TBS
     * bytes on the device with that same key and stores the result as a one-element chain.
     * Registration calls it for index 0 and index 1.
     */
    protected void generateSelfsignedCertificate(String cn, String keyAlias, int algorithmIndex)
            throws SecurityDeviceException {

        try {

            X509Certificate cert = new X509Certificate();

            GregorianCalendar now = (GregorianCalendar)Calendar.getInstance();

            cert.setValidNotBefore(now.getTime());
            now.add(Calendar.DAY_OF_YEAR, NORRIVIA_CERTIFICATE_VALIDITY);
            cert.setValidNotAfter(now.getTime());

            Name dn = new Name();
            dn.addRDN(ObjectID.commonName, cn);

            cert.setIssuerDN(dn);
            cert.setSubjectDN(dn);
            // Using the index as serial number keeps the two certificates distinct, with serials 0
            // and 1.
            cert.setSerialNumber(BigInteger.valueOf(algorithmIndex));

            // key usage bits: signing key (0), encryption key (1), otherwise both
            int flags;

            // Index 0 gets flag value 1 and index 1 gets 4. Any other index gets 5, which is the
            // bitwise OR of the two.
            if (algorithmIndex == 0) {
                flags = 1;
            }
            else if (algorithmIndex == 1) {
                flags = 4;
            }
            else {
                flags = 5;
            }

            cert.addExtension(new KeyUsage(flags));

            // BasicConstraints
            boolean isCACert = false;

            cert.addExtension(new BasicConstraints(isCACert));

            // public key
            cert.setPublicKey(getPublicKey(algorithmIndex));

            // sign certificate
            cert.setSignatureAlgorithm(SIG_ALGORITHM_ID);

            byte[] tbs_c = cert.getTBSCertificate();

            log.debug("tbs:");
            log.debug(Util.toString(tbs_c));

            // This digest is only logged; sign receives the unhashed TBS bytes.
            byte[] hash = MessageDigest.getInstance(HASH_ALGORITHM).digest(tbs_c);

            log.debug("hash:");
            log.debug(Util.toString(hash));

            // The certificate is signed with the device key at algorithmIndex, so it is signed by
            // the very key it certifies.
            cert.setSignature( sign(tbs_c, keyAlias, algorithmIndex) );

            // import certificate
            java.security.cert.X509Certificate[] chain = new java.security.cert.X509Certificate[]{cert};
            setCertificate(chain, algorithmIndex, keyAlias);

        } catch (GeneralSecurityException e) {
            log.error(e.getMessage());
            // Only GeneralSecurityException is wrapped here. A SecurityDeviceException from
            // getPublicKey, sign or setCertificate propagates unchanged.
            throw new CryptoProviderException("generate selfsigned certificate failed", e);
        }
    }

    /**
     * Generates a keypair for subsequent use as registration data (CSR).
     *
     * @param keyAlias The (device specific) alias name for the key.
     * @exception SecurityDeviceException Any exception to be thrown as an NorriviaException.
     * @return long The key index.
     */
    protected abstract long generateKeypair(String keyAlias)
            throws SecurityDeviceException;

    /**
     * Creates a structure for an norrivia registration member for an norrivia member
     *
     * @param activationCode The activation code used to generate the mac.
     * @param keyAlias The (device specific) alias name for the key.
     * @param cn Name
     * @param additionalInfo Additional Info
     * @param accountID The account ID.
     *
     * @exception SecurityDeviceException Thrown if at any error occured.
     *
     * @return The byte array with the signed certification requests
     * followed by the mac, to be delivered to the CA.
     */
    @Override
    public byte[] registerNorriviaMember2(String activationCode, String keyAlias, String cn,
            String additionalInfo, String accountID)
            throws SecurityDeviceException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean needsKeypair = true;
        boolean needsCert = true;
        SecurityDeviceException exception = null;
        String message = null;

        // Indices 0 and 1 are probed, and the loop leaves i at 2 only when both return a key. A
        // null or any exception stops the loop at that index. For example, key 0 present and key 1
        // null leaves i at 1, so needsKeypair stays true.
        if (!mCreate) {
            // search for present keys
            int i = 0;
            try {
                for ( ; i < 2; i++) {
                    PublicKey pk = getPublicKey(i);
                    if (pk == null) {
                        break;
                    }
                }
            } catch (Exception e) {
            }

            if (i == 2) {
                needsKeypair = false;
            }
            
            // search for present certificates
            i = 0;
            // This is the same probe for certificates: i reaches 2 only if getCertificate returns
            // a value for both indices.
            try {
                for ( ; i < 2; i++) {
                    java.security.cert.X509Certificate c = getCertificate(i);
                    if (c == null) {
                        break;
                    }
                }
            } catch (Exception e) {
            }

            if (i == 2) {
                needsCert = false;
            }
        }

        try {

            // the accountId is the cn of the present certificates' issuer
            if (!needsKeypair && !needsCert && !mCreate) {

                for (int i = 0; i < 2; i++) {
                    java.security.cert.X509Certificate c = getCertificate(i);
                    if (!c.getIssuerDN().getName().equals("CN=" + accountID)) {
                        message = "Invalid account ID";
                        exception = new InvalidDeviceException(message);
                    }
                }
            }
            else {

                // If only the certificates were missing, the existing keys are kept and only the
                // certificates are recreated.
                if (needsKeypair || mCreate) {
                    // generate a new keypair for this member
                    generateKeypair(keyAlias);
                }

                // generate the selfsigned certificates
                for (int i = 0; i < 2; i++) {

                    // The account ID becomes issuer and subject CN, which the issuer check above
                    // compares against on a later registration.
                    generateSelfsignedCertificate(accountID, keyAlias, i);
                }
            }

            // create a signed certification request per key pair
            for (int i = 0; i < 2; i++) {
                Name name = new Name();

                PublicKey key = getPublicKey(i);
                String info;

                // With additionalInfo "A" and cn "B", the common name becomes "A,B". An empty or
                // null additionalInfo uses cn alone.
                if (additionalInfo != null && additionalInfo.length() != 0) {
                    if (cn != null && cn.length() != 0) {
                        info = additionalInfo + "," + cn;
                    } else {
                        info = additionalInfo;
                    }
                } else {
                    info = cn;
                }

                log.debug("name: \"" + info + "\"");
                log.debug(Util.toString(info.getBytes("ISO8859_1")));

                name.addRDN(iaik.asn1.ObjectID.commonName, info);

                // The account ID's bytes in the platform default charset go into a
                // uniqueIdentifier attribute as a BIT STRING.
                ASN1Object[] values = {new BIT_STRING(accountID.getBytes())};
                Attribute attrSerialNumber = new Attribute(iaik.asn1.ObjectID.uniqueIdentifier, values);

                // create extension request per key pair
                int flags;

                // These are the same key-usage values as in the self-signed certificates: 1 for
                // the signing key and 4 for the encryption key.
                if (i == 0) {
                    flags = 1;
                }
                else if (i == 1) {
                    flags = 4;
                }
                else {
                    flags = 5;
                }

                KeyUsage keyUsage = new KeyUsage(flags);
                      
                // convert the ExtensionRequest into an PKCS#9 Certificate request attribute
                ExtensionRequest extRequest = new ExtensionRequest();

                extRequest.addExtension(keyUsage);

                Attribute attrExtensions = new Attribute(extRequest);
                CertificateRequest csr = new CertificateRequest(key, name);

                csr.addAttribute(attrSerialNumber);
                csr.addAttribute(attrExtensions);

                // Only the request info is signed on the device, with key i. setSignature then
                // attaches the SHA-1 with RSA identifier and the signature bytes.
                byte[] toBeSigned = csr.getCertificateRequestInfo();
                log.debug("tbs:");
                log.debug(Util.toString(toBeSigned));

                // As with the certificate, this hash is only logged and is not passed to sign.
                byte[] hash = MessageDigest.getInstance(HASH_ALGORITHM).digest(toBeSigned);
                log.debug("hash:");
                log.debug(Util.toString(hash));

                byte[] signature = sign(toBeSigned, keyAlias, i);
                log.debug("signature:");
                log.debug(Util.toString(signature));

                csr.setSignature(Constants.SIG_ALGORITHM_ID, signature);
                byte[] signedCSR = csr.toByteArray();

                // The DER requests are concatenated without separators, with the signing key's
                // request first and the encryption key's request second.
                baos.write(signedCSR, 0, signedCSR.length);
            }

            // The MAC covers both requests and is appended as the last 8 bytes. An activation code
            // of the wrong length, or one containing 0 or O, makes key derivation throw
            // InvalidParameterException, a runtime exception that none of the catches below
            // handle.
            byte[] mac = GenericSecurityDevice.generateMac( baos.toByteArray(), activationCode );
            baos.write(mac, 0, mac.length);
        } 
        catch (GeneralSecurityException e) {
            message = "registerNorriviaMember2: " + e.getMessage();
            exception = new CryptoProviderException(message, e);
            
        } catch (iaik.pkcs.PKCSException e) {
            message = "registerNorriviaMember2: " + e.getMessage();
            exception = new InvalidDeviceException(message, e);
            
        } catch (CodingException e) {
            message = "registerNorriviaMember2: " + e.getMessage();
            exception = new InvalidDeviceException(message, e);
            
        } catch (UnsupportedEncodingException e) {
            message = "registerNorriviaMember2: " + e.getMessage();
            exception = new InvalidDeviceException(message, e);
            
        } catch (CryptoProviderException e) {
            message = "registerNorriviaMember2: " + e.getMessage();
            exception = e;
            
        } catch (SecurityDeviceException e) {
            message = "registerNorriviaMember2: " + e.getMessage();
			exception = e;
		}
		
		// Failures are collected into one variable so that each is logged once before it is
		// thrown.
		if (exception != null) {
            log.error(message);
            throw exception;
        }
        return baos.toByteArray();
    }

    /**
     * Imports returned Norrivia keys, which are required
     * by TLS/SSL for client side authentication.
     */
    public void importReply(byte[] receivedPkcs7, String keyAlias)
        throws SecurityDeviceException, IOException {

        // This counts the PKCS#7 structures whose certificates matched an installed key; the
        // import needs at least two.
        int imported = 0;

        // The reply may contain several concatenated ContentInfo structures, and each one is
        // handled separately.
        ASN1[] asn1 = parseASN1(receivedPkcs7);

        for (int i = 0; i < asn1.length; i++) {

            ContentInfo ci;
            ASN1Object asn1Object;

            asn1Object = asn1[i].toASN1Object();
            try{
                ci = new ContentInfo(asn1Object);
            } catch (PKCSException e) {
                log.error(e.getMessage());
                throw new InvalidDeviceException("importReply: invalid PKCS7 reply ", e);
            }

            // Content types other than signedData are skipped without error.
            if ( ci.getContentType().equals(ObjectID.pkcs7_signedData) ) {
                SignedData signedData = (SignedData) ci.getContent();
                X509Certificate[] certs = signedData.getCertificates();

                // If loadKeystore fails, the whole import aborts, even when earlier structures
                // have already been stored.
                if (loadKeystore(keyAlias, 0)) {

                    // the first certificate matching an installed public key is imported
                    byte[] signEncoded = getPublicKey(0).getEncoded();
                    byte[] xchgEncoded = getPublicKey(1).getEncoded();

                    // Each certificate's encoded public key is compared with the installed signing
                    // and encryption keys. The first match stores the structure's whole
                    // certificate array as the chain for that index and ends the loop, so one
                    // structure counts at most once.
                    for (int k = 0; k < certs.length; k++) {
                        X509Certificate cert = certs[k];

                        byte[] pubKeyEncoded = cert.getPublicKey().getEncoded();

                        if ( Arrays.equals(pubKeyEncoded, signEncoded) ) {
                            setCertificate(certs, 0, keyAlias);
                            imported++;
                            break;
                        }
                        else if ( Arrays.equals(pubKeyEncoded, xchgEncoded) ) {
                            setCertificate(certs, 1, keyAlias);
                            imported++;
                            break;
                        }
                    }
                }
                else {
                    throw new InvalidDeviceException("importReply: device access failed ");
                }
            }
        }

        // Fewer than two matches fail the import, for example a reply with a single signedData.
        // Certificates already stored are not removed.
        if ( imported < 2 ) {
            throw new InvalidDeviceException("importReply: missing certificates, incomplete PKCS7 reply ");
        }
    }

    /*
     * Parses the concatenated ASN.1 structures of the reply. Parsing stops
     * at the first data that is not ASN.1 (e.g. a trailing MAC).
     */
    private ASN1[] parseASN1(byte[] receivedPkcs7) {

        Vector vec = new Vector(0);

        ByteArrayInputStream bais = new ByteArrayInputStream(receivedPkcs7);
        int avail = bais.available();

        // Each ASN1 construction consumes one encoded structure from the stream, and available()
        // then gives the bytes left. Bytes that fail to parse end the loop, and the structures
        // read so far are returned. Empty input yields an empty array.
        while (avail > 0) {
            try {

                ASN1 asn1 = new ASN1(bais);

                vec.addElement(asn1);
                avail = bais.available();
            } catch (CodingException ce) {
                log.error("Found none ASN1 characters in chain (may be MAC): " + avail);
                break;
            } catch (IOException ioe) {
                log.error("Error in ASN1 chain: " + ioe.getMessage());
                break;
            }
        }

        ASN1[] asn1Array = new ASN1[vec.size()];
        vec.toArray(asn1Array);

        return asn1Array;
    }

    /**
     * Returns the public key for index 0 (signing) or index 1 (encryption). Registration treats a
     * null result as an absent key.
     */
    protected abstract PublicKey getPublicKey(int algorithm)
            throws SecurityDeviceException;

    /**
     * Stores the chain for one key index. The callers here pass either a single self-signed
     * certificate or the full certificate array from a reply.
     */
    protected abstract void setCertificate(java.security.cert.X509Certificate[] chain,
            int algorithm, String keyAlias)
            throws SecurityDeviceException;
}
