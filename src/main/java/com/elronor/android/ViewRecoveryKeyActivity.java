/*
 * Displays the account's recovery key and keeps the server's recovery record current. Each resume
 * fetches the recovery state. If the server holds both rk_contrib and e_brk, the key is rebuilt
 * from rk_contrib and the stored SDK, and BRK is decrypted; otherwise startMigrate creates a new
 * recovery keypair and uploads it. BRK and newRecoveryKey are shared state: regenerating needs BRK
 * from one of those two paths, and RegenerateRecoveryKeysCallback shows newRecoveryKey once the
 * server accepts either upload.
 */
package com.elronor.android;

import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.elronor.android.crypto.SecurityUtil;
import com.elronor.android.exception.APIException;
import com.elronor.android.manager.AlertManager;
import com.elronor.android.manager.OIDAPICallback;
import com.elronor.android.manager.OIDAPIManager;
import com.elronor.android.manager.UserSettings;
import com.elronor.android.manager.WaitingManager;
import com.elronor.android.util.OIDUtil;
import com.elronor.android.util.SimpleJSON;
import com.elronor.openssl.ECKey;

import org.apache.log4j.Logger;

/**
 * Shows the OneID recovery key, lets the user copy or regenerate it, and
 * migrates accounts that have no recovery key yet.
 * 
 */
@EActivity(R.layout.recovery_view)
public class ViewRecoveryKeyActivity extends OIDActivity {
	
	@SuppressWarnings("unused")
	private final Logger logger = Logger.getLogger(ViewRecoveryKeyActivity.class);
	private OIDAPIManager manager = new OIDAPIManager(this);
	private UserSettings userSettings = new UserSettings(this);
	private AlertManager alertManager = new AlertManager(this);
	private WaitingManager waitingManager = new WaitingManager(this);
	/**
	 * Both start null; BRK is set by GetRecoveryStateCallback or startMigrate, and newRecoveryKey
	 * by startMigrate or the regenerate dialog.
	 */
	private String newRecoveryKey, BRK = null;
	
	@ViewById(R.id.viewRecoveryKeyText) TextView recoveryKeyText;
	
