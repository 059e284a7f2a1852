package net.velvero.dromoris.activity;

import android.app.Activity;

public class MemoEditor extends Activity {
}
