package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity (not served here): an Activity and nothing more,
 * since every member that the app calls is Activity's own.
 */
public class AppCompatActivity extends Activity {
}
