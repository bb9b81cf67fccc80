package com.evraren.internal;

import android.app.Activity;

public class ProfilePage extends Activity {
}
