package BrivaRia;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** openssl ocsp on port 80, answering for the sample card's CA from stubs/ocsp/index.txt. */
public class OcspResponder {

    public static Process start() throws Exception {
        Process p = new ProcessBuilder("openssl", "ocsp", "-index", "stubs/ocsp/index.txt", "-port", "80",
                "-rsigner", "stubs/ocsp/ca.pem", "-rkey", "stubs/ocsp/ca-key.pem", "-CA", "stubs/ocsp/ca.pem",
                "-ndays", "1").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            System.out.println(line);
            if (line.contains("waiting for OCSP client connections")) {
                return p;
            }
        }
        throw new IllegalStateException("OCSP responder did not start");
    }
}
