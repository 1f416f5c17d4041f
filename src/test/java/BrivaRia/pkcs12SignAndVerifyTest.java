/*
 * Drives pkcs12SignAndVerify against SoftHSM tokens made by a shell script, and an OCSP responder
 * started once for the class, in the modes skip, check and ignoreresult. PinHandler supplies the
 * PIN through the JDK's default login callback property, which is set before any token is used.
 * One token is made with the script's defaults; the other is made from the sample card folder with
 * the revoked authentication certificate.
 */
package BrivaRia;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class pkcs12SignAndVerifyTest {

    /** Types the sample card's PIN when the token asks it. */
    public static class PinHandler implements CallbackHandler {
        /**
         * Answers only the first callback and expects it to be a PasswordCallback. The JDK creates
         * this class by name, so it must stay public with a no-argument constructor.
         */
        public void handle(Callback[] callbacks) {
            ((PasswordCallback) callbacks[0]).setPassword("1234".toCharArray());
        }
    }

    static int goodSlot;
    static int revokedSlot;
    static Process responder;

    /** Sets up a SoftHSM token through stubs/softhsm-token.sh and returns its slot. */
    static int token(String... args) throws Exception {
        // The script and its arguments form one command: token() runs {"bash",
        // "stubs/softhsm-token.sh"}, and two arguments make four entries.
        String[] command = new String[args.length + 2];
        command[0] = "bash";
        command[1] = "stubs/softhsm-token.sh";
        System.arraycopy(args, 0, command, 2, args.length);
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
        // A non-zero exit fails with the script's output as the message. Otherwise the trimmed
        // output must be the slot number alone.
        assertTrue(p.waitFor() == 0, out);
        return Integer.parseInt(out);
    }

    @BeforeAll
    static void tokensAndResponder() throws Exception {
        Security.setProperty("auth.login.defaultCallbackHandler", PinHandler.class.getName());
        goodSlot = token();
        revokedSlot = token("stubs/card", "stubs/ocsp/revoked-auth.der");
        responder = OcspResponder.start();
    }

    @AfterAll
    static void stopResponder() {
        responder.destroy();
    }

    @Test
    void signsAndVerifiesWithoutOcspTwice() throws Exception {
        pkcs12SignAndVerify signer = new pkcs12SignAndVerify();
        // Signing twice on one instance checks that a second call still works after the first.
        assertTrue(signer.signAndVerifyString("Te ondertekenen tekst", "skip", goodSlot));
        assertTrue(signer.signAndVerifyString("Tweede tekst", "skip", goodSlot));
    }

    @Test
    void ocspCheckSignsAGoodCertificateAndRefusesARevokedOneUnlessIgnored() throws Exception {
        assertTrue(new pkcs12SignAndVerify().signAndVerifyString("tekst", "check", goodSlot));
        Exception refused = assertThrows(Exception.class,
                () -> new pkcs12SignAndVerify().signAndVerifyString("tekst", "check", revokedSlot));
        assertTrue(refused.getMessage().startsWith("Ocspcheck on certificate failed"), refused.getMessage());
        assertTrue(refused.getMessage().contains("revoked"), refused.getMessage());
        // With ignoreresult, signing succeeds even with the revoked certificate.
        assertTrue(new pkcs12SignAndVerify().signAndVerifyString("tekst", "ignoreresult", revokedSlot));
    }

    @Test
    void wrongLibraryPathCannotReadTheKeystore() throws Exception {
        // Expects the Windows library path to be a symbolic link. The test removes the link and
        // restores it to the same target in finally.
        Path library = new File(System.getenv("windir") + "\\System32\\beidpkcs11.dll").toPath();
        Path target = Files.readSymbolicLink(library);
        Files.delete(library);
        try {
            Exception refused = assertThrows(Exception.class,
                    () -> new pkcs12SignAndVerify().signAndVerifyString("tekst", "skip", goodSlot));
            assertTrue(refused.getMessage().startsWith("Cannot read the keystore from the smart card"), refused.getMessage());
        } finally {
            Files.createSymbolicLink(library, target);
        }
    }
}
