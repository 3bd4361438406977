package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.log.ClientLog;
import de.norrivia.client.shared.log.ClientLogFactory;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class contains the generic security device code.
 */
public class GenericSecurityDevice {

    public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/GenericSecurityDevice.java#1 $";

    // the class should not be instantiated
    private GenericSecurityDevice()
    {
    }

    /**
     * generate the mac (hash code) for an key administration blob for an
     * norrivia member.
     *
     * @param content The content on which the mac must be generated.
     *                The content is zero padded to the DES block size.
     * @param activationCode The activation code from which the DES key is derived.
     *
     * @return The byte array with the mac.
     */
    public static byte[] generateMac(byte content[], String activationCode) 
    throws CryptoProviderException {
    	ClientLog log = ClientLogFactory.getLog(GenericSecurityDevice.class);
        byte[] macData = Util.doZeroPadding(content, Constants.MAC_LENGTH);
        byte[] result = null;
        Key key = generateKeyFromActivationCode(activationCode);
        IvParameterSpec iv = null;

        iv = new IvParameterSpec(Constants.NULLIV8);

        Cipher macCipher = null;
        try {
            macCipher = Cipher.getInstance(Constants.DES_ALGORITHM);
            macCipher.init(Cipher.ENCRYPT_MODE, key, iv);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoProviderException(e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoProviderException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoProviderException(e);
        } catch (InvalidKeyException e) {
            throw new CryptoProviderException(e);
        }

        log.trace("IV: " + Util.toString(macCipher.getIV()));
        log.trace("Data to mac: " + Util.toString(macData));

        try {
            result = macCipher.doFinal(macData);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoProviderException(e);
        } catch (BadPaddingException e) {
            throw new CryptoProviderException(e);
        }

        byte[] mac = new byte[Constants.MAC_LENGTH];
        System.arraycopy(result, result.length - Constants.MAC_LENGTH, mac, 0, Constants.MAC_LENGTH);

        log.trace("Mac: " + Util.toString(mac));

        return mac;
    }

    /**
     * generate a encryption key from the activation code
     *
     * @param activationCode The 12-digit activation code with delimiters
     *
     * @return The raw key byte as secret key
     */
    private static Key generateKeyFromActivationCode(String activationCode)
            throws InvalidParameterException {
        String protocolCodeUpper;
        String protocolCodeFixedUpper;

        protocolCodeUpper = activationCode.replaceAll(Constants.DELIMITER, "").toUpperCase();

        if (protocolCodeUpper.length() != 12) {
            throw new InvalidParameterException("Invalid length of activation code");
        }

        // if O or 0 is included, than the activation code is mostlikely incorrect
        if (protocolCodeUpper.indexOf("0") != -1 || protocolCodeUpper.indexOf("O") != -1) {
            throw new InvalidParameterException("Invalid character in activation code");
        }

        // Y and Z stand for the base-34 digits 0 and O
        protocolCodeFixedUpper = protocolCodeUpper.replace('Y', '0');
        protocolCodeFixedUpper = protocolCodeFixedUpper.replace('Z', 'O');

        byte[] protocolCodeAsBin = new BigInteger(protocolCodeFixedUpper, 34).toByteArray();
        byte[] protocolCodeAsBinFixed = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        // truncate leading 0 bytes BigInteger may add
        // the raw key must be 7 bytes long (the parity bits are added afterwards)
        if (protocolCodeAsBin.length < Constants.DES_KEYSIZE) {
            System.arraycopy(protocolCodeAsBin, 0, protocolCodeAsBinFixed,
                             protocolCodeAsBinFixed.length - protocolCodeAsBin.length,
                             protocolCodeAsBin.length);
        } else {
            System.arraycopy(protocolCodeAsBin, (protocolCodeAsBin.length - Constants.DES_KEYSIZE) + 1,
                             protocolCodeAsBinFixed, 0,
                             protocolCodeAsBin.length - 1);
        }

        return new SecretKeySpec(Util.addParity(protocolCodeAsBinFixed), "DES");
    }
}
