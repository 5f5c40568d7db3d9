/*
 * Carries one pending out-of-band request, with its message, poll identifier, nonce, auth mode,
 * key and device details, and passes between Android components as a Parcelable. It records its
 * creation time so isValidTimestamp can expire it after a fixed timeout. The type helpers test
 * authMode or TYPE against fixed strings. writeToParcel and the Parcel constructor must handle
 * fields in the same order.
 */
package com.elronor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elronor.android.util.SimpleJSON;

public class OOBRequest implements Parcelable{
    /**
     * Timeout in seconds; isValidTimestamp multiplies it by 1000 to compare it with milliseconds.
     */
    private static final int    TIMEOUT             = 60;
    private static final String TYPE_PIN            = "OOBPIN";
    private static final String TYPE_NOTIFICATION   = "NOTIFICATION";
    private static final String TYPE_PAIRING        = "Pairing";

    public String message;
    public String pollUID;
    public String nonce;
    public String authMode;
    public String RPCN;
    public String eRPCN;
    public String pinToken;
    public SimpleJSON signatureRPCN;
    public String TYPE;
    public String requestPublicKey;
    public String deviceType;
    public String deviceName; 
    
    private long createdAtMillis;
    
    public OOBRequest() {
        signatureRPCN   = new SimpleJSON();
        createdAtMillis = System.currentTimeMillis();
    }
    
    private OOBRequest(Parcel in) {
    	message = in.readString();
    	pollUID = in.readString();
    	nonce = in.readString();
    	authMode = in.readString();
    	RPCN = in.readString();
    	pinToken = in.readString();
    	// The saved creation time is restored rather than reset, so a parcelled request still
    	// expires 60 seconds after it was first built.
    	createdAtMillis = in.readLong();
    	// The signature travels as the string from toString and is rebuilt through the SimpleJSON
    	// string constructor.
    	signatureRPCN = new SimpleJSON(in.readString());
    	TYPE = in.readString();
    	requestPublicKey = in.readString();
    	deviceType = in.readString();
    	deviceName = in.readString();
    }
    
    
    public boolean isValidTimestamp() {
        // Because the comparison is strict, a request made 59999 ms ago is still valid, while one
        // made 60000 ms ago is not.
        return System.currentTimeMillis() - createdAtMillis < (TIMEOUT * 1000);
    }
    
    /**
     * Unlike the two checks below, this one tests authMode rather than TYPE.
     */
    public boolean isPIN() {
    	return TYPE_PIN.equals(authMode);
    }
    
    public boolean isNotification() {
    	return TYPE_NOTIFICATION.equals(TYPE);
    }
    
    public boolean isPairing() {
    	return TYPE_PAIRING.equals(TYPE);
    }
    
    public static final Parcelable.Creator<OOBRequest> CREATOR = new Parcelable.Creator<OOBRequest>() {
    	@Override
    	public OOBRequest createFromParcel(Parcel in) {
    	    return new OOBRequest(in);
    	}
    	
    	@Override
    	public OOBRequest[] newArray(int size) {
    	    return new OOBRequest[size];
    	}
    };
    
    @Override
    public int describeContents() {
    	return 0;
    }
    
    @Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(message);
    	dest.writeString(pollUID);
    	dest.writeString(nonce);
    	dest.writeString(authMode);
    	dest.writeString(RPCN);
    	dest.writeString(pinToken);
    	dest.writeLong(createdAtMillis);
    	dest.writeString(signatureRPCN.toString());
    	dest.writeString(TYPE);
    	dest.writeString(requestPublicKey);
    	dest.writeString(deviceType);
    	dest.writeString(deviceName);
	}
}
