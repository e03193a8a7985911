/*
 * Decides once per process whether the app is a development build by checking its package signing
 * signatures. The answer is cached in a static field, so later calls skip the package manager. A
 * signature counts as a match when its hash equals a fixed value or its X.509 subject equals the
 * Android debug certificate name.
 */
package com.elvifen.library.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Null until the first call decides; after that it holds the answer for every later call.
     */
    private static Boolean _isDevelopmentBuild = null;

    /**
     * Determines if this application is a development build based on its signature. Caches the
     * result after the first run.
     * @return True if development build, false otherwise.
     */
    public static boolean isDevelopmentBuild(Context context) {
        if (_isDevelopmentBuild == null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = info.signatures;
                // A package with no signatures at all is treated as a development build.
                if (signatures == null || signatures.length == 0) {
                    _isDevelopmentBuild = true;
                    return true;
                }

                for (Signature sig : signatures) {
                    if (sig.hashCode() == 348984625) {
                        _isDevelopmentBuild = true;
                        return true;
                    }
                    // A certificate that fails to parse is ignored, and the loop moves on to the
                    // next signature.
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
                        if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                            _isDevelopmentBuild = true;
                            return true;
                        }
                    } catch (CertificateException e) {}
                }

                _isDevelopmentBuild = false;
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                _isDevelopmentBuild = false;
                return false;
            }
        } else {
            return _isDevelopmentBuild;
        }
    }
}
