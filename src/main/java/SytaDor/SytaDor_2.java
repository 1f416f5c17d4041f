/*
 * A Swing applet that lists the reader names from eIDCard.Readers() as radio buttons, polls them
 * every two seconds and, when a card appears, reads its identity, address, photo and certificate
 * data into read-only form fields. A licence check in init gates ReadAll, ReadIDOnly,
 * ReadWithoutPhoto and authenticate; each read runs InitBEID to clear the form, ReadCard to fill
 * it and ExitBEID to log the end. A lock file in the temp directory marks the busy state, and
 * ReadCard and tickEvent do nothing while it is fresh. The form fields and the v-prefixed fields
 * are the shared state that the public getters and idXml return after a read. Applet parameters
 * choose the language, the auto-read mode, OCSP checking, the certificate it checks and a
 * readers-only layout.
 */
package SytaDor;

import BrivaRia.Base64Coder;
import BrivaRia.CeviWSClient;
import BrivaRia.OcspCheck;
import BrivaRia.SimpleDOMParser;
import BrivaRia.SimpleElement;
import BrivaRia.eIDcardInfo;

import be.fedict.eid.applet.DiagnosticTests;
import be.fedict.eid.applet.Messages;
import be.fedict.eid.applet.Status;
import be.fedict.eid.applet.View;
import be.fedict.eid.applet.sc.PcscEid;

import java.awt.Color;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Implements View so that do_authenticate can pass this applet to PcscEid; the View callbacks at
 * the end of the class print detail messages, answer the privacy question with true and otherwise
 * do nothing.
 */
public class SytaDor_2 extends JApplet implements View {

