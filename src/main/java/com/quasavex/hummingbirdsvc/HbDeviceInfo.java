/*
 * Holds a scanned device's name, MAC address and signal strength, and keeps a running average RSSI
 * over repeated sightings of the same MAC through a shared sum and scan count.
 */
package com.quasavex.hummingbirdsvc;

import android.util.Log;

public class HbDeviceInfo {
	private String TAG = "HbDeviceInfo";
	private String deviceName;
	private String macAddress;
	private int deviceRssi;
	private int sumDeviceRssi;
	private int scanCount;
	
	/**
	 * Folds another sighting into the average only when the MACs match. With count 1, sum -60 and
	 * a new -70, count becomes 2, sum -130 and RSSI -65, integer division truncating toward zero.
	 * A null MAC on the argument throws NullPointerException.
	 */
	public void updateExistDeviceRssi(HbDeviceInfo device){
		if (device.getDeviceMacAddress().equals(this.macAddress))
		{   
		    this.scanCount++;
		    this.sumDeviceRssi += device.getDeviceRssi();
		    if(this.scanCount != 0)
		    {
		        this.deviceRssi = sumDeviceRssi / scanCount;
		    }
		}
		else {
			Log.w(TAG, "Not the same MAC address.");
		}
	}
	
	public void setDeviceName(String name){
		this.deviceName = name;
	}
	
	public String getDeviceName(){
		return this.deviceName;
	}

	public void setDeviceMacAddress(String macAddr){
		this.macAddress = macAddr;
	}
	
	public String getDeviceMacAddress(){
		return this.macAddress;
	}
	
	public void setDeviceRssi(int rssi){
		this.deviceRssi = rssi;
	}
	
	public int getDeviceRssi(){
		return this.deviceRssi;
	}

	public void setSumDeviceRssi(int rssi){
		this.sumDeviceRssi = rssi;
	}
	
	public int getSumDeviceRssi(){
		return this.sumDeviceRssi;
	}
	
	public void setScanCount(int count){
		this.scanCount = count;
	}
	
	public int getScanCount(){
		return this.scanCount;
	}
}
