package com.syrovio.system;

import android.app.Activity;

/**
 * Base of the app's activity: a subclass names its log file and its sharing FileProvider authority.
 */
public abstract class AstActivity extends Activity {

    protected abstract String getLogFileName();

    protected abstract String getSharingFileProviderAuthority();
}
