/*
 * Shared activity base whose onCreate only calls through to AppCompatActivity, adding nothing
 * else.
 */
package com.fenladex.client;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
