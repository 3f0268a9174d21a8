/*
 * Manages the lifecycle of the single static pjsua2 Endpoint. A static block loads the native
 * library and creates the endpoint, startEndpoint creates, configures, initialises and starts it,
 * and shutdown saves the settings and destroys it. The endpoint, UDP transport and per-account
 * settings, including buddies, are kept in a JSON file under a base path supplied by the caller.
 * That file is loaded at startup if it exists and rewritten from the live accounts on shutdown.
 * The listener and endpoint are static so that SipAccount, SipBuddy and SipCall callbacks can
 * reach them.
 */
package com.valvilix.tpdialer;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class PjsuaManager {

	/**
	 * Port 0 is applied to the transport only when no saved config file exists.
	 */
	final private int sipPort;
	final private String configFileName;
	/**
	 * Level 4 overrides whatever log levels the loaded file contains, for both the log writer and
	 * the console.
	 */
	final private int logLevel;

	/**
	 * Created once by the static block. SipCall reads it for the audio devices, and shutdown sets
	 * it to null.
	 */
	public static Endpoint endpoint;

	private String basePath;

	/**
	 * Reset to false by every constructor call and set to true by start.
	 */
	public static boolean initRequested;

	/**
	 * Static but assigned by startEndpoint. It must be set before any account or call callback
	 * runs, because those callbacks call it without a null check.
	 */
	public static PjsuaListener listener;
	/**
	 * Raw list of live SipAccount objects. Only addAccount adds to it, and saveConfig reads it.
	 */
	public ArrayList accounts = new ArrayList();
	/**
	 * Raw list of SavedAccount snapshots. It is refilled from the file by loadConfig and rebuilt
	 * from the live accounts by saveConfig.
	 */
	private ArrayList savedAccounts = new ArrayList();
	private EpConfig endpointConfig = new EpConfig();
	private TransportConfig transportConfig = new TransportConfig();
	private SipLogWriter logWriter;

	static {
		// The native library has to be loaded before any pjsua2 object is built, including the
		// Endpoint on the next line.
		System.loadLibrary("pjsua2");
		System.out.println("Library loaded");
		endpoint = new Endpoint();
	}

	public PjsuaManager() {
		configFileName = "pjsua2.json";
		sipPort = 0;
		logLevel = 4;
		initRequested = false;
	}

	/**
	 * Reads the endpoint object, then the "SipTransport" container, then the "accounts" array, in
	 * the same order saveConfig writes them. If any step throws, the error is printed and the
	 * later sections keep their current values. The native JsonDocument is deleted afterwards in
	 * both cases.
	 */
	private void loadConfig(String cfgPath) {
		JsonDocument json = new JsonDocument();

		try {
			/* Load file */
			json.loadFile(cfgPath);
			ContainerNode root = json.getRootContainer();

			/* Read endpoint config */
			endpointConfig.readObject(root);

			/* Read transport config */
			ContainerNode tp_node = root.readContainer("SipTransport");
			transportConfig.readObject(tp_node);

			/* Read accounts config */
			savedAccounts.clear();
			ContainerNode accounts_node = root.readArray("accounts");
			// Each pass reads one SavedAccount entry until the array has no unread items left.
			while (accounts_node.hasUnread()) {
				SavedAccount acc = new SavedAccount();
				acc.readFrom( accounts_node );
				savedAccounts.add(acc);
			}
		} catch(Exception err) {
			System.out.println(err);
		}

		json.delete();
	}

	/**
	 * Rebuilds the saved snapshots from the live accounts. Each snapshot points to the account's
	 * own config and buddy config objects through plain reference assignment.
	 */
	private void syncSavedAccounts() {
		savedAccounts.clear();

		for (int i = 0; i < accounts.size(); ++i) {
			SipAccount a = (SipAccount)accounts.get(i);
			SavedAccount sav = new SavedAccount();
			sav.accountConfig = a.config;

			sav.buddies.clear();
			for (int j = 0; j < a.buddies.size(); ++j) {
				SipBuddy bud = (SipBuddy)a.buddies.get(j);
				sav.buddies.add(bud.config);
			}

			savedAccounts.add(sav);
		}
	}

	/**
	 * Writes the same three sections under the same names loadConfig reads. Any exception is
	 * swallowed, so the file may be missing or left unchanged without any sign of it.
	 */
	private void saveConfig(String cfgPath) {
		JsonDocument json = new JsonDocument();

		try {
			/* Write endpoint config */
			json.writeObject(endpointConfig);

			/* Write transport config */
			ContainerNode tp_node = json.writeNewContainer("SipTransport");
			transportConfig.writeObject(tp_node);

			/* Write accounts config */
			syncSavedAccounts();
			ContainerNode accounts_node = json.writeNewArray("accounts");
			for (int i = 0; i < savedAccounts.size(); ++i) {
				SavedAccount acc = (SavedAccount)savedAccounts.get(i);
				acc.writeTo(accounts_node);
			}

			json.saveFile(cfgPath);
		} catch(Exception err) {}

		json.delete();
	}

	/**
	 * Returns null and leaves the account out of the list if native creation fails, so such an
	 * account is never saved.
	 */
	public SipAccount addAccount(AccountConfig accountConfig) {
		SipAccount account = new SipAccount(accountConfig);
		try {
			account.create(accountConfig);
		} catch (Exception e) {
			return null;
		}
		accounts.add(account);
		return account;
	}

	/**
	 * Saves while the accounts are still alive, before the library is torn down. A failure in
	 * libDestroy is ignored, and the endpoint is still deleted and the static field set to null.
	 */
	public void shutdown() {

		saveConfig(basePath + "/" + configFileName);

		Runtime.getRuntime().gc();
		try { endpoint.libDestroy(); }
		catch(Exception err) {}
		endpoint.delete();
		endpoint = null;
	}

	/**
	 * Marks that initialisation was requested and always starts with library worker threads,
	 * because useMainThread is false.
	 */
	public void start(PjsuaListener listener, String basePath) {

		initRequested = true;

		startEndpoint(listener,basePath,false);
	}

	@SuppressLint("SdCardPath")
	public void startEndpoint(PjsuaListener listener, String basePath, boolean useMainThread) {
		this.listener = listener;
		this.basePath = basePath;

		Log.d("ng","22");

		try {
			endpoint.libCreate();
		} catch(Exception err) {
			Log.d("ng","22");
			return;
		}
		/* Load config */
		String cfgPath = this.basePath + "/" + configFileName;
		File cfgFile = new File(cfgPath);
		// Without a saved file, the fresh EpConfig and TransportConfig defaults are used, apart
		// from the port.
		if (cfgFile.exists()) {
			/* Load config */
			loadConfig(cfgPath);
		} else {
			/* No saved config, use the default SIP port */
			this.transportConfig.setPort(this.sipPort);
		}

		/* Override log level setting */
		endpointConfig.getLogConfig().setLevel(logLevel);
		endpointConfig.getLogConfig().setConsoleLevel(logLevel);

		/* Set log config */
		LogConfig log_cfg = endpointConfig.getLogConfig();
		// Kept in a field so the Java writer stays reachable while native logging keeps calling
		// it.
		logWriter = new SipLogWriter();
		log_cfg.setWriter(logWriter);
		// Clears only the carriage-return and newline decoration bits and keeps the rest, so each
		// entry reaches SipLogWriter without a trailing line break.
		log_cfg.setDecor(log_cfg.getDecor() & ~(
				pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
						pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()
		));

		/* Set ua config */
		UaConfig ua_cfg = endpointConfig.getUaConfig();
		ua_cfg.setUserAgent("Pjsua2 Android " + endpoint.libVersion().getFull());
		// This branch sets zero worker threads and main-thread-only mode, and runs only when a
		// caller passes true directly, since start always passes false.
		if (useMainThread) {
			ua_cfg.setThreadCnt(0);
			ua_cfg.setMainThreadOnly(true);
		}

		/* Init endpoint */
		try {
			Log.d("ng","14");
			endpoint.libInit( endpointConfig );
		} catch (Exception e) {
			Log.d("ng","17");
			return;
		}

		/* Create UDP transport */
		try {
			// Only a UDP transport is created, using either the loaded transport settings or the
			// default port.
			endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
					transportConfig);
		} catch (Exception ce)
        {
            System.out.println(ce);
        }

		/* Start pjsua */
		try {
			endpoint.libStart();
			Log.d("ng", "15");
		}

		catch (Exception e) {
			return;
		}
	}
}
