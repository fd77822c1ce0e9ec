/*
 * Stand-in for the baiduyun cloud-phone SDK's (com.yd.yunapp.gameboxlib) GamePadKey: the game-pad
 * navigation keys DeviceControl.setGamePadKey sends.
 */
package com.yd.yunapp.gameboxlib;

public enum GamePadKey {
    GAMEPAD_BACK, GAMEPAD_HOME, GAMEPAD_MENU
}