    /**
     * Runs once when the applet loads, and its order matters: the components must exist before the
     * parameters touch cmbLanguageSelector and before the reader loop adds buttons to
     * ReadersGroup2.
     */
    @Override
    public void init() {
        setFocusCycleRoot(false);
        setFocusable(false);
        try {
            // invokeAndWait blocks until the event thread has built the form, so lblVersion,
            // ReadersGroup2 and the other components are non-null for the rest of init; a failure
            // here is only printed.
            java.awt.EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    setFocusCycleRoot(false);
                    setFocusable(false);
                    initComponents();
                    setFocusable(false);


                    // The group keeps at most one reader selected, and its getElements()
                    // enumeration follows the order of adding, so a button's position there is
                    // used as the reader index for eIDCard.
                    ReadersGroup2 = new ButtonGroup();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        System.out.println("SytaDor, version : " + lblVersion.getText());
        System.out.println("user.home: " + System.getProperty("user.home"));
        System.out.println("user.dir:  " + System.getProperty("user.dir"));

        try {
            // The licence class is loaded from a jar under the applet's code base inside a
            // privileged block; if any step inside throws, the exception is only printed and
            // isLicenceValid keeps its false default.
            AccessController.doPrivileged(
                    new PrivilegedAction() {
                        @Override
                        public Object run() {
                            try {

                                String theUrl = getCodeBase().toString() + "CeviAppletLicence.jar";

                                System.out.println("Expected location of the licencefile : " + theUrl);
                                URL licenceUrl = new URL(theUrl);
                                URL[] urls = {licenceUrl};
                                // The child loader's parent is this class's own loader, so the
                                // licence class resolves the classes already visible here as well
                                // as those in its own jar.
                                URLClassLoader child = new URLClassLoader(urls, this.getClass().getClassLoader());


                                Class classToLoad = Class.forName("CeviAppletLicence.Licence", true, child);

                                Class[] paramTypes = {String.class, String.class};

                                Method method = classToLoad.getDeclaredMethod("isValid", paramTypes);

                                Object instance = classToLoad.newInstance();

                                // isValid is looked up with two String parameters and called with
                                // the code base and document base URLs as text; the result is cast
                                // to Boolean, and a cast failure lands in the inner catch like any
                                // other error.
                                Object result = method.invoke(instance, getCodeBase().toString(), getDocumentBase().toString());

                                isLicenceValid = (Boolean) result;



                            } catch (Exception ex) {
                                ex.printStackTrace();

                            }
                            return null;
                        }
                    });
            System.out.println("Licence Check is valid ? : " + isLicenceValid);
        } catch (Exception licExc) {
            // Reached only if doPrivileged itself throws, in which case the flag is forced to
            // false.
            System.out.println("Problem checking licence. " + licExc.getMessage());
            licExc.printStackTrace();
            isLicenceValid = false;
        }




        // The parameter reads below share one pattern: getParameter returns null for an absent
        // parameter, toLowerCase then throws, and the catch keeps or sets a default. Here an
        // absent parameter leaves OSR empty so onlyShowReaders stays false; any value containing
        // yes turns it on.
        String OSR = "";
        onlyShowReaders = false;
        try {
            OSR = getParameter("onlyShowReaders").toLowerCase();
        } catch (Exception exc) {
            System.out.println("Warning : Parameter onlyShowReaders nog available. Defaulting to 'true'");
        }
        if (OSR.contains("yes")) {
            onlyShowReaders = true;
        }


        // _bgColor starts as the current background, so setParamColor has a colour even when the
        // parameter below is unreadable.
        _bgColor = getBackground();
        String bgcolor = "";
        try {
            bgcolor = getParameter("background-color");
        } catch (Exception exce) {
            bgcolor = "";
        }
        if (bgcolor == null) {
            bgcolor = "";
        }



        // The default is written twice because the next line may assign null, and the toLowerCase
        // that follows then throws, so the catch puts nophoto back.
        autoReadOnCardInsert = "nophoto";
        try {
            autoReadOnCardInsert = getParameter("autoReadOnCardInsert");
            autoReadOnCardInsert = autoReadOnCardInsert.toLowerCase();
        } catch (Exception exce) {
            autoReadOnCardInsert = "nophoto";
        }


        // UseAuthCert decides which card certificate ReadCard reads and checks by OCSP; it becomes
        // false only when the lowercased parameter contains no, e.g. no or none.
        UseAuthCert = true;
        String UAC = "";
        try {
            UAC = getParameter("UseAuthCert").toLowerCase();
        } catch (Exception ex) {
        }
        if (UAC.contains("no")) {
            UseAuthCert = false;
        }

        try {
            Language = getParameter("UseLanguage").toLowerCase();
        } catch (Exception ex) {
            Language = "nl";
        }

        // The checks run in order and each match sets the selector, so a value containing several
        // codes ends on the last match. A change of selected index fires
        // cmbLanguageSelectorItemStateChanged, which applies that language; index 0 is already
        // selected after initComponents, so no event fires for it and SetDutch is called directly.
        // If no code matches, no Set method runs and the msg strings stay null.
        if (Language.contains("nl")) {
            cmbLanguageSelector.setSelectedIndex(0);
            SetDutch();
        }
        if (Language.contains("fr")) {
            cmbLanguageSelector.setSelectedIndex(1);
        }
        if (Language.contains("en")) {
            cmbLanguageSelector.setSelectedIndex(2);
        }
        if (Language.contains("de")) {
            cmbLanguageSelector.setSelectedIndex(3);
        }


        // OCSP checking stays on unless the lowercased parameter is exactly no; an absent
        // parameter makes toLowerCase throw and keeps the default.
        doOcspCheck = true;
        try {
            String doOcspCheckString = getParameter("doOcspCheck").toLowerCase();
            if (doOcspCheckString.equals("no")) {
                doOcspCheck = false;
            }
        } catch (Exception exception) {
        }

        ocspOnAuthenticateFlag = "";
        try {
            ocspOnAuthenticateFlag = getParameter("ocspOnAuthenticateFlag").toLowerCase();
        } catch (Exception exception) {
        }


        // eIDCard is the object every read, tick and authenticate call goes through. The reader
        // names are cloned into a local array; if listing them throws, the count is zero and no
        // buttons are created.
        messages = new Messages(Locale.getDefault());
        eIDCard = new eIDcardInfo();
        int aantallezers;
        String[] lezers = null;
        try {
            lezers = eIDCard.Readers().clone();
            aantallezers = lezers.length;
        } catch (Exception eReaders) {
            aantallezers = 0;
        }
        // One radio button per reader, added to ReadersGroup2 in index order so its position
        // matches the index given to isCardPresent and ConnectToCard. A reader with a card is
        // drawn green and selected, and since the group allows one selection, the last such reader
        // ends selected; others are grey. An exception from isCardPresent is logged and the button
        // keeps its defaults.
        for (int i = 0; i < aantallezers; i++) {
            JRadioButton newButton = new JRadioButton();
            ReadersGroup2.add(newButton);
            newButton.setText(lezers[i]);
            // In readers-only mode the text sits right of the button and the pair is left-aligned;
            // in the full form the text is on the left and the pair is right-aligned.
            if (onlyShowReaders) {
                newButton.setHorizontalTextPosition(SwingConstants.RIGHT);
                newButton.setHorizontalAlignment(SwingConstants.LEFT);
            } else {
                newButton.setHorizontalTextPosition(SwingConstants.LEFT);
                newButton.setHorizontalAlignment(SwingConstants.RIGHT);
            }
            newButton.setToolTipText(lezers[i]);
            try {
                if (eIDCard.isCardPresent(i)) {
                    newButton.setForeground(new Color(0, 150, 0));
                    newButton.setSelected(true);
                } else {
                    newButton.setForeground(new Color(150, 150, 150));
                }
            } catch (Exception ex) {
                Logger.getLogger(SytaDor_2.class.getName()).log(Level.SEVERE, null, ex);
            }
            newButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            newButton.setMargin(new Insets(0, 0, 0, 0));
            getContentPane().add(newButton);

            // Rows are 15 px apart: in the full form reader 2 goes to y 340 + 2 * 15 = 370 at x
            // 260, beside the language selector; in readers-only mode it goes to y 40 at the top
            // left.
            if (onlyShowReaders) {
                newButton.setBounds(10, 10 + (i * 15), 300, 15);
            } else {
                newButton.setBounds(260, 340 + (i * 15), 300, 15);
            }
        }

        // Polling begins at once: FTimer calls tickEvent every 2000 ms.
        FTimer.start();

        // Readers-only mode hides the data panels, selector, status bar and OCSP label and sizes
        // the applet to 300 px wide and 15 px per reader, e.g. 45 px tall for three readers.
        if (onlyShowReaders) {
            pnlIdentity.setVisible(false);
            pnlAddress.setVisible(false);
            pnlCardInfo.setVisible(false);
            cmbLanguageSelector.setVisible(false);
            StatusBar.setVisible(false);
            lblOcsp.setVisible(false);
            setBounds(0, 0, 300, aantallezers * 15);
        }







        // A colour is applied only when the parameter contains #; parseColorStr returns the
        // current background for any value it cannot read, so the applet then keeps its colour.
        if (bgcolor.contains("#")) {
            _bgColor = parseColorStr(bgcolor);
            setBackground(_bgColor);
            pnlCardInfo.setBackground(_bgColor);
            setBackground(_bgColor);
            getContentPane().setBackground(_bgColor);
            // Recolours every direct child of the content pane, including the reader buttons added
            // above, and through recursion the children of its panels.
            setParamColor(getContentPane().getComponents());
        }
    }

    /**
     * Sets _bgColor on each component and recurses into any whose class name contains JPanel, so
     * the labels and fields inside pnlIdentity, pnlAddress and pnlCardInfo are coloured too; the
     * recursion stops at other components.
     */
    private void setParamColor(java.awt.Component[] comps) {
        for (int j = 0; j < comps.length; j++) {
            java.awt.Component component = comps[j];
            component.setBackground(_bgColor);
            if (component.getClass().getName().contains("JPanel")) {
                setParamColor(((JPanel) component).getComponents());
            }
        }
    }

    /**
     * Accepts only #RRGGBB with hexadecimal pairs, e.g. #1A2B3C gives red 26, green 43, blue 60.
     * Another length, a first character other than #, or a non-hex pair falls through to
     * getBackground().
     */
    private Color parseColorStr(String s) {
        if (s.length() == 7 && s.charAt(0) == '#') {
            try {
                int r = Integer.parseInt(s.substring(1, 3), 16);
                int g = Integer.parseInt(s.substring(3, 5), 16);
                int b = Integer.parseInt(s.substring(5, 7), 16);
                return new Color(r, g, b);
            } catch (Exception e) {
            }
        }
        return getBackground();
    }


    /**
     * Full read of identity, address and photo, also reached from btnRead and from tickEvent in
     * all mode. The card calls run inside doPrivileged; without a valid licence only a message is
     * printed. Exceptions from the read are printed, never passed to the caller.
     */
    public void ReadAll() {
        System.out.println("Will read all data.");
        if (isLicenceValid) {
            AccessController.doPrivileged(
                    new PrivilegedAction() {
                        @Override
                        public Object run() {
                            try {
                                InitBEID();
                                ReadCard(true, true, true);
                                ExitBEID();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }
                    });
        } else {
            System.out.println("Applet expired ! (ReadAll)");
        }
    }

    /**
     * Same sequence as ReadAll with only the identity step, so the address fields and photo stay
     * as InitBEID cleared them.
     */
    public void ReadIDOnly() {
        System.out.println("Will read id data.");
        if (isLicenceValid) {
            AccessController.doPrivileged(
                    new PrivilegedAction() {
                        @Override
                        public Object run() {
                            try {
                                InitBEID();
                                ReadCard(true, false, false);
                                ExitBEID();

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }
                    });

        } else {
            System.out.println("Applet licence not valid ! (ReadIdOnly)");
        }

    }

    /**
     * Reads identity and address but no photo; this is also the auto-read mode when the
     * autoReadOnCardInsert parameter is absent.
     */
    public void ReadWithoutPhoto() {
        System.out.println("Will read all data except photo.");
        if (isLicenceValid) {
            AccessController.doPrivileged(
                    new PrivilegedAction() {
                        @Override
                        public Object run() {
                            try {
                                InitBEID();
                                ReadCard(true, true, false);
                                ExitBEID();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }
                    });
        } else {
            System.out.println("Applet licence not valid ! (readWithoutPhoto)");
        }
    }

    /**
     * Returns true only when a card is present and verifyPin returns without throwing; no card, a
     * failed PIN step or any other exception gives false with the message printed. The busy lock
     * is held meanwhile, so tickEvent starts no read, and afterwards the PcscEid is closed and the
     * lock released.
     */
    private boolean do_authenticate() {
        setBusy(true);
        boolean result;
        Messages msg = new Messages(Locale.getDefault());
        // this is passed as the View, so the library's callbacks arrive in the View methods at the
        // end of this class.
        PcscEid eid = new PcscEid(this, msg);
        try {
            if (eid.isEidPresent()) {
                // The finally restores yieldExclusive(true) even when verifyPin throws, so the
                // false setting lasts only for the PIN step.
                eid.yieldExclusive(false);
                try {
                    eid.verifyPin();
                } finally {
                    eid.yieldExclusive(true);
                }


                result = true;


            } else {
                result = false;
            }


        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            result = false;
        }
        eid.close();
        setBusy(false);
        return result;
    }

    /**
     * Returns a status string rather than throwing: an ERROR text when the licence is invalid, no
     * reader is both enabled and selected, the PIN step fails or an exception occurs, otherwise a
     * SUCCESS text. The SUCCESS text carries a warning when eIDCard is null or its IDNN() is null
     * or empty.
     */
    public String authenticate() {
        String theResult = "";
        if (isLicenceValid) {
            theResult = (String) AccessController.doPrivileged(
                    (PrivilegedAction) () -> {
                        try {
                            int y = -1;

                            int readernumber = -1;
                            JRadioButton B;
                            // A button counts only if it is enabled and selected; tickEvent
                            // disables readers without a card. The index found is used only to
                            // check that such a reader exists, since do_authenticate is not given
                            // it.
                            Enumeration<AbstractButton> bttns = ReadersGroup2.getElements();
                            while (bttns.hasMoreElements()) {
                                y++;
                                B = (JRadioButton) bttns.nextElement();
                                if (B.isEnabled() && B.isSelected()) {
                                    readernumber = y;
                                    break;
                                }
                            }
                            if (readernumber == -1) {
                                return "ERROR : SIGNING FAILED. NO READER SELECTED.";
                            }

                            if (do_authenticate()) {
                                String theNN = "";
                                if (eIDCard == null) {
                                    theNN = "";
                                } else if (eIDCard.IDNN() == null) {
                                    theNN = "";
                                } else {
                                    theNN = eIDCard.IDNN();
                                }
                                if (theNN.equals("")) {
                                    return "SUCCESS : SIGNATURE COULD BE VERIFIED. (WARNING : idNN not available) ";
                                } else {
                                    return "SUCCESS : SIGNATURE COULD BE VERIFIED.";
                                }

                            } else {
                                return "ERROR : SIGNING FAILED.";
                            }
                        } catch (Exception ex) {
                            System.out.println(ex.getMessage());
                            return "ERROR : " + ex.getMessage();
                        }
                    });
        } else {
            System.out.println("Applet licence not valid !");
            theResult = "ERROR : Applet licence not valid ! (Authenticate)";
        }
        return theResult;
    }

    /**
     * Each Set method relabels the same form labels and reassigns the status and card type texts.
     * ReadCard reads the msg fields when it logs progress and fills idTypeCard, so a language
     * change affects the next read, not a card type already shown.
     */
    private void SetDutch() {
        this.lblName.setText("Naam");
        this.lblNN.setText("Rijksregister nummer");
        this.lblGebdatum.setText("Geboortedatum/-plaats");
        this.lblNationality.setText("Nationaliteit");
        this.lblGender.setText("Geslacht");
        this.lblCardInfo.setText("Kaart nr");
        this.lblValidity.setText("Geldigheidsduur");
        this.lblTo.setText("tot");
        this.lblIdTitle.setText("Identiteitsgegevens");
        this.lblAdres.setText("Adresgegevens");
        this.lblCardInfoTitle.setText("Info over de kaart");
        msgCleanupLib = "Connectie met de kaart verbreken";
        msgInitLib = "Connecteren naar de kaart";
        msgInitLibErr = "Fout bij connecteren naar de kaart";
        msgReadId = "Uitlezen identiteit...";
        msgReadIdDone = "Uitlezen identiteit... gedaan.";
        msgReadAddress = "Uitlezen adres...";
        msgReadAddressDone = "Uitlezen adres... gedaan.";
        msgReadPhoto = "Uitlezen foto...";
        msgReadPhotoDone = "Uitlezen foto... gedaan.";
        msgCheckOCSP = "Controle Certificaat (ocsp).";
        msgCheckOCSPDone = "Controle Certificaat (ocsp)... gedaan.";
        msgCardType1 = "Belg";
        msgCardType6 = "Belg < 12 jaar";
        msgCardType11 = "inschrijving VR (tijdelijk verblijf)";
        msgCardType12 = "inschrijving VR";
        msgCardType13 = "id voor vreemdeling";
        msgCardType14 = "EU langdurig ingezeten";
        msgCardType15 = "verblijfkaart EU onderdaan";
        msgCardType16 = "duurzaam verblijf EU onderdaan";
        msgCardType17 = "niet-EU familielid";
        msgCardType18 = "duurzaam verblijf familielid EU onderdaan";

        this.lblIdSpecOrg.setText("Spec. Org.");
        this.lblDuplicata.setText("Duplicaat Nr");
        this.idFamReunion.setText("Fam.Her.");
        this.lblIdTypeCard.setText("Type kaart");

    }

    /**
     * French texts for the labels and msg fields that SetDutch sets.
     */
    private void SetFrench() {
        this.lblName.setText("Nom");
        this.lblNN.setText("Numéro national");
        this.lblGebdatum.setText("Date et lieu de naissance");
        this.lblNationality.setText("Nationalité");
        this.lblGender.setText("Sexe");
        this.lblCardInfo.setText("Numéro de carte");
        this.lblValidity.setText("Valide du");
        this.lblTo.setText("au");
        this.lblIdTitle.setText("Identité");
        this.lblAdres.setText("Adresse");
        this.lblCardInfoTitle.setText("Carte");
        msgCleanupLib = "Rompre la connection avec la carte";
        msgInitLib = "Connection a la carte";
        msgInitLibErr = "Erreur pendant la connection a la carte";
        msgReadId = "Lecture de l'identité";
        msgReadIdDone = "Lecture de l'identité... fini.";
        msgReadAddress = "Lecture de l'adresse";
        msgReadAddressDone = "Lecture de l'adresse... fini.";
        msgReadPhoto = "Lecture de la photo";
        msgReadPhotoDone = "Lecture de la photo... fini.";
        msgCheckOCSP = "Contrôle du certificat (ocsp).";
        msgCheckOCSPDone = "Contrôle du certificat (ocsp)... fini.";

        msgCardType1 = "Belge";
        msgCardType6 = "Belge < 12 ans";
        msgCardType11 = "l'inscription dans le registre d'étranger (le séjour temporaire)";
        msgCardType12 = "l'inscription dans le registre d'étranger";
        msgCardType13 = "carte pour un étranger";
        msgCardType14 = "EU langdurig ingezeten";
        msgCardType15 = "la carte de séjour d'une UE ressortissant";
        msgCardType16 = "le séjour durable d'une UE ressortissant";
        msgCardType17 = "membre de famille \"NON-UE\" ";
        msgCardType18 = "le séjour durable d'un membre de famille d'une UE ressortissant";

        this.lblIdSpecOrg.setText("Org. Spéc.");
        this.lblDuplicata.setText("Duplique No");
        this.idFamReunion.setText("Réun.Fam.");
        this.lblIdTypeCard.setText("Type du carte");

    }

    /**
     * English texts for the labels and msg fields that SetDutch sets.
     */
    private void SetEnglish() {
        this.lblName.setText("Name");
        this.lblNN.setText("National number");
        this.lblGebdatum.setText("Place/Date of birth");
        this.lblNationality.setText("Nationality");
        this.lblGender.setText("Sex");
        this.lblCardInfo.setText("Card number");
        this.lblValidity.setText("Valid from");
        this.lblTo.setText("until");
        this.lblIdTitle.setText("Identity");
        this.lblAdres.setText("Address");
        this.lblCardInfoTitle.setText("Card Info");
        msgCleanupLib = "Deconnection from the card";
        msgInitLib = "Connecting to the card";
        msgInitLibErr = "Error connecting to the card";
        msgReadId = "Reading identity";
        msgReadIdDone = "Reading identity... done.";
        msgReadAddress = "Reading address";
        msgReadAddressDone = "Reading address... done.";
        msgReadPhoto = "Reading photo";
        msgReadPhotoDone = "Reading photo... done.";
        msgCheckOCSP = "Checking certificate (ocsp).";
        msgCheckOCSPDone = "Checking certificate (ocsp)... done.";

        msgCardType1 = "Belgian";
        msgCardType6 = "Belgian < 12 years";
        msgCardType11 = "registration in the foreigners' register (temporary stay)";
        msgCardType12 = "registration in the foreigners' register";
        msgCardType13 = "identity card for a foreigner";
        msgCardType14 = "EU long-term resident";
        msgCardType15 = "residence card of an EU national";
        msgCardType16 = "permanent residence of an EU national";
        msgCardType17 = "non-EU family member";
        msgCardType18 = "permanent residence of a family member of an EU national";

        this.lblIdSpecOrg.setText("Spec. Org.");
        this.lblDuplicata.setText("Duplicate Nbr");
        this.idFamReunion.setText("Fam.Reun.");
        this.lblIdTypeCard.setText("Type of card");
    }

    /**
     * German texts for the labels and msg fields that SetDutch sets.
     */
    private void SetGerman() {

        this.lblName.setText("Name");
        this.lblNN.setText("Erkennungsnummer");
        this.lblGebdatum.setText("Geburtsort/Geburtsdatum");
        this.lblNationality.setText("Nationalität");
        this.lblGender.setText("Geschlecht");
        this.lblCardInfo.setText("Kartennummer");
        this.lblValidity.setText("Gültig von");
        this.lblTo.setText("Bis");
        this.lblIdTitle.setText("Identität");
        this.lblAdres.setText("Addresse");
        this.lblCardInfoTitle.setText("Karte Info");
        msgCleanupLib = "Unterbrechen des Anschlußes zur Karte";
        msgInitLib = "Anschluß zur Karte";
        msgInitLibErr = "Anschluß zur Karte... Störung";
        msgReadId = "Lesen identität";
        msgReadIdDone = "Lesen identität... Ende.";
        msgReadAddress = "Lesen addresse";
        msgReadAddressDone = "Lesen addresse... Ende.";
        msgReadPhoto = "Lesen Foto";
        msgReadPhotoDone = "Lesen Foto... Ende.";
        msgCheckOCSP = "Prüfung Bescheinigung (ocsp).";
        msgCheckOCSPDone = "Prüfung Bescheinigung (ocsp)... Ende.";

        msgCardType1 = "Belg";
        msgCardType6 = "Belg < 12 jaar";
        msgCardType11 = "l' Einschreibung im Register der Fremden (der zeitweilige Aufenthalt))";
        msgCardType12 = "l' Einschreibung im Register der Fremden ";
        msgCardType13 = "Karte für einen Fremden";
        msgCardType14 = "EU langdurig ingezeten";
        msgCardType15 = "verblijfkaart EU onderdaan";
        msgCardType16 = "duurzaam verblijf EU onderdaan";
        msgCardType17 = "niet-EU familielid";
        msgCardType18 = "duurzaam verblijf familielid EU onderdaan";

        this.lblIdSpecOrg.setText("spez. Org.");
        this.lblDuplicata.setText("Nummer des duplicate");
        this.idFamReunion.setText("familiallensitzung");
        this.lblIdTypeCard.setText("Typ der Karte");
    }

    /**
     * No digits are checked, so any eight characters are reordered; input shorter than eight
     * characters, or null, makes substring or the call throw and gives an empty string.
     */
    private String ConvertDate(String datum) {
        //Converts 20101228 to 28-12-2010
        String retStr = "";
        try {
            retStr = datum.substring(6, 8);
            retStr += "-" + datum.substring(4, 6);
            retStr += '-' + datum.substring(0, 4);
        } catch (Exception e) {
            retStr = "";
        }
        return retStr;
    }

    private String ConvertToAllNumDate(String datum, String rrNr, String formaat) {
        //Converts e.g. 16 JUL 1985 or 16.07.1985 to 16-07-1985 (formaat DD-MM-YYYY)
        //or to 1985-07-16 (any other formaat). rrNr is not used.
        String _tmpDat = datum;
        // This replace is a single pass, so two spaces become one and three become two; the split
        // below needs single spaces between the day, month and year.
        _tmpDat = _tmpDat.replace("  ", " ");
        // Dutch, French, English and German month abbreviations become two-digit numbers. Order
        // matters: SEPT must be replaced before SEP, or SEPT would become 09T; JUIN and JUIL are
        // untouched by JUN and JUL because their letters differ.
        _tmpDat = _tmpDat.replace("JAN", "01");
        _tmpDat = _tmpDat.replace("FEB", "02");
        _tmpDat = _tmpDat.replace("FEV", "02");
        _tmpDat = _tmpDat.replace("MAAR", "03");
        _tmpDat = _tmpDat.replace("MARS", "03");
        _tmpDat = _tmpDat.replace("MÄR", "03");
        _tmpDat = _tmpDat.replace("APR", "04");
        _tmpDat = _tmpDat.replace("AVR", "04");
        _tmpDat = _tmpDat.replace("MEI", "05");
        _tmpDat = _tmpDat.replace("MAI", "05");
        _tmpDat = _tmpDat.replace("JUN", "06");
        _tmpDat = _tmpDat.replace("JUIN", "06");
        _tmpDat = _tmpDat.replace("JUL", "07");
        _tmpDat = _tmpDat.replace("JUIL", "07");
        _tmpDat = _tmpDat.replace("AUG", "08");
        _tmpDat = _tmpDat.replace("AOUT", "08");
        _tmpDat = _tmpDat.replace("SEPT", "09");
        _tmpDat = _tmpDat.replace("SEP", "09");
        _tmpDat = _tmpDat.replace("OKT", "10");
        _tmpDat = _tmpDat.replace("OCT", "10");
        _tmpDat = _tmpDat.replace("NOV", "11");
        _tmpDat = _tmpDat.replace("DEC", "12");
        _tmpDat = _tmpDat.replace("DEZ", "12");
        // Dots become spaces, so 16.07.1985 splits the same way as 16 JUL 1985.
        _tmpDat = _tmpDat.replace(".", " ");
        String[] dateParts = _tmpDat.split(" ");
        // Only the day is zero-padded: 5 JUL 1985 becomes 05-07-1985 in DD-MM-YYYY form and
        // 1985-07-05 otherwise. Fewer than three parts throws ArrayIndexOutOfBoundsException,
        // which in ReadCard ends the read through its outer catch.
        if (dateParts[0].length() == 1) {
            dateParts[0] = "0" + dateParts[0];
        }
        String retStr = "";
        if (formaat.equals("DD-MM-YYYY")) {
            retStr = dateParts[0] + "-" + dateParts[1] + "-" + dateParts[2];
        } else {
            retStr = dateParts[2] + "-" + dateParts[1] + "-" + dateParts[0];
        }
        return retStr;
    }

    /**
     * Builds the same IdCardData document as idXml, except that IdBirthDate holds the form's
     * day-first text with IdBirthDateNum added in year-first form, the validity dates are the
     * day-first form texts, and externedata is spliced in after IdPhoto just before the closing
     * tag. All values are concatenated as they are.
     */
    private String CreateXmlToSign(String externedata) {
        String result = "<?xml version='1.0' encoding='UTF-8' ?>";

        result += "<IdCardData>";
        result += "<IdChipNumber>" + vChipNumber + "</IdChipNumber>";

        result += "<IdNumber>" + idCardNumber.getText() + "</IdNumber>";

        result += "<IdNN>" + idNN.getText() + "</IdNN>";
        result += "<IdBirthDate>" + idBirthDate.getText() + "</IdBirthDate>";
        result += "<IdBirthDateNum>" + vAllNumBirthDate + "</IdBirthDateNum>";

        result += "<IdBirthPlace>" + idBirthPlace.getText() + "</IdBirthPlace>";

        result += "<IdNationality>" + idNationality.getText() + "</IdNationality>";

        result += "<IdName>" + idName.getText() + "</IdName>";
        result += "<IdSurname1>" + idSurname.getText() + "</IdSurname1>";
        result += "<IdSurname2>" + "</IdSurname2>";

        result += "<IdSex>" + idGender.getText() + "</IdSex>";

        result += "<IdNobleCondition>" + vNobleCondition + "</IdNobleCondition>";

        result += "<IdStreet>" + idStreet.getText() + "</IdStreet>";
        result += "<IdPostCode>" + idZipCode.getText() + "</IdPostCode>";
        result += "<IdMunicipality>" + idMunicipality.getText() + "</IdMunicipality>";

        result += "<IdSpecialStatus>" + "</IdSpecialStatus>";

        result += "<IdValidFrom>" + idValidFrom.getText() + "</IdValidFrom>";
        result += "<IdValidTo>" + idValidTo.getText() + "</IdValidTo>";

        result += "<IdIssuingMunicipality>" + vIssuingMunicipality + "</IdIssuingMunicipality>";

        result += "<idSpecOrg>" + idSpecOrg.getText() + "</idSpecOrg>";
        result += "<idTypeCard>" + idTypeCard.getText() + "</idTypeCard>";
        // isSelected is written as the text true or false.
        result += "<idFamReunion>" + idFamReunion.isSelected() + "</idFamReunion>";
        result += "<idDuplicata>" + idDuplicata.getText() + "</idDuplicata>";

        result += "<IdPhoto>" + B64Photo + "</IdPhoto>";
        result += externedata;
        result += "</IdCardData>";

        return result;
    }

    /**
     * Empties every form field and v field before a read, so a read that stops early never mixes
     * data from an earlier card with the new one; the empty strings also make idXml print empty
     * elements instead of null afterwards.
     */
    public void InitBEID() {


        idBirthDate.setText("");
        idBirthPlace.setText("");
        idCardNumber.setText("");
        idName.setText("");
        idNN.setText("");
        idSurname.setText("");
        idValidFrom.setText("");
        idValidTo.setText("");
        idStreet.setText("");
        idZipCode.setText("");
        idMunicipality.setText("");
        idGender.setText("");
        idNationality.setText("");

        idTypeCard.setText("");
        idDuplicata.setText("");
        idFamReunion.setSelected(false);
        idFamReunion.setVisible(false);
        idSpecOrg.setText("");

        Photo.setIcon(null);
        // paintImmediately draws at once: reads started by the timer run on the event thread,
        // where an ordinary repaint would wait until the whole read had finished.
        Photo.paintImmediately(Photo.getBounds());

        lblOcsp.setText("");
        StatusBar.paintImmediately(StatusBar.getBounds());
        // StatusBar acts as a log: each message is inserted at index 0 and selected, so the newest
        // shows while older ones remain in the dropdown.
        StatusBar.insertItemAt(this.msgInitLib, 0);
        StatusBar.setSelectedIndex(0);
        StatusBar.paintImmediately(StatusBar.getBounds());

        vAllNumBirthDate = "";
        vAllNumValidFromDate = "";
        vAllNumValidToDate = "";
        B64Photo = "";
        vChipNumber = "";
        vNobleCondition = "";
        vIssuingMunicipality = "";
        vidAuthCertSerial = "";
        vidSignCertSerial = "";
        System.out.println("Init done...");
    }

    /**
     * Only logs the cleanup message; the card is disconnected inside ReadCard.
     */
    public void ExitBEID() {
        StatusBar.insertItemAt(this.msgCleanupLib, 0);
        StatusBar.setSelectedIndex(0);
        StatusBar.paintImmediately(StatusBar.getBounds());
    }

    /**
     * Parses the encoded certificate with the platform X.509 CertificateFactory; bytes it cannot
     * parse raise CertificateException to the caller.
     */
    private X509Certificate getCert(byte[] ba)
            throws FileNotFoundException, CertificateException, IOException {
        InputStream inStream = new ByteArrayInputStream(ba);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
        inStream.close();

        return cert;
    }

    /**
     * Does the card I/O for the public read methods and runs between InitBEID and ExitBEID. The
     * flags choose the identity, address and photo steps; connecting, ReadTI and the OCSP step do
     * not depend on them. The busy lock is taken for the read and released at the end on the
     * normal and the exception path, and eIDCard is disconnected on both.
     */
    public void ReadCard(boolean readID, boolean readAddress, boolean readPhoto) throws UnsupportedEncodingException {

        System.out.println("Will do ReadCard.");

        // A fresh lock file from another read or a PIN check makes this call return at once
        // without touching the card.
        if (isBusy()) {
            System.out.println("I am busy !!!");
            return;
        }
        try {
            System.out.println("Setting BusyStatus to True");
            setBusy(true);
            int y = -1;

            int readernumber = -1;
            JRadioButton B;
            Enumeration<AbstractButton> bttns = ReadersGroup2.getElements();
            // The first selected button gives the reader index; unlike authenticate, the button
            // need not be enabled.
            while (bttns.hasMoreElements()) {
                y++;
                B = (JRadioButton) bttns.nextElement();
                if (B.isSelected()) {
                    readernumber = y;
                    break;
                }
            }
            // With no reader selected the lock is released and nothing is read.
            if (readernumber == -1) {
                System.out.println("Setting BusyStatus to False");
                setBusy(false);
                return;
            }

            System.out.println("Reader Number = " + readernumber);
            // setBusy(true) has just created the lock file, so this normally holds; if the file
            // could not be created the card is skipped and the release below finds nothing to
            // delete.
            if (isBusy()) {
                // The connection and ReadTI come before any of the ReadIDENTITY, ReadADDRESS,
                // ReadPHOTO or ReadCerts calls below.
                eIDCard.ConnectToCard(readernumber);
                System.out.println("Read Token Information");
                eIDCard.ReadTI();

                StatusBar.insertItemAt(this.msgReadId, 0);
                StatusBar.setSelectedIndex(0);
                StatusBar.paintImmediately(StatusBar.getBounds());

                if (readID) {
                    System.out.println("Read Identity");
                    eIDCard.ReadIDENTITY();
                    StatusBar.insertItemAt(this.msgReadIdDone, 0);
                    StatusBar.setSelectedIndex(0);
                    StatusBar.paintImmediately(StatusBar.getBounds());
                    // Each card date is converted twice: the day-first text for the form field and
                    // the year-first text into a v field for idBirthDate() and idXml.
                    idBirthDate.setText(ConvertToAllNumDate(eIDCard.IDGebDatum(), eIDCard.IDNN(), "DD-MM-YYYY"));

                    idBirthPlace.setText(eIDCard.IDGebPlaats());

                    idCardNumber.setText(eIDCard.IDKaartNr());

                    idName.setText(eIDCard.IDNaam());

                    idNN.setText(eIDCard.IDNN());

                    idSurname.setText(eIDCard.IDVoornamen());

                    vAllNumBirthDate = ConvertToAllNumDate(eIDCard.IDGebDatum(), idNN.getText(), "YYYY-MM-DD");
                    idValidFrom.setText(ConvertToAllNumDate(eIDCard.IDGeldigVan(), "", "DD-MM-YYYY"));
                    vAllNumValidFromDate = ConvertToAllNumDate(eIDCard.IDGeldigVan(), "", "YYYY-MM-DD");
                    idValidTo.setText(ConvertToAllNumDate(eIDCard.IDGeldigTot(), "", "DD-MM-YYYY"));
                    vAllNumValidToDate = ConvertToAllNumDate(eIDCard.IDGeldigTot(), "", "YYYY-MM-DD");

                    idGender.setText(eIDCard.IDGeslacht());

                    vChipNumber = eIDCard.IDChipNR();

                    idNationality.setText(eIDCard.IDNat());

                    vNobleCondition = eIDCard.IDTitel();
                    vIssuingMunicipality = eIDCard.IDGemAfgifte();

                    idDuplicata.setText(eIDCard.IDDuplicata());
                    // Types 1 and 6 hide the family checkbox; every other type shows it, ticked
                    // only when IDFamilyMember is exactly FM.
                    if (eIDCard.IDDocType().equals("1") || eIDCard.IDDocType().equals("6")) {
                        idFamReunion.setVisible(false);
                    } else {
                        idFamReunion.setSelected(eIDCard.IDFamilyMember().equals("FM"));
                        idFamReunion.setVisible(true);
                    }
                    idSpecOrg.setText(eIDCard.IDSpecOrg());
                    // The special organisation field and its label are shown only when the card
                    // gives a non-empty value.
                    if (eIDCard.IDSpecOrg().equals("")) {
                        idSpecOrg.setVisible(false);
                        lblIdSpecOrg.setVisible(false);
                    } else {
                        idSpecOrg.setVisible(true);
                        lblIdSpecOrg.setVisible(true);
                    }

                    // A non-numeric type makes parseInt throw, ending the read through the outer
                    // catch with the fields above already filled. Listed types show the text of
                    // the current language; any other number shows its value, e.g. Type : 19.
                    switch (Integer.parseInt(eIDCard.IDDocType())) {
                        case 1:
                            idTypeCard.setText(msgCardType1);
                            break;
                        case 6:
                            idTypeCard.setText(msgCardType6);
                            break;
                        case 11:
                            idTypeCard.setText(msgCardType11);
                            break;
                        case 12:
                            idTypeCard.setText(msgCardType12);
                            break;
                        case 13:
                            idTypeCard.setText(msgCardType13);
                            break;
                        case 14:
                            idTypeCard.setText(msgCardType14);
                            break;
                        case 15:
                            idTypeCard.setText(msgCardType15);
                            break;
                        case 16:
                            idTypeCard.setText(msgCardType16);
                            break;
                        case 17:
                            idTypeCard.setText(msgCardType17);
                            break;
                        case 18:
                            idTypeCard.setText(msgCardType18);
                            break;
                        default:
                            idTypeCard.setText("Type : " + eIDCard.IDDocType());
                            break;
                    }


                }
                if (readAddress) {
                    // Waits 40 ms before the address step; the photo step has the same pause.
                    Thread.sleep(40);
                    System.out.println("Read Address");
                    StatusBar.insertItemAt(this.msgReadAddress, 0);
                    StatusBar.setSelectedIndex(0);
                    StatusBar.paintImmediately(StatusBar.getBounds());

                    eIDCard.ReadADDRESS();

                    StatusBar.insertItemAt(this.msgReadAddressDone, 0);
                    StatusBar.setSelectedIndex(0);
                    StatusBar.paintImmediately(StatusBar.getBounds());


                    idStreet.setText(eIDCard.IDStraat());
                    idZipCode.setText(eIDCard.IDPostcode());
                    idMunicipality.setText(eIDCard.IDGemeente());
                }

                if (readPhoto) {
                    Thread.sleep(40);
                    System.out.println("Read Photo");
                    StatusBar.insertItemAt(this.msgReadPhoto, 0);
                    StatusBar.setSelectedIndex(0);
                    StatusBar.paintImmediately(StatusBar.getBounds());


                    eIDCard.ReadPHOTO();
                    try {

                        StatusBar.insertItemAt(this.msgReadPhotoDone, 0);
                        StatusBar.setSelectedIndex(0);
                        StatusBar.paintImmediately(StatusBar.getBounds());
                        // The photo bytes become an Image scaled to the Photo label's size, 90 by
                        // 130 from initComponents. A failure here is caught locally, so the OCSP
                        // step still runs, and B64Photo keeps its earlier value because it is
                        // assigned last.
                        Toolkit toolkit = Toolkit.getDefaultToolkit();
                        Image tempImage = toolkit.createImage(eIDCard.IDPhoto());
                        Photo.setIcon(new ImageIcon(tempImage.getScaledInstance(Photo.getWidth(), Photo.getHeight(), Image.SCALE_SMOOTH)));
                        Photo.paintImmediately(Photo.getBounds());
                        B64Photo = new String(Base64Coder.encode(eIDCard.IDPhoto()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (doOcspCheck) {

                    StatusBar.insertItemAt(this.msgCheckOCSP, 0);
                    StatusBar.setSelectedIndex(0);
                    StatusBar.paintImmediately(StatusBar.getBounds());

                    // The root certificate is never read and the CA certificate always is; exactly
                    // one of the authentication and non-repudiation certificates is read, chosen
                    // by UseAuthCert, and the same choice picks the one checked below.
                    boolean _readRoot = false;
                    boolean _readCA = true;
                    boolean _readAuth = false;
                    boolean _readNonRep = false;
                    if (UseAuthCert) {
                        _readAuth = true;
                        _readNonRep = false;
                    } else {
                        _readAuth = false;
                        _readNonRep = true;
                    }

                    eIDCard.ReadCerts(_readRoot, _readCA, _readAuth, _readNonRep);
                    InputStream Istr_Issuer = new ByteArrayInputStream(eIDCard.CA_CERT());
                    // ByteArrayInputStream ignores the read limit, so mark(0) records the start of
                    // the issuer bytes and a reset() returns there.
                    Istr_Issuer.mark(0);
                    String result = "";
                    OcspCheck oc = new OcspCheck();
                    if (UseAuthCert) {
                        InputStream Istr_theAuthCert = new ByteArrayInputStream(eIDCard.AUTHENTICATION_CERT());
                        result = oc.doOcspCheck(Istr_Issuer, Istr_theAuthCert, "http://ocsp.eid.belgium.be", false);
                        // The serial number is stored in lowercase hexadecimal, e.g. 255 becomes
                        // ff; only the field of the checked certificate is filled, the other keeps
                        // its value from InitBEID.
                        vidAuthCertSerial = getCert(eIDCard.AUTHENTICATION_CERT()).getSerialNumber().toString(16);
                        System.out.println("AuthCert Serial : " + vidAuthCertSerial);
                    } else {
                        InputStream Istr_theNonRepCert = new ByteArrayInputStream(eIDCard.NON_REP_CERT());
                        result = oc.doOcspCheck(Istr_Issuer, Istr_theNonRepCert, "http://ocsp.eid.belgium.be", false);
                        vidSignCertSerial = getCert(eIDCard.NON_REP_CERT()).getSerialNumber().toString(16);
                        System.out.println("SignCert Serial : " + vidSignCertSerial);
                    }

                    // Any result containing good turns the label green; anything else, an empty
                    // result included, turns it red. The text is shown as returned.
                    if (result.contains("good")) {
                        lblOcsp.setForeground(new Color(0, 220, 0));
                    } else {
                        lblOcsp.setForeground(new Color(255, 0, 0));
                    }
                    lblOcsp.setText(result);
                }
                eIDCard.DisConnect();
            }
        } catch (Exception ex) {
            // Any exception is printed and the card disconnected; fields filled before the failure
            // stay on screen.
            ex.printStackTrace();
            eIDCard.DisConnect();
        }

        // Reached after both paths, so the lock is released after every read that got past the
        // busy check, unless an Error escapes.
        setBusy(false);
        System.out.println("Setting BusyStatus to False");

    }

    /**
     * The getters return the last read's values: form text for fields shown on screen and v fields
     * for the rest. After InitBEID they are empty until the matching read step has run.
     */
    public String idChipNumber() {
        return vChipNumber;
    }

    public String idNN() {
        return idNN.getText();
    }

    public String idName() {
        return idName.getText();
    }

    public String idSurname1() {
        return idSurname.getText();
    }

    public String idStreet() {
        return idStreet.getText();
    }

    public String idPostCode() {
        return idZipCode.getText();
    }

    public String idMunicipality() {
        return idMunicipality.getText();
    }

    /**
     * Year-first form, e.g. 1985-07-16; idBirthDateAsText returns the day-first text shown in the
     * form.
     */
    public String idBirthDate() {
        return vAllNumBirthDate;
    }

    public String idBirthDateAsText() {
        return idBirthDate.getText();
    }

    public String idBirthPlace() {
        return idBirthPlace.getText();
    }

    public String idNumber() {
        return idCardNumber.getText();
    }

    /**
     * Day-first form as shown; idXml uses the year-first form of the same dates.
     */
    public String idValidFrom() {
        return idValidFrom.getText();
    }

    public String idValidTo() {
        return idValidTo.getText();
    }

    /**
     * These four always return an empty string; no read step fills them.
     */
    public String idProfession() {
        return "";
    }

    public String idCivilState() {
        return "";
    }

    public String idNNPartner() {
        return "";
    }

    public String idNamePartner() {
        return "";
    }

    public String idNationality() {
        return idNationality.getText();
    }

    public String idGender() {
        return idGender.getText();
    }

    /**
     * Filled only when OCSP checking ran with UseAuthCert on; idSignCertSerial is filled only when
     * it ran with UseAuthCert off.
     */
    public String idAuthCertSerial() {
        return vidAuthCertSerial;
    }

    public String idSignCertSerial() {
        return vidSignCertSerial;
    }

    /**
     * Builds an IdCardData XML string from the form fields and v fields, with the birth and
     * validity dates in year-first form and the photo as Base64 text. Values are inserted as they
     * are; before the first InitBEID, v fields without an initial value are null and appear as the
     * text null.
     */
    public String idXml() {
        String result = "<?xml version='1.0' encoding='UTF-8' ?>";
        result += "<IdCardData>";
        result += "<IdChipNumber>" + vChipNumber + "</IdChipNumber>";
        result += "<IdNumber>" + idCardNumber.getText() + "</IdNumber>";
        result += "<IdNN>" + idNN.getText() + "</IdNN>";
        result += "<IdBirthDate>" + vAllNumBirthDate + "</IdBirthDate>";
        result += "<IdBirthPlace>" + idBirthPlace.getText() + "</IdBirthPlace>";
        result += "<IdNationality>" + idNationality.getText() + "</IdNationality>";
        result += "<IdName>" + idName.getText() + "</IdName>";
        result += "<IdSurname1>" + idSurname.getText() + "</IdSurname1>";
        result += "<IdSurname2>" + "</IdSurname2>";
        result += "<IdSex>" + idGender.getText() + "</IdSex>";
        result += "<IdNobleCondition>" + vNobleCondition + "</IdNobleCondition>";
        result += "<IdStreet>" + idStreet.getText() + "</IdStreet>";
        result += "<IdPostCode>" + idZipCode.getText() + "</IdPostCode>";
        result += "<IdMunicipality>" + idMunicipality.getText() + "</IdMunicipality>";
        result += "<IdSpecialStatus>" + "</IdSpecialStatus>";
        result += "<IdValidFrom>" + vAllNumValidFromDate + "</IdValidFrom>";
        result += "<IdValidTo>" + vAllNumValidToDate + "</IdValidTo>";
        result += "<IdIssuingMunicipality>" + vIssuingMunicipality + "</IdIssuingMunicipality>";

        result += "<idSpecOrg>" + idSpecOrg.getText() + "</idSpecOrg>";
        result += "<idTypeCard>" + idTypeCard.getText() + "</idTypeCard>";
        result += "<idFamReunion>" + idFamReunion.isSelected() + "</idFamReunion>";
        result += "<idDuplicata>" + idDuplicata.getText() + "</idDuplicata>";

        result += "<IdPhoto>" + B64Photo + "</IdPhoto>";
        result += "</IdCardData>";

        return result;
    }

    /** Creates the form components and places them with absolute bounds. */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        StatusBar = new javax.swing.JComboBox<>();
        pnlIdentity = new javax.swing.JPanel();
        idName = new java.awt.TextField();
        Photo = new javax.swing.JLabel();
        idBirthPlace = new java.awt.TextField();
        idNN = new java.awt.TextField();
        lblNN = new java.awt.Label();
        lblName = new java.awt.Label();
        idSurname = new java.awt.TextField();
        idBirthDate = new java.awt.TextField();
        lblGebdatum = new java.awt.Label();
        lblIdTitle = new java.awt.Label();
        idGender = new java.awt.TextField();
        lblGender = new java.awt.Label();
        idNationality = new java.awt.TextField();
        lblNationality = new java.awt.Label();
        idSpecOrg = new java.awt.TextField();
        lblIdSpecOrg = new java.awt.Label();
        pnlAddress = new javax.swing.JPanel();
        lblAdres = new java.awt.Label();
        idStreet = new java.awt.TextField();
        idZipCode = new java.awt.TextField();
        idMunicipality = new java.awt.TextField();
        pnlCardInfo = new javax.swing.JPanel();
        lblCardInfo = new java.awt.Label();
        idCardNumber = new java.awt.TextField();
        lblValidity = new java.awt.Label();
        idValidFrom = new java.awt.TextField();
        lblTo = new java.awt.Label();
        idValidTo = new java.awt.TextField();
        lblCardInfoTitle = new java.awt.Label();
        idDuplicata = new java.awt.TextField();
        lblDuplicata = new java.awt.Label();
        idFamReunion = new javax.swing.JCheckBox();
        idTypeCard = new java.awt.TextField();
        lblIdTypeCard = new java.awt.Label();
        lblVersion = new java.awt.Label();
        cmbLanguageSelector = new javax.swing.JComboBox<>();
        btnRead = new java.awt.Button();
        lblOcsp = new javax.swing.JLabel();

        setBackground(java.awt.Color.lightGray);
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        // Null layout: every component is placed by setBounds, so moving or resizing one means
        // editing its numbers, and the reader buttons from init are placed the same way.
        getContentPane().setLayout(null);

        StatusBar.setFocusable(false);
        StatusBar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                StatusBarActionPerformed(evt);
            }
        });
        getContentPane().add(StatusBar);
        StatusBar.setBounds(10, 390, 550, 20);

        pnlIdentity.setBorder(BorderFactory.createEtchedBorder());
        pnlIdentity.setLayout(null);

        // Data fields are non-editable and disabled, so the user can neither change nor focus
        // them; only setText from ReadCard and InitBEID fills them.
        idName.setEditable(false);
        idName.setEnabled(false);
        idName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                idNameActionPerformed(evt);
            }
        });
        pnlIdentity.add(idName);
        idName.setBounds(160, 30, 170, 20);

        pnlIdentity.add(Photo);
        Photo.setBounds(465, 5, 90, 130);

        idBirthPlace.setEditable(false);
        idBirthPlace.setEnabled(false);
        idBirthPlace.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                idBirthPlaceActionPerformed(evt);
            }
        });
        pnlIdentity.add(idBirthPlace);
        idBirthPlace.setBounds(260, 55, 200, 20);

        idNN.setEditable(false);
        idNN.setEnabled(false);
        idNN.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                idNNActionPerformed(evt);
            }
        });
        pnlIdentity.add(idNN);
        idNN.setBounds(160, 80, 110, 20);

        lblNN.setText("Rijksregister nummer");
        pnlIdentity.add(lblNN);
        lblNN.setBounds(10, 80, 124, 20);

        lblName.setText("Naam");
        pnlIdentity.add(lblName);
        lblName.setBounds(10, 30, 70, 20);

        idSurname.setEditable(false);
        idSurname.setEnabled(false);
        idSurname.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                idSurnameActionPerformed(evt);
            }
        });
        pnlIdentity.add(idSurname);
        idSurname.setBounds(340, 30, 120, 20);

        idBirthDate.setEditable(false);
        idBirthDate.setEnabled(false);
        pnlIdentity.add(idBirthDate);
        idBirthDate.setBounds(160, 55, 90, 20);

        lblGebdatum.setText("Geboortedatum/-plaats");
        pnlIdentity.add(lblGebdatum);
        lblGebdatum.setBounds(10, 55, 150, 20);

        // Style 1 is Font.BOLD for the panel titles; lblVersion below uses 0, Font.PLAIN.
        lblIdTitle.setFont(new java.awt.Font("Dialog", 1, 12)); // NOI18N
        lblIdTitle.setForeground(new java.awt.Color(0, 0, 0));
        lblIdTitle.setText("Identiteitsgegevens");
        pnlIdentity.add(lblIdTitle);
        lblIdTitle.setBounds(5, 5, 115, 20);

        idGender.setEditable(false);
        idGender.setEnabled(false);
        idGender.setName("idGender"); // NOI18N
        pnlIdentity.add(idGender);
        idGender.setBounds(160, 100, 20, 20);

        lblGender.setText("Geslacht");
        pnlIdentity.add(lblGender);
        lblGender.setBounds(10, 105, 130, 20);

        idNationality.setEditable(false);
        idNationality.setEnabled(false);
        pnlIdentity.add(idNationality);
        idNationality.setBounds(380, 80, 80, 20);

        lblNationality.setText("Nationaliteit");
        pnlIdentity.add(lblNationality);
        lblNationality.setBounds(300, 80, 70, 20);

        idSpecOrg.setEditable(false);
        idSpecOrg.setEnabled(false);
        pnlIdentity.add(idSpecOrg);
        idSpecOrg.setBounds(380, 105, 80, 20);

        lblIdSpecOrg.setText("Spec. Org.");
        pnlIdentity.add(lblIdSpecOrg);
        lblIdSpecOrg.setBounds(300, 105, 70, 20);

        getContentPane().add(pnlIdentity);
        pnlIdentity.setBounds(5, 5, 560, 140);

        pnlAddress.setBorder(BorderFactory.createEtchedBorder());
        pnlAddress.setLayout(null);

        lblAdres.setFont(new java.awt.Font("Dialog", 1, 12)); // NOI18N
        lblAdres.setText("Adresgegevens");
        pnlAddress.add(lblAdres);
        lblAdres.setBounds(5, 5, 120, 20);

        idStreet.setEditable(false);
        idStreet.setEnabled(false);
        pnlAddress.add(idStreet);
        idStreet.setBounds(150, 10, 300, 20);

        idZipCode.setEditable(false);
        idZipCode.setEnabled(false);
        pnlAddress.add(idZipCode);
        idZipCode.setBounds(150, 35, 80, 20);

        idMunicipality.setEditable(false);
        idMunicipality.setEnabled(false);
        pnlAddress.add(idMunicipality);
        idMunicipality.setBounds(240, 35, 210, 20);

        getContentPane().add(pnlAddress);
        pnlAddress.setBounds(5, 150, 560, 65);

        pnlCardInfo.setBorder(BorderFactory.createEtchedBorder());
        pnlCardInfo.setLayout(null);

        lblCardInfo.setText("Kaart nr");
        pnlCardInfo.add(lblCardInfo);
        lblCardInfo.setBounds(10, 50, 130, 20);

        idCardNumber.setEditable(false);
        idCardNumber.setEnabled(false);
        idCardNumber.setName(""); // NOI18N
        pnlCardInfo.add(idCardNumber);
        idCardNumber.setBounds(150, 50, 100, 20);

        lblValidity.setText("Geldigheidsduur");
        pnlCardInfo.add(lblValidity);
        lblValidity.setBounds(260, 50, 95, 20);

        idValidFrom.setEditable(false);
        idValidFrom.setEnabled(false);
        pnlCardInfo.add(idValidFrom);
        idValidFrom.setBounds(360, 50, 80, 20);

        lblTo.setName("Photo"); // NOI18N
        lblTo.setText("tot");
        pnlCardInfo.add(lblTo);
        lblTo.setBounds(445, 50, 20, 20);

        idValidTo.setEditable(false);
        idValidTo.setEnabled(false);
        pnlCardInfo.add(idValidTo);
        idValidTo.setBounds(470, 50, 80, 20);

        lblCardInfoTitle.setFont(new java.awt.Font("Dialog", 1, 12)); // NOI18N
        lblCardInfoTitle.setText("Info over de kaart");
        pnlCardInfo.add(lblCardInfoTitle);
        lblCardInfoTitle.setBounds(5, 5, 120, 20);

        idDuplicata.setEditable(false);
        idDuplicata.setEnabled(false);
        pnlCardInfo.add(idDuplicata);
        idDuplicata.setBounds(150, 75, 20, 20);

        lblDuplicata.setText("Duplicaat nr");
        pnlCardInfo.add(lblDuplicata);
        lblDuplicata.setBounds(10, 75, 120, 20);

        // The checkbox is disabled and only shows state; ReadCard sets its tick and visibility
        // from the card type.
        idFamReunion.setText("Fam.Her.");
        idFamReunion.setEnabled(false);
        idFamReunion.setFocusable(false);
        pnlCardInfo.add(idFamReunion);
        idFamReunion.setBounds(180, 75, 130, 23);

        idTypeCard.setEditable(false);
        idTypeCard.setEnabled(false);
        idTypeCard.setName(""); // NOI18N
        pnlCardInfo.add(idTypeCard);
        idTypeCard.setBounds(150, 25, 400, 20);

        lblIdTypeCard.setText("Type Kaart");
        pnlCardInfo.add(lblIdTypeCard);
        lblIdTypeCard.setBounds(10, 25, 130, 20);

        lblVersion.setFont(new java.awt.Font("Dialog", 0, 10)); // NOI18N
        lblVersion.setText("Version 3.46, Powered by :  http://www.vendor.example");
        pnlCardInfo.add(lblVersion);
        lblVersion.setBounds(315, 90, 240, 18);

        getContentPane().add(pnlCardInfo);
        pnlCardInfo.setBounds(5, 220, 560, 110);

        // The item order must match the indexes used in init and
        // cmbLanguageSelectorItemStateChanged: 0 Dutch, 1 French, 2 English, 3 German.
        cmbLanguageSelector.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"Nederlands", "Français", "English", "Deutsch"}));
        cmbLanguageSelector.setFocusable(false);
        cmbLanguageSelector.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbLanguageSelectorItemStateChanged(evt);
            }
        });
        getContentPane().add(cmbLanguageSelector);
        cmbLanguageSelector.setBounds(10, 340, 110, 20);

        // The button is hidden; a click would call ReadAll.
        btnRead.setLabel("Read");
        btnRead.setVisible(false);
        btnRead.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnReadActionPerformed(evt);
            }
        });
        getContentPane().add(btnRead);
        btnRead.setBounds(10, 350, 40, 20);

        lblOcsp.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        lblOcsp.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        lblOcsp.setName("lblOcsp"); // NOI18N
        getContentPane().add(lblOcsp);
        lblOcsp.setBounds(10, 365, 220, 20);

        getAccessibleContext().setAccessibleName("panel0");
    }

    private void btnReadActionPerformed(java.awt.event.ActionEvent evt) {
        this.ReadAll();
    }

    /**
     * Hashes parts of both card certificates with an application name into a cookie, posts both
     * certificates and the cookie as XML through the web service client, and prints the elements
     * found in the reply.
     */
    private void CheckCerts() {

        String Appl = "SCAuthAndSign";
        byte[] HashBytes = new byte[0];
        byte[] baCookie = new byte[0];
        String Cookie = "";
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The hashed input is bytes 0 to 40 of the authentication certificate, 41 bytes from
            // offset 40 of the non-repudiation certificate, then the Base64 text of the
            // application name; a certificate too short for its write throws, and HashBytes stays
            // empty.
            bout.write(eIDCard.AUTHENTICATION_CERT(), 0, 41);
            bout.write(eIDCard.NON_REP_CERT(), 40, 41);
            String tmpString = new String(Base64Coder.encode(Appl.getBytes()));
            bout.write(tmpString.getBytes());
            HashBytes = bout.toByteArray();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // SHA-1 gives a 20-byte digest, which is Base64-encoded into the Cookie element.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            baCookie = md.digest(HashBytes);
            Cookie = new String(Base64Coder.encode(baCookie));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String AC = new String(Base64Coder.encode(eIDCard.AUTHENTICATION_CERT()));
        String NRC = new String(Base64Coder.encode(eIDCard.NON_REP_CERT()));

        String Payload = "<ns0:CheckCertificates xmlns=\"http://www.vendor.example\">";
        Payload += "<ns0:aCertificateList>";
        Payload += "<ns0:Certificates>";
        Payload += "<ns0:string>" + AC + "</ns0:string>";
        Payload += "<ns0:string>" + NRC + "</ns0:string>";
        Payload += "</ns0:Certificates>";
        Payload += "<ns0:ApplicationID>" + "5" + "</ns0:ApplicationID>";
        Payload += "<ns0:Cookie>" + Cookie + "</ns0:Cookie>";
        Payload += "</ns0:aCertificateList>";
        Payload += "</ns0:CheckCertificates>";

        CeviWSClient WSC = new CeviWSClient("crl.vendor.example", 80);
        WSC.SetEncoding("UTF-8");
        WSC.AddToHeader("Host", "crl.vendor.example:80");
        WSC.AddToHeader("User-Agent", "SytaDor Version 3.1");
        String Antwoord = WSC.Post(Payload, "/CrlActions/query.asmx", "http://www.vendor.example/CheckCertificates");
        // The reply is cut from its first <? so the parser starts at the XML declaration; a reply
        // without <? makes indexOf return -1 and substring throw, outside the try below.
        int StartOfBody = Antwoord.indexOf("<?");
        String Body = Antwoord.substring(StartOfBody, Antwoord.length());

        SimpleDOMParser SDP = new SimpleDOMParser();
        CharArrayReader r = new CharArrayReader(Body.toCharArray());
        try {
            // The walk takes the first child four levels down, then prints the tag and text of
            // every child of each element at the next level; a reply with fewer levels throws, and
            // the exception is printed.
            SimpleElement SE = SDP.parse(r);
            Object[] AAO = SE.getChildElements();
            SE = (SimpleElement) AAO[0];
            AAO = SE.getChildElements();
            SE = (SimpleElement) AAO[0];
            AAO = SE.getChildElements();
            SE = (SimpleElement) AAO[0];
            AAO = SE.getChildElements();
            SE = (SimpleElement) AAO[0];
            AAO = SE.getChildElements();
            for (int i = 0; i < AAO.length; i++) {
                SE = (SimpleElement) AAO[i];
                Object[] AOO2 = SE.getChildElements();
                for (int y = 0; y < AOO2.length; y++) {
                    System.out.println("cert" + i + " " + ((SimpleElement) AOO2[y]).getTagName() + "=" + ((SimpleElement) AOO2[y]).getText());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    private void formComponentShown(java.awt.event.ComponentEvent evt) {
    }

    /**
     * Fires for the deselected and for the newly selected item, so the Set method of the current
     * index may run twice per change; each run only reassigns texts. Indexes outside 0 to 3 change
     * nothing.
     */
    private void cmbLanguageSelectorItemStateChanged(java.awt.event.ItemEvent evt) {
        switch (cmbLanguageSelector.getSelectedIndex()) {
            case 0:
                Language = "nl";
                SetDutch();
                break;
            case 1:
                Language = "fr";
                SetFrench();
                break;
            case 2:
                Language = "en";
                SetEnglish();
                break;
            case 3:
                Language = "de";
                SetGerman();
                break;
        }
    }

    private void StatusBarActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void idBirthPlaceActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void idNNActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void idNameActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void idSurnameActionPerformed(java.awt.event.ActionEvent evt) {
    }

    // Form components
    private javax.swing.JComboBox<String> StatusBar;
    private javax.swing.JLabel Photo;
    private javax.swing.JPanel pnlIdentity;
    private javax.swing.JPanel pnlAddress;
    private javax.swing.JPanel pnlCardInfo;
    private javax.swing.JComboBox<String> cmbLanguageSelector;
    private java.awt.Button btnRead;
    private java.awt.Label lblCardInfo;
    private java.awt.Label lblVersion;
    private java.awt.TextField idDuplicata;
    private javax.swing.JCheckBox idFamReunion;
    private java.awt.TextField idTypeCard;
    private java.awt.TextField idSpecOrg;
    private java.awt.Label lblNN;
    private java.awt.TextField idCardNumber;
    private java.awt.Label lblIdSpecOrg;
    private java.awt.Label lblName;
    private java.awt.Label lblAdres;
    private java.awt.TextField idMunicipality;
    private java.awt.Label lblTo;
    private java.awt.TextField idValidTo;
    private java.awt.TextField idSurname;
    private java.awt.Label lblGebdatum;
    private java.awt.TextField idZipCode;
    private java.awt.Label lblValidity;
    private javax.swing.JLabel lblOcsp;
    private java.awt.TextField idGender;
    private java.awt.Label lblGender;
    private java.awt.Label lblCardInfoTitle;
    private java.awt.Label lblNationality;
    private java.awt.TextField idNN;
    private java.awt.TextField idValidFrom;
    private java.awt.Label lblDuplicata;
    private java.awt.TextField idNationality;
    private java.awt.Label lblIdTitle;
    private java.awt.TextField idName;
    private java.awt.TextField idStreet;
    private java.awt.TextField idBirthDate;
    private java.awt.TextField idBirthPlace;
    private java.awt.Label lblIdTypeCard;

    /**
     * Values kept outside the form: filled by ReadCard, emptied by InitBEID and returned by the
     * getters and idXml.
     */
    protected String B64Photo;
    protected String vChipNumber;
    protected String vidAuthCertSerial = "";
    protected String vidSignCertSerial = "";
    protected String vNobleCondition;
    protected String vIssuingMunicipality;
    protected String vAllNumBirthDate;
    protected String vAllNumValidFromDate;
    protected String vAllNumValidToDate;

    /**
     * Status texts set by the Set methods and inserted into StatusBar by InitBEID, ReadCard and
     * ExitBEID; null until a language is applied.
     */
    protected String msgCleanupLib;
    protected String msgInitLib;
    protected String msgInitLibErr;
    protected String msgReadId;
    protected String msgReadIdDone;
    protected String msgReadAddress;
    protected String msgReadAddressDone;
    protected String msgReadPhoto;
    protected String msgReadPhotoDone;
    protected String msgCheckOCSP;
    protected String msgCheckOCSPDone;

    protected String Language;
    /**
     * Set from applet parameters in init; as Boolean objects they are unboxed in the if tests that
     * read them.
     */
    protected Boolean UseAuthCert;
    protected Boolean CertImported;
    protected Boolean doOcspCheck;
    protected String ocspOnAuthenticateFlag;
    protected Boolean onlyShowReaders;
    protected String autoReadOnCardInsert;
    /**
     * Starts false, so the public read methods and authenticate refuse to run until the licence
     * check sets it true.
     */
    protected Boolean isLicenceValid = false;
    protected Color _bgColor;

    /**
     * Card type texts chosen by ReadCard's switch on the document type; the number in each name is
     * the type it serves.
     */
    protected String msgCardType1;
    protected String msgCardType6;
    protected String msgCardType11;
    protected String msgCardType12;
    protected String msgCardType13;
    protected String msgCardType14;
    protected String msgCardType15;
    protected String msgCardType16;
    protected String msgCardType17;
    protected String msgCardType18;

    /**
     * Makes tickEvent start one auto-read per card insertion: set when a read is triggered,
     * cleared when a tick finds no card in any reader it checked.
     */
    protected Boolean cardIsRead = false;
    Messages messages;
    eIDcardInfo eIDCard;
    /**
     * Buttons are in reader index order; tickEvent, ReadCard and authenticate all depend on that
     * order.
     */
    public javax.swing.ButtonGroup ReadersGroup2;

    // The busy state is shared through a lock file in the temp directory.
    private void setBusy(Boolean _doSetBusy) {
        // The file lives in java.io.tmpdir, so every applet instance and process using that
        // directory sees the same state. Setting creates the file only when no fresh lock exists,
        // and clearing deletes only a fresh one, since isBusy has already removed a stale file.
        String tempDir = System.getProperty("java.io.tmpdir");
        java.io.File f = new java.io.File(tempDir, "SytaDor.lock");
        if (_doSetBusy) {
            try {
                if (!isBusy()) {
                    f.createNewFile();
                    System.out.println("Status is set to Busy.");
                }
            } catch (IOException ex) {
                Logger.getLogger(SytaDor_2.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            if (isBusy()) {
                f.delete();
                System.out.println("Status is set to *NOT* Busy.");
            }
        }
    }

    // A lock file older than 15 seconds is treated as stale and removed.
    private Boolean isBusy() {
        // The age is the current time minus the file's last-modified time in milliseconds, e.g. a
        // lock written 20 s ago gives 20000 > 15000, so it is deleted and false returned; a read
        // lasting over 15 s thus stops counting as busy for other callers.
        Boolean result = Boolean.FALSE;
        String tempDir = System.getProperty("java.io.tmpdir");
        java.io.File f = new java.io.File(tempDir, "SytaDor.lock");
        if (f.exists()) {
            long diff = new java.util.Date().getTime() - f.lastModified();
            if (diff > (15 * 1000)) {
                f.delete();
                System.out.println("File too old, wil unlock" + diff);
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Called every 2 s by FTimer and does nothing while the lock is held. It walks the reader
     * buttons in index order, greying and disabling those without a card, and stops after the
     * first reader that has one, so later readers are not updated on that tick. That reader is
     * selected and enabled, and a read starts if cardIsRead is not yet set.
     */
    public void tickEvent() throws CardException {
        Boolean cardsPresent = false;
        if (!isBusy()) {
            int i = 0;
            int activeButton = -1;
            Boolean doReadCard = false;

            Enumeration<AbstractButton> bttns = ReadersGroup2.getElements();
            while (bttns.hasMoreElements()) {

                JRadioButton B = (JRadioButton) bttns.nextElement();

                // E.g. reader 0 empty and reader 1 with a new card: button 0 is cleared and
                // disabled, button 1 is selected and doReadCard set, and the loop ends. On the
                // next tick button 1 is already selected and cardIsRead is true, so no second read
                // starts.
                if (eIDCard.isCardPresent(i)) {
                    cardsPresent = true;
                    if (B.isSelected()) {
                        activeButton = i;
                    }
                    B.setForeground(new Color(0, 150, 0));
                    if ((activeButton != -1) && (activeButton != i)) {
                        cardIsRead = false;
                    } else {
                        B.setSelected(true);
                        if (!cardIsRead) {
                            doReadCard = true;
                            cardIsRead = true;
                        }
                    }
                    B.setEnabled(true);
                } else {
                    B.setSelected(false);
                    B.setForeground(new Color(150, 150, 150));
                    B.setEnabled(false);
                }
                i++;
                if (cardsPresent) {
                    break;
                }
            } // while 
            // Only a tick that finds no card clears cardIsRead, so removing and reinserting a card
            // triggers a new read on a later tick.
            if (!cardsPresent) {
                cardIsRead = false;
            }
            System.out.println("doReadCard=" + doReadCard + "readmode=" + autoReadOnCardInsert);
            // Waits 1 s on the event thread before reading, then picks the read by
            // autoReadOnCardInsert: idonly, nophoto or all; any other value reads nothing. The
            // catch repeats the same choice once.
            if (doReadCard) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(SytaDor_2.class.getName()).log(Level.SEVERE, null, ex);
                }

                try {
                    if (autoReadOnCardInsert.equals("idonly")) {
                        ReadIDOnly();
                    } else if (autoReadOnCardInsert.equals("nophoto")) {
                        ReadWithoutPhoto();
                    } else if (autoReadOnCardInsert.equals("all")) {
                        ReadAll();
                    }
                } catch (Exception theEx) {
                    System.out.println("Will Read All in Exception");
                    if (autoReadOnCardInsert.equals("idonly")) {
                        ReadIDOnly();
                    } else if (autoReadOnCardInsert.equals("nophoto")) {
                        ReadWithoutPhoto();
                    } else if (autoReadOnCardInsert.equals("all")) {
                        ReadAll();
                    }
                }
            }
        }
    }

    @Override
    public void start() {
        FTimer.start();
    }

    @Override
    public void stop() {
        FTimer.stop();
    }

    /**
     * A Swing Timer, so tickEvent and any read it starts run on the event dispatch thread; start()
     * and stop() follow the applet lifecycle, and CardException is logged.
     */
    Timer FTimer = new Timer(2000, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                tickEvent();
            } catch (CardException ex) {
                Logger.getLogger(SytaDor_2.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    });

    /**
     * PcscEid reports detail messages here and they are printed with a DM: prefix; the status,
     * test and progress callbacks below do nothing.
     */
    @Override
    public void addDetailMessage(String detailMessage) {
        System.out.println("DM:" + detailMessage);
    }

    @Override
    public void setStatusMessage(Status status, Messages.MESSAGE_ID messageId) {
    }

    /**
     * Always returns true, so the privacy question is answered yes whatever data is included.
     */
    @Override
    public boolean privacyQuestion(boolean includeAddress, boolean includePhoto, String identityDataUsage) {
        return true;
    }

    @Override
    public void addTestResult(DiagnosticTests diagnosticTest, boolean success, String description) {
    }

    /**
     * Returns null, so no parent component is given to the library.
     */
    @Override
    public java.awt.Component getParentComponent() {
        return null;
    }

    @Override
    public void setProgressIndeterminate() {
    }

    @Override
    public void resetProgress(int max) {
    }

    @Override
    public void increaseProgress() {
    }



}
