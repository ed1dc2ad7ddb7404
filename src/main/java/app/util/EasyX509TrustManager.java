/*
 * Wraps the first X509TrustManager produced by the platform TrustManagerFactory for a given key
 * store and passes client checks and accepted issuers straight through. Server checks are
 * delegated too, except that a single-certificate chain is accepted with no check while
 * Constants.IS_DEV_MODE is set, and otherwise has its validity dates checked first.
 */
package app.util;

import com.qualavik.mylittlepet.global.Constants;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager implements X509TrustManager {
    private X509TrustManager delegate = null;
    
    public EasyX509TrustManager( KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        // A null key store makes the factory use the system default trust store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        factory.init( keystore );
        TrustManager[] trustmanagers = factory.getTrustManagers();
        if( trustmanagers.length == 0 ) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // The first manager is cast to X509TrustManager, so a manager of another type throws
        // ClassCastException here.
        this.delegate = (X509TrustManager)trustmanagers[0];
    }
    
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        this.delegate.checkClientTrusted( certificates, authType );        
    }


    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // Null chains and chains with more than one certificate skip the special case and go
        // straight to the delegate.
        if( certificates != null && certificates.length == 1 ) {
            if( Constants.IS_DEV_MODE ) {
            	//개발 모드에서는 self signed certification 을 인정
            }
            else {
                // Throws CertificateExpiredException or CertificateNotYetValidException before the
                // delegate sees the chain.
                certificates[0].checkValidity();
                this.delegate.checkServerTrusted( certificates, authType );
            }
        }
        else {
            this.delegate.checkServerTrusted( certificates, authType );
        }
    }


    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }
}
