package io.flutter.plugins.baidu;

/**
 * The two answers of a sure/cancel popup.
 */
public interface SureListener {
    void onSure();

    void onCancel();
}
