package io.flutter.plugins.upload;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.velvanex.android.R;

/**
 * The upload screen the player's menu opens (extras "token" and "codes": the user's token and the
 * cloud phone's id). "选择文件" opens the system file picker; the picked file's Uri is returned with
 * RESULT_OK (the player then sends it to the cloud phone). Back returns with no file.
 */
public class CloudStorageActivity extends Activity {
    private static final int PICK_FILE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_storage);
        String codes = getIntent().getStringExtra("codes");
        Log.e("CloudStorage", "onCreate codes " + codes);
        ((TextView) findViewById(R.id.tvUploadTarget)).setText("上传到云机: " + codes);
        findViewById(R.id.ivUploadBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnPickFile).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(Intent.createChooser(intent, "选择文件"), PICK_FILE_REQUEST);
            } catch (ActivityNotFoundException e) {
                ToastUtils.showShort("请安装文件管理器");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri fileUri = data.getData();
            Log.e("CloudStorage", "picked " + fileUri);
            setResult(RESULT_OK, new Intent().setData(fileUri));
            finish();
        }
    }
}
