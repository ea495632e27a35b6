/*
 * Stand-in for the screen-adaptation library's base activity (no registry serves it).
 * It adds nothing: the app's activities only call plain Activity members through it, and
 * BaseActivity shows the support library's AlertDialog, so it is an AppCompatActivity
 * (the activities need an AppCompat theme).
 */
package com.zhy.autolayout;

import android.support.v7.app.AppCompatActivity;

public class AutoLayoutActivity extends AppCompatActivity {
}
