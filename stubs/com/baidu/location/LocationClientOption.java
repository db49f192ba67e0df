// Stand-in for the Baidu location SDK's LocationClientOption. Only the scan span matters to the
// stand-in client: GPS is always used and coordinates are passed on as they come.
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;

    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }

    /** Milliseconds between fixes. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
