/*
 * Holds one shared state for the device screens: the scanned device list, the device the user
 * picked and a record flag. updateItemList sorts the incoming list by signal strength and refills
 * the kept list, and ignoreCurrentDevice saves the picked device's address to preferences.
 */
package com.valrivio.airtag.detector.ui.main.ui;

import com.valrivio.airtag.detector.App;
import com.valrivio.airtag.detector.ui.main.recyclerview.model.LeDeviceItem;
import com.valrivio.airtag.detector.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevicesReportManager {

    public static final String IGNORE_KEY = "ignore_devices";
    private static DevicesReportManager instance;

    private LeDeviceItem currentItem;
    private List<LeDeviceItem> itemList = new ArrayList<>();
    private boolean isRecord = false;

    public static DevicesReportManager getInstance() {
        if (instance == null) {
            instance = new DevicesReportManager();
        }
        return instance;
    }

    public List<LeDeviceItem> getItemList() {
        return itemList;
    }

    public List<LeDeviceItem> listSort(List<LeDeviceItem> scanLeDevicesList) {
        // Sorts by distance estimated from the running average RSSI, nearest first
        Collections.sort(scanLeDevicesList, (o1, o2) -> {
            try {
                // Each side maps the truncated |RSSI| to 10^((|RSSI|-59)/25), so -84 gives 10^1 =
                // 10. That value rises with |RSSI|, so the order is the same as sorting by |RSSI|
                // with the weakest signal last.
                double d1 = (int) Math.abs(o1.getDevice().getRunningAverageRssi());
                d1 -= 59;
                d1 = d1 / (10 * 2.5);
                double distance1 = Math.pow(10, d1);

                double d2 = (int) Math.abs(o2.getDevice().getRunningAverageRssi());
                d2 -= 59;
                d2 = d2 / (10 * 2.5);
                double distance2 = Math.pow(10, d2);

                if (distance1 == distance2) {
                    return 0;
                } else if ((distance1 - distance2) > 0) {
                    return 1;
                } else {
                    return -1;
                }
            } catch (Exception e) {
                // If reading either device fails, the first item compares as greater.
                return 1;
            }
        });
        // The caller's list is sorted in place, and that same list is returned.
        return scanLeDevicesList;
    }

    public boolean isRecord() {
        return isRecord;
    }

    public void setRecord(boolean record) {
        isRecord = record;
    }

    public LeDeviceItem getCurrentItem() {
        return currentItem;
    }

    public void ignoreCurrentDevice() {
        String ignoreDevices = Utils.getString(App.mContext, IGNORE_KEY, "");
        // setCurrentItem must be called first. Each address is appended straight after the stored
        // ones with no separator.
        ignoreDevices += currentItem.getDevice().address;
        Utils.putString(App.mContext, IGNORE_KEY, ignoreDevices);
    }

    public void setCurrentItem(LeDeviceItem currentItem) {
        this.currentItem = currentItem;
    }

    public void updateItemList(List<LeDeviceItem> list, boolean isRecord) {
        this.isRecord = isRecord;
        // The kept list object is never replaced, so a list reference from getItemList sees the
        // new contents.
        itemList.clear();

        itemList.addAll(listSort(list));
    }
}
