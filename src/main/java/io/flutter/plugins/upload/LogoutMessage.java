package io.flutter.plugins.upload;

/**
 * Tells the open screens that the user logged out (GgyCloudPhoneActivity.onMessageEvent takes it).
 */
public class LogoutMessage {
}
