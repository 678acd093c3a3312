/*
 * Shows the access controller's menu of actions as a list and starts the matching screen for each
 * tapped row. Rows come from populateOptions, with section headers interleaved and ignored on tap;
 * handleType routes scanner, statistics, logout and activity-level choices. When Bluetooth is on,
 * the two badge print rows open a dialog listing the phone's bonded Bluetooth devices, and the
 * chosen device goes to the printer screen together with selectedType, the field that remembers
 * which row was tapped. An older path fills the same dialog by a one-second BLE scan for
 * beacon-advertising devices.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.EventStatisticsActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.adapter.AccessControllerAdapter;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.BLE;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class AccessControllerFragment extends Fragment
{
	private List<AccessControllerAdapter.Data> choiceList = new ArrayList<>();
	private RecyclerView recyclerView;
	/**
	 * Parallel to the printer dialog's entries: the dialog holds addresses and names, this list
	 * holds the BluetoothDevice objects looked up by address when a row is picked.
	 */
	private List<BluetoothDevice> deviceList = new ArrayList<>();
	/**
	 * Updated on every tap, header rows included, and read later when a printer is picked to tell
	 * PrinterActivity which print row was chosen.
	 */
	private ScannerActivity.TYPE selectedType = ScannerActivity.TYPE.CHECK_IN_EVENT;
	private Person user;

	private AlertDialog alertDialog;
	/**
	 * Created once and reused by every printer dialog, so its entries outlive a dismissed dialog
	 * until reset.
	 */
	private PrintersAdapter alertDialogAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private ProgressDialog progressDialog;
	private BluetoothDevice selectedDevice;
	private BluetoothGattCallback bgc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_access_controller, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		AccessControllerAdapter adapter = new AccessControllerAdapter(new BaseRecyclerAdapter.OnClickListener()
		{
			@Override
			public void onItemClick(View view, RecyclerView.ViewHolder viewHolder)
			{
				AccessControllerAdapter.ViewHolder holder = (AccessControllerAdapter.ViewHolder) viewHolder;
				selectedType = holder.data.type;
				// Header rows are labels only and start nothing.
				if (selectedType != ScannerActivity.TYPE.SECTION_HEADER)
				{
					handleType(selectedType);
				}
			}
		});

		// The user must be read before populateOptions, which checks isAccessController to decide
		// on the sign-out row.
		user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
		populateOptions();
		adapter.setDataList(choiceList);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.qrcodeselector_divider));
	}

	private void populateOptions()
	{
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_event), getString(R.string.qrcode_text_check_in_event)));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.CHECK_IN_EVENT, getString(R.string.qrcode_title_check_in_event), ""));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.CHECK_OUT_EVENT, getString(R.string.qrcode_title_check_out_event), getString(R.string.qrcode_text_check_out_event)));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_activity), getString(R.string.qrcode_text_check_in_activity)));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.CHECK_IN_ACTIVITY, getString(R.string.qrcode_title_check_in_activity), ""));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.CHECK_OUT_ACTIVITY, getString(R.string.qrcode_title_check_out_activity), getString(R.string.qrcode_text_check_out_activity)));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_enroll), getString(R.string.qrcode_text_enroll_activity)));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.GENERIC, getString(R.string.qrcode_title_enroll_activity), getString(R.string.qrcode_text_enroll_activity)));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_print), getString(R.string.qrcode_text_badge_print)));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.BADGE_PRINT, getString(R.string.qrcode_title_badge_print), getString(R.string.qrcode_text_badge_print)));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.BADGE_PRINT_EMAIL, getString(R.string.qrcode_title_badge_print_email), getString(R.string.qrcode_text_badge_print_email)));

		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_statistics), getString(R.string.qrcode_text_event_statistics)));
		choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.ACCESS_CONTROL, getString(R.string.qrcode_title_event_statistics), ""));
		// Only access-controller users get a sign-out row; for others the list ends with
		// statistics.
		if (user.isAccessController())
		{
			choiceList.add(new AccessControllerAdapter.Data(ScannerActivity.TYPE.LOGOUT, getString(R.string.signOut), ""));
		}
	}

	/**
	 * CHECK_IN_ACTIVITY, CHECK_OUT_ACTIVITY and GENERIC fall to the last branch, which hands the
	 * type to ScheduleFragment inside AccessControllerActivity; in any other host activity they do
	 * nothing.
	 */
	private void handleType(ScannerActivity.TYPE type)
	{
		if (type == ScannerActivity.TYPE.LOGOUT)
		{
			// Logout goes out as an UnauthorizedEvent on the default EventBus rather than through
			// a direct call.
			EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
		} else if (type == ScannerActivity.TYPE.CHECK_IN_EVENT || type == ScannerActivity.TYPE.CHECK_OUT_EVENT)
		{
			Intent intent = new Intent(getActivity(), ScannerActivity.class);
			// The enum travels as a Serializable extra under "type".
			intent.putExtra("type", type);
			startActivity(intent);
		} else if (type == ScannerActivity.TYPE.BADGE_PRINT || type == ScannerActivity.TYPE.BADGE_PRINT_EMAIL)
		{
			handleBadgePrint();
		} else if (type == ScannerActivity.TYPE.ACCESS_CONTROL)
		{
			Intent i = new Intent(getActivity(), EventStatisticsActivity.class);
			startActivity(i);
		} else
		{
			if (getActivity() instanceof AccessControllerActivity)
			{
				((AccessControllerActivity) getActivity()).setFragmentAndType(new ScheduleFragment(), type);
			}
		}
	}

	private void handleBadgePrint()
	{
		// Badge printing needs API 18 (JELLY_BEAN_MR2) for BluetoothManager; older devices only
		// get a snackbar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
			{
				// The dialog must be built first, because it creates alertDialogAdapter, which
				// populateWithPaired fills.
				buildBluetoothDevicesDialog();
				populateWithPaired();
			} else
			{
				// When Bluetooth is off or absent, the system enable prompt is shown and nothing
				// else happens; the user has to tap the print row again afterwards.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableBtIntent);
			}
		} else
		{
			SnackbarHelper.make(recyclerView, R.string.snackbar_text_device_too_old);
		}
	}

	/**
	 * Adds every bonded device to both the dialog adapter and deviceList. Both lists are cleared
	 * first, so each call (the Refresh button calls again) shows the bonded set once.
	 */
	private void populateWithPaired()
	{
		// This local shadows the mBluetoothAdapter field; getBondedDevices returns only paired
		// devices, and no discovery is run.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (deviceList == null)
		{
			deviceList = new ArrayList<>();
		}
		alertDialogAdapter.resetDataList();
		deviceList.clear();
		for (BluetoothDevice bt : pairedDevices)
		{
			alertDialogAdapter.addToDataList(new PrintersAdapter.Data(bt.getAddress(), bt.getName()));
			deviceList.add(bt);
		}
	}

	/**
	 * Earlier printer lookup: requires Bluetooth LE support and fills the dialog from scanLeDevice
	 * instead of the bonded list.
	 */
	@Deprecated
	private void handleBadgePrintOld()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			// Devices without BLE hardware get a snackbar instead of a scan.
			if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			{
				final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
				{
					buildBluetoothDevicesDialog();
					scanLeDevice(true);
				} else
				{
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivity(enableBtIntent);
				}
			} else
			{
				SnackbarHelper.make(recyclerView, R.string.snackbar_text_ble_no_support);
			}
		} else
		{
			SnackbarHelper.make(recyclerView, R.string.snackbar_text_device_too_old);
		}
	}

	private void buildBluetoothDevicesDialog()
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_printers, null, false);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		if (alertDialogAdapter == null)
		{
			alertDialogAdapter = new PrintersAdapter();
		}
		listView.setAdapter(alertDialogAdapter);
		// A dialog left open from an earlier tap is dismissed before the field is replaced, so
		// only one printer dialog is shown.
		if (alertDialog != null)
		{
			alertDialog.dismiss();
		}
		// Both buttons get null listeners here and real ones in onShow, because the builder's
		// buttons dismiss the dialog after every click, and the positive button must keep it open
		// to refresh.
		alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_select_printer_title)
			.setView(view)
			.setPositiveButton(R.string.dialog_select_printer_positive, null)
			.setNegativeButton(R.string.dialog_select_printer_negative, null)
			.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(final DialogInterface dialog)
			{
				// getButton only returns the buttons once the dialog exists and is shown, which is
				// why these listeners are attached here.
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Refresh: re-reads the bonded devices while the dialog stays open.
						populateWithPaired();
					}
				});
				alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Maps the tapped row back to its device through the address, since the adapter
				// stores only address and name; if no device matches, the tap is ignored.
				String address = ((PrintersAdapter.Data) alertDialogAdapter.getItem(position)).address;
				BluetoothDevice device = null;
				for (BluetoothDevice d : deviceList)
				{
					if (address.equals(d.getAddress()))
					{
						device = d;
						break;
					}
				}
				if (device != null)
				{
					selectedDevice = device;
					alertDialog.dismiss();

					Intent intent = new Intent(getActivity(), PrinterActivity.class);
					// BluetoothDevice is Parcelable, so the device itself is handed to
					// PrinterActivity.
					intent.putExtra("device", selectedDevice);
					intent.putExtra("type", selectedType); // the e-mail row opens the printer in e-mail mode
					startActivity(intent);
				}
			}
		});
		alertDialog.show();
	}

	/**
	 * Shows an indeterminate connecting dialog that ignores taps outside it; its Cancel button
	 * only dismisses it.
	 */
	private void setupProgressForPrinter()
	{
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.progress_connecting_to_printer));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		progressDialog.show();
	}

	@Deprecated
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanLeDevice(final boolean enable)
	{
		mLeScanCallback = new BluetoothAdapter.LeScanCallback()
		{
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
			{
				// Scan results arrive off the UI thread, so parsing and list updates are posted to
				// it, which keeps deviceList and the adapter touched from one thread only.
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						BLE.IBeacon iBeacon = BLE.parse(scanRecord);
						// Only scan records that BLE.parse reads as an iBeacon for which
						// isInEventUUID holds are kept; every other advertisement is dropped.
						if (iBeacon != null && iBeacon.isInEventUUID())
						{
							Log.d("BLE", "> Minor: " + iBeacon.minor);
						} else
						{
							return;
						}

						boolean has = false;
						// Devices advertise repeatedly during a scan, so an address already listed
						// is skipped to keep one row per device.
						for (BluetoothDevice d : deviceList)
						{
							if (d.getAddress().equals(device.getAddress()))
							{
								has = true;
								break;
							}
						}
						if (!has)
						{
							deviceList.add(device);
							// The row label is built from the beacon's minor value, e.g. minor 7
							// shows as "Printer 7".
							alertDialogAdapter.addToDataList(new PrintersAdapter.Data(device.getAddress(), "Printer " + iBeacon.minor));
						}
					}
				});
			}
		};

		if (enable)
		{
			// The stop is posted before the scan starts; Handler() binds to the calling thread's
			// looper, here the UI thread.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, 1000);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else
		{
			alertDialogAdapter.resetDataList();
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
}
