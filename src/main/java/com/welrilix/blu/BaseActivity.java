package com.welrilix.blu;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of every screen of the app, hub and account part alike.
 */
public class BaseActivity extends AppCompatActivity {
}
