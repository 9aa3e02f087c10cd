/*
 * Either starts the signing web service or runs a one-off signing test, depending on the
 * command-line arguments. args[0] is the port, args[1] picks a test mode, args[2] is the card
 * password for the card test, and args[3] to args[5] hold flags. The flags set static fields on
 * SmartCardManager and ESignature before any signing or server start. Without a test keyword in
 * args[1], the port and flags are stored first and the WSDeployer verticle is deployed on Vert.x
 * afterwards, so it sees them.
 */
package com.es;

import Sign.ESignatureUtil;
import Sign.SmartCardManager;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Vertx;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.asn.profile.TurkishESigProfile;
import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.cmssignature.ISignable;
import tr.gov.tubitak.uekae.esya.api.cmssignature.SignableByteArray;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.EParameters;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.IAttribute;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SignaturePolicyIdentifierAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.attribute.SigningTimeAttr;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.tubitak.uekae.esya.api.cmssignature.signature.ESignatureType;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.tubitak.uekae.esya.api.infra.tsclient.TSSettings;
import tr.gov.tubitak.uekae.esya.asn.util.AsnIO;

public class ApplicationMain {

    /**
     * Example: ["2151", "test", "pw", "dontuseapdu", "mycard", "nodownload"] disables APDU, fixes
     * the card type to "mycard", skips config download and signs the test bytes as BES.
     */
    public static void main(String[] args) {        

        String os = System.getProperty("os.name").toLowerCase();
        System.out.println("OS Name " + os);

        // The restart hook is added only for a plain start with exactly one argument on Windows.
        // Test runs and runs with flags exit without triggering a restart.
        if (args.length == 1 && os.startsWith("windows")) {
            System.out.println("Windows restart esign called");
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    SignerController.restartESignApp();
                }
            });

        }

        // Any failure falls back to port 2151, so both ["abc"] and an empty argument list give
        // 2151. With no arguments, args[0] throws an index exception, which this catch also
        // handles.
        try {
            System.out.println("APP PORT " + args[0]);
            WSDeployer.appPort = Integer.parseInt(args[0]);
        } catch (Exception ex) {
            WSDeployer.appPort = 2151;
        }

        // The checks use contains, so "testmobil", "testxlong" and "testxlongp4" all enter here.
        // The mobile case is tested first.
        if (args.length > 1 && args[1].contains("test")) {
            if (args[1].contains("testmobil")) {
                try {
                    System.out.println("Test mobil signature called");
                    LicenseUtil.setLicenseXml(new FileInputStream(System.getProperty("user.dir") + "\\lisans.xml"));

                    HashMap<String, Object> params = new HashMap<String, Object>();

                    params.put(EParameters.P_CERT_VALIDATION_POLICY, ESignatureUtil.getPolicy());

                    ESignature eSignature = new ESignature();
                    // The PDF name is relative, and the phone number and operator are fixed. The
                    // return below keeps the mobile test from falling through to the server start.
                    eSignature.createSinglePAdESforMobileSign("orgpdf.PDF", "05550000000", "vodafone");

                    System.out.println("Test mobil signature OK " + System.getProperty("user.dir"));
                } catch (Exception ex) {

                    ESignatureUtil.ShowError(ex.toString());

                }
                return;
            } else try {
                System.out.println("Test signature called");
                
                // If args[2] is missing, this throws and the error is reported through ShowError
                // below.
                String sifre = args[2];  

                // If args[4] is not "nodownload", it is taken as the card type, and then args[5]
                // is checked for "nodownload". This whole chain runs only when args[3] asks to
                // turn off APDU.
                if (args.length > 3 && args[3].toLowerCase().contains("dontuseapdu")) {
                    SmartCardManager.useAPDU(false);
                    System.out.println("DONOT USEAPDU CALLED");
                    if (args.length > 4 && args[4].toLowerCase().contains("nodownload")) {
                        System.out.println("Config files will not be downloaded");
                        ESignature.noDownload = true;
                    } else if (args.length > 4 && !args[4].toLowerCase().contains("nodownload")) {
                        System.out.println("PCKS11 SMARTCARD CALLED");
                        SmartCardManager.useStaticCardType = true;
                        SmartCardManager.staticCardType = args[4];
                        if (args.length > 5 && args[5].toLowerCase().contains("nodownload")) {
                            System.out.println("Config files will not be downloaded");
                            ESignature.noDownload = true;
                        }
                    }
                }
                // This check is separate from the block above, so "nodownload" in args[3] works
                // without "dontuseapdu".
                if (args.length > 3 && args[3].toLowerCase().contains("nodownload")) {
                    System.out.println("Config files will not be downloaded");
                    ESignature.noDownload = true;
                }
                // The license is read from the working directory through a backslash path, which
                // suits the Windows layout the rest of main assumes.
                LicenseUtil.setLicenseXml(new FileInputStream(System.getProperty("user.dir") + "\\lisans.xml"));

                //Imzalanacak belgeleri input olarak aliyoruz.
                BaseSignedData bs = new BaseSignedData();
                // The signed content is always the fixed bytes of "test", wrapped as a single
                // content item.
                ISignable signableData = new SignableByteArray("test".getBytes());

                bs.addContent(signableData);//Birden fazla belgeyi ayri ayri ekleyebiliriz.

                HashMap<String, Object> params = new HashMap<String, Object>();

                params.put(EParameters.P_CERT_VALIDATION_POLICY, ESignatureUtil.getPolicy());
                // The certificate chosen here also drives getSigner, which opens the card with the
                // password from args[2].
                ECertificate signerCert = SmartCardManager.getInstance().getSignatureCertificate(true, false);                
                signerCert.asX509Certificate().getPublicKey().getAlgorithm();
                BaseSigner baseSigner = SmartCardManager.getInstance().getSigner(sifre, signerCert);
                
                // "testxlongp4" also contains "testxlong", so it takes this branch and adds the
                // P4_1 policy attribute on top of the signing time.
                if (args[1].contains("testxlong")) {
                    List<IAttribute> optionalAttributes = new ArrayList<IAttribute>();
                    optionalAttributes.add(new SigningTimeAttr(Calendar.getInstance()));
                    if (args[1].contains("testxlongp4")) {
                        optionalAttributes.add(new SignaturePolicyIdentifierAttr(TurkishESigProfile.P4_1));
                    }
                    // Timestamp server settings with a SHA-256 digest are put in params only for
                    // the ES-X Long path. The BES branch gets none.
                    params.put(EParameters.P_TSS_INFO, new TSSettings("http://zd.kamusm.gov.tr", 8230, "TSS_PASSWORD_PLACEHOLDER", DigestAlg.SHA256));

                    //ES-X Long imzalama yapmak icin imza formati olarak TYPE_ESXLONG veririz.
                    bs.addSigner(ESignatureType.TYPE_ESXLong, signerCert, baseSigner, optionalAttributes, params);
                } else {
                    // BES gets no optional attributes, so there is no signing time or policy.
                    bs.addSigner(ESignatureType.TYPE_BES, signerCert, baseSigner, null, params);
                }
                
                // The card session is closed once the signer has been added. The encoding and file
                // write that follow don't call SmartCardManager.
                SmartCardManager.getInstance().logout();
                
                
                byte[] bytesImzali = bs.getEncoded();
                // The encoded CMS signature goes to imzares.p7s in the working directory.
                AsnIO.dosyayaz(bytesImzali, System.getProperty("user.dir") + "\\imzares.p7s");
                System.out.println("Test signature OK " + System.getProperty("user.dir"));
            } catch (Exception ex) {

                ESignatureUtil.ShowError(ex.toString());

            }
        } else 
        {
            
            // This is the same flag parsing as the test branch. It runs whenever args[1] lacks
            // "test", including runs with one or no arguments, where the length checks skip it.
            if (args.length > 3 && args[3].toLowerCase().contains("dontuseapdu")) {
                SmartCardManager.useAPDU(false);
                System.out.println("DONOT USEAPDU CALLED");
                if (args.length > 4 && args[4].toLowerCase().contains("nodownload")) {
                        System.out.println("Config files will not be downloaded");
                        ESignature.noDownload = true;
                    } else if (args.length > 4 && !args[4].toLowerCase().contains("nodownload")) {
                        System.out.println("PCKS11 SMARTCARD CALLED");
                        SmartCardManager.useStaticCardType = true;
                        SmartCardManager.staticCardType = args[4];
                        if (args.length > 5 && args[5].toLowerCase().contains("nodownload")) {                             
                            System.out.println("Config files will not be downloaded");
                            ESignature.noDownload = true;
                        }
                    }
            }
            
            if (args.length > 3 && args[3].toLowerCase().contains("nodownload")) {
                System.out.println("Config files will not be downloaded");
                ESignature.noDownload = true;
            }
            // The verticle is deployed by class name as a single worker instance with a pool of 50
            // threads, so blocking card calls in its handlers run off the event loop.
            Vertx vertx = Vertx.vertx();

            DeploymentOptions options = new DeploymentOptions();
            options.setWorker(true);
            options.setInstances(1);
            options.setWorkerPoolSize(50);
            vertx.deployVerticle("com.es.WSDeployer", options);
        }
    }    

}
