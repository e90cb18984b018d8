/*
 * Decides whether TLS server certificate chains are accepted, using a KeyStore's certificates as
 * trust anchors, an optional Filter listener that rules on problems, and two caches.
 * checkServerTrusted accepts a leaf verified earlier or pinned to any address; otherwise it runs
 * verifyChain and caches the leaf on success. isTrustedForHost also matches the leaf's CN against
 * a host resolved through WebSessionManager and pins accepted leaves per InetAddress in
 * addressCertificates, which trustCertificate fills directly. Neither cache has entries removed by
 * this code.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.X509TrustManager;

public class KeyStoreTrustManager implements X509TrustManager {
   /**
    * Trust anchors; non-null after construction, and empty when the keystore is null or throws
    * KeyStoreException while being read.
    */
   private X509Certificate[] trustedCertificates;
   private Filter listener;
   /**
    * Maps each InetAddress to a Vector of leaf X509Certificates accepted for that address.
    */
   private Hashtable addressCertificates = new Hashtable();
   /**
    * Leaves that passed verifyChain inside checkServerTrusted; both checks consult it to skip
    * verification.
    */
   private Vector verifiedCertificates = new Vector();

   /**
    * Trusted-certificate entries contribute their certificate, key entries only the first element
    * of their chain; anything not X.509 is skipped.
    */
   public KeyStoreTrustManager(KeyStore keystore) {
      if (keystore != null) {
         try {
            ArrayList certificates = new ArrayList(keystore.size());
            Enumeration aliases = keystore.aliases();

            while(aliases.hasMoreElements()) {
               String alias = (String)aliases.nextElement();
               if (keystore.isCertificateEntry(alias)) {
                  Certificate certificate = keystore.getCertificate(alias);
                  if (certificate instanceof X509Certificate) {
                     certificates.add(certificate);
                  }
               } else if (keystore.isKeyEntry(alias)) {
                  Certificate[] certificateChain = keystore.getCertificateChain(alias);
                  if (certificateChain != null && certificateChain.length > 0 && certificateChain[0] instanceof X509Certificate) {
                     certificates.add(certificateChain[0]);
                  }
               }
            }

            this.trustedCertificates = new X509Certificate[certificates.size()];
            this.trustedCertificates = (X509Certificate[])((X509Certificate[])certificates.toArray(this.trustedCertificates));
            return;
         } catch (KeyStoreException e) {
         }
      }

      this.trustedCertificates = new X509Certificate[0];
   }

   public X509Certificate[] getAcceptedIssuers() {
      // Returns a new array each call, so callers cannot reorder or replace the stored anchors.
      return (X509Certificate[])this.trustedCertificates.clone();
   }

   /**
    * Prints each certificate of the client chain between separator lines on standard output.
    */
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      System.out.println("isClientTrusted called!");
      System.out.println("--------------------------------------------");

      for(int i = 0; i < chain.length; ++i) {
         System.out.println(chain[i]);
         System.out.println("  --------------------------");
      }

      System.out.println("--------------------------------------------");
   }

   /**
    * The leaf chain[0] is accepted at once when cached from an earlier success here or pinned for
    * any address. A false result from verifyChain, including a listener refusal, becomes a
    * CertificateException.
    */
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (chain == null || chain.length == 0) {
         throw new CertificateException("Empty server certificate chain");
      }

      if (this.verifiedCertificates.contains(chain[0]) || this.isKnownCertificate(chain[0])) {
         return;
      }

      if (!this.verifyChain(chain)) {
         throw new CertificateException("Server certificate chain is not trusted");
      }

      this.verifiedCertificates.addElement(chain[0]);
   }

   private boolean isKnownCertificate(X509Certificate cert) {
      Enumeration lists = this.addressCertificates.elements();
      while(lists.hasMoreElements()) {
         if (((Vector)lists.nextElement()).contains(cert)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Every certificate is date-checked and needs a signer: first an anchor whose subject DN equals
    * its issuer DN, else the next chain element if its subject matches and getBasicConstraints()
    * is at least 0, meaning it is a CA. Problems gather as flags on one CertificateInfo for the
    * leaf instead of stopping the loop. With no flags the chain passes; otherwise the listener
    * decides, and without one the result is false.
    */
   public boolean verifyChain(X509Certificate[] chain) {
      CertificateInfo info = new CertificateInfo(chain[0], (String)null);

      try {
         for(int i = 0; i < chain.length; ++i) {
            chain[i].getSubjectDN();
            Principal issuer = chain[i].getIssuerDN();

            try {
               chain[i].checkValidity();
            } catch (CertificateExpiredException e) {
               info.addFlag(CertificateInfo.EXPIRED);
            } catch (CertificateNotYetValidException e) {
               info.addFlag(CertificateInfo.NOT_YET_VALID);
            }

            X509Certificate signer = null;

            for(int j = 0; j < this.trustedCertificates.length; ++j) {
               if (this.trustedCertificates[j].getSubjectDN().equals(issuer)) {
                  signer = this.trustedCertificates[j];
                  break;
               }
            }

            if (signer == null && chain.length > i + 1 && chain[i + 1].getSubjectDN().equals(issuer) && chain[i + 1].getBasicConstraints() >= 0) {
               signer = chain[i + 1];
            }

            if (signer == null) {
               info.addFlag(CertificateInfo.UNTRUSTED_ISSUER);
            } else {
               try {
                  chain[i].verify(signer.getPublicKey());
               } catch (Exception e) {
                  info.addFlag(CertificateInfo.VERIFY_FAILED);
               }
            }
         }

         if (!info.hasAnyFlag()) {
            return true;
         }
      } catch (Exception e) {
         // Any other exception adds CHECK_FAILED and leaves the decision to the listener.
         info.addFlag(CertificateInfo.CHECK_FAILED);
      }

      return this.listener != null && this.listener.accept(info) ? true : false;
   }

   public boolean isTrustedForHost(Certificate[] chain, String host) {
      Vector serverCerts = new Vector();

      int i;
      for(i = 0; i < chain.length; ++i) {
         if (chain[i] instanceof X509Certificate) {
            serverCerts.addElement(chain[i]);
         }
      }

      X509Certificate[] serverCertArray = new X509Certificate[serverCerts.size()];
      serverCerts.toArray(serverCertArray);
      InetAddress addr = null;

      try {
         addr = WebSessionManager.resolveAddress(host);
      } catch (UnknownHostException e) {
         return false;
      }

      Vector trustedForAddress = (Vector)this.addressCertificates.get(addr);
      if (trustedForAddress != null) {
         for(i = 0; i < trustedForAddress.size(); ++i) {
            if (((X509Certificate)trustedForAddress.elementAt(i)).equals(serverCertArray[0])) {
               return true;
            }
         }
      }

      if (!this.verifiedCertificates.contains(serverCertArray[0]) && !this.verifyChain(serverCertArray)) {
         return false;
      } else {
         boolean bool = false;
         CertificateInfo info = new CertificateInfo(serverCertArray[0], host);

         try {
            String hostname = addr.getHostName().toLowerCase();
            Principal subject = serverCertArray[0].getSubjectDN();

            // the token following "CN" in the subject name is the certificate's host name
            StringTokenizer tok = new StringTokenizer(subject.getName(), ",=");
            boolean foundCommonName = false;
            while(tok.hasMoreTokens()) {
               if (tok.nextToken().trim().equals("CN")) {
                  foundCommonName = true;
                  break;
               }
            }

            if (foundCommonName && tok.hasMoreTokens()) {
               String parts = tok.nextToken().trim().toLowerCase();
               if (parts.startsWith("*.")) {
                  if (hostname.endsWith(parts.substring(1))) {
                     bool = true;
                  }
               } else if (NetUtil.isSameHost(hostname, parts)) {
                  bool = true;
               }
            }
         } catch (Exception e) {
         }

         // A mismatch or an exception while reading names leaves bool false; with a listener, its
         // answer to HOST_MISMATCH replaces it, and without one the host is rejected.
         if (!bool && this.listener != null) {
            info.addFlag(CertificateInfo.HOST_MISMATCH);
            bool = this.listener.accept(info);
         }

         if (bool) {
            // Pinning the leaf lets later calls for the same address return true before any chain
            // or name check.
            if (trustedForAddress == null) {
               trustedForAddress = new Vector();
               this.addressCertificates.put(addr, trustedForAddress);
            }

            if (!trustedForAddress.contains(serverCertArray[0])) {
               trustedForAddress.addElement(serverCertArray[0]);
            }
         }

         return bool;
      }
   }

   /**
    * Consulted by verifyChain and isTrustedForHost only when problems are found; null means such
    * chains are rejected.
    */
   public void setListener(Filter nl) {
      this.listener = nl;
   }

   /**
    * Pins cert to the resolved address with no chain check, so both checkServerTrusted and
    * isTrustedForHost accept it afterwards; an unresolvable host changes nothing and duplicates
    * are not added.
    */
   public void trustCertificate(String host, X509Certificate cert) {
      InetAddress addr = null;

      try {
         addr = WebSessionManager.resolveAddress(host);
      } catch (UnknownHostException e) {
         return;
      }

      Vector trustedForAddress = (Vector)this.addressCertificates.get(addr);
      if (trustedForAddress == null) {
         trustedForAddress = new Vector();
         this.addressCertificates.put(addr, trustedForAddress);
      }

      if (!trustedForAddress.contains(cert)) {
         trustedForAddress.addElement(cert);
      }

   }
}
