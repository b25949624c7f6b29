/*
 * Bridges a Unity game to item tags read over NFC or Bluetooth LE. The static Check methods report
 * adapter state straight to a Unity object through UnitySendMessage, while StartNfc and
 * StartBluetooth launch this activity with GameObject, Method, Error and Start extras. With Start
 * "nfc", onResume enables foreground dispatch so a tag arrives in onNewIntent, which authenticates
 * and reads pages 4 to 15 in one call; with "ble", onResume checks location permissions, then
 * startBle scans for an L5_TOUCH device and the listener reads pages 4, 5 and 15 one after
 * another, falling back to NFC when Bluetooth is off. Either read becomes a BinaryData whose text
 * goes to Method, while cancels and NFC errors go to Error, and both then finish the activity. A
 * chained animation loops on screen meanwhile.
 */
package kr.co.mitavik.libnfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import kr.co.mitavik.libnfc.ble.BleComposite;

public class TagReaderActivity extends Activity implements Animation.AnimationListener {

	NfcAdapter nAdapter;
	
	private static final int REQUEST_BLUETOOTH_ALLOW = 1;
	private static final int PERMISSION_REQUEST = 131;
	
	/**
	 * Starts as all 0xff bytes and is replaced by onUID or onTagChanged; every BLE page request
	 * passes the current value to makeReadOrderWithPass.
	 */
	private byte[] UID = { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff };
	
	private BleComposite bleComposite;
	
	TranslateAnimation	animTrans01, animTrans02;
	AlphaAnimation		animAlphaWifi, animAlphaEff;

	/**
	 * Holds the "Start" extra; onCreate, onResume and userCancel branch on "nfc" or "ble", and any
	 * other value starts no reader at all.
	 */
	String start;
	/**
	 * Sends "nfc|bt" as 0 or 1 flags, for example "1|0" when NFC is on and Bluetooth is off or
	 * absent. A device without NFC gives a null adapter, which counts as off.
	 */
	static public void CheckDevice(Context c, String _GameObject, String _Method) {
		if(_Method == null || _Method.isEmpty()) return;
		
		NfcAdapter nfc = NfcAdapter.getDefaultAdapter(c);	// Can be null
		boolean isNFC = nfc != null && nfc.isEnabled();
		boolean isBT = false;
		
		BluetoothAdapter bta = ((BluetoothManager)c.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		isBT =  (bta != null && bta.isEnabled());
		
		UnityPlayer.UnitySendMessage(_GameObject, _Method, String.format("%d|%d", (isNFC ? 1 : 0), (isBT ? 1 : 0)));
	}
	
	static public void CheckNfc(Context c, String _GameObject, String _Method) {
		if(_Method == null || _Method.isEmpty()) return;
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(c);
		try {
			// Without NFC the adapter is null, isEnabled throws, and the catch reports "false"
			// instead; otherwise the boolean is sent as the text "true" or "false".
			UnityPlayer.UnitySendMessage(_GameObject, _Method, "" + adapter.isEnabled());	// Can be null
		}catch(Exception e) {
			UnityPlayer.UnitySendMessage(_GameObject, _Method, "false");
		}
		
	}
	
	static public void CheckBluetooth(Context c, String _GameObject, String _Method) {
		
		if(_GameObject == null || _GameObject.isEmpty()) {
			return;
		}
		if(_Method == null || _Method.isEmpty()) {
			return;
		}
				
		// Below Lollipop this always reports "false", in step with onCreate, which only sets up
		// the BLE reader from Lollipop on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			UnityPlayer.UnitySendMessage(_GameObject, _Method, "false");
		}else {
			BluetoothManager manager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = manager.getAdapter();
			if(adapter != null && adapter.isEnabled()) {
				UnityPlayer.UnitySendMessage(_GameObject, _Method, "true");
			}else {
				UnityPlayer.UnitySendMessage(_GameObject, _Method, "false");
			}
		}
	}
	
	/**
	 * The extras are read back in onCreate; Error names the Unity method that receives failure and
	 * cancel text.
	 */
	static public void StartNfc(Activity c, String _GameObject, String _Method, String _Error) {
		Intent i = new Intent(c, TagReaderActivity.class);
		i.putExtra("GameObject", _GameObject);
		i.putExtra("Method", _Method);
		i.putExtra("Error", _Error);
		i.putExtra("Start", "nfc");
		c.startActivity(i);
	}
	
