/*
 * Top-up screen titled 充值中心. Three preset buttons write 100, 500 or 1000 into the amount field and
 * lock it, and btnOther unlocks it for manual entry. mEditAmount is the only state the buttons
 * share.
 */
package com.fenladex.client;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PayActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getName();

    private EditText mEditAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        Toolbar toolbar = findViewById(R.id.toolbar_title);
        TextView titleBar = toolbar.findViewById(R.id.title_name);
        titleBar.setText("充值中心");

        mEditAmount = findViewById(R.id.edit_amount);
        Button btn100 = findViewById(R.id.btn100);
        Button btn500 = findViewById(R.id.btn500);
        Button btn1000 = findViewById(R.id.btn1000);
        Button btnOther = findViewById(R.id.btnOther);
        Button btnPay = findViewById(R.id.btnPay);

        // A preset disables the field so its amount cannot be edited. Only btnOther turns editing
        // back on, and it keeps whatever text the field already holds.
        btn100.setOnClickListener(v -> {
            mEditAmount.setText("100");
            mEditAmount.setEnabled(false);
        });

        btn500.setOnClickListener(v -> {
            mEditAmount.setText("500");
            mEditAmount.setEnabled(false);
        });

        btn1000.setOnClickListener(v -> {
            mEditAmount.setText("1000");
            mEditAmount.setEnabled(false);
        });
        btnOther.setOnClickListener(v -> {
            mEditAmount.setEnabled(true);
        });

        btnPay.setOnClickListener(v -> {
        });
    }

}
