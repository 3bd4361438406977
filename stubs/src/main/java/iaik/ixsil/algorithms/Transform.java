/*
 * Stand-in for the IXSIL transform base class (no registry serves IXSIL): a transform of a
 * reference, given to the JDK's XML Signature API (javax.xml.crypto.dsig).
 */
package iaik.ixsil.algorithms;

import java.security.GeneralSecurityException;

import javax.xml.crypto.dsig.XMLSignatureFactory;

public abstract class Transform {

    public abstract javax.xml.crypto.dsig.Transform newTransform(XMLSignatureFactory factory)
            throws GeneralSecurityException;
}
