package com.ralrefen.dincerstok;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BarcodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Barkod Tara");
    }
}
