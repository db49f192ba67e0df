package com.yw.bbt.activity;

import android.app.Activity;

/** Nothing in the app says more than its name; it shows its manifest label. */
public class VoiceComm extends Activity {
}
