/*
 * Runs one OCSP round trip. It reads the issuer and the subject certificate from the two streams
 * and builds a request for the subject's serial under the issuer's SHA-1 hashed name and key. It
 * posts the request's DER bytes to the URL and parses the answer. When toonDetails is set, both
 * request and response are printed as hex. Every outcome, including any exception, comes back as a
 * string, so callers check its text rather than catch.
 */
package BrivaRia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Asks an OCSP responder the status of a certificate. The answer, or what went wrong, comes back
 * as text: it contains "good", "revoked" or "unknown" when the responder answered.
 */
public class OcspCheck {

    public String doOcspCheck(InputStream issuerCert, InputStream cert, String url, boolean toonDetails) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The issuer is read from the first stream, the subject from the second. Neither
            // stream is closed here.
            X509Certificate issuer = (X509Certificate) cf.generateCertificate(issuerCert);
            X509Certificate certificaat = (X509Certificate) cf.generateCertificate(cert);

            // The ID combines SHA-1 hashes of the issuer's name and public key with the subject's
            // serial number.
            CertificateID id = new CertificateID(
                    new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer), certificaat.getSerialNumber());
            byte[] vraag = new OCSPReqBuilder().addRequest(id).build().getEncoded();
            if (toonDetails) {
                System.out.println("OCSP request : " + JSmardCardFactory.toHex(vraag));
            }

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each get ten seconds, so an unreachable responder ends in a timeout
            // message instead of a hang.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            try (OutputStream out = con.getOutputStream()) {
                out.write(vraag);
            }
            byte[] antwoord;
            try (InputStream in = con.getInputStream()) {
                antwoord = in.readAllBytes();
            }
            if (toonDetails) {
                System.out.println("OCSP response : " + JSmardCardFactory.toHex(antwoord));
            }

            OCSPResp resp = new OCSPResp(antwoord);
            // Any answer status other than successful is reported with its number, and no
            // certificate status is read.
            if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
                return "OCSP error : response status " + resp.getStatus();
            }
            // Only the first single response is read, matching the one request added above.
            CertificateStatus status = ((BasicOCSPResp) resp.getResponseObject()).getResponses()[0].getCertStatus();
            // GOOD is a constant compared by identity. Anything neither good nor revoked, such as
            // an unknown status, falls through to "unknown".
            if (status == CertificateStatus.GOOD) {
                return "OCSP : good";
            }
            if (status instanceof RevokedStatus) {
                // The revocation time is appended in Date's default text form.
                return "OCSP : revoked on " + ((RevokedStatus) status).getRevocationTime();
            }
            return "OCSP : unknown";
        } catch (Exception ex) {
            ex.printStackTrace();
            // The exception's class and message follow the prefix, for example a
            // SocketTimeoutException after the ten-second limit.
            return "OCSP error : " + ex;
        }
    }
}
