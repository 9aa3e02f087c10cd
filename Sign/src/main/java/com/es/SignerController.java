/*
 * Exposes the signing work as GET endpoints under /ees/signer, each building a fresh ESignature
 * and passing its query parameters straight through. Because ESignature keeps the time-stamp
 * server in a static field, one InitiliazeCert call sets it for all later requests in the process.
 * Only InitiliazeCert and BESSinger fetch config files and load the license. Signing endpoints
 * answer "true" on success and otherwise the message, the exception text and the stack trace cut
 * at an ESignature frame; maintenance endpoints start batch scripts and answer "OK".
 */
package com.es;

import Sign.SmartCardManager;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.jboss.resteasy.resteasy_jaxrs.i18n.LogMessages;

/**
 * Each method returns a plain String, sent as the body under the JSON media type; all input comes
 * from the query string.
 */
@Path("/ees")
@Produces("application/json")
@Consumes("application/json")
public class SignerController {
	/**
	 * Returned unchanged by GetJavaSignVer; being public static, any code in the process can
	 * change it.
	 */
	public static String javaesignver="ver1.6";
	
	public static void restartNewESignApp()
	{
		//Kill and renew the eSign App through its service script
		try {
			LogMessages.LOGGER.debugf("Restart Kill And Renew ESign App called ",(Throwable)null);
			 Runtime runTime = Runtime.getRuntime();
			 String executablePath ="C:\\EBYSEIMZA\\services\\EimzaServisKillAndRenew.bat";
			 // exec starts the script and returns at once; its output and exit code are never
			 // read.
			 runTime.exec(executablePath);
				

		} catch (IOException e) {
			// Start failures are only printed to stderr; the endpoint still answers OK.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static void updateESignApp()
	{
		//Try to update eSign App
		try {
			LogMessages.LOGGER.debugf("Update ESign App called ",(Throwable)null);
			 Runtime runTime = Runtime.getRuntime();
			 String executablePath ="C:\\EBYSEIMZA\\services\\EimzaServisWUpdate.bat";
			 // Same launch-and-return pattern as restartNewESignApp, with the update script.
			 runTime.exec(executablePath);
				

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public static void restartESignApp()
	{
		//Restart eSign App and wait for the script to finish
		try {
			LogMessages.LOGGER.debugf("Restart ESign App called ",(Throwable)null);
			 Runtime runTime = Runtime.getRuntime();
			 String executablePath ="C:\\EBYSEIMZA\\services\\EimzaServisRenew.bat";
			 Process process = runTime.exec(executablePath);
			        // The thread blocks until the script exits; its exit code isn't checked, and
			        // an interrupt lands in the generic catch.
			        process.waitFor();
				

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	
	
	
	@GET
    @Path("/signer/UpdateESign")
    public String UpdateESignWS() {
		// OK is returned whether the script started or not, as errors are only printed.
		updateESignApp();
		return "OK";   
	}

	@GET
    @Path("/signer/RestartNewESign")
    public String RestartNewESignWS() {
		// As with UpdateESign, the reply doesn't depend on the script's outcome.
		restartNewESignApp();
		return "OK";   
	}
	
	@GET
    @Path("/signer/GetJavaSignVer")
    public String GetJavaSignVerWS() {
		System.out.println("Java Sign Ver Called");
		return javaesignver;   
	}
	
	@GET
    @Path("/signer/SignArchive")
    public String ArchiveWS() {
		try
		{
			LogMessages.LOGGER.debugf("BIZDOCS Archive Called",(Throwable)null);
			System.out.println("Archive Called");
	        ESignature eSignature = new ESignature();
	        // Upgrades every file in the archive folder and needs the time-stamp server from an
	        // earlier InitiliazeCert in this process; without it the reply carries that error.
	        eSignature.SignArchive();
			   
		}
		catch (Exception ex)
		{
			// Failures come back as message and exception text only, with no stack trace, unlike
			// the signing endpoints.
			return ex.getMessage() + " "+ex.toString();
		}
		return "OK";   
	}
	@GET
    @Path("/signer/LogCurrentDYS")
    public String logCurrentDYSWS(@QueryParam("currdysapppath") String currdysapppath) {
		
		Writer writer = null;
	      try {
	      	// The file is truncated on each call, so it holds only the latest path; a null path
	      	// leaves it empty.
	      	writer = new BufferedWriter(new OutputStreamWriter(
	      	          new FileOutputStream("C:\\EBYSEIMZA\\lastebysurl.txt"), "utf-8"));
	      	if (currdysapppath != null)
	      		writer.write(currdysapppath);
	      } catch (IOException e) {
	  		   // write failures are ignored
	  	  }

	      finally {
				try {
					// When opening the file fails, writer is still null and the
					// NullPointerException from close is swallowed by the catch below.
					writer.close();
				} catch (Exception ex) {
					}
			}

		LogMessages.LOGGER.debugf("BIZDOCS logCurrentDYSWS Called "+currdysapppath,(Throwable)null);
		System.out.println("logCurrentDYSWS logged "+currdysapppath);

		return "OK";   
	}
    
	@GET
    @Path("/signer/IAmAlive")
    public String aliveWS() {
		LogMessages.LOGGER.debugf("BIZDOCS I Am Alive Called",(Throwable)null);
		System.out.println("I Am Alive");
		return "OK";   
	}
	@GET
    @Path("/signer/ReturnUserPath")
    public String ReturnUserPathWS() {
		// The working folder, against which the config files, the archive folder and relative
		// document paths resolve.
		return System.getProperty("user.dir");   
	}
	@GET
    @Path("/signer/MultiDocumentSign")
    public String signWSMulti(
			@QueryParam("mdocumentPaths") String mdocumentPaths,
    		@QueryParam("mpin") String mpin,
    		@QueryParam("mxlong") boolean mxlong, 
    		@QueryParam("Posturl") String Posturl) {
		try
		{
			LogMessages.LOGGER.debugf("BIZDOCS Multi Sign start "+"mdocumentPaths="+mdocumentPaths+" posturl="+Posturl+" mxlong: "+mxlong,(Throwable)null);
			System.out.println("Multi Sign start ");
			System.out.println("mdocumentPaths="+mdocumentPaths);
			System.out.println("posturl="+Posturl);
			System.out.println("mxlong: " + mxlong);
	        ESignature eSignature = new ESignature();
		   // mxlong defaults to false when absent, giving BES; each comma-separated path is posted
		   // to Posturl after signing.
		   eSignature.SignDocumentMulti(mdocumentPaths, mpin, mxlong, Posturl);
			return "true";
		}
		catch (Exception ex)
		{
		     StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      ex.printStackTrace(pw);
		      // The cut keeps the exception line and the frames inside sign and the libraries,
		      // dropping SignDocumentMulti and its callers.
		      System.out.println(sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentMulti")));
		      LogMessages.LOGGER.debugf("BIZDOCS "+ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentMulti")),(Throwable)null);
		      return ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentMulti"));
		}
	}

	@GET
    @Path("/signer/MultiDocumentSignP4")
    public String signWSMultiP4(
			@QueryParam("mdocumentPathsP4") String mdocumentPathsP4,
    		@QueryParam("mpinP4") String mpinP4,
    		@QueryParam("PosturlP4") String PosturlP4) {
		try
		{
			LogMessages.LOGGER.debugf("BIZDOCS Multi SignP4 start "+"mdocumentPathsP4="+mdocumentPathsP4+" PosturlP4="+PosturlP4,(Throwable)null);
			System.out.println("Multi Sign start ");
			System.out.println("mdocumentPaths="+mdocumentPathsP4);
			System.out.println("posturl="+PosturlP4);
	        ESignature eSignature = new ESignature();
		   // Each comma-separated path is signed ES-XLong with the P4 policy, which needs the
		   // time-stamp server from InitiliazeCert.
		   eSignature.SignDocumentMultiP4(mdocumentPathsP4, mpinP4, PosturlP4);
			return "true";
		}
		catch (Exception ex)
		{
		     StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      ex.printStackTrace(pw);
		      System.out.println(sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentMultiP4")));
		      LogMessages.LOGGER.debugf("BIZDOCS "+ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentMultiP4")),(Throwable)null);
		      return ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentMultiP4"));
		}
	}	
	
	
	
	
	
	@GET
    @Path("/signer/BESSinger")
    public String bessignWS(@QueryParam("dysapppath") String dysapppath, @QueryParam("besdocumentPaths") String besdocumentPaths,@QueryParam("BESpin") String BESpin, 
    		@QueryParam("PosturlBES") String PosturlBES) {
		try
		{
			LogMessages.LOGGER.debugf("BIZDOCS  BES Sign start "+"documentPaths="+besdocumentPaths+" posturl="+PosturlBES,(Throwable)null);
			System.out.println("Sign start ");
			System.out.println("documentAppPath="+dysapppath);
			System.out.println("documentPath="+besdocumentPaths);
			System.out.println("posturl="+PosturlBES);
			ESignature eSignature = new ESignature();
			// Config download and license load run on every BES request, before any signing.
			eSignature.InitiliazeCertForBES(dysapppath);

	        // BES needs no time-stamp server, so this endpoint works without InitiliazeCert.
	        eSignature.SignDocumentBES(besdocumentPaths, BESpin, PosturlBES);
			return "true";
		}
		catch (Exception ex)
		{
		     StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      ex.printStackTrace(pw);
		      // InitiliazeCertForBES fails before the signing frame is on the stack: the whole trace is kept
		      int end = sw.toString().indexOf("com.es.ESignature.SignDocumentBES");
		      if (end < 0)
		    	  end = sw.toString().length();
		      System.out.println(sw.toString().substring(0,end));
		      LogMessages.LOGGER.debugf("BIZDOCS "+ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,end),(Throwable)null);
		      return ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,end);
		}
	}
	
	
	
	@GET
    @Path("/signer/SignDocumentPADES")
    public String signWSPADES(@QueryParam("documentPath") String documentPath,@QueryParam("pin") String pin, 
    		@QueryParam("Posturl") String Posturl) {
		try
		{
			LogMessages.LOGGER.debugf("BIZDOCS  Sign PADES start "+"documentPaths="+documentPath+" posturl="+Posturl,(Throwable)null);
			System.out.println("Sign start PADES");
			System.out.println("documentPath="+documentPath);
			System.out.println("posturl="+Posturl);
	        ESignature eSignature = new ESignature();
	        // The signed PDF is posted to Posturl; the file at documentPath is not rewritten.
	        eSignature.SignDocumentBESPADES(documentPath, pin, Posturl);
			return "true";
		}
		catch (Exception ex)
		{
		     StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      ex.printStackTrace(pw);
		      System.out.println(sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentBESPADES")));
		      LogMessages.LOGGER.debugf("BIZDOCS "+ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentBESPADES")),(Throwable)null);
		      return ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentBESPADES"));
		}
	}
	@GET
	
	
    @Path("/signer/UpgradeDocumentPADES")
    public String upgradeDocumentPADES( @QueryParam("documentPath") String documentPath ) {
		try {

			LogMessages.LOGGER.debugf("BIZDOCS  Sign upgradeDocumentPADES start "+"documentPaths="+documentPath,(Throwable)null);
			System.out.println("Sign start upgradeDocumentPADES");
			System.out.println("documentPath="+documentPath);
			
			ESignature eSignature = new ESignature();
			// Needs the time-stamp server from InitiliazeCert; the PDF at documentPath is
			// rewritten in place.
			eSignature.upgradePADESBESToXLONG(documentPath);
			

			return "true";
		}
		
		catch (Exception ex)
		{
		     StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      ex.printStackTrace(pw);
		      System.out.println(sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.upgradePADESBESToXLONG")));
		      LogMessages.LOGGER.debugf("BIZDOCS "+ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.upgradePADESBESToXLONG")),(Throwable)null);
		      return ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.upgradePADESBESToXLONG"));
		}
	

	}
	@GET
    @Path("/signer/MobileSignDocumentPADES")
    public String mobileSignDocumentPADES(

		
	@QueryParam("documentPath") String documentPath,
	@QueryParam("phoneNumber") String phoneNumber, 
	@QueryParam("mOperator") String mOperator


			) {
		try
		{
			LogMessages.LOGGER.debugf("BIZDOCS  Sign mobileSignDocumentPADES start "+"documentPath="+documentPath+" phoneNumber ="+phoneNumber+" mOperator ="+mOperator,(Throwable)null);
			System.out.println("BIZDOCS  Sign mobileSignDocumentPADES start "+"documentPath="+documentPath+" phoneNumber ="+phoneNumber+" mOperator ="+mOperator);
			ESignature eSignature = new ESignature();

			// The signed PDF overwrites documentPath and nothing is posted.
			eSignature.createSinglePAdESforMobileSign(documentPath, phoneNumber, mOperator);
			return "true";
		}
		catch (Exception ex)
		{
		     StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      ex.printStackTrace(pw);
		      System.out.println(sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.createSinglePAdESforMobileSign")));
		      LogMessages.LOGGER.debugf("BIZDOCS "+ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.createSinglePAdESforMobileSign")),(Throwable)null);
		      return ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.createSinglePAdESforMobileSign"));
		}
	}
	
	
	@GET
    @Path("/signer/SignDocument")
    public String signWS(@QueryParam("documentPath") String documentPath,@QueryParam("pin") String pin, 
    		@QueryParam("xlong") boolean xlong,@QueryParam("Posturl") String Posturl) {
		try
		{
			LogMessages.LOGGER.debugf("BIZDOCS  Sign start "+"documentPaths="+documentPath+" posturl="+Posturl+" xlong: "+xlong,(Throwable)null);
			System.out.println("Sign start ");
			System.out.println("documentPath="+documentPath);
			System.out.println("posturl="+Posturl);
			System.out.println("xlong: " + xlong);
	        ESignature eSignature = new ESignature();
	        // true signs ES-XLong through SignDocument, false signs BES through
	        // SignDocumentBESForKEP; both take a single path.
	        if(xlong)
	 		   eSignature.SignDocument(documentPath, pin, xlong, Posturl);
	        else
	        	eSignature.SignDocumentBESForKEP(documentPath, pin, Posturl);
			return "true";
		}
		catch (Exception ex)
		{
		     StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      ex.printStackTrace(pw);
		      // The prefix also matches SignDocumentBESForKEP frames, so either branch is cut at
		      // its own entry frame.
		      System.out.println(sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocument")));
		      LogMessages.LOGGER.debugf("BIZDOCS "+ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocument")),(Throwable)null);
		      return ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocument"));
		}
	}
	
	
	@GET
    @Path("/signer/SignDocumentP4")
    public String signWSP4(@QueryParam("documentPathP4") String documentPathP4,@QueryParam("pinP4") String pinP4, 
    		@QueryParam("PosturlP4") String PosturlP4) {
		try
		{
			LogMessages.LOGGER.debugf("BIZDOCS  Sign start "+"documentPaths="+documentPathP4+" posturl="+PosturlP4,(Throwable)null);
			System.out.println("Sign start P4 ");
			System.out.println("documentPath="+documentPathP4);
			System.out.println("posturl="+PosturlP4);
	        ESignature eSignature = new ESignature();
	 		   // Always ES-XLong with the P4 policy, so the time-stamp server from InitiliazeCert
	 		   // is needed.
	 		   eSignature.SignDocumentP4(documentPathP4, pinP4, PosturlP4);
			return "true";
		}
		catch (Exception ex)
		{
		     StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      ex.printStackTrace(pw);
		      System.out.println(sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentP4")));
		      LogMessages.LOGGER.debugf("BIZDOCS "+ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentP4")),(Throwable)null);
		      return ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.SignDocumentP4"));
		}
	}
	
	
	@GET
    @Path("/signer/InitiliazeCert")
    public String initWS(@QueryParam("timestamp") String timestamp, @QueryParam("xlong")  boolean xlong,@QueryParam("dysapppath") String dysapppath) {
		try
		{
			LogMessages.LOGGER.debugf("BIZDOCS  InitCert start "+"timestamp"+timestamp+" xlong "+xlong+" dyspath="+dysapppath,(Throwable)null);
			ESignature eSignature = new ESignature();
			// Sets the static time-stamp server for every later request, then downloads config and
			// loads the license.
			eSignature.InitiliazeCert(timestamp, dysapppath);
			SmartCardManager.LOGGER.debug("timestamp: " + timestamp);
			System.out.println("timestamp: " + timestamp);
			System.out.println("xlong: " + xlong);
			System.out.println("dysapppath: " + dysapppath);
			return "true";
		}
		catch (Exception ex)
		{
		     StringWriter sw = new StringWriter();
		      PrintWriter pw = new PrintWriter(sw);
		      ex.printStackTrace(pw);
		      // The prefix also matches InitiliazeCertForBES, whose frame comes first in the
		      // trace, so a download failure is cut there while a bad timestamp string is cut at
		      // InitiliazeCert.
		      System.out.println(sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.InitiliazeCert")));
		      LogMessages.LOGGER.debugf("BIZDOCS "+ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.InitiliazeCert")),(Throwable)null);
		      		         return ex.getMessage() + " "+ex.toString() + " "+sw.toString().substring(0,sw.toString().indexOf("com.es.ESignature.InitiliazeCert"));
		
		   }
	}
}
