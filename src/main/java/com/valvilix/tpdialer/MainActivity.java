/*
 * Main screen of a SIP dialer that provisions itself against a list of stored BSS servers and then
 * registers a pjsua account. onCreate resets stored provisioning data on a first run or an upgrade
 * and calls startProvisioning, which either sends a device packet to one stored server through
 * connectBss (a UDP, TCP or SSL sender on its own thread) or falls back to
 * ConnectionManager.loadPeersFromFile. Results from those threads and the pjsua callbacks arrive
 * as Handler messages, and handleMessage reacts to each code: 12 runs setupAccount and then
 * registerAccount, 3 carries registration results, 1 an incoming call, 2 a call state, and 0 shuts
 * down. Most state is static (prefs, account, accountConfig, activeCall, registrationStatus and
 * the blocking flags), so it is shared with other classes and survives recreation of the activity
 * within the process. setupAccount must run before registerAccount, because registerAccount writes
 * into the account and config that setupAccount creates.
 */
package com.valvilix.tpdialer;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valvilix.net.ConnectionManager;
import com.valvilix.net.DevicePacketBuilder;
import com.valvilix.net.FileStore;
import com.valvilix.net.ProvisioningManager;
import com.valvilix.net.SocketWatchdog;
import com.valvilix.net.SslSocketSender;
import com.valvilix.net.TcpProvisionTask;
import com.valvilix.net.UdpProvisionTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class MainActivity extends ActionBarActivity implements Handler.Callback,
ActionBar.TabListener,PjsuaListener,ValueCallback{

	/**
	 * Returns a uniformly random value in [min, max] inclusive, because nextInt(max-min+1) yields
	 * 0..max-min before min is added. For min 5060 and max 5062 that is nextInt(3), so the result
	 * is 5060, 5061 or 5062. Callers must pass max >= min, since a bound below 1 makes nextInt
	 * throw.
	 */
	public static int randomPort(int min, int max)
	{
		Random ran = new Random();
		int r = ran.nextInt(max-min+1)+min;
		Log.d("ng","Port =  "+r);
		return r;  
	}
	private int sigStatus = -1;
	/**
	 * Built with this activity as its callback, so every message posted here, from any thread, is
	 * dispatched to handleMessage on the looper of the thread that created the activity.
	 */
	public final Handler handler = new Handler(this);
	boolean splashShowing=true;
	public  String versionName=" ";
	public String versionCodeKey=" ";
	 /**
	  * Assigned in onCreateOptionsMenu and null until the menu is inflated, which is why
	  * showRegistrationStatus and updateStatusText check it first.
	  */
	 public static MenuItem registerStatusItem;
	 /**
	  * Character pool for randomDigits, indexed by randomDigitIndex.
	  */
	 private final String digits = "1234567890";
	
	 public static byte[] provisionData;
	public static PjsuaListener callbackListener;
	public static DevicePacketBuilder dialerInfo;
	 
	 public static PjsuaManager pjsuaManager = null;
	 public static String serverHost;
	 public static String serverPort;
	 /**
	  * Set when an early-state event is first handled for the active call, so the 180/183 checks
	  * run once; cleared on progress, connecting, confirmed or disconnect.
	  */
	 public static boolean callConnecting;

     public static Context appContext;
     
     /**
      * Static copy of handler set in onCreate, so that code without a reference to the activity
      * can post message codes to handleMessage.
      */
     public static Handler sharedHandler;
	 
	 /**
	  * True once ringback has started or progress arrived; guards against starting a second
	  * RingbackTonePlayer for the same call.
	  */
	 public static boolean ringing=false;
	 public static String serverUri;
	 public static String proxyUri;
	 private SimpleAdapter statusAdapter;
	 ActionBar actionBar;
	 /**
	  * Connect duration of the last disconnected call, filled by onCallStateChanged; left as a
	  * fresh TimeVal if reading the call info fails.
	  */
	 public static TimeVal lastCallDuration;
	 
	 /**
	  * Default shared preferences, set in onCreate before anything reads credentials or
	  * provisioning keys; the static methods here dereference it.
	  */
	 public static SharedPreferences prefs;
	 LinearLayout splashView;
	 ArrayList accountList;
	 ArrayList entryList = new ArrayList<>(5);
	 public String pendingValue = null;
	 SparseArray<Fragment> itemsSparse = new SparseArray<>();
	 int pageIndex = 1;
	 
	 /**
	  * The single call this dialer handles at a time; set when an incoming call is accepted and
	  * cleared on disconnect, and while it is non-null any further incoming call is deleted.
	  */
	 public static SipCall activeCall = null;
	 public static SipAccount account = null;
	 public static AccountConfig accountConfig = null;
	 public static String idUri;
	 public static String username;
	 public static String password;
	 public static String callerId;
	 /**
	  * Holds the exact text built by onRegistrationState; updateStatusText and the code-3 branch
	  * compare it against fixed strings, so the wording must stay in step with that builder.
	  */
	 public static String registrationStatus = "";
	 /**
	  * While true, registerAccount does nothing; the server error codes set it, and code 12 clears
	  * it before registering.
	  */
	 public static boolean registerBlocked = false;
	 static String serverTitle = "";
	    /**
	     * Default notice pair, replaced by the session footer split on ';' once provisioning
	     * supplies one.
	     */
	    public static String serverNotices[] = {"\u00a9 2015 ExampleVoice","examplevoice.example"};
	    public static int retryCount = 0;
	    /**
	     * Set by every failure path in handleMessage and cleared only after a successful
	     * registration with no call-settings error.
	     */
	    public static boolean settingsBlocked = true;
	    KeyguardManager keyguardManager;
	    PowerManager powerManager;
	  PowerManager.WakeLock  wakeLock;
	 
	 /**
	  * Picks a signalling host and port for the session entry at currentIndex, writes identity,
	  * registrar, credentials and proxy into the shared accountConfig, and applies it with
	  * account.modify. Requires setupAccount to have run; otherwise the null account or config
	  * throws, and the outer catch only logs it. Does nothing while registerBlocked is set or
	  * before a session exists.
	  */
	 public static void registerAccount() {
		 try{
             if ((!registerBlocked) && (ConnectionManager.session != null)) {
             	// currentIndex is 1-based, because every array below is read at currentIndex-1; an
             	// index of 0 is treated as the first entry.
             	if(ConnectionManager.session.currentIndex==0)
     			{
     				ConnectionManager.session.currentIndex=1;
     			}
                 if(ProvisioningManager.configReceived){
                serverHost = ConnectionManager.session.signallingIps[ConnectionManager.session.currentIndex -1];
             	// Flag 1 means the start and end values form a range and one port is drawn from
             	// it; the third to fifth ports are read but this branch uses only start and end.
             	if( ConnectionManager.session.portRangeFlags[ConnectionManager.session.currentIndex -1]==1){
             		int bssPortLower =  ConnectionManager.session.signallingPortStarts[ConnectionManager.session.currentIndex -1];
             		int bssPortUpper = ConnectionManager.session.signallingPortEnds[ConnectionManager.session.currentIndex -1];
             		int  bssThirdPort=ConnectionManager.session.signallingPort3s[ConnectionManager.session.currentIndex-1];
             		int fourthport=ConnectionManager.session. signallingPort4s[ConnectionManager.session.currentIndex-1];
             		int fifthport=ConnectionManager.session.signallingPort5s[ConnectionManager.session.currentIndex-1];
             	
             // Start 5060 and end 5070 give a random port in 5060..5070; reversed bounds (5070,
             // 5060) are swapped before drawing; equal bounds give that single port.
             if(bssPortLower<bssPortUpper)
             serverPort =String.valueOf(randomPort(bssPortLower,bssPortUpper));
             else if(bssPortLower!=bssPortUpper)
             {
             	serverPort =String.valueOf(randomPort(bssPortUpper,bssPortLower));
             }
             else
             	serverPort=String.valueOf(ConnectionManager.session.signallingPortStarts[ConnectionManager.session.currentIndex-1]);
             }
             else{
             	// Without the range flag, the five values are separate candidates, one index from
             	// 0 to 4 is drawn, and a zero entry means that slot holds no port.
             	int [] portArr ={ 
             			 ConnectionManager.session.signallingPortStarts[ConnectionManager.session.currentIndex -1],
             			 ConnectionManager.session.signallingPortEnds[ConnectionManager.session.currentIndex-1],
             			 ConnectionManager.session.signallingPort3s[ConnectionManager.session.currentIndex-1],
             			 ConnectionManager.session. signallingPort4s[ConnectionManager.session.currentIndex-1],
             			 ConnectionManager.session.signallingPort5s[ConnectionManager.session.currentIndex-1]};
             	int i =randomPort(0,portArr.length-1);
             	
                 	// If the drawn slot is zero, the first non-zero port in array order is used
                 	// instead: for {0,5060,0,0,0} with index 0 that gives 5060. If all five are
                 	// zero, serverPort keeps whatever value it had before, which is null on the
                 	// first attempt and stops at the check below.
                 	if(portArr[i]==0)
                 	{
                 		// Fall back to the first other non-zero port
                 		for(int j=0;j<portArr.length;j++)
                 		{
                 			if((j!=i))
                 			{
                 				if(portArr[j]!=0){
                 				serverPort=String.valueOf(portArr[j]);
                 				break;
                 				
                 			}}

                 		}
                 	}
                 	else
                 	{
                 		serverPort=String.valueOf(portArr[i]);
                 	}
              }
             	if(serverPort==null)
             	{
             		Log.d("ng", "Port is null");
             		return;
             	}
                 }
                 else{
                	 // Without a received configuration, the first signalling IP is paired with
                	 // the session's switch port.
                	 serverHost = ConnectionManager.session.signallingIps[0];
    	        	 serverPort = "" + ConnectionManager.session.switchPort;
                 }
            	        	 if(serverPort==null)
                	             	{
                	             		Log.d("ng", "Port is null");
                	             		return;
                	             	}
                 Log.d("ng","Going to register");
                 // A non-numeric serverPort throws NumberFormatException here, which ends the
                 // attempt in the outer catch.
                 int port=Integer.parseInt(serverPort);
                 if(ProvisioningManager.configReceived){
                 Log.d("ng","Port Test="+ port+"Port ="+ serverPort+"BSS_PORT="+ConnectionManager.session.
                		 signallingPortStarts[ConnectionManager.session.currentIndex -1]);
                 }
 	        	// The strict comparisons accept only ports 1..65534; anything else is logged and
 	        	// leaves the account unchanged.
 	        	if (serverHost != null && port>0 && port<65535) {
 	                new DevicePacketBuilder().sendPacket();
 	        	    username = MainActivity.prefs.getString("pref_key_username", "");
 	        	    password = MainActivity.prefs.getString("pref_key_password", "");
 	        	   callerId=MainActivity.prefs.getString("pref_key_callerid","");
 	        	    // An empty caller id falls back to the username, so SettingsTunnel always
 	        	    // receives the value used for the SIP identity.
 	        	    if(callerId==null || callerId.equals(""))
 	        	    	callerId=username;

 	        	    SettingsTunnel.setCallerId(callerId);
 	        	    // With username 1001, host h and port 5060 this gives idUri "sip:1001@h:5060"
 	        	    // and registrar and proxy "sip:h:5060".
 	        	    idUri = "sip:" + username + "@" + serverHost+":"+serverPort;
 	                serverUri = "sip:" + serverHost+":"+serverPort;
 	                proxyUri = serverUri;

 	                accountConfig.setIdUri(idUri);
 	                accountConfig.getRegConfig().setRegistrarUri(serverUri);
 	                AuthCredInfoVector credentials = accountConfig.getSipConfig().getAuthCreds();
 	                // The credential list is cleared first so repeated registrations replace the
 	                // entry rather than append to it; an empty username leaves no credentials at
 	                // all.
 	                credentials.clear();
 	                if (username.length() != 0) {
 	                    credentials.add( new AuthCredInfo("Digest", "*", username, 0, password) );
 	                }

 	                StringVector proxies = accountConfig.getSipConfig().getProxies();
 	                // The proxy list is cleared for the same reason; proxyUri is a copy of
 	                // serverUri, so exactly one proxy is added.
 	                proxies.clear();
 	                if (proxyUri.length() != 0) {
 	                    proxies.add(proxyUri);
 	                }

 	                // ICE stays disabled
 	                accountConfig.getNatConfig().setIceEnabled(false);

 	                try {
 	                	Log.d("jdoe", "Modify");
 		
 	                    // Failures to apply the config are only logged; registration results
 	                    // arrive later through onRegistrationState as message code 3.
 	                    account.modify(accountConfig);
 	                } catch (Exception e) {
 	                	Log.d("ng","GetRegister   "+e.getMessage());
 	                }
 	            }
 	            else {
 	            	Log.d("ng","Invalid BSS Address: " + serverHost + ":" + serverPort);
 	            }
             }
         }
         catch (Exception e) {
         	Log.d("ng","Regi exception");
         }
    }
    
 	 
 		/**
 		 * Reveals the status item and refreshes its text; a no-op until the menu has been
 		 * inflated.
 		 */
 		public static void showRegistrationStatus()
 		{
 			if(registerStatusItem != null)
 			{
 				registerStatusItem.setVisible(true);
 				updateStatusText();
 			}
 		  
 		}
 	 


	 /**
	  * Maps registrationStatus to the action-bar label: the success string shows ONLINE, the Not
	  * Found or Forbidden failures show INVALID LOGIN, and anything else shows one of two progress
	  * texts depending on ConnectionManager.balanceNotified. A non-null ProvisioningManager.pin is
	  * shown prefixed with "$". It touches views, so it is called from handleMessage.
	  */
	 public static void updateStatusText()
	 {
 	        if(registerStatusItem != null) {
 	            if ("Registration successful".equalsIgnoreCase(registrationStatus)) {
 	                ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.online_status)).setText("ONLINE");
 	            } else if ("Registration failed: Not Found".equalsIgnoreCase(registrationStatus) ||
 	            		"Registration failed: Forbidden".equalsIgnoreCase(registrationStatus)) {
 	                ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.online_status)).setText("INVALID LOGIN");
 	            } else {
 	            	if(ConnectionManager.balanceNotified)
 	            	 ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.online_status)).setText("Initializing..");
 	            	else
 	            ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.online_status)).setText("Registering..");
 	            }
 	           if (ProvisioningManager.pin != null) {
 	               ((TextView) MenuItemCompat.getActionView(registerStatusItem).findViewById(R.id.balance)).setText("$" + ProvisioningManager.pin);

 	            }
 	        }
 	        
 	    }

	    private void openSettings() {
	        startActivity(new Intent(this, SettingsActivity.class));
	    }
	    SectionsPagerAdapter pagerAdapter;
	    ViewPager viewPager;

	/**
	 * Draws 0..9 from nextInt and subtracts one from any non-zero draw, so the result lies in 0..8
	 * and draws 0 and 1 both give index 0. A draw of 5 returns 4, which selects '5' from digits.
	 */
	public int randomDigitIndex(){
		 int i = 1;
		 try{

		 Random ran = new Random();
		  i = ran.nextInt(digits.length());
		  if ((i - 1 )!= -1)
			  i--;
		 }
		 catch(Exception e){
			 
		 }
		 return i;
	 }
	
	/**
	 * Index 0 of portArray is a mode flag. With flag 1, entries 1 and 2 bound a range:
	 * {1,5060,5070} gives a random port in 5060..5070, {1,0,5070} gives 5070, and {1,5060,0} gives
	 * 5060. Otherwise one index from 1..length-1 is drawn and its value returned, which can be 0
	 * if that slot is empty. Any exception, including an array shorter than two entries (the log
	 * reads index 1 first), returns -1, which connectBss treats as "try the next server".
	 */
	public int pickPort(int portArray[]){
		int destinedPort = -1;
		try{
			int rangeStart;
			Log.d("ng","Port [0] " +portArray[1]);
			if(portArray[0] == 1){
		 		rangeStart = portArray[1];
		 		int rangeEnd = portArray[2];
		 		destinedPort = rangeEnd;
		 		if(rangeStart != 0)
		 		{
		 			if(rangeEnd == 0)
		 				destinedPort = rangeStart;
		 			else if(rangeStart < rangeEnd)
		 				destinedPort = randomPort(rangeStart,rangeEnd);
		 			else 
		 				destinedPort = randomPort(rangeEnd,rangeStart);
		 		}
				 }
		 	else{
		 		int upperLimit = portArray.length-1;
		 		int destinedArrayIndex = -1;
		 		int lowerLimit = 0;
		 		destinedArrayIndex = randomPort(lowerLimit, upperLimit);
		 			Log.d("ng","INDEX =" + destinedArrayIndex + " Len =" + upperLimit );
		 			// Index 0 holds the mode flag, not a port
		 			if(destinedArrayIndex == 0)
		 				destinedArrayIndex++;
		 		destinedPort = portArray[destinedArrayIndex];
			 }
		}
		 catch(Exception e){
			 destinedPort = -1;
			Log.e("ng","Provisioning Processing exception:"+ Log.getStackTraceString(e));
		 }
		return destinedPort;
	}
	/**
	 * Builds a string of count characters drawn from digits; count 0 gives an empty string, and
	 * "12345" is returned only if building throws.
	 */
	public String randomDigits(int count){
		String randomNum = "12345";
		 try{
		    StringBuffer randomNumBuffer = new StringBuffer();
		    for (int i = 0; i < count; i++)
		      randomNumBuffer.append(digits.charAt(randomDigitIndex()));
		    randomNum = randomNumBuffer.toString();
		 }
		 catch(Exception e){
			 
		 }
		    return randomNum;

	}
	@Override
    public void onBuddyStateChanged(SipBuddy buddy) {
    	// Posts the buddy as code 4 so the list update runs in handleMessage on the handler's
    	// thread rather than in this callback.
    	Message.obtain(handler, 4, buddy).sendToTarget();
    }
    
    @Override
    public void onIncomingCall(SipCall call) {
    	// Posts the call as code 1; handleMessage decides whether to answer it or delete it.
    	Message.obtain(this.handler, 1, call).sendToTarget();
    }
    /**
     * Switches the pager to the keypad page (index 1) and puts the value in the number field.
     * Unless it equals the stored IVR number, a leading '+' is dropped and every character other
     * than a digit, '#' or '*' is removed: "+1 (555) 010-2#" becomes "15550102#". Does nothing
     * before the pager exists or if the keypad fragment is not created.
     */
    @Override
    public void onValue(String value) {
        if(viewPager!=null) {
        	keypadFragment= (KeypadFragment) pagerAdapter.getFragment(1);
            if(keypadFragment != null) {
                viewPager.setCurrentItem(1);
                if (!MainActivity.prefs.getString("pref_key_ivr", "").equals(value)) {
      		
                	if(value.startsWith("+"))
      	  				value = value.substring(1, value.length());
                	// Keep only digits, '#' and '*'
                	for(int i =0; i < value.length(); i++)
                	{
                		if(!Character.isDigit(value.charAt(i)) && (value.charAt(i) != '#') && (value.charAt(i) != '*'))
                		{
                			value = value.substring(0,i) + value.substring(i+1, value.length());
                			// Steps back after a removal so that the character shifted into
                			// position i is checked too.
                			i--;
                		}
                	}
                }
                	keypadFragment.setNumber(value);
                }
    	}
    }

    
    
    /**
     * Turns a pjsua registration result into the status text compared elsewhere: expires 0 gives
     * "Unregistration", any 2xx code adds " successful", and any other code adds " failed: " plus
     * the reason. A 404 with reason "Not Found" therefore becomes "Registration failed: Not
     * Found". The text goes to handleMessage as code 3.
     */
    @Override
    public void onRegistrationState(pjsip_status_code code, String reason,int expires) {
        Log.d("jdoe","HELLO");
    	String notify;
        if (expires == 0)
            notify = "Unregistration";
        else
            notify = "Registration";

        if (code.swigValue()/100 == 2)
            notify += " successful";
        else
            notify += " failed: " + reason;
        
        Message.obtain(handler, 3, notify).sendToTarget();
    }
    KeypadFragment keypadFragment;
    CallLogFragment callTabFragment;
    
    
    
    /**
     * The order matters: prefs must be loaded before any credential or provisioning key is read,
     * and the version reset must run before startProvisioning reads those keys. Messages posted by
     * provisioning are dispatched on this looper only after onCreate returns, so the pager and
     * tabs set up below exist before showMainView uses them.
     */
    @Override
    protected void  onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        keyguardManager=(KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        Log.d("Oncreate","Opened again");
        splashShowing=true;
		actionBar = getSupportActionBar();
		actionBar.hide();
		splashView=(LinearLayout) findViewById(R.id.splash_view);
        DialerUtils.showNetworkWarning(this);
        callbackListener=this;
        sharedHandler=handler;
        MainActivity.appContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        opcode = MainActivity.prefs.getString("pref_key_opcode", "");
        username = MainActivity.prefs.getString("pref_key_username", "");
        password = MainActivity.prefs.getString("pref_key_password", "");
        opcodeView = (LinearLayout) findViewById(R.id.opcode_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
         try {
             PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
             int verCode = pInfo.versionCode;
             versionName = pInfo.versionName;
             Log.d("ng","Version code = "+ versionName);
             // A stored value of 0 means no version has been recorded yet. On a first run or an
             // upgrade, appfile.txt is deleted, the four BSS list keys are reset to "NULL" (which
             // startProvisioning treats as "no saved servers"), and the attempt counter is reset
             // to 0. The new version is recorded only if clearing the cache succeeds, so a failed
             // clear repeats the reset on the next launch.
             int storedVers=MainActivity.prefs.getInt(versionCodeKey, 0);
            // First run or upgrade: reset stored provisioning data
            if (storedVers==0 ||storedVers < verCode) {
            	Log.d("ng","Stored Version code = "+ storedVers);
            	FileStore store=new FileStore(MainActivity.this);
             	if(store.deleteFile("appfile.txt"))
             		Log.d("ng","File deleted");
             	prefEditor =MainActivity.prefs.edit();
        		prefEditor.putString(MainActivity.portStorePrefKey,"NULL");
                prefEditor.putString(MainActivity.interProtoPrefKey,"NULL");
                prefEditor.putString(MainActivity.protoStorePrefKey,"NULL");
                prefEditor.putString(MainActivity.appProtoPrefKey,"NULL");
                prefEditor.putInt(MainActivity.sigAttemptPrefKey,0);
                 prefEditor.commit();
             if(clearCache(getApplicationContext()))
             {
            	 prefEditor =MainActivity.prefs.edit();
            	 prefEditor.putInt(versionCodeKey, verCode);
            	 prefEditor.commit();
            	 	
             }
             else
             {
             	Log.d("ng","Cache not changed");
             }
             }

         } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();

         }
         // pjsuaManager is static and can outlive an activity instance within the process, so it is
         // created only once.
         if (MainActivity.pjsuaManager == null) {
	         pjsuaManager = new PjsuaManager();
         }
	       // Runs before the tabs and pager are built; its results come back only through handler
	       // messages.
	       startProvisioning();
        networkReceiver = new NetworkChangeReceiver(MainActivity.this);
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered here and unregistered in onDestroy; the two calls must stay paired, or
        // unregisterReceiver throws for a receiver that was never registered.
        this.registerReceiver(networkReceiver, filter);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        pagerAdapter= new SectionsPagerAdapter(this,getSupportFragmentManager());
        viewPager=(ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener(this));

        for(int i=0;i<pagerAdapter.getCount();i++)
        {
            // The tab at index 1 starts selected, the same page onValue switches to for the
            // keypad.
            actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this), i==1);
        }

        Intent fromIntent = getIntent();
        if (Intent.ACTION_SEARCH.equals(fromIntent.getAction())) {
            searchQuery = fromIntent.getStringExtra(SearchManager.QUERY);
        }
        // The extra is normalised to an empty string so later reads need no null check.
        dialNumber = fromIntent.getStringExtra("number_to_dial");


        if (dialNumber == null) {
            dialNumber="";
        }



    }
    
    String searchQuery = "";
    String dialNumber;
    NetworkChangeReceiver networkReceiver;
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept in a static field so the static status methods can update it from anywhere.
        registerStatusItem = menu.findItem(R.id.register_status);
        return true;
    }
    @Override
    protected void onDestroy()
    {
    	unregisterReceiver(networkReceiver);
    	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean returnValue = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            openSettings();
        }
       else if (id == R.id.action_about_us) {
            startActivity(new Intent(this, AboutUsActivity.class));
        } 
       else if (id == R.id.action_exit) {
            // Code 0 shuts down pjsua and may kill the whole process; finish() also closes the
            // activity in case it does not.
            Message msg=Message.obtain(handler, 0); 
		    msg.sendToTarget();
            finish();
        }  else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    // Returns -1 when the caller should try the next BSS address
    public int connectBss(int count)
	{
		try{
          if(count >=  bssAddresses.length){
      		dialerInfo = new DevicePacketBuilder(getApplicationContext());
        	provisionData = dialerInfo.buildPacket(false, versionName);
 			if(provisionData != null) {
	            ConnectionManager connMgr = new ConnectionManager();
	            connMgr.loadPeersFromFile(provisionData);
 			}
 			else
 			{
 				Message msg1=Message.obtain(handler, 0); 
		 	    msg1.sendToTarget();
 			}
         	return 0;
         }
         else
         {
         // Advancing bssIndex before any -1 return is what lets the callers' loop move to the next
         // server and eventually reach the end of the list.
         bssIndex++;
         Log.d("ng","bss count = " + bssIndex + "Count  =" + count);
         int selPort = pickPort(bssPorts[count]);
      if (selPort < 0){
      	dialerInfo = new DevicePacketBuilder(getApplicationContext());
      	return -1;
         }
      
         else
         {
        	 
         	// Protocol 2 with mode 0 sends over UDP, protocol 1 with mode 1 over SSL, and protocol
         	// 1 with mode 0 over TCP; any other pair skips this server.
         	if((Integer.parseInt(bssProtoTypes[count])==2) &&(Integer.parseInt(bssAppModes[count])==0)){
                 UdpProvisionTask udpSender = new UdpProvisionTask(provisionData,bssAddresses[count],selPort,false, true);
                 Thread udptask = new Thread(udpSender);
                 udptask.start();
       	 			}
       	 else if(Integer.parseInt(bssAppModes[count])==1 && (Integer.parseInt(bssProtoTypes[count])==1))
          {
          	  SslSocketSender sslSender = new SslSocketSender(provisionData, bssAddresses[count], selPort,false, true);
                Thread ssltask = new Thread(sslSender);
                ssltask.start();
          }
          else if((Integer.parseInt(bssProtoTypes[count])==1) &&(Integer.parseInt(bssAppModes[count])==0)){
              TcpProvisionTask tcpSender = new TcpProvisionTask(provisionData, bssAddresses[count], selPort,false, true);
              Thread tcptask = new Thread(tcpSender);
              tcptask.start();
    			            	 
          }
          else
          {
          	return -1;
          }
          	 
       }
        // 0 means a send attempt was started; its outcome arrives later as a handler message.
        return 0;
        }
		}
		catch(Exception e){
			Log.e("ng","Provisioning Processing exception:"+ Log.getStackTraceString(e));
			dialerInfo = new DevicePacketBuilder(getApplicationContext());
        	provisionData = dialerInfo.buildPacket(false, versionName);
        	 if(provisionData != null) {
		            ConnectionManager connMgr = new ConnectionManager();
		            connMgr.loadPeersFromFile(provisionData);
        	 }
        	 else
        	 {
        		 Message msg1=Message.obtain(handler, 0); 
        		 msg1.sendToTarget();
        	 }
        	 return 0;	
		}
		
	}
	/**
	 * Parallel arrays, each parsed from a ';'-separated preference, so entry i of each describes
	 * the same server. bssPorts[i] holds that server's ':'-separated integers with the mode flag
	 * first, in the layout pickPort reads.
	 */
	String[] bssAddresses,bssProtoTypes,bssAppModes, portGroupParts;
	int [][] bssPorts;
	String opcode;
	public String emptyText = "";
	LinearLayout opcodeView;
    ProgressBar progressBar;
	/**
	 * Index of the next server connectBss will try; static, so its value survives recreation of
	 * the activity within the same process.
	 */
	public static int bssIndex = 0;
	/**
	 * Preference keys for the saved BSS lists; the string "NULL" stored under them marks "no saved
	 * servers".
	 */
	public static String interProtoPrefKey = "InterProto";
	public static String portStorePrefKey = "portStore";
	public static String protoStorePrefKey = "protoStore";
	public static String appProtoPrefKey = "appProtoStore";
	public static String sigAttemptPrefKey = "sigAttempt";
	public static boolean dialerReady=true;
	public SharedPreferences.Editor prefEditor;

	  /**
	   * If saved server lists exist, parses them, builds a packet with true, sends the device
	   * details to SettingsTunnel, and tries the servers in order through connectBss. A parse
	   * failure, or lists reset to "NULL", builds a packet with false and loads it through
	   * ConnectionManager instead. Either way, a SocketWatchdog thread is started afterwards. Any
	   * other exception posts code 0, which shuts the dialer down.
	   */
	  public void  startProvisioning()
	{
		  try{
		 dialerInfo = new DevicePacketBuilder(getApplicationContext());
		 provisionData = new byte[8192];
		  String savedAddresses = MainActivity.prefs.getString(interProtoPrefKey, "");
	      String savedPorts = MainActivity.prefs.getString(portStorePrefKey, "");
	      String savedProtocols = MainActivity.prefs.getString(protoStorePrefKey, "");
	      String savedModes = MainActivity.prefs.getString(appProtoPrefKey, "");
	      if (!savedAddresses.equalsIgnoreCase("NULL"))
	      {
	          try
	          {
	        	 bssAddresses = savedAddresses.split(";");
	        	 bssProtoTypes = savedProtocols.split(";");
	        	 bssAppModes = savedModes.split(";");
	        	 Log.d("ng", " BS SEND  " + savedAddresses + " " + savedPorts
	        			  + " " + savedProtocols + " " + savedModes);
	        	 String[] bssPortGroups = savedPorts.split(";");	
	        	 // Example: ports "1:5060:5070;0:5060:0:5080" give bssPorts[0] = {1,5060,5070} and
	        	 // bssPorts[1] = {0,5060,0,5080}.
	        	 bssPorts = new int [bssPortGroups.length][];
		        
	        	 for(int i=0; i < bssPortGroups.length; i++){
	        		 portGroupParts =  bssPortGroups[i].split(":");
	        		 bssPorts[i] = new int[portGroupParts.length];
		        	 for(int j=0; j < portGroupParts.length; j++){
		        		 bssPorts[i][j] = Integer.parseInt(portGroupParts[j]);
		        		 Log.d("ng", " BS SEND 222222    " + bssPorts[i][j]);
		        	 }
		        	 
	        	 }
	            provisionData = dialerInfo.buildPacket(true,versionName);
	            if (dialerInfo.imei == null)
	            	dialerInfo.imei = "Android" + randomDigits(16);
	             if (versionName == null)
	            	 versionName="NOT FOUND";
	             if (dialerInfo.osVersion.toString() == null)
	            	 	dialerInfo.osVersion.append("NOT FOUND");
	             if (dialerInfo.networkType ==  null)
	            	 dialerInfo.networkType = "NOT FOUND";
	            	SettingsTunnel.exchangeDialerInfo(dialerInfo.imei, "android " + versionName, dialerInfo.osVersion.toString(), dialerInfo.networkType,0,0);
	             
	            if(provisionData == null)
	            {
	            	Log.d("ng"," Info is null ");
	            }
	            
	            // Ends because every -1 return first advanced bssIndex, and connectBss returns 0
	            // once the index reaches the end of the list.
	            while (connectBss(bssIndex) == -1){}
	          }
	          catch(Exception e){
	        	Log.e("ng","Provisioning Processing exception:"+ Log.getStackTraceString(e));
	  			// Same fallback as when no servers are saved, so a corrupt saved list still
	  			// produces a provisioning packet.
	  			provisionData = dialerInfo.buildPacket(false, versionName);
	  			 if (dialerInfo.imei == null)
		            	dialerInfo.imei = "Android" + randomDigits(16);
		             if (versionName == null)
		            	 versionName="NOT FOUND";
		             if (dialerInfo.osVersion.toString() == null)
		            	 	dialerInfo.osVersion.append("NOT FOUND");
		             if (dialerInfo.networkType ==  null)
		            	 dialerInfo.networkType = "NOT FOUND";
		            	SettingsTunnel.exchangeDialerInfo(dialerInfo.imei, "android " + versionName, dialerInfo.osVersion.toString(), dialerInfo.networkType,0,0);
	  			ConnectionManager connMgr = new ConnectionManager();
	  			connMgr.loadPeersFromFile(provisionData);
	  		 }
	      }
	      else
	      {
	        	 provisionData = dialerInfo.buildPacket(false, versionName);
	        	 
	        	 if (dialerInfo.imei == null)
		            	dialerInfo.imei ="Android" +randomDigits(16);
		             if (versionName == null)
		            	 versionName="NOT FOUND";
		             if (dialerInfo.osVersion.toString() == null)
		            	 	dialerInfo.osVersion.append("NOT FOUND");
		             if (dialerInfo.networkType ==  null)
		            	 dialerInfo.networkType = "NOT FOUND";
		            	SettingsTunnel.exchangeDialerInfo(dialerInfo.imei, "android " + versionName, dialerInfo.osVersion.toString(), dialerInfo.networkType,0,0);
		           
	        	 ConnectionManager connMgr = new ConnectionManager();
	        	 connMgr.loadPeersFromFile(provisionData);
	            }
	            SocketWatchdog provisionThreadWatchdog = new SocketWatchdog();
	    		Thread watchDogThread = new Thread(provisionThreadWatchdog);
	    		watchDogThread.start(); 
	 }
	       
	     catch(Exception e){
	    	 Log.e("ng","Provisioning Processing exception:"+ Log.getStackTraceString(e));
	    	 Message msg1=Message.obtain(handler, 0); 
	    	 msg1.sendToTarget();
	    	 
	  	 }
	     
	}

    @Override
	public void onCallStateChanged(SipCall call) {

		try{
			CallInfo info = call.getInfo();
			Log.d("ng","call state " + info.getStateText());
		}
		catch(Exception e)
		{
			
		}
        if (activeCall != null && call.getId() == activeCall.getId()) {
        	CallInfo info= null;
        	try{
        		 info = call.getInfo();
        		 Log.d("ng", "Inside notify call state"+info.getStateText());
        
        	}
        	catch(Exception e)
        	{
        		Log.e("ng","Busy  exception: 2"+ Log.getStackTraceString(e));
        	}
        	Message.obtain(handler, 2, info).sendToTarget();
        	

            if (info != null && info.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY        && callConnecting == false) {
            	callConnecting = true;
            	Log.d("ng","Checking");
            	if(info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_RINGING.swigValue() && !ringing)
            	{
            	ringing = true;
            	Log.d("ng", "180 Ringing");
                RingbackTonePlayer tonePlayer = new RingbackTonePlayer();
                Thread toneThread = new Thread(tonePlayer);
                toneThread.start();
            	}
            	if(info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_PROGRESS.swigValue())
            	{
                ringing = true;
                Log.d("ng", "183 Progress");
            	callConnecting = false;
               
            	}
            	
            }
            if(info != null && (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING  || info.getState() ==
pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)) {
            	callConnecting = false;
            	ringing = false;
            }
            if(info !=null && info.getState()==pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
            {
            	callConnecting = false;
            	ringing = false;
            	MainActivity.lastCallDuration=new TimeVal();
            	   try {
            // Reads the duration before activeCall is cleared below; after that, the info of the
            // ended call is out of reach here.
            MainActivity.lastCallDuration=MainActivity.activeCall.getInfo().getConnectDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
               activeCall = null;
               
            }
        }
    }		
    
	     
    @Override
    public void onBackPressed() {
        // The same listener serves both buttons and decides from the button pressed whether to
        // exit.
        ExitDialogListener listener = new ExitDialogListener(MainActivity.this);
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setMessage("Do you want to exit " + getResources().getString(R.string.app_name)+ "?")
                .setTitle(getResources().getString(R.string.app_name))
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener)
                .setIcon(R.drawable.ic_launcher)
                .show();
    }
    /**
     * Deletes the app's cache directory, including the directory itself; returns false if the
     * directory is missing or any entry could not be removed, and onCreate then leaves the stored
     * version unchanged.
     */
    public  boolean clearCache(Context context) {
        boolean val=false;
       try {
           File cacheDir = context.getCacheDir();
           if (cacheDir != null && cacheDir.isDirectory())
               val=deleteRecursive(cacheDir);
       } catch (Exception e)
       {
        Log.d("ng","Cache exception");
        	Log.e("ng","Cache Exception:"+ Log.getStackTraceString(e));
       }
       return val;
    }

	/**
	 * Depth first: a directory's children are removed before the directory, and the first child
	 * that cannot be deleted stops the walk and returns false, leaving its siblings and parent in
	 * place.
	 */
	public boolean deleteRecursive(File fileOrDirectory) {
        boolean val=false;
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
        {
            String[] listChildFiles = fileOrDirectory.list();
            for (int i=0;i<listChildFiles.length;i++)
            {
                if(deleteRecursive(new File(fileOrDirectory, listChildFiles[i])))
                {
                    Log.d("ng","Cache deleted");
                }
                else
                {
                    Log.d("ng","Cache not deleted");
                    return false;
                }
            }
        }
        val=fileOrDirectory.delete();
        return val;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    viewPager.setCurrentItem(tab.getPosition());
       	// Returning to the call log tab reloads the entries and closes any open selection action
       	// mode so it does not act on stale rows.
       	if(tab.getPosition()==0)
    	{
    	callTabFragment=(CallLogFragment)pagerAdapter.getFragment(0);
    	if(callTabFragment!=null)
    	{
    	callTabFragment.loadCallLogs();
    	if(callTabFragment.actionMode!=null)
    		callTabFragment.actionMode.finish();
    	}
    	}
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }


	/**
	 * Dispatches the message codes posted by this class and by the provisioning and network code.
	 * Codes 11, 12, 13, 21, 22 and 15 are handled by separate ifs and then reach the closing else,
	 * so the method returns false for them; the Handler then calls its own handleMessage, which
	 * this plain Handler does not override.
	 */
	@Override
	public boolean handleMessage(Message msg) {


		if(msg.what==11)
		{
			 Log.d("ng", "Updating balance");
            updateStatusText();
		}
		// Provisioning finished: create or reuse the pjsua account, apply the server's branding,
		// then register if credentials exist, or show the main view and open settings to ask for
		// them.
		if(msg.what==12)
		{
			
			setupAccount();
			if (ConnectionManager.session != null) {
				if(ConnectionManager.session.footer!=null)
	        	   serverNotices=ConnectionManager.session.footer.split(";");
	            if(ConnectionManager.session.brandName != null)
	            	serverTitle=ConnectionManager.session.brandName;
	        }
			  if(!TextUtils.isEmpty(serverTitle))
	              setTitle(serverTitle);
	  		  if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) { //Non-empty value for username and password
	  			Log.d("ng","Register calling");
	  			registerBlocked=false;
	  			registerAccount();
	  		} else { //Empty username and/or password: ask for them in settings
	  			 showMainView();
	  		Intent intent=new Intent(MainActivity.this, SettingsActivity.class);
	  		startActivity(intent);
	  					
	     
	  		}	
		}
		// Server data arrived without a registration step: leave the splash screen once, refresh
		// branding and the status label.
		if(msg.what==13)
		{
			
			  if(splashShowing){
				  showMainView();

			  }
			if (ConnectionManager.session != null) {
				 	 if(ConnectionManager.session.footer!=null)
		        	   serverNotices=ConnectionManager.session.footer.split(";");
		            if(ConnectionManager.session.brandName != null)
		            	serverTitle=ConnectionManager.session.brandName;
		            
		        }
			  if(!TextUtils.isEmpty(serverTitle))
	              setTitle(serverTitle);
			  updateStatusText();
		}
	
		// Codes 21, 22, 15 and 24 are fatal server or configuration errors: each leaves the splash
		// screen, shows a dialog, and blocks both registration and settings until provisioning
		// succeeds again.
		if(msg.what == 21)
		{
			  if(splashShowing){
				   showMainView();
		 	    	
		 	    }
			new AlertDialog.Builder(MainActivity.this)
		    .setMessage("Invalid Opcode! Please change the opcode")
		    .setNeutralButton("OK", new DismissDialogListener(MainActivity.this))
		    .show(); 
			registerBlocked=true;
			settingsBlocked=true;
		
		}
		if(msg.what == 22)
		{
			
			  if(splashShowing){
				   showMainView();
		 	    	
		 	    }
			  new AlertDialog.Builder(MainActivity.this)
			    .setMessage("Unable to communicate with server! Please Restart the dialer or check your internet connection")
			    .setNeutralButton("OK", new DismissAlertListener(MainActivity.this))
			    .show();
			  	registerBlocked=true;
		  		settingsBlocked=true;
			
		}
		if(msg.what == 15)
		{
			
			  if(splashShowing){
				  showMainView();
		 	    	
		 	    }
			new AlertDialog.Builder(MainActivity.this)
			.setMessage("Wrong communication ")
		    .setNeutralButton("OK", new DismissPromptListener(MainActivity.this))
		    .show();
		  	registerBlocked=true;
	  		settingsBlocked=true;
			
		
		}
		
		if(msg.what == 24)
		{
			
			  if(splashShowing){
				   showMainView();
		 	    	
		 	    }
			
			new AlertDialog.Builder(MainActivity.this)
			.setMessage("Incorrect Settings ! Please Restart the dialer or change opcode ")
		    .setNeutralButton("OK", new DismissNoticeListener(MainActivity.this))
		    .show();
		  	registerBlocked=true;
	  		settingsBlocked=true;
			
		}
		else if(msg.what == 23)
		{
			
			  if(splashShowing){
				   showMainView();
		 	    	
		 	    }
			
			new AlertDialog.Builder(MainActivity.this)
			.setMessage("Balance cannot be found ")
		    .setNeutralButton("OK", new DismissWarningListener(MainActivity.this))
		    .show();
			
		}
		else if(msg.what == 25)
		{
			
			// Kept set so that a later successful registration does not unblock settings; only the
			// settings are blocked here, not registration.
			callSettingsError=true;
			
			  if(splashShowing){
				   showMainView();
		 	    	
		 	    }
			new AlertDialog.Builder(MainActivity.this)
			.setMessage("Incorrect call settings found. Call cannot be made.Please Restart the dialer or change opcode ")
		    .setNeutralButton("OK", new DismissInfoListener(MainActivity.this))
		    .show();
		
			settingsBlocked=true;
			
			
		}
		
		
		
		
		else if(msg.what == 0)
		{
			Log.d("ng","Going to destroy");
			// Shuts pjsua down only if it was started. A stopped connection manager shows its
			// error in a dialog that cannot be dismissed except through its button; otherwise the
			// process is killed outright.
			if(PjsuaManager.initRequested)
			pjsuaManager.shutdown();
            if(ConnectionManager.stopped)
            {
            	final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
    	   		 alertDialog.setMessage(ConnectionManager.errorMessage);
    	   		  alertDialog.setButton("Ok", new DestroyListener(MainActivity.this));

    	   		  
    	   		  alertDialog.show();
    	   		  alertDialog.setCanceledOnTouchOutside(false);
    	   		  alertDialog.setCancelable(false);
            }
            else
            {
           MainActivity.this.finish();
           Runtime.getRuntime().gc();
           android.os.Process.killProcess(android.os.Process.myPid());
            }
		}
		else if(msg.what == 2) {

            final CallInfo ci = (CallInfo) msg.obj;

        // Forwards the call state only while CallActivity has registered its handler; otherwise
        // the update is dropped.
        if (CallActivity.uiHandler != null) {
        Message.obtain(CallActivity.uiHandler, 2, ci).sendToTarget();
        }
        }
        else if(msg.what == 4)
        {
        	SipBuddy buddyDetails = (SipBuddy) msg.obj;
        	// accountList rows follow account.buddies order, so a row is updated only when both
        	// lists have the same size.
        	int sourceIndex = account.buddies.indexOf(buddyDetails);
        	if(sourceIndex >= 0 && account.buddies.size() == accountList.size()) {
            	((Map<String,String>)accountList.get(sourceIndex)).put("status", buddyDetails.getPresenceText());
            	statusAdapter.notifyDataSetChanged();
            	onCallStateChanged(activeCall);
        	}
        }
		
		else if(msg.what==3)
		{
			registrationStatus = (String)msg.obj;
			Log.d("ng",MainActivity.registrationStatus);
			
			// A request timeout with more than one signalling entry reapplies the session
			// settings, rebuilds the signalling tunnel, and registers again right away.
			if(MainActivity.registrationStatus.equalsIgnoreCase("Registration failed: Request Timeout"))
			{
				if(ConnectionManager.session!=null && ConnectionManager.session.signallingCount>1)
				{
					ConnectionManager.session.applySettings(ConnectionManager.session);
					Log.d("ng",MainActivity.registrationStatus);
					SettingsTunnel.createSignalTunnelAgain();
					Log.d("ng",MainActivity.registrationStatus+"hello");
					registerAccount();
				}
				settingsBlocked=true;
				
			}
			
			if(MainActivity.registrationStatus.equalsIgnoreCase("Registration failed: Not Found") ||  MainActivity.registrationStatus.equalsIgnoreCase("Registration failed: Forbidden"))
			{
                if(!MainActivity.this.isFinishing())
                	new AlertDialog.Builder(MainActivity.this)
    				.setMessage("Invalid Username/Password")
    			    .setNeutralButton("OK", new DismissMessageListener(MainActivity.this))
    			    .show();
				
				settingsBlocked=true;
			}
			
			if(MainActivity.registrationStatus.equalsIgnoreCase("Registration successful"))
			{ 
				// After a success, the server entry that worked is persisted when the session
				// offers more than one.
				if(ConnectionManager.session!=null && ConnectionManager.session.signallingCount>1)
				{
					saveBssState();	
				}
				if(!callSettingsError) {
					settingsBlocked=false;
				}
			}
			else {
				settingsBlocked=true;
			}
			// An empty username overrides whatever result arrived with "Empty", which matches none
			// of updateStatusText's cases.
			if(TextUtils.isEmpty(MainActivity.username)) {
				MainActivity.registrationStatus= "Empty";
				settingsBlocked=true;
			}
			updateStatusText();
		}
    	  else if (msg.what == 1) {

				

		    	// Accepts one incoming call: while another is active, the new one is deleted.
		    	// Otherwise it is answered with 180 Ringing, becomes activeCall even if answering
		    	// threw, and CallActivity is started to show it.
		    	final CallOpParam prm = new CallOpParam();
		    	SipCall incomingCall= (SipCall) msg.obj; 

              // Only one call at a time
              if (activeCall!=null) {
                  incomingCall.delete();
                  return true;
              }
              
              prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
              try{
              incomingCall.answer(prm);
              }
              catch(Exception e)
              {
            	 
              }
              activeCall = incomingCall;

              Intent intent = new Intent(this, CallActivity.class);
              startActivity(intent);
              
		    }
		else if(msg.what == 14)
		{
			// Retry request: continue with the next untried server from the current bssIndex.
			while (connectBss(bssIndex) == -1){}
		}
    	else if(msg.what==17)
    	{
    		new AlertDialog.Builder(MainActivity.this)
			.setMessage("Call Limit Exceeded.Please contact service provider to upgrade package.")
		    .setNeutralButton("OK", new CallLimitListener(MainActivity.this))
		    .show();
    		
    	}
    	else
    	{
    		return false;
    	}
    	return true;
		
	}
	/**
	 * Leaves the splash screen; splashShowing keeps the message branches from doing this twice.
	 */
	public void showMainView() {
        splashShowing=false;
		splashView.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		actionBar.show();
	}
    static boolean callSettingsError;

	/**
	 * Starts pjsua only once per process, as tracked by PjsuaManager.initRequested. On the first
	 * call it creates an account with a placeholder identity and ICE disabled, which
	 * registerAccount later overwrites with the real server; after that it reuses the first
	 * account and its config.
	 */
	public void setupAccount() {
		 if (MainActivity.pjsuaManager == null) {
             pjsuaManager = new PjsuaManager();
         }
         if (!PjsuaManager.initRequested) {
        	 Log.d("ng","21");
        	 pjsuaManager.start(callbackListener, getFilesDir().getAbsolutePath());
         }

         if(pjsuaManager.accounts.size() == 0) {
        	 Log.d("ng","11");
             accountConfig = new AccountConfig();
             accountConfig.setIdUri("sip:localhost");
             accountConfig.getNatConfig().setIceEnabled(false);

             account = pjsuaManager.addAccount(accountConfig);
         }
         else {
        	 Log.d("ng","12");
             account = (SipAccount) pjsuaManager.accounts.get(0);
             accountConfig = account.config;
         }

	}
	
	/**
	 * Persists every field of the signalling entry that just registered, read at currentIndex-1,
	 * under fixed keys; currentIndex must be at least 1, which registerAccount ensures before it
	 * registers.
	 */
	public void saveBssState() {
		if(ConnectionManager.session != null){
			prefEditor = MainActivity.prefs.edit();
			prefEditor.putString("nameKey",  ConnectionManager.session.signallingIps[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("bs_sig_port_start", ConnectionManager.session.signallingPortStarts[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("bs_sig_port_end", ConnectionManager.session.signallingPortEnds[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("bs_sig_port3", ConnectionManager.session.signallingPort3s[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("bs_sig_port4", ConnectionManager.session.signallingPort4s[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("bs_sig_port5", ConnectionManager.session.signallingPort5s[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("enc_type", ConnectionManager.session.encryptionTypes[ConnectionManager.session.currentIndex -1]);
				prefEditor.putString("enc_key", ConnectionManager.session.encryptionKeys[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("bs_sig_app_mode", ConnectionManager.session.applicationModes[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("signallingChildCount", ConnectionManager.session.childCounts[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("signallingPacketsPerChild", ConnectionManager.session.packetsPerChild[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("signallingMode", ConnectionManager.session.signallingModes[ConnectionManager.session.currentIndex -1]);
				prefEditor.putInt("tp_mode", ConnectionManager.session.transportModes[ConnectionManager.session.currentIndex -1]);
				prefEditor.commit();
		}
		
	}



}
