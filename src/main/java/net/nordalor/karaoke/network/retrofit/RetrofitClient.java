/*
 * Builds and caches one shared Retrofit instance for the API service, backed by an OkHttp client
 * whose connect, read and write timeouts all use the same number of seconds. When the HTTPS
 * feature flag is on, the client trusts only the certificate bundled as a raw resource.
 * getPinnedTrustManagers and getPinnedCertSslSocketFactory each load that certificate into a fresh
 * key store, and the resulting socket factory and first trust manager are handed to OkHttp
 * together. The instance lives in static fields and is rebuilt whenever the requested timeout
 * differs from the one it was built with. ClearClient drops it so the next GetClient call rebuilds
 * it.
 */
package net.nordalor.karaoke.network.retrofit;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.nordalor.karaoke.ApplicationFeatures;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    public static final int DEFAULT_TIME_OUT = 8;
    /**
     * Timeout, in seconds, that sRetrofit was last built with; every GetClient call compares
     * against it to decide whether to rebuild.
     */
    private static int sCurrentTimeout;
    private static Retrofit sRetrofit;

    public static Retrofit GetClient(Context context ) {

        // Rebuilds if nothing is cached or the cache was built by the timeout overload with
        // another value. For example, after GetClient(context, 20) this call sees 20 != 8 and
        // rebuilds with 8 seconds.
        if (sRetrofit == null || sCurrentTimeout != DEFAULT_TIME_OUT) {
            sCurrentTimeout = DEFAULT_TIME_OUT;
            OkHttpClient client;
            if (ApplicationFeatures.FEAUTRE_USE_HTTPS) {
                // 신뢰할 수 있는 인증서의 목록을 생성한다.
                final TrustManager[] trustManagers = getPinnedTrustManagers(context);

                // The socket factory and the X509TrustManager come from two separate loads of the
                // same bundled certificate, so both trust that single certificate.
                client = new OkHttpClient.Builder()
                        .connectTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .readTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .writeTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .sslSocketFactory(getPinnedCertSslSocketFactory(context), (X509TrustManager)trustManagers[0])
                        .build();


            } else {
                // HTTP (암호화 하지 않은 통신 방식)
                client = new OkHttpClient.Builder()
                        .connectTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .readTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .writeTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .build();
            }

            // The base URL is read from the feature settings only at build time, so a cached
            // instance keeps the URL it was built with until it is rebuilt or cleared.
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(GlobalDefine.GetFeatures().GetApiURL())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return sRetrofit;
    }

    /**
     * 기본 시간 OUT 이 아닌 GetClient 호출
     * @param timeout 초 단위 타임아웃
     */
    public static Retrofit GetClient(Context context, int timeout) {
        // Same caching rule as the default overload, keyed on the given timeout. Alternating calls
        // with different timeouts rebuild the client each time.
        if (sRetrofit == null || sCurrentTimeout != timeout) {
            sCurrentTimeout = timeout;
            OkHttpClient client;
            if (ApplicationFeatures.FEAUTRE_USE_HTTPS) {
                // 신뢰할 수 있는 인증서의 목록을 생성한다.
                final TrustManager[] trustManagers = getPinnedTrustManagers(context);

                client = new OkHttpClient.Builder()
                        .connectTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .readTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .writeTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .sslSocketFactory(getPinnedCertSslSocketFactory(context), (X509TrustManager)trustManagers[0])
                        .build();


            } else {
                client = new OkHttpClient.Builder()
                        .connectTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .readTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .writeTimeout(sCurrentTimeout, TimeUnit.SECONDS)
                        .build();
            }

            sRetrofit = new Retrofit.Builder()
                    .baseUrl(GlobalDefine.GetFeatures().GetApiURL())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return sRetrofit;
    }

    public static void ClearClient()
    {
        // 이걸 호출하면 다시 새로 해야 함
        if(sRetrofit != null) {
            // Only the static reference is cleared; callers already holding the old Retrofit keep
            // using it, while the next GetClient builds a new one.
            sRetrofit = null;
        }
    }

    // 앱에 포함된 인증서만 신뢰하는 TrustManager 목록
    private static TrustManager[] getPinnedTrustManagers(Context context) {
        // Any exception in the steps below is printed and turns into a null return.
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate ca;
            try (InputStream caInput = context.getResources().openRawResource(R.raw.ez_ok)) {
                ca = certificateFactory.generateCertificate(caInput);
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store, which must be initialised
            // before an entry can be set; the bundled certificate then becomes its only entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            // Trust managers built from this store accept only chains that lead to the bundled
            // certificate.
            return trustManagerFactory.getTrustManagers();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static SSLSocketFactory getPinnedCertSslSocketFactory (Context context) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().openRawResource(R.raw.ez_ok);
            Certificate ca = null;
            try {
                // A parse failure is only logged here; ca stays null and the method returns null
                // further down.
                ca = certificateFactory.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } catch (CertificateException e) {
                e.printStackTrace();
            } finally {
                // Closes the resource stream whether or not parsing succeeded.
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            // Without a parsed certificate there is nothing to trust, so no socket factory is
            // produced.
            if(ca == null) return null;
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and random source let the installed providers supply their
            // defaults; only the trust side is pinned.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            SSLSocketFactory pinnedCertSslSocketFactory = sslContext.getSocketFactory();
            return pinnedCertSslSocketFactory;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any caught exception.
        return null;
    }
}
