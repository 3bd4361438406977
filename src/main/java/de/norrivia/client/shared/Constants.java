/*
 * Holds the shared cryptographic parameters as interface constants. These include the cipher
 * transformation strings, the block, key and MAC sizes, the zero IVs, and IAIK algorithm
 * identifiers for hashing, signing and RSA keys. Interfaces that extend this one, such as the
 * PKCS#11 constants, inherit every entry and can use it unqualified. The MAC code in this package
 * reads the DES entries and the delimiter.
 */
package de.norrivia.client.shared;

import iaik.asn1.structures.AlgorithmID;

public interface Constants {

   static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/Constants.java#1 $";
   
   public final static byte[] NULLIV16 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   public final static byte[] NULLIV8  = {0, 0, 0, 0, 0, 0, 0, 0};

   public static final String AES_ALGORITHM = "AES/CBC/NoPadding";
   /**
    * NoPadding means the input must be a whole number of 8-byte blocks, so generateMac zero-pads
    * its content before encrypting.
    */
   public static final String DES_ALGORITHM = "DES/CBC/NoPadding";
   public static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";

   /**
    * generateMac keeps only the last 8 bytes of the CBC ciphertext, which is the final DES block,
    * as the MAC.
    */
   public static final int MAC_LENGTH = 8;

   public static final int AES_BLOCKSIZE = 16;
   public static final int DES_BLOCKSIZE = 8;

   public static final int AES_KEYSIZE = 16;
   public static final int DES_KEYSIZE = 8;
   
   public static final String DELIMITER = "-";
 
   public static final AlgorithmID DES_EDE_PKCS5PAD = new AlgorithmID(
                 "1.2.840.113549.3.7", "DESede", "DESede/CBC/PKCS5Padding");
   
   // keysize for RSA
   public static final int RSA_KEY_SIZE = 2048;

   /**
    * Algorithm of the RSA public keys.
    */
   public static final AlgorithmID RSA_ENC_ALGORITHM = AlgorithmID.rsaEncryption;

   /**
    * Hash algorithm
    */
   public static final String   HASH_ALGORITHM    = "SHA-1";
   public static final AlgorithmID HASH_ALGORITHM_ID = AlgorithmID.sha1;

   /**
    * Signature algorithm used for the self-signed certificates
    * and the certification requests.
    */
   public static final AlgorithmID SIG_ALGORITHM_ID = AlgorithmID.sha1WithRSAEncryption;
   public static final String SIG_ALGORITHM_OID = "1.2.840.113549.1.1.5";
}