	static public void StartBluetooth(Activity c, String _GameObject, String _Method, String _Error) {
		Intent i = new Intent(c, TagReaderActivity.class);
		i.putExtra("GameObject", _GameObject);
		i.putExtra("Method", _Method);
		i.putExtra("Error", _Error);
		i.putExtra("Start", "ble");
		c.startActivity(i);
	}
	
	String gameObject;
	String method;
	String error;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tag_reader);
		
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		// OR-ing the flag in leaves uiOptions unchanged only when the flag is already set.
		boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
		if (isImmersiveModeEnabled) {
		    Log.i(TAG, "Turning immersive mode mode off. ");
		} else {
		    Log.i(TAG, "urning immersive mode mode on.");
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// XOR flips each flag rather than setting it, so a flag already present in uiOptions
			// is cleared.
			uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		
		gameObject = getIntent().getStringExtra("GameObject");
		method = getIntent().getStringExtra("Method");
		error = getIntent().getStringExtra("Error");
		start = getIntent().getStringExtra("Start");
		
		// The OK button behaves like the back key and reports a cancel to the Error method.
		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				userCancel();
			}
		});

		if("ble".equals(start)) {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = manager.getAdapter();
			// The enable request runs alongside the rest of setup; startBle, reached later from
			// onResume, switches to NFC if the adapter is still off.
			if(adapter == null || adapter.isEnabled() == false) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH_ALLOW);
			}
			bleComposite = new BleComposite(this);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				bleComposite.init();
				bleComposite.setConnectionListener(new BleComposite.OnBleCompositeFragmentConnectionListener() {
					
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						
						BluetoothDevice device = result.getDevice();
						
						// Scanning stops before connecting, so only the first L5_TOUCH match leads
						// to a connect.
						if(device.getName() != null && device.getName().startsWith("L5_TOUCH")) {
							setMessage("블루투스 기기를 찾았습니다.");
							bleComposite.stopScanning();
							bleComposite.connectDevice(device);
						}
					}
					@Override
					public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
						
					}
					@Override
					public void onReadyBLE() {
						setMessage("블루투스 기기에 아이템을 올려주세요.");
						// The UID answer comes back through onUID or onTagChanged.
						bleComposite.requestUID();
					}
					
					@Override
					public void onBatchScanResults(final List<ScanResult> results) {
						
					}

					@Override
					public void onScanFailed(final int errorCode) {
						
					}
				});
				
				bleComposite.setDeliveryListener(new BleComposite.OnBleCompositeFragmentDeliveryListener() {
					@Override
					public void onPassDelivery(boolean result, byte[] data) {
						
					}
					
					@Override
					public void onErrorDelivery() {
						
					}
					
					@Override
					public void onRename() {
						
					}
					
					@Override
					public void onTagChanged(byte[] uid) {
						// EMPTY_TAG means no item on the reader: the UID is stored but nothing is
						// read; any other UID starts the page chain at page 4.
						if(Arrays.equals(uid, BleComposite.EMPTY_TAG)) {
							UID = uid;
						}else {
							UID = uid;
							setMessage("아이템을 스캔합니다.\n 잠시만 기다려주세요.");
							bleComposite.makeReadOrderWithPass(4, UID);
						}
					}
					
					@Override
					public void onWriteErrorDelivery() {
						
					}
					
					@Override
					public void onWriteDelivery(int startPage) {
						
					}
					
					@Override
					public void onUID(byte[] result) {
						// An EMPTY_TAG result keeps the previous UID.
						if(!Arrays.equals(result, BleComposite.EMPTY_TAG)) {
							UID = result;
						}
					}
					
					// 48 bytes match pages 4 to 15 at 4 bytes each, the layout the NFC read
					// returns. The BLE chain fills only bytes 0 to 7 (pages 4 and 5) and 44 to 47
					// (page 15), which are all BinaryData reads; the rest stay zero and the buffer
					// is reused across reads.
					byte temp[] = new byte[48];
					@Override
					public void onReadDelivery(int startPage, byte[] datas) {
						Log.d("ble", String.format("Page:%d Data:0x%02X 0x%02X 0x%02X 0x%02X", startPage, datas[0], datas[1], datas[2], datas[3]));
						// Each delivery requests the next page, 4 then 5 then 15; page 15 lands at
						// temp.length-4 = 44, where getCountryCode reads it.
						if(startPage == 4) {
							System.arraycopy(datas, 0, temp, 0, 4);
							bleComposite.makeReadOrderWithPass(5, UID);
						}else if(startPage == 5) {
							System.arraycopy(datas, 0, temp, 4, 4);
							bleComposite.makeReadOrderWithPass(15, UID);
						}else if(startPage == 15) {
							// Only the first four bytes of each delivery are copied, so datas must
							// hold at least four.
							System.arraycopy(datas, 0, temp, temp.length-4, 4);
							BinaryData data = new BinaryData(temp);
							onResolvedData(data);
						}
					}
					
					@Override
					public void onReadErrorDelivery() {
						
					}
					
					@Override
					public void onLongWriteDelivery(int startPage) {
						
					}
					
					@Override
					public void onLongReadDelivery(int startPage, byte[] datas) {
						
					}
				});
			}
			
		}else if("nfc".equals(start)) {
			nAdapter = NfcAdapter.getDefaultAdapter(this);
		}
	}

	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void startBle() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager.getAdapter();
		// Bluetooth absent or off falls back to NFC; the NFC adapter is fetched here because
		// onCreate only fetches it for "nfc".
		if(adapter == null || adapter.isEnabled() == false) {
			nAdapter = NfcAdapter.getDefaultAdapter(this);
			startNfc();
		}else {
			if(adapter.isEnabled()) {			
				setMessage("블루투스를 검색합니다.");
				bleComposite.refreshLeScanner();
				bleComposite.scanL5Device(false);
			}
		}
	}
	
	
	private void setMessage(final String msg) {
		// Posting to the UI thread lets the BLE listener callbacks call this from any thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(TagReaderActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Routes NFC tags found while this activity is in front back to it.
	 */
	private void startNfc() {
		
		setMessage("NFC로 아이템을 스캔합니다.");
		
		Intent intent = new Intent(this, TagReaderActivity.class);
		// SINGLE_TOP delivers the tag intent to onNewIntent on this instance instead of starting
		// another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		IntentFilter techIntentFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			techIntentFilter.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e1) {
			e1.printStackTrace();
			// A malformed type is turned into an unchecked exception that ends startNfc.
			throw new RuntimeException("fail", e1);
		}
		
		IntentFilter[] filters = new IntentFilter[] { techIntentFilter };
		
		// Without an NFC adapter nothing is dispatched and the screen waits until the user
		// cancels.
		if (nAdapter != null) {
			// The tech list limits dispatch to tags that support NfcA.
			nAdapter.enableForegroundDispatch(this, pendingIntent, filters, new String[][]{ new String[]{NfcA.class.getName()} } );
		}
	}
	
	/**
	 * Reads four bytes big-endian, ByteBuffer's default order: 00 00 01 02 gives 258.
	 */
	private int getInt(byte[] raw, int idx) {
		byte temp[] = new byte[4];
		System.arraycopy(raw, idx, temp, 0, 4);
		return ByteBuffer.wrap(temp).getInt();
	}

	private void resolveIntent(Intent intent) {
		String action = intent.getAction();

		// Only tech-discovered intents are handled; any other intent is ignored.
		if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			NfcA nfcA = NfcA.get(tagFromIntent);
			try {
				nfcA.connect();

				authenticate(nfcA);
				// FAST_READ of pages 4 to 15 inclusive returns 12 pages of 4 bytes, 48 in all, the
				// same layout the BLE path builds.
				byte[] raw = readPage(nfcA, 4, 15 );

				BinaryData data = new BinaryData(raw);
				onResolvedData(data);

			} catch (Exception e) {
				// Any failure in connect, authentication or reading is sent to the Error method,
				// which also finishes the activity.
				e.printStackTrace();
				// An exception without a message is reported by its class name.
				onResolvedDataError(e.getMessage() != null ? e.getMessage() : e.toString());
			} finally {
				try {
					// Close errors are ignored so the result or error already sent stands.
					nfcA.close();
				} catch (IOException e) {}
			}
		}
	}
	
	public void onResolvedDataError(String msg) {
		// A null or empty message sends nothing and leaves the activity open.
		if(msg == null || msg.isEmpty()) return;
		UnityPlayer.UnitySendMessage(gameObject, error, msg);
		FINISH();
	}
	
	public void onResolvedData(BinaryData data) {
		// With no method name or no data nothing is sent and the activity stays open.
		if(method == null || method.isEmpty()) return;
		if(data == null) return;
		
		// Text is eight ints joined by "|": random code, item id, num, brand, weapon type, item
		// type, color, country code.
		String msg = data.toString();
		Log.d("tag", gameObject + " / " + method + " / " + msg);
		
		UnityPlayer.UnitySendMessage(gameObject, method, msg);
		
		FINISH();
	}
	
	private void userCancel() {
		// Becomes "Bluetooth_Canceled", "NFC_Canceled" or just "_Canceled" when start is neither.
		String msg = "_Canceled";
		
		if("ble".equals(start)) {
			msg = "Bluetooth" + msg;
		}else if("nfc".equals(start)) {
			msg = "NFC" + msg;
		}
		
		onResolvedDataError(msg);
	}
	
	// The back key cancels the scan
	@Override
	public void onBackPressed() {
		userCancel();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// BLE restarts each resume through checkPermission, onPermissionCheckEnd and startBle; NFC
		// dispatch is enabled again each resume because onPause disables it.
		if("ble".equals(start)) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				checkPermission(new String[]{ "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"});
			}
		}else if("nfc".equals(start)) {
			startNfc();
		}
		setAnimation();
	}

	private void setAnimation() {
	    // 60 dp in pixels: at density 2.0 this gives 120, so imgItem slides 120 px right and
	    // imgPhone 120 px left.
	    int x =   (int) toPx(60);

		// Each animation is built once and reused; reset lets it run again from the start.
		if(animTrans01 == null) {
	    animTrans01 = new TranslateAnimation(0, x, 0, 0);
	    animTrans01.setRepeatCount(0);
	    animTrans01.setDuration(1000);
	    animTrans01.setFillAfter(true);
	    animTrans01.setFillEnabled(true);
	    animTrans01.setAnimationListener(this);
		}
		animTrans01.reset();
	    findViewById(R.id.imgItem).startAnimation(animTrans01);
		
	    if(animTrans02 == null) {
	    animTrans02 = new TranslateAnimation(0, -x, 0, 0);
	    animTrans02.setRepeatCount(0);
	    animTrans02.setDuration(1000);
	    animTrans02.setFillBefore(true);
	    animTrans02.setFillAfter(true);
	    animTrans02.setFillEnabled(true);
	    animTrans02.setAnimationListener(this);
	    }
	    animTrans02.reset();
	    findViewById(R.id.imgPhone).startAnimation(animTrans02);
	    
	    // The two fade animations are only created here; onAnimationEnd starts them in turn.
	    if(animAlphaWifi == null) {
	    // Fades from 0 to 1, then repeats once in reverse, so it fades in and out over two
	    // seconds.
	    animAlphaWifi = new AlphaAnimation(0, 1);
	    animAlphaWifi.setRepeatMode(Animation.REVERSE);
	    animAlphaWifi.setRepeatCount(1);
	    animAlphaWifi.setDuration(1000);
	    animAlphaWifi.setFillAfter(true);
	    animAlphaWifi.setAnimationListener(this);
	    }
	    
	    if(animAlphaEff == null) {
	    	animAlphaEff = new AlphaAnimation(0, 1);
		animAlphaEff.setRepeatMode(Animation.REVERSE);
		animAlphaEff.setRepeatCount(1);
		animAlphaEff.setDuration(1000);
		animAlphaEff.setFillAfter(true);
		animAlphaEff.setAnimationListener(this);
	    }
	}

	private float toPx(float dp)
	{
	     return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch is disabled while paused, pairing with the enable in onResume; the
		// BLE link is dropped and a fresh scan starts on the next resume.
		if (nAdapter != null)
			nAdapter.disableForegroundDispatch(this);
		
		if(bleComposite != null)
			bleComposite.disconnect();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the tag intent; the Unity names were already kept in
		// fields by onCreate.
		setIntent(intent);
		resolveIntent(getIntent());
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an accepted request is handled; a refused enable leaves startBle to fall back to
        // NFC.
        if (resultCode != RESULT_OK) {
        	return;
        }

        switch(requestCode) {
	        case REQUEST_BLUETOOTH_ALLOW:
	        	BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter adapter = manager.getAdapter();
				adapter.isEnabled();
				
	        	break;
        }
        
    }
	
	private void onPermissionCheckEnd(boolean result) {
		// A refused permission starts nothing, leaving only cancel to close the screen.
		if (result && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			startBle();
		}
	}
	
	/**
	 * 권한들의 허가를 체크한다.
	 * @param permissions
	 */
	public void checkPermission(String[] permissions){
		// Before M permissions are granted at install, so the check passes straight through; when
		// a request is made, the outcome arrives in onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			boolean isHasAllPermission = true;
			for(int i = 0 ; i < permissions.length ; i++){
				//PERMISSION_GRANTED : 0, PERMISSION_DENINED : -1
			    int permissionResult = checkSelfPermission(permissions[i]);
			    
			    if(permissionResult != PackageManager.PERMISSION_GRANTED){
			    	isHasAllPermission = false;
			    }
		    }

			//허가 안된 권한이 존재
			if(!isHasAllPermission) {
				//권한 허가 요청함
				ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
				return;
			}
		}
		onPermissionCheckEnd(true);
	}
	
	/* 
	 * *@param requestCode : 권한 요청의 경우 넘긴 리퀘스트 코드 
	 *
	 * @param permissions : 요청한 권한들
	 *
	 * @param grantResults : 권한 처리 결과. PERMISSION_GRANTED : 0, PERMISSION_DENINED : -1
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    
		// Only results for PERMISSION_REQUEST are handled, and every grant must succeed for BLE to
		// start.
		if(requestCode == PERMISSION_REQUEST){
			// 모든 권한들이 허가되었는지 체크
			boolean isAllGranted = true;
			for(int i = 0; i < grantResults.length; i++){
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
					isAllGranted = false;
					break;
				}
			}
			
			if(isAllGranted){
				onPermissionCheckEnd(true);
			}else{
				onPermissionCheckEnd(false);
			}
	        
		}
	}
	
	private void authenticate(@NonNull NfcA nfcA) throws IOException {
		if (!nfcA.isConnected()) nfcA.connect();
		
		// The password comes from BleComposite.getPass fed with the tag's ID, and the first four
		// bytes are sent.
		byte[] pass = BleComposite.getPass(nfcA.getTag().getId());
		
		// PWD_AUTH with the first four password bytes
		byte[] packResponse = nfcA.transceive(new byte[] { (byte)0x1b, pass[0], pass[1], pass[2], pass[3] });
		
		// The reply is only logged; an IOException from transceive goes on to resolveIntent's
		// catch.
		Log.d("authenticate", "PACK : " + getHex(packResponse));
		
		return;
	}
	
	// FAST_READ from startPage to endPage
	private byte[] readPage(NfcA nfcA, int startPage, int endPage) throws IOException {
		// Page numbers are cast to bytes, so they must stay within 0 to 255.
		return nfcA.transceive(new byte[]{ (byte)0x3a, (byte)startPage, (byte)endPage });
	}

	 //for debug
	private String getBin(byte[] data, int idx, int length) {
		// Writes each byte as eight binary digits, zero padded, space separated: 5 becomes
		// "00000101".
		StringBuilder sb = new StringBuilder();
		for(int i=idx; i<idx+length; i++) {
			if(sb.length()>0) sb.append(" ");
			sb.append(String.format("%8s", Integer.toBinaryString(data[i]&255)).replace(' ', '0'));
		}
		return sb.toString();
	}
	
	private String getHex(byte[] raw) {
		StringBuilder sb = new StringBuilder();
		for(byte b : raw) {
			if(sb.length()>0) sb.append(" ");
			// Negative bytes are shifted up by 256, so {0x0A, (byte)0xFF} gives "0A FF".
			int c = b<0 ? 256+b : b;
			if(c < 0x10) sb.append('0');
			sb.append(Integer.toHexString(c).toUpperCase());
		}
		return sb.toString();
	}
	
	private static final String TAG = "ContentValues";
	@Override
	public void onAnimationEnd(Animation animation) {

		// imgPhone's slide ending starts the wifi fade, the wifi fade ending starts the effect
		// fade, and the effect fade ending restarts the cycle; imgItem's slide ending does
		// nothing.
		if(animation == animTrans02) {
		    animAlphaWifi.reset();
			findViewById(R.id.imgWifi).setVisibility(View.VISIBLE);
			findViewById(R.id.imgWifi).startAnimation(animAlphaWifi);
		}else if(animation == animAlphaWifi) {
		    animAlphaEff.reset();
			findViewById(R.id.imgWifi).setVisibility(View.INVISIBLE);
			findViewById(R.id.imgEff).setVisibility(View.VISIBLE);
			findViewById(R.id.imgEff).startAnimation(animAlphaEff);
		}else if(animation == animAlphaEff) {
			findViewById(R.id.imgEff).setVisibility(View.INVISIBLE);
			
			setAnimation();
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	private  void FINISH()
	{
		// Called after each result or error has been sent to Unity.
		Log.i(TAG, "Finish called");
		finish();
	}
}
