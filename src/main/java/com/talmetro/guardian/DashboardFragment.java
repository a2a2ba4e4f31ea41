/*
 * Shows the signed-in user's devices as a swipeable list, where opening a row puts that device on
 * duty and closing it takes the device off duty. Each change is sent to the web server as a
 * watching flag and stored in the shared data container. The device list is rebuilt from the
 * container only from devices the user owns or tracks. An unread-notification popup and badge are
 * rebuilt at the same time. Listeners for container updates, Bluetooth state and alert broadcasts
 * are registered in onResume and removed in onPause, and onResume also decides whether to show the
 * EULA, the tutorial, the help banner and the GPS banner.
 */
package com.talmetro.guardian;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetro.bt.TalmetroBTDevice;
import com.talmetro.bt.Peripheral;
import com.talmetro.bt.Peripheral.TalmetroDeviceListChangeCallback;
import com.talmetro.guardian.NavigationDrawerFragment.NavigationDrawerCallbacks;
import com.talmetro.guardian.providers.GuardianDBDataContainer;
import com.talmetro.guardian.providers.GuardianDBDataContainer.GuardianDBDataContainerCallback;
import com.talmetro.guardian.providers.GuardianDBDataContainer.GuardianListShowHelpChangeCallback;
import com.talmetro.guardian.ui.BadgeView;
import com.talmetro.guardian.ui.SwipeListView;
import com.talmetro.guardian.ui.SwipeListViewListener;
import com.talmetro.guardian.utils.TalmetroApplication;
import com.talmetro.guardian.utils.TalmetroApplication.AlertDialogResultCallback;
import com.talmetro.guardian.utils.Utils;
import com.talmetro.tools.LOG;
import com.talmetro.web.TalmetroGuardianWebInfo;
import com.talmetro.web.TalmetroNotification;
import com.talmetro.web.TalmetroUser;
import com.talmetro.web.TalmetroWebServer;
import com.talmetro.web.command.AppPolicyAgreeCommand;
import com.talmetro.web.command.DeviceUpdateCommand;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class DashboardFragment extends Fragment {
	/**
	 * Passed to LOG.d as the tag class for every log line in this fragment.
	 */
	private static final Class THIS_CLASS = DashboardFragment.class;
	private NavigationDrawerCallbacks mCallbacks;
	public static final String TAG = "DashboardFragment";
    /**
     * Request code used when a swipe needs Bluetooth turned on; onActivityResult then reopens the
     * row saved in mSelectedPosition.
     */
    public static final int REQUEST_ENABLE_BT = 0;
    /**
     * Used as the request code for the EULA screen, and also compared against the result code: a
     * result equal to this value makes the host finish the app.
     */
    public static final int REQUEST_EULA = 999;
	/**
	 * Display priorities written onto a device info before its row is refreshed: NONE when taken
	 * off duty, MISSING when put on duty while its missing state is 1, NORMAL when put on duty
	 * otherwise.
	 */
	public static final int DISPLAY_PRIORITY_NONE = 1;
	public static final int DISPLAY_PRIORITY_NORMAL = 2;
	public static final int DISPLAY_PRIORITY_MISSING = 3;
	public static final String HELP_UUID = "-999";
	private Peripheral mPeripheral;
	private DeviceListAdapter mAdapter;
	private NotificationAdapter mNofityAdapter;
	private SwipeListView mListView;
	private RelativeLayout mAddDeviceLayout;
	private RelativeLayout mHelpLayout;
	private RelativeLayout mGpsNotEnableLayout;
	private TalmetroWebServer mTalmetroWebServer;
	private BadgeView mMenuBadgeView;
	private BadgeView mNotifyBadgeView;
	private View mNotificationView;
	private ListView mNotificationListView;
	private PopupWindow mPopWindow;
	private ImageLoader mPhotoLoader;
	private GuardianDBDataContainer mDataContainer;
	private LinearLayout mEmptyView;
	/**
	 * Static but reassigned in every onCreate, so it always points at the default preferences of
	 * the latest host activity.
	 */
	private static SharedPreferences mPreferences;
	private GuardianDBDataContainerCallback mCallback;
	private GuardianListShowHelpChangeCallback mShowHelpCallback;
	private TextView mName;
	private ImageView mPhoto;
	/**
	 * IDs the user owns or tracks, rebuilt by queryDevices; being a set, an ID present in both
	 * lists is kept once.
	 */
	private HashSet<String> mDeviceUUIDWithMe;
	private TalmetroUser mUser;
	/**
	 * Row waiting for the Bluetooth-enable result, or -1 when no row is waiting.
	 */
	private int mSelectedPosition = -1;
	private BluetoothAdapter mBluetoothAdapter;
	public static final String BUNDLE_KEY_DEVICE_UUID = "bundle_key_device_uuid";
	private View mRootView;
    /**
     * Stops checkEula from launching the EULA screen again on later resumes of this same fragment
     * instance.
     */
    private boolean mIsShowEula = false;
	
	public static DashboardFragment newInstance() {
		DashboardFragment fragment = new DashboardFragment();
		return fragment;
	}
	
	public DashboardFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Singletons are fetched once here; no views exist yet, so nothing in this method touches
		// the layout.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mPeripheral = Peripheral.getInstance(getActivity());
		mDataContainer = GuardianDBDataContainer.getInstance(getActivity());
		mPhotoLoader = ImageLoader.getInstance();
		mTalmetroWebServer = TalmetroWebServer.getInstance();
		mDeviceUUIDWithMe = new HashSet<String>();
	    // May be null; the add-device click and the swipe-open handler both check for null before
	    // using it.
	    mBluetoothAdapter = Utils.getBluetoothLEAdapter(getActivity());
	    mDataContainer.tryActiviteInvokeBackupToDB(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initView must run first because setClickListener attaches to the views it looks up.
		initView(inflater, container);
		setClickListener();
		// Posts to the UI thread so that the container can invoke the callback from any thread;
		// the callback is only registered in onResume.
		mShowHelpCallback = new GuardianListShowHelpChangeCallback() {
			@Override
			public void showHelp(final boolean show) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (show) {
							mHelpLayout.setVisibility(View.VISIBLE);
						} else {
							mHelpLayout.setVisibility(View.GONE);
						}						
					}
				});
			}		
		};
		return mRootView;
	}
	
	/**
	 * Does nothing while mUser is null. For example, owned [A, B] and tracked [B, C] give the set
	 * {A, B, C}; if the container holds A, C and D, only A and C become rows.
	 */
	private void queryDevices() {
		if (mUser != null) {
			mDeviceUUIDWithMe.clear();
			ArrayList<String> deviceIds = mUser.getOwnedDeviceId();
			if (deviceIds != null ) {
				for (String uid:deviceIds) {
					mDeviceUUIDWithMe.add(uid);
				}
			}
			deviceIds = mUser.getTrackedDeviceId();
			if (deviceIds != null ) {
				for (String uid:deviceIds) {
					mDeviceUUIDWithMe.add(uid);
				}
			}
			ArrayList<TalmetroGuardianWebInfo> deviceInfo = mDataContainer.getDevices();
			// The adapter is emptied before refilling, so repeated updates do not duplicate rows.
			mAdapter.clearDevice();
			for (TalmetroGuardianWebInfo talmetroDeviceWebInfo:deviceInfo) {
				LOG.d(THIS_CLASS, "talmetroDeviceWebInfo == "+talmetroDeviceWebInfo.getUID()+" isduty = "+talmetroDeviceWebInfo.isDuty());
				if (mDeviceUUIDWithMe.contains(talmetroDeviceWebInfo.getUID())) {
					mAdapter.addDeviceInfo(talmetroDeviceWebInfo);
				}
			}
			// Only unread notifications are listed, and the badge shows their count; with three
			// notifications of which one is read, the badge shows 2.
			mNofityAdapter.clearNotification();
			int badgeNumber = 0;
			Iterator<Entry<String, TalmetroNotification>> iterator = mDataContainer.getNotifications().entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, TalmetroNotification> item = iterator.next(); 
				TalmetroNotification notify = item.getValue();
				if ( !notify.getIsRead()) {
					mNofityAdapter.addNotification(notify);
					badgeNumber++;
				}
			}
			mNotifyBadgeView.setBadgeNumber(badgeNumber);
			mNofityAdapter.notifyDataSetChanged();
			// Sorting comes before notifyDataSetChanged, and sort also resets each row's open or
			// closed state from its duty flag.
			sort();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void initView(LayoutInflater inflater, ViewGroup container) {
		mNotificationView = inflater.inflate(R.layout.notification_popwindow_layout, null);
		mRootView = inflater.inflate(R.layout.fragment_device_list, container, false);
		mEmptyView = (LinearLayout)mRootView.findViewById(R.id.noDeviceLayout);
		mListView = (SwipeListView)mRootView.findViewById(R.id.deviceList);
		// The no-device layout replaces the list whenever the adapter has no rows.
		mListView.setEmptyView(mEmptyView);
		mAdapter = new DeviceListAdapter(getActivity());
		mAdapter.setSwipeListView(mListView);
		mListView.setAdapter(mAdapter);
        mMenuBadgeView = (BadgeView)mRootView.findViewById(R.id.menu);
        mMenuBadgeView.setBackgrundImage(R.drawable.bar_menu_red_button);
        mAddDeviceLayout = (RelativeLayout)mRootView.findViewById(R.id.addDeviceLayout);
        mNotificationView = inflater.inflate(R.layout.notification_popwindow_layout, null);
        mNotificationListView = (ListView)mNotificationView.findViewById(R.id.listview);
        mNofityAdapter = new NotificationAdapter(getActivity());
        mNotificationListView.setAdapter(mNofityAdapter);	
        // The popup is 350 by 300 dp, converted to pixels for the current screen.
        mPopWindow = new PopupWindow(mNotificationView, Utils.convertDpToPixel(350,getActivity()), Utils.convertDpToPixel(300,getActivity()));
        // A background drawable together with outside-touchable and focusable lets a tap outside
        // the popup dismiss it.
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setFocusable(true);
        mNotifyBadgeView = (BadgeView)mRootView.findViewById(R.id.notification);
        mNotifyBadgeView.setBackgrundImage(R.drawable.notification_button);
        mNofityAdapter.setBadgeView(mNotifyBadgeView);	
        mName = (TextView)mRootView.findViewById(R.id.name);
        mPhoto = (ImageView)mRootView.findViewById(R.id.photo);
        // Container update callback; it hops to the UI thread before updateView, and it is
        // registered in onResume and removed in onPause.
        mCallback = new GuardianDBDataContainerCallback() {
			@Override
			public void update() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LOG.d(THIS_CLASS, "DashboardFragment updateFinish");
				        updateView();
					}
				});
			}        
        };
        // Default picture shown until updateView loads the user's photo.
        mPhoto.setImageResource(R.drawable.img_big_defult);
        mHelpLayout = (RelativeLayout) mRootView.findViewById(R.id.helpLayout);
        mGpsNotEnableLayout = (RelativeLayout) mRootView.findViewById(R.id.gpsNotEnableLayout);
	}
	
	private void setClickListener() {
		mMenuBadgeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer)).openDraw();
			}			
		});
		mNotifyBadgeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The badge toggles the popup: a second tap closes it, and otherwise it drops down
				// under the badge.
				if (mPopWindow.isShowing()) {
					mPopWindow.dismiss();
				} else {
					mPopWindow.showAsDropDown(v, 0, 0);
				}
			}			
		});
		mAddDeviceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Taps are ignored while the drawer is open. Checks run in order: no adapter gives
				// a toast, Bluetooth off starts the system enable request without waiting for a
				// result, BLE support selects drawer item 3, and anything else gives the same
				// toast.
				if (!isDrawerShow()) {
                    
                    if (mBluetoothAdapter == null) {
                        Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                    } else if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(enableBtIntent);
                    } else if (mPeripheral.isSupportBLE()) {
                        if (mCallbacks != null) {
                            mCallbacks.onNavigationDrawerItemSelected(3);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                    }
				}
			}			
		});
		
		// Taps on either face of a row open the same detail view.
		mListView.setSwipeListViewListener(new SwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				openDetailActivity(position);
			}

			@Override
			public void onClickBackView(int position) {
				openDetailActivity(position);
			}

			@Override
			public void onOpened(final int position, boolean toRight, boolean flag) {	
				LOG.d(THIS_CLASS, "onOpened flag = "+flag);
				// Only acts when flag is true. With Bluetooth on, the device goes on duty.
				// Otherwise a device whose missing state is not 1 has its row closed again, and
				// Bluetooth is requested with a result so the row can reopen later. A missing
				// device is left as it is.
				if (flag) {
					final TalmetroGuardianWebInfo deviceInfo = mAdapter.getItem(position);
	                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
	                    doDutyCommand(position, deviceInfo);
	                } else {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
		                        if (deviceInfo.getMissingState() != 1) {
		                        	mSelectedPosition = position;
			                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				                	mListView.closeAnimate(position, false);
		                        }
							}
						});
	                }
				}
			}

			@Override
			public void onClosed(int position, boolean fromRight, boolean flag) {
				LOG.d(THIS_CLASS, "onClosed flag = "+flag);
				// When flag is true, closing a row takes that device off duty.
				if (flag) {
					TalmetroGuardianWebInfo deviceInfo = mAdapter.getItem(position);
					doOffDutyCommand(position, deviceInfo);
				} 
			}
	
			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}
	
			@Override
			public void onStartClose(int position, boolean right) {

			}						
		});		
		mHelpLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help banner opens a help web-view dialog.
				Utils.createHelpWebviewDialog(getActivity()).show();
			}		
		});
		mGpsNotEnableLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The GPS banner opens the system location settings.
				startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}			
		});
	}
	
	/**
	 * Does nothing while the drawer is open. When the adapter allows details, the device UID is
	 * passed to the detail screen. Otherwise an application-level dialog is shown, with mode 1
	 * when the duty state is 5 and mode 0 in every other case; its results come back through
	 * mAlertDialogCallback.
	 */
	private void openDetailActivity(int position) {
		if (!isDrawerShow()) {
			TalmetroGuardianWebInfo info = mAdapter.getItem(position);
			if (mAdapter.getIsCanShowDetail(position)) {
				Bundle bundle = new Bundle();
				bundle.putString(BUNDLE_KEY_DEVICE_UUID, info.getUID());
				Intent i = new Intent(getActivity(), DeviceDetailActivity.class);
				i.putExtras(bundle);
				startActivity(i);
			} else {
				TalmetroApplication talmetroApp = (TalmetroApplication)getActivity().getApplication();
				talmetroApp.setDialog(getActivity(), info.getDutyState() == 5?1:info.getDutyState()==3?0:0, info.getName(), info.getUID());
				talmetroApp.setCallBack(mAlertDialogCallback);
				talmetroApp.showDialog();
			}
		}
    }
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement NavigationDrawerCallbacks; a failed cast is
			// rethrown with a clearer message.
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that callbacks are not invoked on a detached host; the add-device click
		// checks it for null.
		mCallbacks = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The steps must stay paired with onPause: the receiver, the device-change callback and
		// both container callbacks registered here are removed there. updateView runs only once
		// the user is known.
		LOG.d(THIS_CLASS, "DashboardFragment onResume");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Listens for the alert-dialog action and for Bluetooth state changes, only while the
        // fragment is resumed.
        Utils.registerNotExportedReceiver(getActivity(), mAlertBroadcast, filter);
        mPeripheral.registerTalmetroDeviceListChangeCallbacks(mOnChangeCallback);
        // Bluetooth may have been switched off while the fragment was paused, so duty rows are
        // closed right away.
        if (!mPeripheral.isBTEnable()) {
        	closeDuty();
        }
        mDataContainer.registerFinishCallback(mCallback);
        mDataContainer.registerGuardianListShowHelpChangeCallback(mShowHelpCallback);
        // The user is looked up by the stored UID, with an empty string when none is stored; a
        // null result skips updateView.
        mUser = mDataContainer.findUser(mPreferences.getString("talmetro_uid", ""));
        if (mUser != null) {
        	updateView();
        }
        checkEula();
        // The swipe mode is recomputed from BLE support on every resume, using mode 0 without BLE
        // and mode 3 with it.
        if (!mPeripheral.isSupportBLE()) {
        	mListView.setSwipeMode(0);
        } else {
        	mListView.setSwipeMode(3);
        }
		LOG.d(THIS_CLASS, "mDataContainer.getGuardianListShowHelp() == "+mDataContainer.getGuardianListShowHelp());
		if (mDataContainer.getGuardianListShowHelp()) {
			mHelpLayout.setVisibility(View.VISIBLE);
		} else {
			mHelpLayout.setVisibility(View.GONE);

		}
		// The GPS banner is visible only while GPS is disabled.
		if (!Utils.isGpsEnabled(getActivity())) {
			mGpsNotEnableLayout.setVisibility(View.VISIBLE);
		} else {
			mGpsNotEnableLayout.setVisibility(View.GONE);
		}
	}

    /**
     * Skipped while the host is showing the Bluetooth-enable prompt or checking for an update. The
     * host must be a DeviceListActivity for these casts to succeed. A pending EULA is launched
     * once for a result with a slide transition; otherwise the tutorial check runs.
     */
    public void checkEula() {
        if (!((DeviceListActivity) getActivity()).isShowEnableBT() && !((DeviceListActivity) getActivity()).isCheckUpdate()) {
            Boolean eulaShowed = mPreferences.getBoolean("talmetro_key_eula", false);
            if (eulaShowed) {
                if (!mIsShowEula) {
                    Intent i = new Intent(getActivity(), EulaActivity.class);
                    startActivityForResult(i, REQUEST_EULA);
                    getActivity().overridePendingTransition(R.anim.up_to_bottom_enter, R.anim.bottom_to_up_exit);
                    mIsShowEula = true;
                }
            } else {
                checkForTutorial();
            }
        }
    }
    
    private void checkForTutorial() {
        // The tutorial starts only when at least one device row exists and the tutorial preference
        // is false.
        if (mAdapter.getCount() > 0) {
            if (!mPreferences.getBoolean("com.talmetro.guardian.tutorial", false)) {
                Intent i = new Intent();
                i.setClass(getActivity(), GettingStartActivity.class);
                startActivity(i);
            }
        }
    }

    /**
     * Whole-list changes are ignored; only single-device changes are inspected.
     */
    private TalmetroDeviceListChangeCallback mOnChangeCallback = new TalmetroDeviceListChangeCallback() {
		@Override
		public void onChange(ArrayList<TalmetroBTDevice> talmetroDeviceList) {
		}

		@Override
		public void onChange(TalmetroBTDevice talmetroDevice) {
			// Ignores Bluetooth changes while no user is known, or for devices not in the user's
			// watch list.
			if (mUser == null || mUser.getWatchDeviceId().indexOf(talmetroDevice.getDeviceUUID()) == -1) {
				return;
			}
			if (!talmetroDevice.isConnected()) {
				mAdapter.getWebInfoByUID(talmetroDevice.getDeviceUUID());
			}
		}	
    };
    
    /**
     * For the alert action, the row of the device named in the extras is refreshed from the
     * container, but only if the container knows it and the adapter shows it. The dialog callback
     * is then reattached to the application.
     */
    private BroadcastReceiver mAlertBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	    	if ("android.intent.action.TALMETRO_ALERT_DIALOG_SHOW".equals(action)) {
	    		TalmetroApplication talmetroApp = (TalmetroApplication)getActivity().getApplication();
	    		String uuid = intent.getExtras().getString("talmetro_key_device_uuid");
	    		TalmetroGuardianWebInfo info = mDataContainer.findDevice(uuid);
	    		if (info != null) {
	    			int pos = mAdapter.getPositionByUUID(uuid);
	    			if (pos >= 0) {
	    				mAdapter.updateDeviceInfo(pos, info);
	    			}
	    		}
	    		talmetroApp.setCallBack(mAlertDialogCallback);
	    	} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	            // A missing extra gives Integer.MIN_VALUE, which never equals STATE_OFF.
	            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

	            if (state == BluetoothAdapter.STATE_OFF) {
	            	// only close duty if Bluetooth is still off after the delay
	            	Handler h = new Handler();
	            	h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
								closeDuty();
							}		
						}
	            	}, 3000);
	            }
	    	}
		}    	
    };
    
    /**
     * Only devices whose missing state is 0 are taken off duty and closed, so missing devices keep
     * their duty. For example, rows with states [0, 1, 0] close rows 0 and 2. The final sort
     * reorders the rows and resyncs their open or closed state.
     */
    private void closeDuty() {
        final int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
        	final TalmetroGuardianWebInfo deviceInfo = mAdapter.getItem(i);
			if (deviceInfo.getMissingState() == 0) {
        		doOffDutyCommand(i, deviceInfo);
    			mListView.closeAnimate(i, true);
			}
        }    
        sort();
    }
    
    /**
     * The server is sent watching=true only if the current user is not already a watcher, so
     * repeated calls from openDuty send nothing new. The duty flag and priority are always written
     * to the container and the row.
     */
    private void doDutyCommand(int position, TalmetroGuardianWebInfo info) {
    	LOG.d(THIS_CLASS, "doDutyCommand position = "+position+" uid = "+info.getUID());
        if (info.isWatcher(mTalmetroWebServer.getUID()) == false) {
    		DeviceUpdateCommand updateCommand = new DeviceUpdateCommand(); 
    		updateCommand.setDeviceUUID(info.getUID()); 
    		updateCommand.setIsUserWatching(true);
    		mTalmetroWebServer.sendCommand(updateCommand);
    	}
    	if (info.getMissingState() == 1) {
    		info.setDisplayPriority(DISPLAY_PRIORITY_MISSING);
    	} else {
    		info.setDisplayPriority(DISPLAY_PRIORITY_NORMAL);
    	}
    	mDataContainer.setDeviceDuty(info, true);
		mAdapter.updateDeviceInfo(position, info);
    }
    
    /**
     * Unlike doDutyCommand, this always sends watching=false, then clears both the duty flag and
     * the duty state (0) in the container before refreshing the row.
     */
    private void doOffDutyCommand(int position, TalmetroGuardianWebInfo info) {
    	LOG.d(THIS_CLASS, "doOffDutyCommand position = "+position+" uid = "+info.getUID());
		DeviceUpdateCommand updateCommand = new DeviceUpdateCommand(); 
		updateCommand.setDeviceUUID(info.getUID()); 
		updateCommand.setIsUserWatching(false);
		mTalmetroWebServer.sendCommand(updateCommand);
		info.setDisplayPriority(DISPLAY_PRIORITY_NONE);
		mDataContainer.setDeviceDuty(info, false);
		mDataContainer.setDeviceDutyState(info.getUID(), 0);
		mAdapter.updateDeviceInfo(position, info);	
    }
    
    /**
     * Reopens every row that is missing or already on duty and reapplies the duty command. This
     * depends on queryDevices having rebuilt the rows first.
     */
    private void openDuty() {
        final int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
        	if (mAdapter.getItem(i).getMissingState() == 1 || mAdapter.getItem(i).isDuty()) {
            	mListView.openAnimate(i, false);
            	doDutyCommand(i, mAdapter.getItem(i));
            	mAdapter.notifyDataSetChanged();
            }
        }
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistered through the activity, matching the registration in onResume.
		getActivity().unregisterReceiver(mAlertBroadcast);
		mDataContainer.unregisterFinishCallback(mCallback);
		mDataContainer.unRegisterGuardianListShowHelpChangeCallback(mShowHelpCallback);
    	mPeripheral.unregisterTalmetroDeviceListChangeCallbacks(mOnChangeCallback);
	}
	
	/**
	 * The user is re-read on every call, so a changed "talmetro_uid" takes effect here. queryDevices
	 * must run before openDuty, which works on the rebuilt rows.
	 */
	private void updateView() {
		mUser = mDataContainer.findUser(mPreferences.getString("talmetro_uid", ""));
		queryDevices();
		openDuty();
        if (mUser != null) {
        	// A valid photo URL is loaded with a listener that, on failure, restores the default
        	// picture and cancels the pending load. Otherwise a drawable URI is displayed.
        	if (Utils.isValidPhotoUrl(mUser.getPhotoUrl())){
        		mPhotoLoader.displayImage(mUser.getPhotoUrl(), mPhoto, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {		
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						((ImageView)view).setImageResource(R.drawable.img_big_defult);
						mPhotoLoader.cancelDisplayTask((ImageView)view);
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
        		});
        	} else {
                mPhotoLoader.displayImage("drawable://2130837693", mPhoto);
        	}
            // The adapter is given the current user, and the name is shown only when a user was
            // found.
            mAdapter.setUser(mUser);
            mName.setText(mUser.getName());   
        }           
	}
	
	private boolean isDrawerShow() {
		// Assumes the navigation drawer fragment is present under this id.
		return ((NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.navigation_drawer)).isDrawerOpen();
	}
	
	private void sort() {
		// Sorting moves rows to new positions, so each row's open or closed state is then reset
		// from its duty flag: duty rows open and the rest close.
		mAdapter.sort();
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			TalmetroGuardianWebInfo info = mAdapter.getItem(i);
			if (info.isDuty()) {
				mListView.openAnimate(i, false, true);
			} else {
				mListView.closeAnimate(i, false, true);
			}
		}
	}
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.d(THIS_CLASS, "DashboardFragment onActivityResult requestCode == "+requestCode+"  resultCode == "+resultCode);
        // A Bluetooth result of OK reopens the row saved in onOpened and clears the saved
        // position. A EULA result of OK sends the agreement command and then runs the tutorial
        // check.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ENABLE_BT) {
                mListView.openAnimate(mSelectedPosition);
                mSelectedPosition = -1;
            }     
            else if (requestCode == REQUEST_EULA) {
                AppPolicyAgreeCommand command = new AppPolicyAgreeCommand(1);
                mTalmetroWebServer.sendCommand(command);
                // A true "talmetro_key_eula" means the EULA is still pending (see checkEula).
                // Storing false after acceptance keeps it from being shown again.
                mPreferences.edit().putBoolean("talmetro_key_eula", false).apply();
				checkForTutorial();
            }
        }
        // The EULA screen returning 999 as its result code, rather than OK, makes the host finish
        // the app.
        if (requestCode == REQUEST_EULA && resultCode == REQUEST_EULA) {
            mCallbacks.onFinishApp();  
        }
    }
    
	/**
	 * Results of the report-missing and cancel-missing dialogs; success refreshes the whole view
	 * and failure shows the network-unavailable dialog, both on the UI thread.
	 */
	private AlertDialogResultCallback mAlertDialogCallback = new AlertDialogResultCallback() {
		@Override
		public void onReportMissingSuccess() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 updateView();
				}
			});
		}

		@Override
		public void onReportMissingFailed() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.createNetworkNotAvailableDialog(getActivity());
				}
			});
		}
		
		@Override
		public void onCancelMissingSuccess() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 updateView();
				}
			});
		}
		
		@Override
		public void onCancelMissingFailed() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.createNetworkNotAvailableDialog(getActivity());
				}
			});
		}	
	};   
}
