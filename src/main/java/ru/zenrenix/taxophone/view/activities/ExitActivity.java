/*
 * Finishes itself as soon as it is created, so launching it never shows a screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ExitActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