	@AfterViews
	public void render() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		waitingManager.show();
		// Runs on every resume, so returning to this screen refetches the state and can start a
		// migration again if the server still lacks recovery data.
		manager.getRecoveryState(new GetRecoveryStateCallback());
	}
	
	@Click
	public void viewRecoveryClipboard(){
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Copies the text as displayed, that is, the output of formatRecoveryKey rather than the
		// raw key.
		clipboard.setText(String.valueOf(recoveryKeyText.getText()));
	}
	
	@Click
	public void viewRecoveryRegenerate(){
		// BRK stays null until the recovery state has loaded or a migration has started, so an
		// early tap only shows an error alert.
		if(BRK != null)
		{
	        alertManager.showYesNoDialog("Regenerate", "Warning! This is not recommended.  If you continue, you must copy your new OneID Key to a safe place.  Otherwise you risk losing your account.", "Regenerate", new DialogInterface.OnClickListener() {
	        	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// generate rkContrib
					String rkContrib = SecurityUtil.generateRandom256SymKey();
					// generate recovery key using SDK and rkContrib
					newRecoveryKey = SecurityUtil.generateRecoveryKey(rkContrib, userSettings.getSDK());
					String RK = OIDUtil.formatSymmetricKeyFromRecoveryKey(newRecoveryKey);
					String H_RK = SecurityUtil.singleHashBRK(RK);
					String E_BRK = SecurityUtil.encrypt(BRK, RK);
					// The existing BRK is kept and only re-encrypted under the new RK, so the CMK,
					// SDK and SALT recovery copies are not resent; the public key is recomputed
					// from the secret.
					String BRK_PUB_KEY = SecurityUtil.getPublicKeyForSecretKey(BRK);
					// Same four-character suffix rule as at sign-up; substring throws if the key
					// is shorter than four characters.
					String rkSuffix = newRecoveryKey.substring(newRecoveryKey.length() - 4, newRecoveryKey.length());
					waitingManager.show();
					manager.revokeRecoveryKeys(H_RK, E_BRK, BRK_PUB_KEY, rkContrib, rkSuffix, new RegenerateRecoveryKeysCallback());
				}
			});
		} else {
			alertManager.showAlert("Regenerate", "An error occurred.  Please try again later.");
		}
			
	}
	
	/**
	 * Builds a full recovery record as sign-up does, but from the CMK, SDK and SALT already stored
	 * in UserSettings.
	 */
	public void startMigrate() {
		ECKey recoveryKeypair = SecurityUtil.generateRandomKeypair();
		String BRK_PUB_KEY = SecurityUtil.getPublicKey(recoveryKeypair);
		// BRK is set before the upload, so a later regenerate can go ahead even if
		// migrateRecoveryKeys fails.
		BRK = SecurityUtil.getSecretKey(recoveryKeypair);
		
		// generate rkContrib
		String rkContrib = SecurityUtil.generateRandom256SymKey();
		// generate recovery key using SDK and rkContrib
		newRecoveryKey = SecurityUtil.generateRecoveryKey(rkContrib, userSettings.getSDK());
		String RK = OIDUtil.formatSymmetricKeyFromRecoveryKey(newRecoveryKey);
		String H_RK = SecurityUtil.singleHashBRK(RK);
		String E_BRK = SecurityUtil.encrypt(BRK, RK);
		String rkSuffix = newRecoveryKey.substring(newRecoveryKey.length() - 4, newRecoveryKey.length());
		String E_CMK = SecurityUtil.encryptAsymm(userSettings.getCMK(), BRK_PUB_KEY);
		String E_SDK = SecurityUtil.encryptAsymm(userSettings.getSDK(), BRK_PUB_KEY);
		String E_SALT = SecurityUtil.encryptAsymm(userSettings.getSALT(), BRK_PUB_KEY);
		waitingManager.show();
		// Reuses RegenerateRecoveryKeysCallback, so on success newRecoveryKey is displayed just as
		// after a regenerate.
		manager.migrateRecoveryKeys(H_RK, BRK_PUB_KEY, E_BRK, rkContrib, rkSuffix, E_CMK, E_SDK, E_SALT, new RegenerateRecoveryKeysCallback());
	}
	
	
	
	public class GetRecoveryStateCallback extends OIDAPICallback {
		@Override
		public void onSuccess(SimpleJSON result) {
			waitingManager.hide();
			String rkContrib = result.getString("rk_contrib");
			String E_BRK = result.getString("e_brk");
			
			// If either value is missing there is no usable recovery record, so a new one is
			// created.
			if(rkContrib == null || E_BRK == null){
				startMigrate();
			} else {
				String recoveryKey = SecurityUtil.generateRecoveryKey(rkContrib, userSettings.getSDK());
				// The key is rebuilt locally each time from rk_contrib and SDK; this activity does
				// not store it.
				recoveryKeyText.setText(OIDUtil.formatRecoveryKey(recoveryKey));
				
				String RK = OIDUtil.formatSymmetricKeyFromRecoveryKey(recoveryKey);
				// The decrypted BRK is held in memory so a regenerate can re-encrypt the same key.
				BRK = SecurityUtil.decrypt(E_BRK, RK);
			}
		}
		
		@Override
		public void onError(APIException error) {
			waitingManager.hide();
			alertManager.showError("View OneID Key", error);
		}
	}
	
	public class RegenerateRecoveryKeysCallback extends OIDAPICallback {
		@Override
		public void onSuccess(SimpleJSON result) {
			waitingManager.hide();
			// newRecoveryKey was set before the request, but it is displayed only now that the
			// server has accepted it.
			recoveryKeyText.setText(OIDUtil.formatRecoveryKey(newRecoveryKey));
		}
		
		@Override
		public void onError(APIException error) {
			waitingManager.hide();
			alertManager.showError("View OneID Key", error);
		}
	}
	
}
