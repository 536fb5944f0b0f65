/*
 * An activity that resolves text from resource ids in the common ways: a title, getString, a
 * plural, a string array, setText and setHint on a platform TextView and on LabelView, and an
 * alert dialog. It then inflates a menu; one method and one nested activity are marked NoSydalio.
 */
package com.sydalio.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;
import com.sydalio.annotation.NoSydalio;

public class MainActivity extends Activity {

    // Resource ids as R would give them; the stand-in launcher does not generate R.
    static final int APP_NAME = 0x7f010000;
    static final int HELLO = 0x7f010001;
    static final int PLANETS = 0x7f020000;
    static final int APPLES = 0x7f030000;
    static final int MENU_MAIN = 0x7f040000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(APP_NAME);
        String hello = getString(HELLO);
        // Quantity 2 asks for the plural form for two items.
        String apples = getResources().getQuantityString(APPLES, 2);
        String[] planets = getResources().getStringArray(PLANETS);

        TextView text = new TextView(this);
        text.setText(HELLO);
        text.setHint(HELLO);
        LabelView label = new LabelView(this);
        label.setText(HELLO);
        label.setHint(HELLO);

        new AlertDialog.Builder(this)
                .setTitle(APP_NAME)
                .setMessage(HELLO)
                .setPositiveButton(HELLO, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MENU_MAIN, menu);
        return true;
    }

    /**
     * The instrumentation tests expect getString inside a method marked this way to stay a direct
     * call.
     */
    @NoSydalio
    String untranslatedHello() {
        return getString(HELLO);
    }

    @NoSydalio
    static class UntranslatedActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(APP_NAME);
        }
    }
}
