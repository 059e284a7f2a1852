package net.velvero.dromoris.activity;

import android.app.Activity;

public class FlowActivity extends Activity {
}
