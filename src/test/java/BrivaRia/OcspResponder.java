package BrivaRia;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Starts stubs/ocsp.sh, the OCSP responder for the sample card's CA, and waits till it listens. */
public class OcspResponder {

    /**
     * Blocks until the script prints its ready line, echoing its merged stdout and stderr
     * meanwhile. If the script ends before that line, it throws.
     */
    public static Process start() throws Exception {
        Process p = new ProcessBuilder("bash", "stubs/ocsp.sh").redirectErrorStream(true).start();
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
