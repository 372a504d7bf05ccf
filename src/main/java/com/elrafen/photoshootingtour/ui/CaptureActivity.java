/*
 * Hosts an embedded barcode scanner. It inflates the layout through initializeContent, then hands
 * the scanner view and the start intent to a CaptureManager, which starts decoding. Each
 * lifecycle, state-saving and permission callback is passed on to that manager, so the camera
 * follows the activity's state. Key presses go to the scanner view first, and the back button
 * finishes the page.
 */
package com.elrafen.photoshootingtour.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.elrafen.photoshootingtour.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CaptureActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mBackBtn;
    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeScannerView = initializeContent();
        mBackBtn = findViewById(R.id.top_back_btn);
        mBackBtn.setBackground(getDrawable(R.drawable.back_white_btn));
        mBackBtn.setOnClickListener(this);

        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // decode starts scanning with the options read from the intent just before.
        capture.decode();
    }

    protected DecoratedBarcodeView initializeContent() {
        // The layout has to be set here, before onCreate looks up the back button.
        setContentView(R.layout.activity_capture);
        return findViewById(R.id.zxing_barcode_scanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view handles the key first; the default handling runs only if the scanner
        // does not use it.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_back_btn) {
            finish();
        }
    }
}
