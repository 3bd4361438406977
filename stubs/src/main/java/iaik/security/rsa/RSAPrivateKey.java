/*
 * Stand-in for the IAIK-JCE class iaik.security.rsa.RSAPrivateKey (no registry serves IAIK-JCE):
 * an RSA private key (CRT form) made from a JDK RSA key pair, that also gives its public key.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;

public class RSAPrivateKey implements RSAPrivateCrtKey {

    private final RSAPrivateCrtKey key;
    private final PublicKey publicKey;

    /** The private key of an RSA key pair (as the JDK's RSA KeyPairGenerator makes them, CRT form). */
    public RSAPrivateKey(KeyPair keyPair) {
        this.key = (RSAPrivateCrtKey) keyPair.getPrivate();
        this.publicKey = keyPair.getPublic();
    }

    /** The public key belonging to this private key. */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    public BigInteger getModulus() {
        return key.getModulus();
    }

    public BigInteger getPrivateExponent() {
        return key.getPrivateExponent();
    }

    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }

    public BigInteger getPrimeP() {
        return key.getPrimeP();
    }

    public BigInteger getPrimeQ() {
        return key.getPrimeQ();
    }

    public BigInteger getPrimeExponentP() {
        return key.getPrimeExponentP();
    }

    public BigInteger getPrimeExponentQ() {
        return key.getPrimeExponentQ();
    }

    public BigInteger getCrtCoefficient() {
        return key.getCrtCoefficient();
    }

    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    public String getFormat() {
        return key.getFormat();
    }

    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
