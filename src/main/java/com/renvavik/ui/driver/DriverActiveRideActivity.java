package com.renvavik.ui.driver;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** First minimal version (core); the area helper replaces this file. */
public class DriverActiveRideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
