package de.norrivia.client.shared;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Constants for the client
 */
public interface ConstantsPkcs11 extends Constants {

   static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/ConstantsPkcs11.java#1 $";

   /*
    * Plain RSA PKCS#1 mechanism and the combined SHA1_RSA_PKCS mechanism.
    * The latter is optional; whether a token can sign with it is
    * checked during initialization of the token.
    */
   public static final Mechanism MECHANISM_RSA_PKCS_NOHASH = Mechanism.RSA_PKCS;
   
   public static final Mechanism MECHANISM_RSA_PKCS_HASH = Mechanism.SHA1_RSA_PKCS;
}
