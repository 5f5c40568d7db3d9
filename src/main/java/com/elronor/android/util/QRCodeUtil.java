/*
 * Builds and reads QR code text laid out as three "!"-separated sections (header, flags, payload),
 * which may arrive as the fragment after "#" in a URL. Every reader first passes the value through
 * stripURL and then splits it on "!". isOneIDCode checks for exactly three sections with a header
 * starting "ONEID". The flag readers parse the middle section as a decimal integer and test one
 * bit, and the payload getters return the trimmed third section. encodePairingCode writes the same
 * layout, and all members are static with no shared mutable state.
 */
package com.elronor.android.util;

import com.elronor.android.manager.UserSettings;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class QRCodeUtil {
    /**
     * split treats this as a regex, where "!" has no special meaning, so it matches literally;
     * trailing empty sections are dropped, so "ONEID!3!" yields only two sections.
     */
    public static final String SECTION_DELIM = "!";
    private static final int SECTION_HEADER = 0;
    private static final int SECTION_FLAGS = 1;
    private static final int SECTION_PAYLOAD = 2;
  
    /**
     * Bit masks for the flags section: "5" sets FIELD_EXISTS and FIELD_RECOVERYCODE but not
     * FIELD_DEVICETYPE.
     */
    private static final int FIELD_EXISTS = 0x01;
    private static final int FIELD_DEVICETYPE = 0x02;
  
    private static final int FIELD_RECOVERYCODE = 0x04;
  
    private static final int NUM_SECTIONS = 3;
  
    public static final String ONEID_MAGIC = "ONEID";
  
  private static final Logger logger =  Logger.getLogger(QRCodeUtil.class);

    public static String getPairingCode(String qrCodeValue) {
        // A URL with no # part reads as "": isOneIDCode rejects it, and here the index below throws.
        qrCodeValue = stripURL(qrCodeValue);
        String[] components = qrCodeValue.trim().split(SECTION_DELIM);
    
        return components[SECTION_PAYLOAD].trim();
    }

    public static String getRecoveryBRK(String qrCodeValue) {
    //If we got a URL, strip out the # portion
        qrCodeValue = stripURL(qrCodeValue);
        String[] components = qrCodeValue.trim().split(SECTION_DELIM);
    
        return components[SECTION_PAYLOAD].trim();
    }
  
    public static String getRecoveryRepoURL(String qrCodeValue) {
        String repoURL = null;
    
        try {
        //parse value and build scheme+host portion, ignore anything else
          URL url = new URL(qrCodeValue);
    
          repoURL = url.getProtocol() + "://" + url.getHost();
        } 
        catch (MalformedURLException e) {
        }
    
        return repoURL;
    }

    public static boolean isExistingDevice(String qrCodeValue) {
        qrCodeValue = stripURL(qrCodeValue);
        String[] components = qrCodeValue.trim().split(SECTION_DELIM);
    
        // Needs at least two sections, or the index throws ArrayIndexOutOfBoundsException; this
        // section is not trimmed, so " 1" fails to parse and reads as false.
        String flags = components[SECTION_FLAGS];
    
        try {
            Integer numericFlags = new Integer(flags);
      
            return ((numericFlags & FIELD_EXISTS) != 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }
  
    public static boolean isCD(String qrCodeValue) {
        qrCodeValue = stripURL(qrCodeValue);
        String[] components = qrCodeValue.trim().split(SECTION_DELIM);
    
        String flags = components[SECTION_FLAGS];
    
        try {
            Integer numericFlags = new Integer(flags);
      
            return ((numericFlags & FIELD_DEVICETYPE) != 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }
  
    public static boolean isOneIDCode(String qrCodeValue) {
        qrCodeValue = stripURL(qrCodeValue);
        String[] components = qrCodeValue.trim().split(SECTION_DELIM);
    
        // A payload containing "!" adds sections, so "ONEID!1!a!b" fails this count.
        if (NUM_SECTIONS == components.length) {
            String header = components[SECTION_HEADER];
      
            return header.startsWith(ONEID_MAGIC);
        }
    
        return false;
    }
  
    public static boolean isRecoveryCode(String qrCodeValue) {
        qrCodeValue = stripURL(qrCodeValue);
    
        String[] components = qrCodeValue.trim().split(SECTION_DELIM);
    
        String flags = components[SECTION_FLAGS];
    
        try {
            Integer numericFlags = new Integer(flags);
      
            return ((numericFlags & FIELD_RECOVERYCODE) != 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }
  
    public static String encodePairingCode(UserSettings userSettings, String pairingDetails, 
                                           boolean existingDevice, boolean cdDevice) {
    
        String qrCode = ONEID_MAGIC + SECTION_DELIM;
        int flags = 0;
    
        // FIELD_RECOVERYCODE is never set here. Both true gives flags 3, so "ONEID!3!<details>".
        flags |= existingDevice ? FIELD_EXISTS : 0;
        flags |= cdDevice ? FIELD_DEVICETYPE : 0;
    
        // flags is written in decimal, matching the new Integer parse in the readers.
        qrCode = qrCode + flags  + SECTION_DELIM;
        qrCode = qrCode + pairingDetails;
    
        // Placing the code after "#" puts it in the URL fragment, which is where stripURL reads it
        // back.
        return OIDUtil.getURLForResource(userSettings, "panel","qr/#" + qrCode);
    }
  
    public static String encodeRecoveryURL(String recoveryHost, String brk) {
        return (recoveryHost + "/#" + brk);
    }
  
  
    public static String stripURL(String qrCodeValue) {
    //If we got a URL, strip out the # portion
        try {
            URL url = new URL(qrCodeValue);
      
            // A URL without a fragment yields "" rather than null; text that is not a URL, such as
            // "ONEID!1!abc" with no scheme, throws and is returned unchanged.
            qrCodeValue = url.getRef() == null ? "" : url.getRef();
        } catch (MalformedURLException e) {
        }
    
        return qrCodeValue;
    }
  
}
